/*
 * Lets the user pick a ring count for one call forwarding rule, chosen by the "call_fwd_id"
 * argument. The list shows None and the values 2 through 9, and the entry matching the stored ring
 * count is marked enabled. A tap writes a new RemoteOfficeData with the chosen count back into the
 * CallSettingsManager feature, keeps it in forwardSettings, and rebuilds the list.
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

import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;

public class NumberOfRingsFragment
    extends BaseFragment implements ItemClickSupport.OnItemClickListener {
  public static final String TAG = "l";

  private View layoutView;
  private RecyclerView recyclerView;
  private PreferenceAdapter adapter;
  /**
   * Set from the arguments in initHeader, which onViewCreated runs before setupList, because
   * buildItems needs it to find the feature.
   */
  private int callForwardId;
  /**
   * Caches the settings shown in the list; it is loaded lazily by buildItems and replaced after
   * each tap.
   */
  private RemoteOfficeData forwardSettings;
  private DividerItemDecoration divider;
  private Handler handler = new Handler();

  @Override
  public void onCreate(Bundle args) {
    super.onCreate(args);
    setHasOptionsMenu(!(getResources().getBoolean(R.bool.isTablet)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle bundle) {
    layoutView = inflater.inflate(R.layout.common_recyclerview, null, false);
    return layoutView;
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    initHeader(view);
    setupList();
    loadData();
    refreshData();
  }

  // called for both dialog/fragment
  public void initHeader(View view) {
    getToolbar2();

    setToolbarTexts(getString(R.string.number_of_rings), null, null, null,
                    null);
    // If "call_fwd_id" is absent from the arguments, getInt returns 0.
    callForwardId = getArguments().getInt("call_fwd_id");
  }

  public void setupList() {
    if (divider == null) {
      divider =
          new DividerItemDecoration(getContext(), R.drawable.list_divider);
    }

    adapter =
        new PreferenceAdapter(getActivity(), buildItems());
    recyclerView = layoutView.findViewById(R.id.recycler_view);
    LinearLayoutManager linearLayoutManager =
        new LinearLayoutManager(getAppContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.removeItemDecoration(divider);
    recyclerView.addItemDecoration(divider);
    recyclerView.setAdapter(adapter);

    ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
  }

  @Override
  protected void configureToolbar(
      Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener menuListener) {
    dialogFragment.inflateToolbarMenu(toolbar, R.menu.dialpad, menuListener);
    onPrepareOptionsMenu(toolbar.getMenu());
    dialogFragment.setToolbarNavigation(
        toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
  }

  @Override
  protected boolean handleMenuItem(MenuItem item) {
    return onOptionsItemSelected(item);
  }

  @Override
  protected void showNavigation(boolean b, int resId, View.OnClickListener navClickListener) {
    ((HomeScreenActivity) getActivity())
            .setSlidingState(b, navClickListener, resId);
  }

  public void loadData() {}

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onItemClick(RecyclerView parent, int position, View v) {
    EditTextStyle item = (EditTextStyle)adapter.getItem(position);
    if (item != null) {
      // The None entry gives 0 rings, and any other entry's text is parsed as a number, with 0
      // used if parsing fails; tapping "5" gives 5.
      int rings = getString(R.string.none) == item.getText()
                      ? 0
                      : AppUtils.parseIntOrDefault(item.getText(), 0);
      RemoteOfficeData remoteOffice = getForwardSettings(callForwardId);
      if (remoteOffice != null) {
        // All other fields are copied from the stored settings, so only the ring count changes. If
        // the feature is not enabled and loaded, nothing is saved and only the list is rebuilt.
        RemoteOfficeData rod = new RemoteOfficeData(
            remoteOffice.isEnabled(), remoteOffice.getNumber(),
            remoteOffice.isRingSplash(), rings);
        // update cached call settings
        saveForwardSettings(callForwardId, rod);
        forwardSettings = rod;
      }

      setupList();
    }
  }

  private RemoteOfficeData getForwardSettings(int type) {
    RemoteOfficeData settings = null;
    CallSettingsManager.Feature feature =
        CallSettingsManager.getInstance().getFeature(type);
    if (feature != null && feature.isEnabled() && feature.isLoaded()) {
      settings = (RemoteOfficeData)(feature.getValue());
    }

    return settings;
  }

  /**
   * The write is skipped unless the feature is enabled and loaded, the same checks
   * getForwardSettings uses.
   */
  private void saveForwardSettings(int type, RemoteOfficeData data) {
    CallSettingsManager.Feature feature =
        CallSettingsManager.getInstance().getFeature(type);
    if (feature != null && feature.isEnabled() && feature.isLoaded()) {
      feature.setValue(data);
    }
  }

  public ArrayList<EditTextStyle> buildItems() {
    ArrayList<EditTextStyle> items = new ArrayList<>();
    // Only the first build reads from the feature; later builds reuse the cached value set by
    // onItemClick.
    if (forwardSettings == null) {
      forwardSettings = getForwardSettings(callForwardId);
    }

    EditTextStyle label = new EditTextStyle();
    label.setInputType(128);
    items.add(label);

    // Skipping 1 gives nine entries, None followed by 2 through 9, placed after the leading item.
    for (int i = 0; i < 10; i++) {
      if (i == 1) continue;
      EditTextStyle item = new EditTextStyle();
      item.setInputType(64);
      item.setText(i == 0 ? getString(R.string.none) : "" + i);
      item.setEditable(true);
      if (forwardSettings != null) {
        // If no settings are available, setEnabled is never called and each entry keeps the
        // default from EditTextStyle; otherwise only the entry equal to the stored ring count is
        // enabled.
        item.setEnabled(forwardSettings.getRings() == i ? true : false);
      }

      items.add(item);
    }

    return items;
  }

  public void refreshData() {}
}
