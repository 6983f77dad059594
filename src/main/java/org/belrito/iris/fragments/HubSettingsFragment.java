/*
 * Shows the hub settings screen: a one-row switch list that toggles the "HUB_ENABLED" user
 * preference, and under it either an embedded HubFragment or an HTML message saying the hub is
 * off. onViewCreated sets the title and message text, builds the list, then calls two hooks.
 * updateHubVisibility reads the preference again each time it runs and picks which area shows. The
 * setting changes through the switch (HubSwitchListener.onCheckedChanged) or a row tap
 * (onItemClick to updateHubItem). Both write the preference, and turning it on asks HubManager to
 * check and request a heartbeat. The listener and click paths use rootView and adapter, so they
 * assume the view has been built.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

public class HubSettingsFragment extends BaseFragment implements ItemClickSupport.OnItemClickListener {

	/**
	 * Uses HubFragment's simple name, so log lines from this class appear under that tag.
	 */
	public static final String logTag = HubFragment.class.getSimpleName();

	private PreferenceAdapter adapter;
	private RecyclerView recyclerView;
	private HubSwitchListener switchListener;
	private View rootView; 
	private TextView hubDisabledView;
	private DividerItemDecoration dividerDecoration;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is enabled only when the isTablet resource is false.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in rootView because updateHubVisibility, showHubSettings and setupRecyclerView look
		// up child views through this field, not through a parameter.
		rootView = inflater.inflate(R.layout.fragment_hub_settings, null, false);
		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// setupViews must run first: it assigns hubDisabledView, which updateHubVisibility reads,
		// and it may add the HubFragment before the list exists.
		setupViews(view);
		setupRecyclerView();
		// onSettingsReady and onHubSettingsLoaded are empty in this class and run after the list
		// is attached.
		onSettingsReady();
        onHubSettingsLoaded();
	}

	public void setupViews(View view){
		getToolbar2();
		setToolbarTexts(getString(R.string.UC_One_Hub), null, null, null ,null);
		// The format string takes the hub name first and the app name second, and the result is
		// HTML that is rendered by Html.fromHtml below.
		String appUCOneHubInfoText = String.format(getString(R.string.hub_disabled_info), getString(R.string.UC_One_Hub), getString(com.karumi.dexter.R.string.app_name));
		hubDisabledView = (TextView) view.findViewById(R.id.hubDisabled);
		hubDisabledView.setText(Html.fromHtml(appUCOneHubInfoText));
        updateHubVisibility();
	}

	public void updateHubVisibility(){
        // The default of true means a user who never saved the setting sees the hub. When
        // showHubSettings returns early, content_frame keeps whatever visibility it had before.
        if ( PreferenceUtil.getUserBoolean("HUB_ENABLED", true) ) {
            hubDisabledView.setVisibility(View.GONE);
            showHubSettings();
        } else {
            rootView.findViewById(R.id.content_frame).setVisibility(View.GONE);
            hubDisabledView.setVisibility(View.VISIBLE);
        }
    }

	public void showHubSettings(){
		// An embedded hub fragment needs both a config and a non-empty settings URL; without them
		// nothing is added to content_frame.
		if (HubManager.getInstance().getHubConfigDetail() == null) {
			return;
		}
		if (TextUtils.isEmpty(HubManager.getInstance().getHubConfigDetail().getSettingsUrl())) {
			return;
		}

		View contentFrame = rootView.findViewById(R.id.content_frame);
		contentFrame.setVisibility(View.VISIBLE);

		Logger2.logVerbose(logTag, "Launching UC One HubSettings Fragment");
		// Each call creates a new HubFragment and pushes another entry onto the child back stack.
		// It is called again whenever visibility is recomputed with the hub on.
		HubFragment hubFrent = new HubFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mode", 15);
		hubFrent.setArguments(bundle);

		FragmentManager childFragmentManager = getChildFragmentManager();

		FragmentTransaction trans = childFragmentManager.beginTransaction();
		trans.replace(R.id.content_frame, hubFrent, DialingServiceFragment.TAG);
		trans.addToBackStack(DialingServiceFragment.TAG);
		// commitAllowingStateLoss lets the commit go through even after state has been saved, as
		// can happen when a listener callback triggers it.
		trans.commitAllowingStateLoss();
	}

	public void setupRecyclerView(){

		// The divider is created once and reused. Removing it before adding it means that
		// rebuilding the list from updateHubItem does not stack duplicate dividers.
		if (dividerDecoration == null)
			dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);
		switchListener = new HubSwitchListener();
		// A new adapter is built from buildSettingsItems on every call, so the switch always
		// matches the stored preference.
		adapter = new PreferenceAdapter(getActivity(), buildSettingsItems());
		adapter.setHasStableIds(true);
		adapter.setCheckedChangeListener(switchListener);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.hubSettingsRecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.removeItemDecoration(dividerDecoration);
		recyclerView.addItemDecoration(dividerDecoration);
		recyclerView.setAdapter(adapter);
		// Sends row taps to onItemClick, in addition to the switch listener that the adapter
		// receives.
		ItemClickSupport.from(recyclerView).setOnItemClickListener(this);

	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener menuClickListener){
		// Inflates the dialpad menu, lets onPrepareOptionsMenu adjust it, and sets the arrow as
		// navigation icon with no click listener of its own.
		dialog.inflateToolbarMenu(toolbar, R.menu.dialpad, menuClickListener);
		onPrepareOptionsMenu(toolbar.getMenu());
		dialog.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
	}

	@Override
	protected boolean handleMenuItem(MenuItem item){
		return onOptionsItemSelected(item);
	}

	/**
	 * Requires the host to be HomeScreenActivity. resId is ignored and the arrow drawable is
	 * always used.
	 */
	@Override
	protected void showNavigation(boolean showNavigation, int resId, View.OnClickListener listener) {
		((HomeScreenActivity)getActivity()).setSlidingState(showNavigation, listener, R.drawable.action_top_nav_arrow );
	}

	/**
	 * Builds exactly one row: a switch labelled with the formatted enable_hub text, checked from
	 * the preference. onItemClick, applyHubEnabled and updateHubItem recognise this row by
	 * comparing against the same formatted text, so all these format calls must stay identical.
	 */
	private ArrayList<com.belrito.android.umslibrary.model.EditTextStyle> buildSettingsItems() {

		ArrayList<com.belrito.android.umslibrary.model.EditTextStyle> items = new ArrayList<>();

        boolean hubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);

		com.belrito.android.umslibrary.model.EditTextStyle hubItem = new com.belrito.android.umslibrary.model.EditTextStyle();
		hubItem.setInputType(8);
		hubItem.setText(String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub)));
        hubItem.setEnabled(hubEnabled);
		items.add(hubItem);

		return items;
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, int position, View v) {
		EditTextStyle editItem = (EditTextStyle) adapter.getItem(position);
        String hubText = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));

		if(editItem!=null && editItem.getText().equals(hubText)) {
			if(switchListener!=null) {
				// A tap flips the row by passing the opposite of its current checked state.
				switchListener.updateHubItem(editItem, !editItem.isEnabled());
				adapter.notifyDataSetChanged();
			}
		}
	}

    public class HubSwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View view) {
            applyHubEnabled(view, true);
        }

        public void onSwitchOff(View view) {
                applyHubEnabled(view, false);
        }

        private void applyHubEnabled(View view, boolean enable) {
            // Reads the row position from the view tag stored under the preference_slideswitch
            // key.
            int position = (int) view.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(position);
            if (item == null) {
                return;
            }

            // Writes the preference without checking the row's text, which holds because the list
            // has only the hub row.
            PreferenceUtil.setUserBoolean("HUB_ENABLED", enable);
                item.setEnabled(enable);
            String hubOnOffString = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));

            // The heartbeat request fires only when enabling.
            if ( enable && item.getText()!= null && item.getText().equals(hubOnOffString) ) {
                HubManager.getInstance().checkAndRequestHeartbeat();
            }
             }

      /**
       * Writes the preference and reads it back into the item. It then rebuilds the list and
       * recomputes visibility, so a tap refreshes the whole screen.
       */
      public void updateHubItem(EditTextStyle item,  boolean checked) {
          String hubOnOffString = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));

          if (item.getText().equals(hubOnOffString)) {
              PreferenceUtil.setUserBoolean("HUB_ENABLED", checked);
              item.setEnabled(PreferenceUtil.getUserBoolean("HUB_ENABLED", true));
              setupRecyclerView();
              updateHubVisibility();

              if (checked) {
                  HubManager.getInstance().checkAndRequestHeartbeat();
              }
          }
      }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) onSwitchOn(compoundButton);
            else onSwitchOff(compoundButton);
            // Runs after either branch, so the content area follows the value just stored.
            updateHubVisibility();
        }
    }

    public void onSettingsReady(){

    }
	
	public void onHubSettingsLoaded(){

	}
}
