/*
 * Defers DialogFragment display while its activity is paused and shows it right away otherwise. It
 * holds the activity through a weak reference. Its paused flag is set by onPause and cleared by
 * onResume. onResume shows each pending dialog in the order it was queued, re-sends any
 * configuration stored while paused to the activity, and then clears the list. A new queue starts
 * unpaused, so dialogs requested before the first onPause show immediately. Requests made when the
 * activity is gone or is not a FragmentActivity are dropped without being queued.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will queue any dialog to be displayed when the associated activity resumes
 * or show it immediately if the activity is resumed.
 */
public class DialogQueue {
	/**
	 * Filled only by showDialog while paused and emptied only by onResume.
	 */
	private List<PendingDialog> pendingDialogs = new ArrayList<PendingDialog>();
	/**
	 * Last configuration received while paused; it is cleared when a configuration change arrives
	 * while resumed.
	 */
	private Configuration pendingConfiguration;
	/**
	 * Starts false, so dialogs requested before the first onPause are shown directly.
	 */
	private boolean paused;
	private boolean suppressed;
	
	/**
	 * One deferred show request. manager is null when created through the two-argument factory; in
	 * that case onResume uses the activity's support fragment manager at replay time.
	 */
	public static class PendingDialog {
		private Fragment fragment;
		private String tag;
		private FragmentManager manager;
		
		private PendingDialog(Fragment fragment, String tag){
			super();
			this.fragment = fragment;
			this.tag = tag;
		}

		private PendingDialog(Fragment fragment, FragmentManager manager,String tag){
			this(fragment, tag);
			this.manager = manager;
		}

		static PendingDialog create(Fragment dialog, String tag) {
			return new PendingDialog(dialog, tag);
		}

		
	    static PendingDialog create(Fragment dialog, FragmentManager manager, String tag) {
	        return new PendingDialog(dialog, manager, tag);
	    }
		
		
		public String getTag() {
			return this.tag;
		}

		public FragmentManager getManager() {
			return this.manager;
		}
		
		Fragment getFragment(){
			return fragment;
		}
	}
	
	/**
	 * Weak, so the queue does not keep a destroyed activity alive. Once the activity is collected,
	 * resumes and show requests do nothing with it.
	 */
	private WeakReference<Activity> activityRef;	

	private DialogQueue(Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
	}

	public static DialogQueue forActivity(Activity activity){
		return new DialogQueue(activity);
	}
	
	public void onPause(){
		paused = true;
	}
	
	/**
	 * Acts only after an onPause; a resume with no prior pause leaves the pending list alone.
	 */
	public void onResume(){
		if(paused){
			paused = false;   
			Activity activity = activityRef.get();
			if(activity != null) {
				// Show the pending dialogs
				for(PendingDialog dialog: pendingDialogs) {
			        Fragment fragment = dialog.getFragment();
			        // The BaseActivity cast is reached only for entries queued without an explicit
			        // manager.
			        FragmentManager fragmentManager = dialog.getManager() == null ? ((BaseActivity) activity).getSupportFragmentManager() : dialog.getManager();
			        // Only DialogFragment entries are shown; anything else in the list is skipped
			        // and then cleared with the rest.
			        if(fragment instanceof DialogFragment) {
			            ((DialogFragment) fragment).show(fragmentManager, dialog.getTag());
			        } 
				}
				
				if(pendingConfiguration != null){
					// paused is already false here, so for a BaseActivity this call loops back
					// into onConfigurationChanged below, which sees the queue resumed and sets
					// pendingConfiguration to null.
					activity.onConfigurationChanged(pendingConfiguration);
				}
			}
			
			// Don't forget to clear the list
			pendingDialogs.clear();
		}
	}
	
	boolean isResumed(){
		return !paused;
	}
	
	/**
	 * Uses the activity's support fragment manager when shown now; when queued, the manager is
	 * looked up again at replay.
	 */
	public void showDialog(DialogFragment dialog, String tag){
		Activity activity = activityRef.get();
		if(activity instanceof FragmentActivity){
			if(isResumed()){
				dialog.show(((FragmentActivity) activity).getSupportFragmentManager(),  tag);
			}else{
				// Schedule the dialog to be displayed later
				pendingDialogs.add(PendingDialog.create(dialog, tag));
			}
		}
	}

	/**
	 * Like the other overload, but the given manager is used now or stored with the pending entry
	 * for replay.
	 */
	public void showDialog(DialogFragment dialog, FragmentManager manager, String tag){
		Activity activity = activityRef.get();
		if(activity instanceof FragmentActivity){
			if(isResumed()){
				dialog.show(manager,  tag);
			}else{
				// Schedule the dialog to be displayed later
				pendingDialogs.add(PendingDialog.create(dialog, manager, tag));
			}
		}
	}
	
	/**
	 * Stores the configuration only while paused; a change while resumed clears the stored one.
	 * Activities that are not FragmentActivity are ignored.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		Activity activity = activityRef.get();
		if(activity instanceof FragmentActivity){
			if(!isResumed()){
				pendingConfiguration = newConfig;
			}else{
				pendingConfiguration = null;
			}
		}
	}

	boolean isSuppressed(){
		return suppressed;
	}
	
	void setSuppressed(boolean suppressed){
		this.suppressed = suppressed;
	}
}
