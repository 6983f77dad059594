package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, CallActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {

    private SlidingLayer slidingLayer;
    private Status connectionStatus;
    private boolean checked = false;
    private Intent missedCallIntent;
    MenuItem menuItem;

    private Drawable defaultNavIcon;
    private DrawerLayout drawerLayout;
    private RelativeLayout overlayLayout;
    private TextView emptyTextView;
    private TextView headerText;
    private TextView notificationCountText;

    private TextView emailText;
    private ImageView avatarImage;
    private RecyclerView recyclerView;

    private TextView callRoomButton;
    private ViewGroup contentContainer;
    private SlideSwitchListener dataManager;

    private View.OnClickListener clickListener;
    private ArrayList<LinkRecord> menuItems;
    private Toolbar toolbar;

    private View rootView;
    private boolean active;
    private GoogleApiClient googleApiClient;

    private RelativeLayout contentLayout;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private Handler handler2= new Handler();

    private MenuAdapter menuAdapter;

    private PresenceManager.PresenceNotification presenceNotification;

    private BroadcastReceiver signOutReceiver;
    private BroadcastReceiver statusReceiver;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();

    private Toolbar mainToolbar;

    private void handleCallingIntent(Intent intent) {
        Logger2.debug("HomeScreenActivity", "Handel calling module intent");
        if(intent != null) {
            if ("action_voicemail".equalsIgnoreCase(intent.getAction())
                    && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
                if(XsiSessionManager.getInstance().getCredentialsRequest()!=null)
                    postOnMainThread(this::showVoicemail2);
            } else {
                if(CallingModuleManager.isCallManagerInitialized()) {
                    if("action_missed_calls".equalsIgnoreCase(intent.getAction()) && active){
                        missedCallIntent = intent;
                        return;
                    }
                    CallingModuleManager.getInstance().getCallActivityHelper(this).handleCallIntent(intent);
                }
            }
        }
        handleSettingsIntent(intent);
    }

    /**
     * Builds the GoogleApiClient used for GCM, if it does not exist yet.
     */
    protected synchronized void buildGoogleApiClient() {

        if (googleApiClient == null) {
            Logger2.verbose("HomeScreenActivity", "Building Google API Client for GCM");

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public void updateSliderMenu() {
        Logger2.debug("HomeScreenActivity", "update slider menu");
        if(menuItems==null) {
            menuItems = new ArrayList<>();
        } else {
            menuItems.clear();
        }
        menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));
        addWebLinks();
        updateVoicemailMenu();
        updatePullCallMenu();
        if(menuAdapter==null){
            menuAdapter = new MenuAdapter(this,menuItems, this);
            menuAdapter.setClickListener(this);
            if(!AppUtils.isUcaasMode()){
                menuAdapter.setLongClickListener(this);
            }
            dataManager = new SlideSwitchListener();
            menuAdapter.setCheckedChangeListener(dataManager);
        } else{
            rootView.post(() -> refreshMenuItems());
        }
    }

    private void refreshMenuItems() {
        refreshPresence();
    }

    public void postMenuRefresh() {
        handler2.post(() -> refreshMenuVisibility());
    }

    private void refreshMenuVisibility() {
        if(isDialpadEnabled() && menuAdapter != null) {
            if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD) {
                LinkRecord dialpadItem = parseSliderItem(this, R.array.menu_dialpad);
                if (menuItems != null && menuItems.contains(dialpadItem)) {
                    dialpadItem.setVisible(!CallingModuleManager.getInstance().isInCall());
                    menuItems.set(menuItems.indexOf(dialpadItem), dialpadItem);
                    refreshPresence();
                }

            }
            if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
                CallHistoryFragment callHistoryFragment = (CallHistoryFragment) getSupportFragmentManager()
                        .findFragmentByTag(CallHistoryFragment.TAG);
                if (callHistoryFragment != null) {
                    callHistoryFragment.updateFabVisibility();
                }
            }
            Fragment fragmentFromBackstack = null;
            if(getResources().getBoolean(R.bool.isTablet)){
                FragmentManager localFragmentmanager = getDialogChildFragmentManager();
                if(localFragmentmanager!=null) {
                    fragmentFromBackstack = localFragmentmanager.findFragmentByTag(DialpadFragment.TAG);
                }
            } else{
                fragmentFromBackstack =  getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
            if (fragmentFromBackstack != null
                    && fragmentFromBackstack instanceof DialpadFragment) {
                if (((DialpadFragment) fragmentFromBackstack).getDialType() == 0) {
                    if(getResources().getBoolean(R.bool.isTablet)) {
                        dismissCommonDialog();
                    } else {
                        getSupportFragmentManager().popBackStack(DialpadFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        }
    }

    public boolean isDialpadEnabled() {
        boolean isDialpadEnabled = true;
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if(configDetailsBean != null) {
            isDialpadEnabled = configDetailsBean.isDialpadDisplayEnabled();
        }
        return isDialpadEnabled;
    }

    private void removeMenuItem(int id, boolean isRefresh) {

        LinkRecord item = parseSliderItem(this, id);
        if (menuItems != null && menuItems.contains(item)) {
            menuItems.remove(item);
            refreshPresence();
        }
    }

    private void insertMenuItem(int parentId, int anchorId) {
        LinkRecord item = parseSliderItem(this, parentId);
        if (!menuItems.contains(item)) {
            if (parentId == R.array.menu_usevoip) {
                item.setActive(false);
            }
            LinkRecord anchorItem = parseSliderItem(this, anchorId);
            int index = menuItems.indexOf(anchorItem);
            if (index != -1)
                menuItems.add(index, item);
            refreshPresence();
        }
    }

    public void refreshFragment() {
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment != null) {
            fragment.refreshPasswordItem();
        }
    }

    @Override
    public void getUiControls(View view) {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        mainToolbar = (Toolbar) findViewById(R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        contentLayout =  (RelativeLayout) findViewById(R.id.network_error_bar);
        rootView = (View) findViewById(R.id.slider);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        contentContainer = (ViewGroup) findViewById(R.id.call_progress_bar);
        defaultNavIcon = ContextCompat.getDrawable(this,
                R.drawable.action_menu);
        AppUtils.tintDrawable(defaultNavIcon, R.color.PrimaryText);
        mainToolbar.setBackgroundColor(DynamicBranding.getColor(this, R.color.PrimaryBackground));
        mainToolbar.setNavigationIcon(defaultNavIcon);

        toolbar.setBackgroundColor(DynamicBranding.getColor(this, R.color.PrimaryBackground));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        callRoomButton = (TextView) findViewById(R.id.callRoomId);
        callRoomButton.setOnClickListener(this);
        callRoomButton.setTextColor(DynamicBranding.getColor(this, R.color.TertiaryBackground));
        headerText = (TextView) findViewById(R.id.joinRoomId);
        headerText.setOnClickListener(this);
        headerText.setTextColor(DynamicBranding.getColor(this, R.color.TertiaryBackground));
        overlayLayout = (RelativeLayout) findViewById(R.id.rooms_layout_root);

        emptyTextView = (TextView) findViewById(R.id.no_item_selected);
        emptyTextView.setTextColor(DynamicBranding.getColor(this, R.color.DimmedText));
        emptyTextView.setBackgroundColor(DynamicBranding.getColor(this, R.color.ContentBackground));
    }

    private void setupSlider(View menuView) {
        if (menuView == null) {
            if (getLandingPageType() == TargetType.WEB_VIEW) {
                showPrimaryWeb(false);
            } else if (getLandingPageType() == TargetType.RECENT_CALLS){
                showCallHistory(null, null);
            } else if (getLandingPageType() == TargetType.DIAL_PAD){
                showDialPad(null, null);
            } else {
                showHome();
            }
        }
        updateEmptyText();

        if(getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            if (AppUtils.isTabletLandscape()) {
                params.width = metrics.widthPixels / 3;
            } else {
                if (metrics.widthPixels < 600) {
                    params.width = (int) (metrics.widthPixels * 0.60);
                } else if (metrics.widthPixels <= 800) {
                    params.width = (int) (metrics.widthPixels * 0.50);
                } else {
                    params.width = (int) (metrics.widthPixels * 0.43);
                }
            }
            rootView.setLayoutParams(params);
        }
        setupDrawer();
    }

    private void setupDrawer() {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        handler2.postDelayed(()-> registerPresence(), 1000);
        recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
        contentContainer.setOnClickListener(this);

        postShowTask();
        if(!AppUtils.isLimitedMode()) {
            refreshHttpData();
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {

                try {
                    if (menuAdapter != null) {
                        CallingModuleManager.getInstance().refreshVoiceMailIfStale(360000L);
                        hideKeyboard();
                        if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
                            menuAdapter.getPresenceHolder().setVisibility(View.VISIBLE);
                            HistoryEntry systemNotification = SystemNotificationManager.getInstance().getNotifications().get(SystemNotificationManager.getInstance().getNotifications().size() - 1);
                            menuAdapter.getPresenceHolder().bindNotification(getApplicationContext(), systemNotification);
                        } else {
                            menuAdapter.getPresenceHolder().setVisibility(View.GONE);
                        }
                        fetchPresence(10000L, false);
                        if(!AppUtils.isLimitedMode()){
                            refreshHttpData();
                        }
                        cancelPendingRequest();
                        updateRoomButtons();
                        refreshPresence();
                    }

                } catch (Exception ex) {
                    Logger2.logException("HomeScreenActivity", ex.getMessage(), ex);
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                if (isContentFrameEmpty() && getLandingPageType() == TargetType.WEB_VIEW) {

                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
                    if (fragment != null) {
                        ((PrimaryWebFragment) fragment).refreshOnPageFocus();
                    }
                }
                if (recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
        updateNavigation(true, null, -1);
        if (clickListener == null) {
            clickListener = view -> toggleDrawer(view);
        }
        mainToolbar.setNavigationOnClickListener(clickListener);
        tintOverflowButton();
        setupSlidingLayer();

    }

    private void registerPresence() {
        SystemNotificationManager.getInstance().addListener(this);
    }

    private void toggleDrawer(View view) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private boolean isMenuItemAllowed(int itemId) {
        boolean shouldadd = true;
        // Keys that are always allowed
        if (itemId == 1005 || itemId == 1006 || itemId == 1007 || itemId == 1009 || itemId == 1013
                || itemId == 1014 || itemId == 1015 || itemId == 1034) {
            shouldadd = true;
        } else if (itemId == 1025 && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            shouldadd = true;
        } else {
            ConfigDetailsBean configDetailsBean = getConfigDetails();
            if (configDetailsBean != null) {
                LinkBean link = configDetailsBean.getLinkBean();
                shouldadd = itemId == 1018 && link != null && !(link.getType().equals("direct"));
            } else {
                shouldadd = false;
            }
        }
        return shouldadd;
    }

    private void refreshHttpData() {
        HttpManager.getInstance().requestOwnVCard();
    }

    public void refreshData() {
        HttpManager.getInstance().getUserPresence((retrofit2.Callback) null);
    }

    private void setupSlidingLayer() {
        slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-5);
        final RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        rParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rParams.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(rParams);
        avatarImage = (ImageView) findViewById(R.id.cancel);
        Drawable dialpadDrawable = avatarImage.getDrawable();
        if (dialpadDrawable != null) {
            AppUtils.tintDrawable(dialpadDrawable.mutate(), R.color.TertiaryContentText);
        }
        avatarImage.setOnClickListener(this);
        findViewById(R.id.notificationPanel).setOnClickListener(this);
        emailText = (TextView) findViewById(R.id.notification);
        notificationCountText = (TextView) findViewById(R.id.notificationCount);
        final TextView moreView = (TextView) findViewById(R.id.more);
        moreView.setOnClickListener(this);
        moreView.getPaint().setUnderlineText(true);
    }

    public void updateNotification(final HistoryEntry historyEntry) {
        emailText.setText(historyEntry.getDetail());
        if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
            notificationCountText.setVisibility(View.VISIBLE);
            notificationCountText.setText(String.format(getString(R.string.notification_count),
                    SystemNotificationManager.getInstance().getNotificationCount()));
        } else {
            notificationCountText.setVisibility(View.GONE);
        }

        if (historyEntry.getKey() == 1012 || historyEntry.getKey() == 1018) {
            avatarImage.setVisibility(View.VISIBLE);
        } else {
            avatarImage.setVisibility(View.GONE);
        }

        bindNotification(historyEntry);
        updateHamburgerIcon();
    }

    private int countFragments() {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        int nonNullFragmentsCount = 0;
        for (Fragment fragment : allFragments) {
            if (fragment != null) {
                nonNullFragmentsCount++;
            }
        }
        return nonNullFragmentsCount;
    }

    private boolean isAtTopLevel() {
        TargetType landingPage = getLandingPageType();
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isContentFrameEmpty()) {
            return true;
        } else {
            if (contentFragment != null) {
                return (landingPage == TargetType.MESSAGING && contentFragment instanceof ContainerFragment) ||
                        (landingPage == TargetType.RECENT_CALLS && (contentFragment instanceof ContactProfileFragment2
                                || contentFragment instanceof ContactProfileFragment));

            }
        }
        return false;
    }

    private void updateHamburgerIcon() {
        if (isAtTopLevel()) {
            Drawable countDrawable = null;
            if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the Hamburger Icon");
                countDrawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, R.drawable.drawer_with_notification);
                if (countDrawable != null) {
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getVoiceMailCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                countDrawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, R.drawable.drawer_with_vm_count);
                if (countDrawable != null) {
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                }

            } else if (getLandingPageType() == TargetType.WEB_VIEW && AppUtils.isFullMode() && MessageHistoryManager.getInstance().getUnreadCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                countDrawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, R.drawable.drawer_with_vm_count);
                if (countDrawable != null) {
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getMissedCallCount() > 0) {
                    Logger2.verbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                    countDrawable = (LayerDrawable) ContextCompat
                            .getDrawable(this, R.drawable.drawer_with_vm_count);
                    if (countDrawable != null) {
                        AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                    }
                }else {
                    if (defaultNavIcon == null) {
                        defaultNavIcon = ContextCompat.getDrawable(this,
                                R.drawable.action_menu);
                        AppUtils.tintDrawable(defaultNavIcon, R.color.PrimaryText);
                    }
                    countDrawable = defaultNavIcon;
            }
            mainToolbar.setNavigationIcon((countDrawable == null ? defaultNavIcon : countDrawable));
            mainToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    public void bindNotification(HistoryEntry historyEntry) {
        if(menuAdapter.getPresenceHolder()!=null){
            menuAdapter.getPresenceHolder().bindNotification(this, historyEntry);
        }
    }

    public void toggleNotificationPanel() {
        runOnUiThread(() -> toggleSlidingLayerState());

    }

    private void toggleSlidingLayerState() {
        if (slidingLayer.isOpen()) {
            slidingLayer.close(true);
        } else {
            slidingLayer.open(true);
        }
    }

    @Override
    public void setupToolbar() {
        if(PreferenceUtil.getUserBoolean("contactDisplaySortSettings", false)){
            AppUtils.displayFirstNameFirst = PreferenceUtil.getUserBoolean("displayFirstNameFirst", true);
            AppUtils.sortByFirstName = PreferenceUtil.getUserBoolean("sortByFirstName", true);
        } else {
            AppUtils.applyContactSortSettings();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	return true;
		}
        return super.onKeyDown(keyCode, event);
    }
}
