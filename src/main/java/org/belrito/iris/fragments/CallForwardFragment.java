/*
 * Shows the four call forwarding rules with their on or off state and opens the settings screen
 * for whichever rule is tapped. When the view is created, the list is built from
 * CallSettingsManager's stored features, and an update is then started for each enabled rule.
 * ForwardObserver, registered only between onStart and onStop, rebuilds the list and hides the
 * progress dialog when those updates report back.
 */
package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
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

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;

public class CallForwardFragment
    extends BaseFragment implements ItemClickSupport.OnItemClickListener {
  public static final String TAG = "k";

  private View layoutView;
  private RecyclerView recyclerView;
  private PreferenceAdapter adapter;
  private ForwardObserver observer;
  private DividerItemDecoration divider;
  /**
   * The observer's onChange callbacks are delivered through this handler, which is bound to the
   * looper of the thread that created the fragment.
   */
  private Handler handler = new Handler();

  @Override
  public void onCreate(Bundle args) {
    super.onCreate(args);
    // The options menu is turned on only for phones; tablets get their menu through
    // configureToolbar.
    setHasOptionsMenu(!(getResources().getBoolean(R.bool.isTablet)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle bundle) {
    layoutView = inflater.inflate(R.layout.common_recyclerview, null, false);
    Analytics.getInstance().trackScreen("Call Forwarding");
    return layoutView;
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    // The header runs first so the toolbar is in place. Next comes a list built from the stored
    // values, and then update requests whose results reach the observer.
    initHeader(view);
    setupList();
    loadData();
    requestForwardInfo();
  }

  // called for both dialog/fragment
  public void initHeader(View view) {
    getToolbar2();

    setToolbarTexts(getString(R.string.call_forward), null, null, null,
                    null);
  }

  /**
   * Called again by the observer after each update, so a new adapter is built every time. The
   * divider is created once and removed before being added, so repeated calls do not stack extra
   * dividers.
   */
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
      Toolbar toolbar, BaseDialogFragment baseDialogFragment,
      Toolbar.OnMenuItemClickListener menuListener) {
    // Uses the dialog fragment's toolbar with the dialpad menu, filters and tints it through
    // onPrepareOptionsMenu, and sets the close icon with a null click listener.
    baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.dialpad,
                                          menuListener);
    onPrepareOptionsMenu(toolbar.getMenu());
    baseDialogFragment.setToolbarNavigation(
        toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener)null);
  }

  @Override
  protected boolean handleMenuItem(MenuItem item) {
    return onOptionsItemSelected(item);
  }

  @Override
  protected void showNavigation(boolean show, int iconResId,
                                View.OnClickListener navClickListener) {
    ((HomeScreenActivity)getActivity())
        .setSlidingState(show, navClickListener, iconResId);
  }

  public void loadData() {}

  @Override
  public void onStart() {
    super.onStart();
    // A new observer is created on each start, so list rebuilds only happen while the fragment is
    // started.
    observer = new ForwardObserver(handler);
    CallSettingsManager.getInstance().registerObserver(observer);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (observer != null) {
      CallSettingsManager.getInstance().unregisterObserver(observer);
    }
  }

  @Override
  public void onDestroy() {
    // Resets the activity's sliding state with no listener and an icon id of -1.
    super.onDestroy();
    ((HomeScreenActivity)getActivity())
        .setSlidingState(false, (View.OnClickListener)null, -1);
  }

  @Override
  public void onItemClick(RecyclerView parent, int position, View v) {
    // The row is identified by its label text. For example, tapping the row labelled
    // R.string.call_fwd_busy opens the settings screen for type 203. Position 0 holds the empty
    // leading item, which matches no label and does nothing.
    EditTextStyle item = (EditTextStyle)adapter.getItem(position);
    if (item != null) {
      if (getString(R.string.call_fwd_always).equals(item.getText())) {
        ((HomeScreenActivity)getActivity())
            .launchCallForwardSettings(201, getFragmentManager());
      } else if (getString(R.string.call_fwd_no_answer).equals(item.getText())) {
        ((HomeScreenActivity)getActivity())
            .launchCallForwardSettings(202, getFragmentManager());
      } else if (getString(R.string.call_fwd_not_reachable)
                     .equals(item.getText())) {
        ((HomeScreenActivity)getActivity())
            .launchCallForwardSettings(204, getFragmentManager());
      } else if (getString(R.string.call_fwd_busy).equals(item.getText())) {
        ((HomeScreenActivity)getActivity())
            .launchCallForwardSettings(203, getFragmentManager());
      }
    }
  }

  public ArrayList<EditTextStyle> buildItems() {
    ArrayList<EditTextStyle> items = new ArrayList<>();

    // The list always starts with an item that has input type 128 and no text.
    EditTextStyle label = new EditTextStyle();
    label.setInputType(128);
    items.add(label);

    // Each pair links a feature type to its label, so the rows appear in the order always, busy,
    // no answer, not reachable, with their hint showing the on or off string.
    int[][] rules = {{201, R.string.call_fwd_always}, {203, R.string.call_fwd_busy},
        {202, R.string.call_fwd_no_answer}, {204, R.string.call_fwd_not_reachable}};
    for (int[] rule : rules) {
    EditTextStyle item = new EditTextStyle();
    item.setInputType(2);
    item.setText(getString(rule[1]));
    boolean enabled = isForwardEnabled(rule[0]);
    String off = getString(R.string.off);
    item.setHint(
        enabled ? getString(R.string.on) : off);

    items.add(item);
    }

    return items;
  }

  /**
   * Returns true only when the feature exists, is enabled and loaded, and holds a RemoteOfficeData
   * value that is itself enabled; otherwise the row shows off.
   */
  private boolean isForwardEnabled(int type) {
    CallSettingsManager.Feature feature =
        CallSettingsManager.getInstance().getFeature(type);
    if (feature != null && feature.isEnabled() && feature.isLoaded()) {
      RemoteOfficeData settings = (RemoteOfficeData)(feature.getValue());
      if (settings != null) {
        return settings.isEnabled();
      }
    }

    return false;
  }

  public void requestForwardInfo() {
    Logger2.logDebug(
        TAG, "Requesting for updated call forward info");

    boolean isRequested = false;
    for (int type : new int[] {201, 202, 203, 204}) {
    CallSettingsManager.Feature feature =
        CallSettingsManager.getInstance().getFeature(type);
    // Only enabled features are refreshed.
    if (feature != null && feature.isEnabled() == true) {
      CallSettingsManager.getInstance().startFeatureUpdate(feature);
      isRequested = true;
    }
    }
    // The progress dialog appears only if at least one update was started.
    if (isRequested) {
      AppUtils.showProgressDialog(getActivity(), "");
    }
  }

  class ForwardObserver extends ContentObserver {
    public ForwardObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void
    onChange(boolean selfChange,
             Uri uri) {
      try {
        super.onChange(selfChange, uri);
        // A "dismissprogress" URI only closes the dialog. Any other URI also rebuilds the list
        // with fresh values, unless the fragment is detached, and errors in either path are logged
        // instead of thrown.
        if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
          // hide dialog in case of error
          AppUtils.hideProgressDialog();
        } else {
          if (getActivity() != null) {
            setupList();
          }

          AppUtils.hideProgressDialog();
        }
      } catch (Exception e) {
        Logger2.logException(TAG, e.getMessage(), e);
      }
    }
  }
}
