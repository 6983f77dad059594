package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.image.AsyncOperation;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.CallSettingsManager.Feature;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;

/**
 * This class will be used to display the UI for Anywhere settings.  
 */
public class AnywhereFragment extends BaseFragment implements View.OnClickListener,ItemClickSupport.OnItemClickListener {

	public static final String TAG = "f";
	// The root view of this fragment
	private View rootView;

	// The Anywhere data observer to register to listen for updates.
	private AnywhereDataObserver observer;

	// The "alert all locations" switch item
	private EditTextStyle allLocationsItem;
	
	private RecyclerView recyclerView;

	private RecyclerView.ItemDecoration divider;

	private PreferenceAdapter adapter;
	private Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is used only on phones.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		Analytics.getInstance().trackScreen("BroadWorks Anywhere");
		return rootView;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);
		initViews(view);
		setupRecyclerView();
		setupListeners();
		requestAnywhereData();
	}
	/**
	 * Initialize the common views in all the layout with Anywhere fragment
	 * 
	 * @param view The view in which the views need to be initialized
	 */
	public void initViews(View view) {
		getToolbar2();
		setToolbarTexts(DynamicBranding.getText2(getContext(),R.string.broadworks_anywhere), null, null, null, getString(R.string.save));
		getCancelView().setOnClickListener(this);
		// The handler was created with the fragment, so onChange runs on that thread's looper.
		observer = new AnywhereDataObserver(handler);
		CallSettingsManager.getInstance().registerObserver(observer);
	}

	/**
	 * Setup the RecyclerView
	 */
	public void setupRecyclerView() {
		// The divider is built once and kept, so the same instance can be removed below.
		if(divider == null){
			divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
		}
		SwitchListener switchListener = new SwitchListener();
		// The adapter is rebuilt from the current feature value each time, replacing any unsaved
		// switch state.
		adapter = new PreferenceAdapter(getActivity(),buildItems());
		adapter.setCheckedChangeListener(switchListener);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// setupRecyclerView runs again on every data change; removing first keeps dividers from
		// stacking up.
		recyclerView.removeItemDecoration(divider);
		recyclerView.addItemDecoration(divider);
		recyclerView.setAdapter(adapter);
		ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
	}
	
	/**
	 * Request Anywhere data from BWKS server
	 */
	public void requestAnywhereData() {
		// 207 identifies the BroadWorks Anywhere feature
		Feature feature = CallSettingsManager.getInstance().getFeature(207);
		// The dialog is shown only when a fetch starts; the observer hides it when data arrives.
		if (feature != null && feature.isEnabled()){
			AppUtils.showProgressDialog(getActivity(), "");
			Logger2.logVerbose(TAG, "Requesting for any where data");
			CallSettingsManager.getInstance().startFeatureUpdate(feature);
		}
	}
	/* Custom toolbar configuration
	 * @see org.belrito.iris.fragments.BaseFragment#configureToolbar(androidx.appcompat.widget.Toolbar, org.belrito.iris.fragments.BaseDialogFragment, androidx.appcompat.widget.Toolbar.OnMenuItemClickListener)
	 */
	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment,  Toolbar.OnMenuItemClickListener menuListner){
		dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuListner);
		onPrepareOptionsMenu(toolbar.getMenu());
		dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
	}
	/* Delegates the menu item to corresponding fragment for handling
	 * @see org.belrito.iris.fragments.BaseFragment#handleMenuItem(android.view.MenuItem)
	 */
	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}
	@Override
	protected void showNavigation(boolean backButtonVisible, int drawable, final View.OnClickListener listener){
		((HomeScreenActivity)getActivity()).setSlidingState(backButtonVisible, listener, R.drawable.action_top_nav_arrow);
	}

	/**
	 * Find whether the Anywhere data is set to alert all locations
	 * 
	 * @return true if alerting all locations is active
	 */
	private boolean isAnywhereActive() {
		boolean isActive = false;
		Feature feature = CallSettingsManager.getInstance().getFeature(207);
		// Until the feature is loaded the switch starts off.
		if (feature != null && feature.isEnabled() && feature.isLoaded()) {
			ContactList anywhereContacts = (ContactList) feature.getValue();
			if (anywhereContacts != null) {
				isActive = anywhereContacts.isLocked();
			}
		}

		return isActive;
	}

	/**
	 * Read service data and add the rules to the display list
	 * 
	 * @param list The list in which the BWKS anywhere data need to be populated
	 * @return The populated list with BWKS anywhere data
	 */
	private ArrayList<EditTextStyle> addAnywhereRules(
			ArrayList<EditTextStyle> list) {
		Logger2.logVerbose(TAG, "Populating the BWKS Anywhere data");
		Feature feature = CallSettingsManager.getInstance().getFeature(207);
		if (feature != null && feature.isEnabled() && feature.isLoaded()) {
			ContactList anywhereContacts = (ContactList) feature.getValue();
			if (anywhereContacts != null) {
				ArrayList<DirectoryEntry> entries = anywhereContacts.getEntries();
				if(entries != null && entries.size() > 0){
					for (DirectoryEntry contact : entries) {
						EditTextStyle rule = new EditTextStyle();
						rule.setInputType(2);
						rule.setText(contact.getName());
						// A missing number is shown as an empty subtitle.
						String number =  contact.getNumber() == null ? "" : contact.getNumber();
						rule.setSubtitle(number);
						String onOffValue = contact.isFavorite() ? getString(R.string.on) : getString(R.string.off);
						rule.setHint(onOffValue);
						rule.setMaxLines(7);
						list.add(rule);
					}
				}
			}

		}
		return list;
	}

	/**
	 * Build and return the adapter items of this fragment
	 *
	 * @return anywhereData Returns the adapter items for the fragment
	 */
	private ArrayList<EditTextStyle> buildItems() {

		ArrayList<EditTextStyle> anywhereData = new ArrayList<EditTextStyle>();
		EditTextStyle section = new EditTextStyle();
		section.setInputType(128);
		anywhereData.add(section);

		allLocationsItem = new EditTextStyle();
		allLocationsItem.setInputType(8);
		allLocationsItem.setText(getString(R.string.alert_all_locations));
		allLocationsItem.setEnabled(isAnywhereActive());
		anywhereData.add(allLocationsItem);
		section = new EditTextStyle();
		section.setInputType(128);
		anywhereData.add(section);
		int prevSize = anywhereData.size();
		addAnywhereRules(anywhereData);
		int currentSize = anywhereData.size();
		// add few lines as separator if there are any rules added 
		if(prevSize != currentSize){
			section = new EditTextStyle();
			section.setInputType(128);
			anywhereData.add(section);
		}
		EditTextStyle addLocation = new EditTextStyle();
		addLocation.setInputType(16);
		addLocation.setText(getString(R.string.add_location));
		anywhereData.add(addLocation);
		return anywhereData;

	}

	/**
	* SwitchListener class listens for the ON/OFF switch changes of the list items
	*/
	public class SwitchListener implements CompoundButton.OnCheckedChangeListener {		
			
		public void onSwitchOn(View buttonView){
			// The switch's position is read from a view tag under preference_slideswitch; the cast
			// fails if that tag is unset.
			int position = (Integer)buttonView.getTag(R.id.preference_slideswitch);
			EditTextStyle item = (EditTextStyle)adapter.getItem(position);
			if(item != null){
				 // For the all-locations row this flag is what UpdateAnywhereTask later sends as
				 // the locked value.
				 item.setEnabled(true);
			}
		}
		public void onSwitchOff(View buttonView){
			int position = (Integer)buttonView.getTag(R.id.preference_slideswitch);
			EditTextStyle item = (EditTextStyle)adapter.getItem(position);
			if(item != null){
				 item.setEnabled(false);
			}
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
			if(isChecked){
				onSwitchOn(buttonView);
			}else{
				onSwitchOff(buttonView);
			}
		}
	}
	@Override
	public void onItemClick(RecyclerView parent, int position, View view) {
		final EditTextStyle item = (EditTextStyle)adapter.getItem(position);
		if(item != null){
			// The add-location row is matched by its text, so a rule with that exact name would
			// also open an empty add screen.
			if(getString(R.string.add_location).equals(item.getText())){
				((HomeScreenActivity) getActivity()).launchAddLocation((String)null,getFragmentManager());
			}
			// A maxLines of 7 is set only on rule rows in addAnywhereRules, so it marks a row as
			// an existing location to edit.
			if(item.getMaxLines() == 7){
				((HomeScreenActivity) getActivity()).launchAddLocation(item.getText(),getFragmentManager());
			}
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// The observer is unregistered at whichever of onStop or onDestroy comes first; clearing
		// the field makes the other a no-op.
		if(observer != null) {
			CallSettingsManager.getInstance().unregisterObserver(observer);
			observer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(observer != null) {
			CallSettingsManager.getInstance().unregisterObserver(observer);
			observer = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The cancel view registered in initViews is what starts pushing the edited data.
		case R.id.toolbar_cancel:
			// Update the Anywhere data with new data.
			new UpdateAnywhereTask().execute();
			break;
		}

	}

	/**
	 * This class will be used to listen for data update along with the Anywhere
	 */
	class AnywhereDataObserver extends ContentObserver {
		public AnywhereDataObserver(Handler handler) {
			super(handler);
		}
		/*
		 * (non-Javadoc)
		 * @see android.database.ContentObserver#onChange(boolean, android.net.Uri)
		 */
		@Override
		public void onChange(boolean selfUpdate, Uri uri) {
			try{
				super.onChange(selfUpdate, uri);
				// This URI only closes the progress dialog and leaves the list unchanged.
				if(uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
					AppUtils.hideProgressDialog();
				} else {
					// A detached fragment skips the rebuild, but the dialog is still hidden.
					if (getActivity() != null) {
						setupRecyclerView();
					}
					AppUtils.hideProgressDialog();
				}
			}catch(Exception e){
				Logger2.logException(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * This method can override to perform further setup
	 */
	public void setupListeners(){

	}

	/**
	 * This class can be used to update Anywhere data
	 */ 
	class UpdateAnywhereTask extends AsyncOperation<Void, Void, Boolean> {

		private ContactList requestData;
		private ContactList currentData;

		// Error code and error message information
		private int errorCode;
		private String errorMessage;
		// Set when the task has already finished in onPreExecute
		private boolean finished;
		/*
		 * (non-Javadoc)
		 * @see org.belrito.iris.image.AsyncOperation#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			Logger2.logVerbose(TAG, "Updating the Anywhere data in the server");
			Feature feature = CallSettingsManager.getInstance().getFeature(207);
			if (feature != null && feature.isEnabled() && feature.isLoaded()){
				currentData = (ContactList) feature.getValue();
				if (currentData != null){
					requestData = new ContactList();
					CallSettingsManager.getInstance().copyAnywhereData(requestData,currentData);
					boolean isEnabled = false;
					// Anywhere counts as enabled when at least one location is marked favorite,
					// which the list shows as "On".
					for(DirectoryEntry anywhere:requestData.getEntries()) {
						if(anywhere.isFavorite()) {
							isEnabled = true;
							break;
						}
					}
					requestData.setEnabled(isEnabled); 
					// The locked flag mirrors the "alert all locations" switch; isAnywhereActive
					// reads it back through isLocked.
					requestData.setLocked(allLocationsItem.isEnabled());
					// If there is no effective change in the existing Anywhere data then go back to parent fragment
					if(CallSettingsManager.getInstance().isSameAnywhere(currentData, requestData)){
						// onPostExecute is called directly before finished is set, so the screen
						// is popped here once; setting the flag afterwards makes the framework's
						// later onPostExecute return at once and doInBackground skip the push.
						// Swapping these two lines would leave the screen open.
						onPostExecute(true);
						finished = true;
						return;
					}
				}
				AppUtils.showProgressDialog(rootView.getContext(), "");
			}else{
				// Same order as above. When the feature is missing, disabled or not loaded,
				// nothing is sent and the screen closes straight away.
				onPostExecute(true);
				finished = true;
			}
		}
		/*
		 * (non-Javadoc)
		 * @see org.belrito.iris.image.AsyncOperation#doInBackground()
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			if (finished) {
				return true;
			}

			try {
				CallSettingsManager.getInstance().pushAnywhereChanges(requestData,currentData);
			} catch (XsiRequestException e) {
				ResultStatus xsiError = e.getXsiError();
				errorMessage = xsiError.getMessage();
				errorCode = xsiError.getCode();
			} catch (UnauthorizedXsiException e) {
				errorMessage = e.getMessage();
				// Authorization and missing-credential failures share -2; network problems use -1
				// and other XSI errors -3.
				errorCode = -2;
			}catch (MissingCredentialsException e) {
				errorMessage = e.getMessage();
				errorCode = -2;
			}catch (NetworkProblemException e) {
				errorMessage = e.getMessage();
				errorCode = -1;
			} catch (XsiException e) {
				errorMessage = e.getMessage();
				errorCode = -3;
			}

			// The result is true only when errorCode keeps its default of 0, which no catch block
			// above leaves in place except, possibly, the server's own code.
			return errorCode == 0;
		}
		/*
		 * (non-Javadoc)
		 * @see org.belrito.iris.image.AsyncOperation#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean status) {
			if (finished) {
				return;
			}
			Logger2.logVerbose(TAG, "Updating the Anywhere data in the server- status :"+status);
			// If there is a failure, then raise the appropriate error notification.
			if (!status) {
				// The notification carries the code set in doInBackground and the current time.
				HistoryEntry history = new HistoryEntry(errorCode, errorMessage, System.currentTimeMillis());
				SystemNotificationManager.getInstance().raiseNotification(history);
				AppUtils.hideProgressDialog();
			}else{
				// A successful push resets the feature and fetches it again, so the cached value
				// matches the server.
				Feature feature = CallSettingsManager.getInstance().getFeature(207);
				if(feature!=null && feature.isEnabled() && feature.isLoaded()){
					feature.reset();
					CallSettingsManager.getInstance().startFeatureUpdate(feature);
				}
				AppUtils.hideProgressDialog();
			}
			// The screen is popped after both success and failure; on failure the error is left to
			// the notification.
			if (getActivity() != null) {
				((HomeScreenActivity)getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
			}
		}
	}
}
