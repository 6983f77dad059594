/*
 * Hosts the tutorial as an IrisTourFragment added by tag only, and finishes as soon as that
 * fragment's dialog is dismissed.
 */
package org.belrito.iris.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.fragments.IrisTourFragment;
import org.belrito.iris.util.AppUtils;

public class IrisTourActivity extends BaseActivity implements OnDismissListener{

	public static final String TAG = "IrisTourActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initLayout(R.layout.webview, savedInstanceState);		
	}
	
	@Override
	public void setupToolbar() {
		
	}

	@Override
	public void onPostSetup() {

	}

	@Override
	public void getUiControls(@Nullable View view) {
		launchTutorialFragments();
	}

	/**
	 * Recreates the activity when AppUtils.toggleDarkMode() returns true.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(AppUtils.toggleDarkMode()){
			recreate();
		}
	}

	/**
	 * The fragment is added without a container, with this activity as its dismiss listener;
	 * commitAllowingStateLoss lets the transaction go through even after the activity state has
	 * been saved.
	 */
	private void launchTutorialFragments() {
		Logger2.logVerbose(TAG, "Launching the Tutorial Fragments");
		IrisTourFragment newFragment = new IrisTourFragment();
		newFragment.setDismissListener(this);
		getSupportFragmentManager().beginTransaction().add(newFragment, IrisTourFragment.logTag).commitAllowingStateLoss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
