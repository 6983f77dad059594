/*
 * Shows and edits one call forwarding setting, chosen by the "call_fwd_id" argument, as a list of
 * preference rows. When the view is created it builds rows from the feature value held by
 * CallSettingsManager, asks the manager to refresh that feature and shows a progress dialog. A
 * ContentObserver, registered from onStart to onStop, rebuilds the list and hides the dialog when
 * the manager signals a change. Saving reads the rows back into a RemoteOfficeData and compares it
 * with the stored value. Only when they differ does it send the update in the background, then
 * reset the feature and start another refresh.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.CallSettingsManager.Feature;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.image.AsyncOperation;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;

public class CallForwardFragment2 extends BaseFragment
		implements View.OnClickListener, ItemClickSupport.OnItemClickListener {
	public static final String TAG = "m";

	private View rootView;
	/**
	 * Created on the main thread, so observer callbacks posted through it touch views on that
	 * thread.
	 */
	private Handler handler = new Handler();

	private PreferenceAdapter adapter;
	private RecyclerView recyclerView;
	private DividerItemDecoration divider;
	private ContentObserver observer;

	/**
	 * Reassigned by buildItems for each toggle row, so afterwards it holds the last one built:
	 * Ring Splash for type 201, otherwise Active.
	 */
	private EditTextStyle currentItem;
	private int callForwardId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment contributes options menu items only when the device is not a tablet.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public void onStart() {
		super.onStart();

		observer = new ContentChangeObserver(handler);
		// Registered here and unregistered in onStop, so list rebuilds and dialog dismissals
		// arrive only while the fragment is started.
		CallSettingsManager.getInstance().registerObserver(observer);
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root params are not applied against the
		// container; rootView is later searched by setupRecyclerView.
		rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		Analytics.getInstance().trackScreen("Call Forwarding");
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();

		if (observer != null) {

			// UnRegister the observer
			CallSettingsManager.getInstance().unregisterObserver(observer);
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		setupViews(v);
		setupRecyclerView();
		// setupViews must run first because it sets callForwardId, which buildItems and
		// showPendingProgress read.
		reloadData();
		showPendingProgress();
	}

	public void setupViews(View v) {

		// CONFIGURE TOOLBAR
		getToolbar2();

		// Requires fragment arguments; without them getArguments returns null and this throws.
		callForwardId = getArguments().getInt("call_fwd_id");

		setToolbarTexts(getString(R.string.call_forward), null, null, null, getString(R.string.save));
		getCancelView().setOnClickListener(this);
	}

	public void setupRecyclerView() {

		// CONFIGURE THE RECYCLER VIEW
		if (divider == null)
			divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);

		ItemSwitchListener switchListener = new ItemSwitchListener();

		// A new adapter is built from fresh rows on each call, discarding any unsaved edits held
		// by the previous adapter.
		adapter = new PreferenceAdapter(getActivity(), buildItems());
		adapter.setCheckedChangeListener(switchListener);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Removing before adding keeps the divider from stacking when the observer calls this
		// method again on every content change.
		recyclerView.removeItemDecoration(divider);
		recyclerView.addItemDecoration(divider);
		recyclerView.setAdapter(adapter);

		ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
	}

	/**
	 * Builds the row list. Each row is a placeholder, then Active, then Forward to, plus one extra
	 * row for types 201 or 202. When the feature is not loaded, the rows keep their default state
	 * and have no hint.
	 */
	public ArrayList<EditTextStyle> buildItems() {
		ArrayList<EditTextStyle> form = new ArrayList<EditTextStyle>();

		RemoteOfficeData remoteOfficeData = loadCallForward(callForwardId);

		EditTextStyle styled = new EditTextStyle();
		styled.setInputType(128);
		form.add(styled);

		// Active
		currentItem = new EditTextStyle();
		currentItem.setInputType(8);
		currentItem.setText(getString(R.string.active));

		if (remoteOfficeData != null) {
			currentItem.setEnabled(remoteOfficeData.isEnabled());
		}
		form.add(currentItem);

		// Forward to number entry
		styled = new EditTextStyle();
		styled.setInputType(4);
		styled.setMinWidth(3);
		styled.setText(getString(R.string.forward_to));

		if (remoteOfficeData != null)
			styled.setHint(remoteOfficeData.getNumber());

		form.add(styled);

		// Ring splash is shown only for this forwarding type
		if (callForwardId == 201) {

			// Ring Splash
			currentItem = new EditTextStyle();
			currentItem.setInputType(8);
			currentItem.setText(getString(R.string.ring_splash));

			if (remoteOfficeData != null) {
				currentItem.setEnabled(remoteOfficeData.isRingSplash());
			}
			form.add(currentItem);
		}

		// Number of rings is shown only for this forwarding type
		if (callForwardId == 202) {

			// Number of Rings
			styled = new EditTextStyle();
			styled.setInputType(InputType.TYPE_CLASS_NUMBER);
			styled.setText(getString(R.string.number_of_rings));

			if (remoteOfficeData != null)
				styled.setHint(remoteOfficeData.getRings() + "");

			form.add(styled);
		}

		return form;
	}

	/**
	 * Reads the call forwarding values currently shown in the form
	 */
	private RemoteOfficeData readFormItems() {
		String forwardTo = "";
		int num_rings = 0;
		boolean active = false, ring_splash = false;

		int itemCount = adapter.getItemCount();

		for (int i = 0; i < itemCount; i++) {
			EditTextStyle item = (EditTextStyle) adapter.getItem(i);

			if (item != null) {
				if (getString(R.string.active).equals(item.getText()))
					active = item.isEnabled();
				else if (getString(R.string.forward_to).equals(item.getText()))
					forwardTo = item.getHint();
				else if (getString(R.string.number_of_rings).equals(item.getText()))
					num_rings = AppUtils.parseIntOrDefault(item.getHint(), 0);
				else if (getString(R.string.ring_splash).equals(item.getText()))
					ring_splash = item.isEnabled();
			}
		}

		return new RemoteOfficeData(active, forwardTo, ring_splash, num_rings);
	}

	private RemoteOfficeData loadCallForward(int type) {

		Feature feature = CallSettingsManager.getInstance().getFeature(type);
		// Returns a value only when the feature exists, is enabled and has finished loading;
		// otherwise null, and buildItems shows defaults.
		if (feature != null && feature.isEnabled() && feature.isLoaded()) {
			return (RemoteOfficeData) feature.getValue();
		}

		return null;
	}

	private void storeCallForward(int type, RemoteOfficeData data) {

		// Store the call forwarding part
		Feature feature = CallSettingsManager.getInstance().getFeature(type);
		if (feature != null && feature.isEnabled() && feature.isLoaded()) {
			// Writes are silently dropped when the feature is missing, disabled or not yet loaded.
			feature.setValue(data);
		}
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment mainContainer,
			Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
		mainContainer.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
		// Runs the menu preparation directly, since this toolbar menu is inflated here rather than
		// through the activity's options menu.
		onPrepareOptionsMenu(toolbar.getMenu());

		mainContainer.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
	}

	public void showPendingProgress() {

		boolean showProgressDialog = false;
		Feature feature = CallSettingsManager.getInstance().getFeature(callForwardId);

		// Unlike loadCallForward, this needs only an enabled feature, not a loaded one. The dialog
		// opened here is closed by ContentChangeObserver.onChange.
		if (feature != null && feature.isEnabled()) {

			CallSettingsManager.getInstance().startFeatureUpdate(feature);
			showProgressDialog = true;
		}

		// If we get here, we need to show the progress indicator
		if (showProgressDialog)
			AppUtils.showProgressDialog(getActivity(), "");

	}

	private void hideKeyboard() {
		View view = getView();
		if (view != null) {
			((InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}

	}

	public void reloadData() {

	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {

		// Delegates to the standard options handling and reports whether it consumed the item.
		if (onOptionsItemSelected(item))
			return true;

		else
			return false;
	}

	@Override
	protected void showNavigation(boolean visible, int iconId, View.OnClickListener listener) {
		// Assumes the host activity is a HomeScreenActivity; any other host throws
		// ClassCastException here and in onDestroy.
		HomeScreenActivity activity = (HomeScreenActivity) getActivity();
		activity.setSlidingState(visible, listener, iconId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		HomeScreenActivity activity = (HomeScreenActivity) getActivity();
		activity.setAccessibilityImportant();
	}

	@Override
	public void onClick(View v) {

		// A click on the view with id toolbar_cancel starts the save task.
		if (v.getId() == R.id.toolbar_cancel)
			new SaveCallForwardTask().execute();
	}

	class SaveCallForwardTask extends AsyncOperation<Void, Void, Boolean> {

		/**
		 * Snapshot of the stored value taken in onPreExecute and passed with the new values to
		 * updateRemoteOffice.
		 */
		private RemoteOfficeData currentSettings;
		private RemoteOfficeData updatedSettings;
		/**
		 * 0 means success. The other codes are the XSI result code, -1 for a network problem, -2
		 * for unauthorized or missing credentials, and -3 for any other XsiException.
		 */
		private int errorCode = 0;
		private String errorMessage;
		// Set when the task has already finished in onPreExecute
		private boolean finished;

		@Override
		protected void onPreExecute() {
			boolean payload = false;

			Logger2.logDebug(TAG, "Updating the call forward ");

			// Check to see if there is a difference between what is showing on
			// the display form and what is currently in the feature. If not, we
			// don't need to do anything
			Feature feature = CallSettingsManager.getInstance().getFeature(callForwardId);
			if (feature != null && feature.isEnabled() && feature.isLoaded()) {

				currentSettings = (RemoteOfficeData) feature.getValue();

				if (currentSettings != null) {

					// Read out the form items
					updatedSettings = readFormItems();
					if (!CallSettingsManager.getInstance().isSameRemoteOffice(currentSettings, updatedSettings))
						payload = true;
				}
			}

			// Only show progress dialog and continue if we are going to send
			// some data
			// Otherwise we can stop things right here
			if (payload) {
				AppUtils.showProgressDialog(getActivity(), "");
			} else {
				// Runs the success path at once with finished still false, so the feature is reset
				// and a refresh starts even though nothing was sent. Setting finished afterwards
				// makes doInBackground and the framework's own onPostExecute do nothing.
				onPostExecute(true);
				finished = true;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (finished)
				return true;

			boolean success = false;

			try {
				CallSettingsManager.getInstance().updateRemoteOffice(callForwardId, updatedSettings, currentSettings);
			} catch (XsiRequestException e) {
				ResultStatus xsiError = e.getXsiError();
				errorCode = xsiError.getCode();

				// Result code 4624 gets a localized message built with the rejected number; other
				// codes use the server's message.
				switch (errorCode) {
				case 4624:
					errorMessage = String.format(getString(R.string.international_number_rejected),
							updatedSettings.getNumber());
					break;

				default:
					errorMessage = xsiError.getMessage();
				}

			} catch (UnauthorizedXsiException e) {
				errorMessage = e.getMessage();
				errorCode = -2;
			} catch (MissingCredentialsException e) {
				errorMessage = e.getMessage();
				errorCode = -2;
			} catch (NetworkProblemException e) {
				errorMessage = e.getMessage();
				errorCode = -1;
			} catch (XsiException e) {
				errorMessage = e.getMessage();
				errorCode = -3;
			}

			// An XsiRequestException whose result code is 0 also leaves errorCode at 0 and counts
			// as success.
			if (errorCode == 0)
				success = true;

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (finished)
				return;

			if (!success) {
				AppUtils.hideProgressDialog();

				// With no message, the progress dialog is hidden but no alert is shown.
				if (!TextUtils.isEmpty(errorMessage)) {
					AppUtils.showAlertDialog(CallForwardFragment2.this.getActivity(), getString(R.string.error),
							errorMessage, getString(R.string.ctd_close), "", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									if (whichButton == DialogInterface.BUTTON_POSITIVE) {
										dialog.dismiss();
									}
								}
							});
				}
			} else {

				// Reset the feature so it is loaded again the next time
				// this screen is opened
				Feature feature = CallSettingsManager.getInstance().getFeature(callForwardId);
				if (feature != null && feature.isEnabled() && feature.isLoaded()) {

					// Reset so the value is fetched again; the following showPendingProgress then
					// starts that fetch and shows the dialog until the observer hides it.
					feature.reset();
				}

				// Show the progress indicator again if the feature is enabled
				showPendingProgress();
			}
		}

	}

	@Override
	public void onItemClick(RecyclerView view, int position, View v) {

		// This local shadows the currentItem field.
		EditTextStyle currentItem = (EditTextStyle) adapter.getItem(position);
		if (currentItem != null && getString(R.string.number_of_rings).equals(currentItem.getText())) {

			// Saves the form into feature 202 before opening the ring count screen. The Number of
			// Rings row exists only when callForwardId is 202, so this is the same feature the
			// screen shows.
			storeCallForward(202, readFormItems());
			((HomeScreenActivity) CallForwardFragment2.this.getActivity()).launchCallForwardRing(callForwardId,
					getFragmentManager());
		}
	}

	public class ItemSwitchListener implements CompoundButton.OnCheckedChangeListener {

		public void enableItem(View buttonView) {

			// PreferenceAdapter must tag each switch with its row position under this id. The
			// matching row's enabled flag is what readFormItems reads as the toggle value.
			int position = (Integer) buttonView.getTag(R.id.preference_slideswitch);
			EditTextStyle item = (EditTextStyle) adapter.getItem(position);
			if (item != null)
				item.setEnabled(true);
		}

		public void disableItem(View buttonView) {

			int position = (Integer) buttonView.getTag(R.id.preference_slideswitch);
			EditTextStyle item = (EditTextStyle) adapter.getItem(position);
			if (item != null)
				item.setEnabled(false);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				enableItem(buttonView);
			else
				disableItem(buttonView);
		}

	}

	class ContentChangeObserver extends ContentObserver {

		public ContentChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			try {
				super.onChange(selfChange, uri);
				// This URI only dismisses the progress dialog. Any other change rebuilds the list
				// from the manager's current value, but only while attached to an activity, and
				// then hides the dialog.
				if(uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
					AppUtils.hideProgressDialog();
				} else {
					if (getActivity() != null)
						setupRecyclerView();

					AppUtils.hideProgressDialog();

				}
			} catch (Exception e) {
				// Any failure while handling the change is logged and not rethrown, so the
				// observer callback never crashes the app.
				Logger2.logException(TAG, e.getMessage(), e);
			}
		}
	}
}
