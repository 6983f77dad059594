/*
 * Shows a list that lets the user choose whether VoIP calls may use any network or Wi-Fi only.
 * setUpRecyclerView builds the rows from buildNetworkOptions, which reads the current setting from
 * DeviceStatus and the call policy from CallController's configuration. A tap on a network row
 * writes the choice to DeviceStatus and CallSettings, then calls setUpRecyclerView again so a
 * fresh adapter shows the new state.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.ItemClickSupport;

public class NetworkSettingsFragment extends BaseFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {
	public static final String LOG_TAG = "bf";
	private View rootView;
	private Handler handler = new Handler();
	private RecyclerView recyclerView;
	private DividerItemDecoration dividerDecoration;
	private PreferenceAdapter networkAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The options menu is only requested when the isTablet resource is false.
		setHasOptionsMenu (!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initView sets the toolbar title first; setUpRecyclerView runs last and needs rootView
		// from onCreateView.
		initView(view);

		onViewReady();

		onDataReady();

		setUpRecyclerView();
	}

	public void onViewReady() {
	}

	public void onDataReady() {
	}

	public void initView(View root) {

		getToolbar2();

		setToolbarTexts(getString(R.string.voip_network), null, null, null, null);
	}

	public void setUpRecyclerView() {
		// One decoration instance is reused on every rebuild, and removing it before adding it
		// keeps a repeated call, such as the one after each row tap, from stacking a second
		// divider.
		if (dividerDecoration == null) {
			dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);
		}

		// A new adapter is built on each call, so the rows mirror DeviceStatus at that moment
		// instead of patching the old adapter.
		networkAdapter = new PreferenceAdapter(getActivity(), buildNetworkOptions());
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.removeItemDecoration(dividerDecoration);
		recyclerView.addItemDecoration(dividerDecoration);
		recyclerView.setAdapter(networkAdapter);

		ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener listener) {
		// The menu is inflated first so onPrepareOptionsMenu sees its items.
		base.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		onPrepareOptionsMenu (toolbar.getMenu());
		base.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Always passes the back-arrow drawable to the activity, whatever iconResId holds.
	 */
	@Override
	protected void showNavigation(boolean show, int iconResId, View.OnClickListener listener) {
		((HomeScreenActivity) getActivity()).setSlidingState(show, listener, R.drawable.action_top_nav_arrow);
	}

	/**
	 * Builds three rows in adapter order: a blank first row, then the all-network row and the
	 * Wi-Fi-only row. The same flag marks exactly one of the last two: with VoIP over cellular on,
	 * all-network is enabled and Wi-Fi only is not, and the reverse when it is off.
	 */
	private ArrayList<EditTextStyle> buildNetworkOptions() {

		ArrayList<EditTextStyle> networkStyles = new ArrayList<>();

		//Add blank style for first view
		EditTextStyle blankStyle = new EditTextStyle();
		blankStyle.setInputType(128);
		networkStyles.add(blankStyle);

		//disabled options for mobile calls
		boolean enabled = true;

		// A call policy of always-on or always-off makes both network rows non-editable; a null
		// configuration leaves them editable.
		AccountSettings settings = CallController.getInstance().getUCConfiguration();

		if (settings != null && (settings.getCallPolicy().equals("always-on") || settings.getCallPolicy().equals("always-off"))) {
			enabled = false;
		}

		//Initialize All network Style
		EditTextStyle allNetworkStyle = new EditTextStyle();
		allNetworkStyle.setInputType(64);
		allNetworkStyle.setText(getString(R.string.all_network));
		// onItemClick uses maxLines 8 to pick out the two network rows, so this value must match
		// there.
		allNetworkStyle.setMaxLines(8);
		allNetworkStyle.setEnabled(DeviceStatus.isVoipOverCellularEnabled());
		allNetworkStyle.setEditable(enabled);
		networkStyles.add(allNetworkStyle);

		//Initialize Wifi only Network Style
		EditTextStyle wifiOnlyStyle = new EditTextStyle();
		wifiOnlyStyle.setInputType(64);
		wifiOnlyStyle.setText(getString(R.string.wifi_only));
		wifiOnlyStyle.setMaxLines(8);
		wifiOnlyStyle.setEnabled(DeviceStatus.isVoipOverCellularEnabled() ? false : true);
		wifiOnlyStyle.setEditable(enabled);
		networkStyles.add(wifiOnlyStyle);

		Logger2.logDebug(LOG_TAG, "VoIP over cellular network enabled " + DeviceStatus.isVoipOverCellularEnabled());

		return networkStyles;
	}

	/**
	 * This function is invoked when an item inside the recycler view is clicked
	 *
	 * @param recyclerView the recyclerview
	 * @param position     the position of the item inside the adapter
	 * @param v            the view clicked
	 */

	@Override
	public void onItemClick(RecyclerView recyclerView, int position, View v) {

		// Only rows given maxLines 8 react; the row is then identified by comparing its text,
		// ignoring case, with the string resources used to build it.
		EditTextStyle item = (EditTextStyle) networkAdapter.getItem(position);

		if (item != null && item.getMaxLines() == 8) {

			if (item.getText().equalsIgnoreCase(v.getResources().getString(R.string.all_network))) {
				DeviceStatus.setVoipOverCellularEnabled(true);
				CallSettings.getInstance().setVOIPOverCellularState(true);
			} else if (item.getText().equalsIgnoreCase(v.getResources().getString(R.string.wifi_only))) {
				DeviceStatus.setVoipOverCellularEnabled(false);
				CallSettings.getInstance().setVOIPOverCellularState(false);
			}

			Logger2.logDebug(LOG_TAG, "VoIP network selected " + item.getText());

			// The list is rebuilt after any matching row's tap, so the enabled mark moves to the
			// chosen row.
			setUpRecyclerView();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
