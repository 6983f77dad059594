/*
 * Shows the user's call history as a list and opens a contact view for a tapped row. A ViewModel's
 * LiveData feeds restoreSelection, which refills the shared entries list that the adapter renders,
 * may add a placeholder row and restores the highlighted row. Refreshes go through CallLogManager
 * and a feature update in CallSettingsManager. CallLogObserver gets URI signals back from
 * CallSettingsManager to dismiss progress, sync or reload. A tap tries the contact name cache,
 * then local contacts, then a directory search on a background thread, whose DirectoryListener
 * callbacks route to a contact profile or an unavailable-contact view.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallHistoryAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallLogManager;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.viewmodel.CallLogViewModel;

public class CallHistoryFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, DirectoryListener, ItemClickSupport.OnItemClickListener {
    public static final String TAG = "q";
    private SuperRecyclerView callList;
    private ImageButton fabButton;
    private CallHistoryAdapter adapter;
    /**
     * The adapter is built over this same list object, and the list is only ever changed in place
     * (clear/addAll/add). That is why calling notifyDataSetChanged after changing it is enough for
     * the rows to follow.
     */
    private ArrayList<CallLog> entries = new ArrayList<>();
    private CallLogViewModel viewModel;
    /**
     * Every LiveData emission from the view model lands in restoreSelection, on the main thread.
     */
    private Observer<List<CallLog>> dataObserver = list -> restoreSelection(list);
    private View rootView;
    private Toolbar toolbar;
    private CallLogObserver callLogObserver;
    private DividerItemDecoration divider;
    private View nothingView;
    /**
     * Set in onStop and consumed in onStart, so coming back to the screen triggers exactly one
     * refresh.
     */
    private boolean needsRefresh;
    /**
     * Index of the highlighted row, or -1 for none. It is set in selectEntry, checked against
     * fresh data in validateSelection, and reset by clearPosition, a failed validation or a
     * finished delete.
     */
    private int selectedPosition = -1;
    /**
     * Row last tapped. The async search callbacks and the posted runnables read it when they run,
     * not when the search started.
     */
    private CallLog selectedEntry;
    /**
     * Bound to the thread that constructs the fragment. Both content observers deliver onChange
     * through it.
     */
    private Handler handler = new Handler();

    public CallHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shouldShowOptionsMenu casts getActivity(), so the fragment must already be attached to a
        // HomeScreenActivity here.
        setHasOptionsMenu(shouldShowOptionsMenu());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_calls, container, false);
        Analytics.getInstance().trackScreen("Call History");

        // Registered under the class's simple name. onDestroyView unregisters by the same string,
        // so the two keys must stay identical.
        ContactsObserver ContactsObserver = new ContactsObserver(handler);
        DatabaseManager db = ((IrisApp) this.getAppContext()).getDatabase();
        if (db != null) {
            db.registerNamedObserver(CallHistoryFragment.class.getSimpleName(), ContactsObserver);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The unregister is skipped when the activity is gone, finishing or signing out.
        if (getActivity() != null && !getActivity().isFinishing()
                && !((HomeScreenActivity) getActivity()).isSigningOut()) {
            DatabaseManager db = ((IrisApp) this.getAppContext()).getDatabase();
            if (db != null) {
                db.unregisterNamedObserver(CallHistoryFragment.class.getSimpleName());
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Order matters: the views and the adapter must exist before the LiveData is observed,
        // because restoreSelection touches adapter, callList and nothingView.
        this.viewModel = ViewModelProviders.of(this).get(CallLogViewModel.class);
        setupViews(v);
        setupRecyclerView();
        onPostInit();
        // The fragment is the lifecycle owner, so emissions arrive only while it is started.
        // loadData then kicks off the network refresh that feeds this LiveData.
        this.viewModel.loadCallLogs().observe(this, dataObserver);
        loadData();
    }

    public void setupViews(View rootView) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        bundle.putBoolean("leftMenu", true);
        this.toolbar = setupToolbar(bundle);
        setToolbarTexts(getString(R.string.call_history), null, null, null, null);
        updateToolbarTitle();

        nothingView = rootView.findViewById(R.id.nothingView);
        ImageView callsBig = rootView.findViewById(R.id.calls_big);
        AppUtils.tintImage(callsBig, R.color.SymbolicGray);
        TextView emptyText = rootView.findViewById(R.id.emptyText);
        int emptyTextColor = DynamicBranding.getColor(getContext(), R.color.SecondaryText);
        emptyText.setTextColor(emptyTextColor);
        // Created once per fragment instance, so recreating the view does not register a second
        // observer with CallSettingsManager. It is unregistered in onDestroy.
        if (callLogObserver == null) {
            callLogObserver = new CallLogObserver(handler);
            CallSettingsManager.getInstance().registerObserver(callLogObserver);
        }

        AppUtils.getConfigDetails();
        fabButton = rootView.findViewById(R.id.fab_image_button);
        fabButton.setColorFilter(DynamicBranding.getColor(getContext(), R.color.PrimaryButtonReverse),
                PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackgroundTintList(fabButton,
                ColorStateList.valueOf(DynamicBranding.getColor(getAppContext(), R.color.PrimaryButton)));
        fabButton.setOnClickListener(this);
        updateFabVisibility();
    }

    /**
     * The FAB appears only when the dialpad is enabled and recent calls is the landing page. While
     * callback is enabled it stays visible but is dimmed to 60% and disabled.
     */
    public void updateFabVisibility() {
        boolean showDialpad = ((HomeScreenActivity) getActivity()).isDialpadEnabled()
                && ((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS;
        if (showDialpad) {
            boolean isCallbackActive = CallSettingsManager.getInstance().isCallbackEnabled();
            fabButton.setAlpha(isCallbackActive ? 0.6f : 1.0f);
            fabButton.setEnabled(!isCallbackActive);
            fabButton.setVisibility(View.VISIBLE);
        } else {
            fabButton.setVisibility(View.GONE);
        }
    }

    public void updateToolbarTitle() {
        Fragment parent = this.getParentFragment();
        // When hosted inside a CommonDialogFragment, the toolbar title and action view are left
        // untouched.
        if (!(parent instanceof CommonDialogFragment)) {
            this.toolbar.collapseActionView();
            setToolbarTexts(getString(R.string.call_history), null, null, null, null);
        }
    }

    /**
     * When the activity menu is not used, the toolbar's own menu is prepared directly so the
     * delete item's enabled state is updated. Otherwise invalidateOptionsMenu makes the activity
     * re-run onPrepareOptionsMenu.
     */
    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            if (!this.shouldShowOptionsMenu()) {
                this.onPrepareOptionsMenu(this.toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void setupRecyclerView() {
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }
        callList = rootView.findViewById(R.id.call_list);
        refreshOptionsMenu();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        callList.setLayoutManager(mLayoutManager);
        callList.setRefreshListener(this);
        // The fragment is passed as the click listener, so the row swipe-delete button and the FAB
        // both arrive in onClick.
        adapter = new CallHistoryAdapter(callList.getContext(), entries, this);
        // Stable IDs must be set before setAdapter, since RecyclerView rejects the change once
        // observers are attached.
        adapter.setHasStableIds(true);
        callList.setAdapter(adapter);
        ItemClickSupport.from(callList.getRecyclerView()).setOnItemClickListener(this);
        if (entries != null && entries.size() > 0) {
            nothingView.setVisibility(View.GONE);
        } else {
            nothingView.setVisibility(View.VISIBLE);
        }
    }

    public void loadData() {
        // A blocking progress dialog is shown only on an empty list, so refreshing over existing
        // rows does not cover them. It is hidden by restoreSelection or by the dismissprogress
        // signal.
        if (entries == null || entries.size() <= 0) {
            AppUtils.showProgressDialog(getActivity(), "");
        }
        onRefresh();
    }

    @Override
    public void setBackVisible(boolean z) {
        refreshOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsRefresh) {
            needsRefresh = false;
            onRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        needsRefresh = true;
    }

    @Override
    public void onRefresh() {
        // Neither call returns data. Results come back later through CallLogObserver and the view
        // model's LiveData. The feature to update is the enhanced or the basic call-log feature,
        // depending on AppUtils.isEnhancedCallHistory().
        CallLogManager.getInstance().refreshCallLogs();
        CallSettingsManager.getInstance().startFeatureUpdate(CallSettingsManager.getInstance().getFeature(AppUtils.isEnhancedCallHistory()
                ? CallSettingsManager.ENHANCED_CALL_LOGS_FEATURE : CallSettingsManager.BASIC_CALL_LOGS_FEATURE));
        // getActiveNotifications needs API 23. If no active notification has id 8, the
        // missed-calls notification is cleared. Any exception here, such as a null context, is
        // only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                NotificationManager mNotifyMgr = (NotificationManager) getContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] result = mNotifyMgr.getActiveNotifications();
                boolean found = false;
                for (StatusBarNotification sbn : result) {
                    if (sbn.getId() == 8) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Nothing was found
                    CallNotificationManager CallNotificationManager = CallController.getInstance()
                            .getAppNotificationManager();
                    if (CallNotificationManager != null) {
                        CallNotificationManager.clearMissedCallsNotification();
                    }
                }
            } catch (Exception e) {
                Logger2.logError(TAG, "Error while fetch notification count");
            }
        }
    }

    public void onPostInit() {
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        selectEntry(position);
    }

    private void selectEntry(int position) {
        // Without a credentials request a tap does nothing.
        if (XsiSessionManager.getInstance().getCredentialsRequest() == null) {
            return;
        }
        if (position < 0 || entries == null || entries.size() <= 0) {
            return;
        }
        selectedEntry = (CallLog) adapter.getItem(position);
        if (selectedEntry == null) {
            return;
        }
        // stripSeparators keeps digits and dialable characters, e.g. "+1 (555) 010-2000" becomes
        // "+15550102000". An empty result goes to onError2(null), which shows the
        // unavailable-contact view.
        String phoneNumber = PhoneNumberUtils.stripSeparators(selectedEntry.getDisplayNumber());
        if (TextUtils.isEmpty(phoneNumber)) {
            onError2(null);
            return;
        }
        selectedPosition = position;
        // Lookup order: contact name cache first, then local contacts, then the directory.
        if (!openDirectoryContact(phoneNumber)) {
            Contact2 contact2 = ContactsManager.getInstance().findContactByNumber(phoneNumber);
            if (contact2 != null && contact2.getContactNumberList() != null) {
                for (ContactNumber num : contact2.getContactNumberList()) {
                    // Only numbers of type 3 whose address equals the tapped number matter. For
                    // such a match the contact is replaced by the cached bridge entry, or set to
                    // null if none is cached, which forces a directory search below. Numbers of
                    // other types leave the local contact in place.
                    if (num.getType().intValue() != 3 || !phoneNumber.equalsIgnoreCase(num.getAddress())) {
                        continue;
                    }
                    DirectoryEntry entry = XsiSessionManager.getInstance().getCachedBridgeNumber(phoneNumber, true);
                    if (entry != null) {
                        contact2 = ContactsManager.getInstance().toDbContact(entry);
                        break;
                    }
                    contact2 = null;
                }
            }
            if (contact2 == null) {
                AppUtils.showProgressDialog(getActivity(), "");
                // The directory search runs off the main thread. onResult or onError2 hides the
                // progress dialog shown here.
                new Thread(() -> searchDirectory(phoneNumber)).start();
            } else {
                adapter.setSelectedRecord(selectedEntry);
                Bundle extras = new Bundle();
                extras.putSerializable("contactData", contact2);
                extras.putBoolean("contentView", !shouldShowOptionsMenu());
                extras.putSerializable("callLog", selectedEntry);
                ((HomeScreenActivity) this.getActivity()).routeContactBundle(extras);
                // Redraws the list so the newly selected record is highlighted.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void searchDirectory(String address) {
        // The fragment is the DirectoryListener, so results return to onResult or onError2 on the
        // search thread.
        ContactsManager.getInstance().searchContacts(true, address, null, this, -1, true);
    }

    public void clearSelectedEntry() {
        selectedEntry = null;
    }

    @Override
    public int[] getVisibleMenuIds() {
        ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        // The condition only passes when the flag is true, so a stored true is never overwritten
        // by a false or a missing config.
        if (configDetails != null && configDetails.showDirectorySearch()) {
            PreferenceUtil.setUserBoolean("showDirectorySearch",
                    configDetails.showDirectorySearch().booleanValue());
        }
        // Search replaces delete entirely when it is allowed and recent calls is the landing page.
        // Otherwise delete appears only with at least one entry, and that count includes the
        // placeholder row.
        boolean showDirSearch = PreferenceUtil.getUserBoolean("showDirectorySearch", false)
                && ((HomeScreenActivity) getActivity()).getLandingPageType()
                == DeploymentModel.TargetType.RECENT_CALLS
                ? true
                : false;
        if (showDirSearch) {
            return new int[]{R.id.search_menu};
        }
        if (entries == null || entries.size() == 0) {
            return new int[]{};
        }
        return new int[]{R.id.action_delete};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // An alpha of 255 gives a fully opaque icon. The disabled state uses 130, about half
        // opacity, so the item looks inactive on an empty list.
        MenuItem clearMenu = menu.findItem(R.id.action_delete);
        if (clearMenu != null) {
            MenuItemCompat.setContentDescription(clearMenu, getString(R.string.delete_call_history_message));
            boolean permission = entries != null && entries.size() > 0;
            if (permission) {
                clearMenu.setEnabled(true);
                clearMenu.getIcon().setAlpha(1 * 255);
            } else {
                clearMenu.setEnabled(false);
                clearMenu.getIcon().setAlpha(130);
            }
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialog,
            Toolbar.OnMenuItemClickListener onMenuClick) {
        if (dialog != null) {
            dialog.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuClick);
            onPrepareOptionsMenu(toolbar.getMenu());
            dialog.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
        } else {
            // The old items are cleared before inflating, so repeated configuration does not
            // duplicate menu entries.
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(onMenuClick);
            onPrepareOptionsMenu(toolbar.getMenu());
            ((HomeScreenActivity) getActivity()).setSlidingState(false, null, -1);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu clicks go through the same handler as activity options-menu clicks.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean isBack, int drawableResId, View.OnClickListener navClick) {
        ((HomeScreenActivity) getActivity()).setSlidingState(true, navClick, drawableResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            AppUtils.showAlertDialog(getActivity(), getString(R.string.call_history),
                    getString(R.string.delete_call_history_message), getString(R.string.cancel),
                    getString(R.string.delete_history), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a BUTTON_NEGATIVE result starts the deletion. Any other button
                            // just closes the dialog.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                AppUtils.showProgressDialog(getActivity(), "");
                                new DeleteCallLogTask().execute();
                            }
                        }
                    });
            return true;
        } else if (id == R.id.search_menu) {
            // Tablets open search in a common dialog with fragmentId 2007. Phones load the main
            // tab URL instead.
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                Bundle extra = new Bundle();
                extra.putInt("fragmentId", 2007);
                ((HomeScreenActivity) getActivity()).showCommonDialog(extra);
            } else {
                ((HomeScreenActivity) getActivity()).loadMainTabUrl(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps three things in step with entries: the rows, the empty-state view, and the delete
     * item's enabled state through refreshOptionsMenu.
     */
    private void refreshAdapterState() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (entries != null && entries.size() > 0) {
            nothingView.setVisibility(View.GONE);
        } else {
            nothingView.setVisibility(View.VISIBLE);
        }
        refreshOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewModel != null) {
            // Stops any view-model load still running, so nothing is delivered to a destroyed
            // fragment.
            viewModel.cancelLoading();
        }
        ((HomeScreenActivity) getActivity()).setSlidingState(false, (View.OnClickListener) null, -1);
        if (callLogObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(callLogObserver);
        }
        CallLogManager.getInstance();
        CallLogManager.release();
        ((HomeScreenActivity) getActivity()).setAccessibilityImportant();
    }

    @Override
    public void onClick(View v) {
        // The row's tag carries its CallLog. The server delete runs on a background thread. After
        // it, loadData, the state refresh and hiding the dialog are posted back to the UI thread.
        if (v.getId() == R.id.swipeDelete) {
            Logger2.logDebug(TAG, "Onclick of swipe delete button for call log entry");
            AppUtils.showProgressDialog(getActivity(), "");
            CallLog call = (CallLog) v.getTag();
            if (call != null) {
                new Thread(() -> {
                    submitCallLog(call);
                    postToActivity(() -> {
                        loadData();
                        refreshAdapterState();
                        AppUtils.hideProgressDialog();
                    });
                }).start();
            }
        } else if (v.getId() == R.id.fab_image_button) {
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2002);
                ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);
            } else {
                // On phones the dialpad replaces the content frame and goes on the back stack, so
                // Back returns here. commitAllowingStateLoss lets the commit go through even after
                // the state has been saved.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, new DialpadFragment(), DialpadFragment.TAG)
                        .addToBackStack(DialpadFragment.TAG).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Copies id, call type and the enhanced flag from the DB record into the request object.
     * Failures are only logged, so the caller's reload runs whether or not the delete succeeded.
     */
    private static void submitCallLog(CallLog call) {
        try {
            com.belrito.android.xsilibrary.core.CallLog callLog = new com.belrito.android.xsilibrary.core.CallLog();
            callLog.setId(call.getId());
            callLog.setType(call.getCallType().intValue());
            callLog.setEnhanced(call.isEnhanced());
            XsiSessionManager.getInstance()
                    .getRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLog(callLog);
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onResult(ArrayList<DirectoryEntry> entries, String searchText) {
        // Runs on the search thread started in selectEntry, so every UI step below is posted to
        // the activity.
        Logger2.logDebug(TAG, "onSearchCompleted " + searchText);
        HomeScreenActivity activity = (HomeScreenActivity) this.getActivity();
        if (activity == null) {
            Logger2.logDebug(TAG, "HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            AppUtils.hideProgressDialog();
            return;
        }
        // Results are handled only while activity.isActive() reports false. Otherwise the method
        // returns without touching the dialog or the list.
        if (!activity.isActive()) {
            final boolean[] processed = new boolean[]{false};
            if (entries != null && entries.size() > 0) {
                DirectoryEntry entry = (DirectoryEntry) entries.get(0);
                if (entry != null) {
                    // If the first hit's bridge id equals the searched number, the cached bridge
                    // entry replaces it when one exists.
                    if (searchText.equalsIgnoreCase(entry.getBridgeId())) {
                        DirectoryEntry entry2 = XsiSessionManager.getInstance().getCachedBridgeNumber(searchText,
                                false);
                        if (entry2 != null) {
                            entry = entry2;
                        }
                    }
                    // The impId is preferred over the id. The contact is cached under the searched
                    // number and also under the userId when the two differ, e.g. "5550102" and
                    // "u100" give two cache keys, while equal ones give one.
                    final String userId = TextUtils.isEmpty(entry.getImpId()) ? entry.getId() : entry.getImpId();
                    if (!TextUtils.isEmpty(userId)) {
                        ContactsManager.getInstance().cacheUserContact(entry, searchText);

                        if (!userId.equalsIgnoreCase(searchText)) {
                            ContactsManager.getInstance().cacheUserContact(entry, userId);
                        }
                        processed[0] = true;
                        postToActivity(() -> openContactDetail(userId, activity));
                    }
                }
            }
            // No usable first entry, or an empty userId, falls back to the unavailable-contact
            // view.
            if (!processed[0]) {
                postToActivity(() -> showNoResults());
            }
            AppUtils.hideProgressDialog();
            postToActivity(() -> notifyAdapterChanged());

        }
    }

    private void openContactDetail(String userId, HomeScreenActivity activity) {
        // Uses whatever selectedEntry holds when the posted runnable runs.
        CallLog newCallLog = selectedEntry;
        adapter.setSelectedRecord(newCallLog);
        Bundle extras = new Bundle();
        extras.putString("contactId", userId);
        extras.putBoolean("contentView", !shouldShowOptionsMenu());
        extras.putSerializable("callLog", newCallLog);
        activity.routeContactBundle(extras);
    }

    private void showNoResults() {
        showUnavailableContact();
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResultPage(ArrayList<DirectoryEntry> entries, String searchText, DirectoryType directoryType,
                             int offset) {
        // Paged search updates are only logged. Only onResult acts on results.
        Logger2.logDebug(TAG, "onSearchUpdated " + searchText);
    }

    private boolean openDirectoryContact(String address) {
        // Numbers of four characters or fewer are rejected, e.g. "1234" returns false and the
        // caller falls through to the local-contact lookup.
        if (TextUtils.isEmpty(address) || address.length() <= 4 || !AppUtils.isPhoneNumber(address)) {
            return false;
        }
        ContactNameCache.CachedContact cc = ContactNameCache.getInstance().getContact(address);
        // A cache hit without a contact id counts as a miss.
        if (cc == null || cc.getContactId() == null) {
            return false;
        }
        CallLog newCallLog = selectedEntry;
        adapter.setSelectedRecord(newCallLog);
        PhoneNumbers contactInfo = new PhoneNumbers();
        contactInfo.setNumber(address);
        // The typed contact id is turned into a String by concatenation. This route passes no
        // callLog, unlike the other routes.
        contactInfo.setId("" + cc.getContactId());
        contactInfo.setDisplayName(cc.getName());
        contactInfo.setType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contactInfo.setPhotoUri(cc.getPhotoUri());

        Bundle extras = new Bundle();
        extras.putSerializable("contactInfo", contactInfo);
        extras.putBoolean("contentView", !shouldShowOptionsMenu());
        ((HomeScreenActivity) this.getActivity()).openContactProfileAsync(extras);
        return true;
    }

    @Override
    public void onError2(XsiException e) {
        Logger2.logDebug(TAG, "Search failed");
        HomeScreenActivity activity = (HomeScreenActivity) this.getActivity();
        if (activity == null) {
            AppUtils.hideProgressDialog();
            return;
        }
        AppUtils.hideProgressDialog();
        postToActivity(() -> showUnknownContact());
    }

    private void showUnknownContact() {
        showUnavailableContact();
    }

    private void showUnavailableContact() {
        CallLog newCallLog = selectedEntry;
        adapter.setSelectedRecord(newCallLog);
        PhoneNumbers contactInfo = new PhoneNumbers();
        // Records the call log with CallLogManager before the profile opens.
        CallLogManager.getInstance().recordCallLog(newCallLog);
        contactInfo.setDisplayName(adapter.getDisplayName(newCallLog));
        String address = newCallLog.getDisplayNumber();
        // Empty numbers and the placeholder labels "Unavailable", "Anonymous", "Unknown" and
        // "Private" (any case) give an empty work number, e.g. "anonymous" becomes "".
        contactInfo.setWork((TextUtils.isEmpty(address) || "Unavailable".equalsIgnoreCase(address)
                || "Anonymous".equalsIgnoreCase(address) || "Unknown".equalsIgnoreCase(address)
                || "Private".equalsIgnoreCase(address)) ? "" : address);
        Bundle extras = new Bundle();
        extras.putSerializable("contactInfo", contactInfo);
        extras.putBoolean("unavailableContact", true);
        extras.putBoolean("contentView", !shouldShowOptionsMenu());
        extras.putSerializable("callLog", newCallLog);
        ((HomeScreenActivity) getActivity()).openContactProfileAsync(extras);
    }

    private void restoreSelection(List<CallLog> callLogs) {
        // The dialog is hidden only for non-null data while recent calls is the landing page.
        boolean recentActive = ((HomeScreenActivity) this.getActivity()).getLandingPageType()
                == DeploymentModel.TargetType.RECENT_CALLS;
        if (callLogs != null && recentActive) {
            AppUtils.hideProgressDialog();
        }
        // Runs before entries is cleared, so the old selection is checked against the incoming
        // list.
        validateSelection(callLogs);
        entries.clear();
        if (callLogs != null && callLogs.size() > 0) {
            if (adapter != null) {
                entries.addAll(callLogs);
                int hi = callList.getHeight();
                int entryHeight = adapter.computeItemHeight();
                int cnt = entries.size();
                int total = cnt * entryHeight;
                // A placeholder row is appended once the rows fill the view less one row. For
                // example, with height 1000 and item height 100, nine entries give 900 >= 900 and
                // add one, while eight give 800 and do not. Before layout the height is 0, so any
                // non-empty list gets it.
                if (total >= hi - entryHeight) {
                    // Placeholder row appended when the entries fill the list
                    CallLog callLog = new CallLog();
                    callLog.setId("-1000");
                    entries.add(callLog);

                }
                // The selection is restored by index, but only if validateSelection kept it.
                if (selectedPosition != -1 && entries.size() > selectedPosition) {
                    selectedEntry = entries.get(selectedPosition);
                    this.adapter.setSelectedRecord(selectedEntry);
                }
            }
        }

        refreshAdapterState();
    }

    private void reloadCallLogs() {
        // Triggered by the calllogs_update/write signal. The progress dialog is hidden before
        // asking the view model to load again.
        AppUtils.hideProgressDialog();
        this.viewModel.loadCallLogs();
    }

    public void clearPosition(boolean notify) {
        // The highlight is cleared only when the index is inside the adapter and the item exists.
        // The position is reset to -1 either way, while selectedEntry itself is kept.
        if (selectedPosition != -1 && adapter != null && adapter.getItemCount() > selectedPosition) {
            CallLog callLog = (CallLog) adapter.getItem(selectedPosition);
            if (callLog != null) {
                adapter.setSelectedRecord(null);
                if (notify) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        selectedPosition = -1;
    }

    private void validateSelection(List<CallLog> mEntries) {
        // The index is kept only when the new list holds an entry with the same name at that
        // index. For example, a selected "Front Desk" at index 2 with "Sales" now at index 2
        // resets it to -1. A selected entry with an empty name always resets it.
        if (selectedEntry == null || selectedPosition == -1 || mEntries == null || mEntries.size() <= selectedPosition
                || TextUtils.isEmpty(selectedEntry.getName())) {
            selectedPosition = -1;
            return;
        }
        CallLog item = mEntries.get(selectedPosition);
        if (item == null || !selectedEntry.getName().equals(item.getName())) {
            selectedPosition = -1;
        }
    }

    private boolean shouldShowOptionsMenu() {
        // True only on phones whose landing page is not recent calls.
        return ((HomeScreenActivity) getActivity()).getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS
                && !getResources().getBoolean(R.bool.isTablet) ? true : false;
    }

    /**
     * errorMessage and errorCode are reset in onPreExecute, written on the background thread, and
     * read in onPostExecute. AsyncTask orders these steps, so the reads see the writes.
     */
    class DeleteCallLogTask extends AsyncTask<Void, Void, Boolean> {
        public String errorMessage = null;
        public int errorCode = 0;

        @Override
        protected Boolean doInBackground(final Void... params) {
            return deleteCalls(params);
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = 0;
        }

        protected Boolean deleteCalls(Void... params) {
            try {
                // Feature 218 is tried first and 217 second. If neither is enabled, no request is
                // sent, errorCode stays 0, and the local call logs are still deleted.
                CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(218);
                if (feature != null && feature.isEnabled()) {
                    XsiSessionManager.getInstance()
                            .getRequestManager(HttpManager.getInstance().getCredentials()).sendClearRequest(0);
                } else {
                    feature = CallSettingsManager.getInstance().getFeature(217);
                    if (feature != null && feature.isEnabled()) {
                        XsiSessionManager.getInstance()
                                .getRequestManager(HttpManager.getInstance().getCredentials()).sendClearAll();
                    }
                }
            } catch (XsiRequestException e) {
                // Server errors keep the server's status code. Unauthorized and missing
                // credentials both map to -2, and any other XSI failure to -3.
                ResultStatus status = e.getXsiError();
                errorMessage = status.getMessage();
                errorCode = status.getCode();
            } catch (UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            // Codes 0 and 1113 count as success and wipe the local call-log table. Any other code
            // leaves it as it is.
            if (errorCode == 0 || errorCode == 1113) {
                DatabaseManager db = ((IrisApp) CallHistoryFragment.this.getAppContext()).getDatabase();
                if (db != null) {
                    db.deleteAllCallLogs();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result.booleanValue());
        }

        /**
         * Runs on the UI thread. A failure raises a system notification carrying the code, message
         * and time.
         */
        protected void onDeleteFinished(boolean status) {
            AppUtils.hideProgressDialog();
            if (!status) {
                Logger2.logDebug(TAG, "Error while delete the call log");
                HistoryEntry entry = new HistoryEntry(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().raiseNotification(entry);
                // Only the -2 credential failures stop here. Other failures still clear the cache
                // and the on-screen list below.
                if (errorCode == -2) {
                    return;
                }
            }
            CallLogManager.getInstance().clearCallLogCache();
            entries.clear();
            selectedPosition = -1;
            boolean callLogsActive = ((HomeScreenActivity) getActivity()).getLandingPageType()
                    == DeploymentModel.TargetType.RECENT_CALLS;
            // On landscape tablets with recent calls active, an open detail pane in the content
            // frame is popped after the clear.
            if (AppUtils.isTabletLandscape() && callLogsActive
                    && !((HomeScreenActivity) getActivity()).isContentFrameEmpty()) {
                ((HomeScreenActivity) getActivity()).popBackStack2(false);
            }
            refreshAdapterState();
        }
    }

    /**
     * Receives URI signals registered through CallSettingsManager and compares them as plain
     * strings, ignoring case. Any exception, including a null uri, is logged so onChange never
     * throws.
     */
    class CallLogObserver extends ContentObserver {
        CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                Activity activity = CallHistoryFragment.this.getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Ends both the blocking dialog and the swipe-refresh spinner.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    AppUtils.hideProgressDialog();
                    if (callList != null) {
                        callList.setRefreshing(false);
                    }
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update")) {
                    // Asks the manager to sync. The write signal that may follow is handled by the
                    // next branch.
                    CallLogManager.getInstance().syncCallLogs();
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update/write")) {
                    reloadCallLogs();
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Redraws the rows so names change after a contacts update, when the first path segment
     * matches the contactsupdate string or the whole URI equals the vcardupdate string. If both
     * match, the list is redrawn twice.
     */
    class ContactsObserver extends ContentObserver {
        ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);

                if (CallHistoryFragment.this.getActivity() == null) {
                    return;
                }

                if (uri != null) {
                    List<String> listOfPaths = uri.getPathSegments();
                    if (listOfPaths != null && listOfPaths.size() > 0 && listOfPaths.get(0)
                            .equalsIgnoreCase(CallHistoryFragment.this.getString(R.string.contactsupdate))) {
                        CallHistoryFragment.this.adapter.notifyDataSetChanged();
                    }

                    String uriPath = uri.toString();
                    Logger2.logVerbose(TAG, "Updating the Contacts screen " + uriPath);
                    if (uriPath.equals(CallHistoryFragment.this.getString(R.string.vcardupdate))) {
                        CallHistoryFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }

}
