/*
 * Lists the identities a user can place calls from and applies the one that is tapped. Up to three
 * rows are built: business number, personal number and hidden number. Each comes from the user
 * profile, CallSettings or the option index stored in DeviceStatus, and only the stored option's
 * row is marked enabled. A tap shows a progress dialog and passes an option index to DialManager.
 * A local "dual_persona_call_option_update" broadcast then hides the dialog and rebuilds the list.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package org.belrito.iris.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

public class CallFromFragment extends BaseFragment implements ItemClickSupport.OnItemClickListener{
	private View rootView;
	private PreferenceAdapter adapter;
	private RecyclerView recyclerView;
	private DividerItemDecoration divider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.logDebug("CallFromFragment", "launched CallFromFragment");
		// The options menu is requested only when the isTablet resource is false.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
		// Registered before any view exists and paired with the unregister in onDestroy, so
		// updates are received for the fragment's whole lifetime.
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(updateReceiver, new IntentFilter("dual_persona_call_option_update"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_call_from, null, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// The toolbar is configured first, then the two hooks run, and the list is built last.
		setupView(v);
		onFormLoaded();
		onOptionsLoaded();
		setupRecyclerView();
	}

	public void setupView(View v) {

		// CONFIGURE TOOLBAR
		getToolbar2();
		setToolbarTexts(getString(R.string.call_from), null, null, null, null);
	}

	public void onOptionsLoaded() {
	}

	public void onFormLoaded() {

	}

	public void setupRecyclerView() {
		Logger2.logDebug("CallFromFragment", "create preference adapter");
		// CONFIGURE THE RECYCLER VIEW
		if (divider == null)
			divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);

		// A new adapter is built on each call, so the enabled flags always reflect the option
		// currently stored in DeviceStatus.
		adapter = new PreferenceAdapter(getActivity(), buildCallFromOptions());

		recyclerView = (RecyclerView) rootView.findViewById(R.id.callFromRecyclerView);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Removing before adding keeps a single divider when the receiver rebuilds the list.
		recyclerView.removeItemDecoration(divider);
		recyclerView.addItemDecoration(divider);
		recyclerView.setAdapter(adapter);

		ItemClickSupport.from(recyclerView).setOnItemClickListener(this);

	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment mainContainer, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
		mainContainer.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
		onPrepareOptionsMenu(toolbar.getMenu());

		// The back arrow is used here and again in showNavigation.
		mainContainer.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
	}


	@Override
	protected boolean handleMenuItem(MenuItem item) {

		if (onOptionsItemSelected(item))
			return true;

		else
			return false;
	}


	@Override
	protected void showNavigation(boolean visible, int iconId, View.OnClickListener listener) {
		HomeScreenActivity activity = (HomeScreenActivity) getActivity();
		// The iconId argument is not used; the back arrow is always passed.
		activity.setSlidingState(visible, listener, R.drawable.action_top_nav_arrow);
	}


	/**
	 * Rows go business, personal, hidden, and at most one is enabled: the row whose index equals
	 * dualPersonaOption (0, 1 or 2). Example: option 2 with no profile and no mobility gives one
	 * enabled hidden-number row.
	 */
	private ArrayList<EditTextStyle> buildCallFromOptions() {
		ArrayList<EditTextStyle> list = new ArrayList<EditTextStyle>();

		CallSettings settings = CallSettings.getInstance();
		int dualPersonaOption = DeviceStatus.getDualPersonaCallOption();

		Logger2.logDebug("CallFromFragment", "Dual persona call option " + dualPersonaOption);

		UserProfileData profileData = CallingModuleManager.getInstance().getUserProfile();
		if (profileData != null) {
			String businessNumber = profileData.getOwnPhoneNumber();

			if (profileData != null) {
				// The profile's own number is used when present, and the extension otherwise; if
				// both are empty, no business row is added.
				businessNumber = !TextUtils.isEmpty(profileData.getOwnPhoneNumber()) ? profileData.getOwnPhoneNumber() :
						profileData.getExtension();
			} else {
				businessNumber = PreferenceUtil
						.getUserString("KEY_CALL_FROM_BUSINESS_NUMBER", null);
			}
			if (!TextUtils.isEmpty(businessNumber)) {
				// Business option
				EditTextStyle option = new EditTextStyle();
				option.setInputType(64);
				option.setText(getString(R.string.dual_persona_business_label));
				option.setSubtitle(businessNumber);
				option.setMaxLines(4);
				boolean isBusinessDefault = (dualPersonaOption == 0);
				option.setEnabled(isBusinessDefault);
				list.add(option);
			}
		}

		String personalNumber = settings.getOwnPhoneNumber();

		// Personal option
		if (!TextUtils.isEmpty(personalNumber) && settings.hasMobility()) {
			String displayPersonalNumber = CallingModuleManager.getInstance().getContactNameForNumber(personalNumber);

			if (!TextUtils.isEmpty(displayPersonalNumber)) {
				EditTextStyle option = new EditTextStyle();
				option.setInputType(64);
				option.setText(getString(R.string.dual_persona_personal_label));
				option.setSubtitle(personalNumber);
				option.setMaxLines(4);
				boolean isPersonalDefault = (dualPersonaOption == 1);
				option.setEnabled(isPersonalDefault);
				list.add(option);
			}
		}

		// Hide Number option
		EditTextStyle option = new EditTextStyle();
		option.setInputType(64);
		option.setText(getString(R.string.dual_persona_hidden_number));
		option.setMaxLines(4);
		boolean isHiddenDefault = (dualPersonaOption == 2);
		option.setEnabled(isHiddenDefault);
		list.add(option);

		return list;

	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, while getContext still has a host; the cast assumes
		// a HomeScreenActivity host.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
		HomeScreenActivity activity = (HomeScreenActivity) getActivity();
		activity.setAccessibilityImportant();

		super.onDestroy();
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String stringIntent = intent.getAction();
			if("dual_persona_call_option_update".equals(stringIntent)){
				Logger2.logDebug("CallFromFragment", "update dual persona call option");
				// A broadcast arriving after detach is ignored, because rebuilding needs the
				// activity.
				if (getActivity() == null)
					return;

				// Hides the dialog that onItemClick showed when the option was chosen.
				AppUtils.hideProgressDialog();
				setupRecyclerView();
			}
		}
	};

	@Override
	public void onItemClick(RecyclerView view, int position, View v) {
		// The dialog stays up until the update broadcast arrives.
		AppUtils.showProgressDialog(getActivity(), "");

		int selectedOption = 0;
		// The tapped row is mapped back to an index by comparing its label case-insensitively with
		// the three label strings; any other label gives 3.
		EditTextStyle selectedItem = (EditTextStyle) adapter.getItem(position);

		if (selectedItem.getText().equalsIgnoreCase(
				v.getResources().getString(R.string.dual_persona_business_label))) {

			selectedOption = 0;

		} else if (selectedItem.getText().equalsIgnoreCase(
				v.getResources().getString(R.string.dual_persona_personal_label))) {

			selectedOption = 1;

		} else if (selectedItem.getText().equalsIgnoreCase(
				v.getResources().getString(R.string.dual_persona_hidden_number))) {

			selectedOption = 2;
		} else {
			// Anonymous
			selectedOption = 3;
		}

		Logger2.logDebug("CallFromFragment", "Dual persona call option selected : " + selectedOption);

		// Hands the chosen index to DialManager; the list is refreshed later, by the broadcast
		// rather than here.
		DialManager.getInstance().configureDualPersona(getActivity(), selectedOption);
	}

}
