package org.belrito.iris.activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.chat2.ReadMarker;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.voicemanagercloud.app.android.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.callback.ui.CallDialogFragment;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.LocationEditFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.BooleanListener;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallActionListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        MenuAdapter.OnMenuSelectionListener, LineListener {
    private AppInitializer appInitAsync;
    private Intent launchIntent;
    MenuItem menuItem;
    private Toolbar actionBarToolbar;
    private DrawerLayout slidingDrawerLayout;
    private ArrayList<LinkRecord> menuItems;
    private GoogleApiClient googleApiClient;
    private Status connectionStatus;
    private boolean active;
    private BooleanListener locationCallback;
    private ViewGroup contentContainer;
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    private LocationRequest locationRequest = null;
    private Handler handler2 = new Handler();
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private PresenceManager.PresenceNotification presenceNotification;
    private BroadcastReceiver signOutReceiver;
    private BroadcastReceiver callReceiver3;

    private void handleDeepLink2(Intent intent) {

        String launchType = intent.getStringExtra("launch-type");
        List<String> recipients = intent.getStringArrayListExtra("recipients");

        String launchAction = intent.getStringExtra("launch-action");

        if (TextUtils.isEmpty(launchType)) {
            CallingModuleManager.getInstance().handleLaunchAction(launchAction, recipients);
        } else {
            if (recipients == null || recipients.size() <= 0) return;

            String recipient = recipients.get(0);
            if ("number".equalsIgnoreCase(launchType)) {
                Logger2.logDebug("DeepLink", "Calling Number thru deep link" +
                        " : number=" + recipient);
                recipient = recipient.replace(" ", "");
                handleDeepLinkCall(AppUtils.stripPhoneSeparators(recipient));
                return;
            }

            Logger2.logDebug("DeepLink", "Calling Room thru deep link " +
                    ": type=" + launchType + ", recipient=" + recipient);

            String bridge = null;
            Contact2 contact = ((IrisApp) getApplicationContext()).getDataManager().findContact(recipient);
            if (contact != null) {
                if ("contact".equalsIgnoreCase(launchType)) {
                    String number = AppUtils.getPrimaryValue(contact);
                    Logger2.logDebug("DeepLink", "Calling Number thru deep link" +
                            " : number=" + recipient);
                    handleDeepLinkCall(number);
                    return;
                }

                List<ContactNumber> numbers = contact.getContactNumberList();
                if (numbers != null) {
                    for (ContactNumber number : numbers) {
                        if (number.getType().intValue() == 3) {
                            bridge = XsiSessionManager.getBridgeId(number.getAddress());
                            Logger2.logDebug("DeepLink", "Deep link invocation. " +
                                    "Found bridge details in DB for " + recipient +
                                    "\tBridge: " + bridge + ", roomId: " + number.getPin1());
                            break;
                        }
                    }
                }
            }

            if (bridge == null) { // No bridge details found in the DB
                AppUtils.showProgressDialog(HomeScreenActivity.this, "");
                final String finalRecipient = recipient;
                final String finalLaunchType = launchType;
                new Thread(() -> requestContactForDeepLink(finalRecipient, finalLaunchType)).start();
            } else {
                Analytics.getInstance().reportCall(null);
                DialManager.getInstance().dialContact(HomeScreenActivity.this, contact, 1);
            }
        }
    }

    private void requestContactForDeepLink(String recipient, String launchType) {
        Logger2.logDebug("DeepLink", "Deep link Requesting contact details for " + recipient);
        // Querying the contact details from the server
        DirectoryEntry entry = XsiSessionManager.getInstance().lookupEnterpriseContact(recipient);

        if (entry != null) {
            if ("contact".equalsIgnoreCase(launchType)) {
                String primaryValue = AppUtils.getPrimaryValue(ContactsManager.getInstance().toDbContact(entry));
                runOnUiThread(() -> openConversation(primaryValue));
            } else {
                Analytics.getInstance().reportCall(null);
                runOnUiThread(() -> applyUserProfile(entry));
            }
        } else {
            Logger2.logDebug("DeepLink", "Deep link invocation failed for type " +
                    launchType + " for " + recipient);
        }
    }

    private void openConversation(String recipient) {
        DialManager.getInstance().dialNumber(this, recipient, 1);
    }

    private void applyUserProfile(DirectoryEntry entry) {
        DialManager.getInstance().dialEntry(this, entry, 1);
    }

    private void loadMessageInBackground(String messageID) {
        new Thread(() -> loadMessage(messageID)).start();
    }

    private void loadMessage(String messageID) {
        final MessageBean messageBean = ((IrisApp) getApplication()).getDataManager().getMessage(messageID);
        if (messageBean == null) return;
        runOnUiThread(() -> onMessageLoaded(messageBean));
    }

    private void onMessageLoaded(MessageBean messageBean) {
        openMessage(messageBean);
    }

    private void lookupInBackground(String primaryValue, List<String> listOfRecipients, String launchType) {
        new Thread(() -> lookupContact(primaryValue, launchType, listOfRecipients)).start();
    }

    private void lookupContact(String primaryValue, String launchType, List listOfRecipients) {
        final IrisApp app = (IrisApp) getApplication();
        if (AppUtils.isScfEnabled()) {
            ReadMarker item = ScfModuleManager.getInstance().getReadMarker(primaryValue);
            if (item != null) {
                MessageBean messageBean = ScfModuleManager.getInstance().toMessageBean(item);
                runOnUiThread(() -> onMessageFound(messageBean));
                return;
            }
        }
        ArrayList<MessageBean> messages = app.getDataManager().getMessages(primaryValue, 1, launchType);
        if (messages == null || messages.size() == 0) {
            if (listOfRecipients == null || listOfRecipients.size() == 0) return;
            List listToContact = new ArrayList();
            for (String recipient : (List<String>) listOfRecipients) {
                DirectoryEntry contact = new DirectoryEntry();
                contact.setUserId(recipient);
                contact.setDisplayName(recipient);
                contact.setFirstName("");
                contact.setLastName("");
                contact.setNumber("");
                contact.setExtension("");
                contact.setEmail("");
                contact.setDepartment("");
                listToContact.add(contact);
            }
            runOnUiThread(() -> startConversation(listToContact, launchType));
        } else {
            runOnUiThread(() -> openFirstMessage(messages));
        }
    }

    private void onMessageFound(MessageBean messageBean) {
        openMessage(messageBean);
    }

    private void startConversation(List<DirectoryEntry> recipient, String chatType) {
        startNewChat(false, recipient, "chat".equalsIgnoreCase(chatType) ? 2 : 4);
        AppUtils.hideProgressDialog();
    }

    private void openFirstMessage(ArrayList<MessageBean> messages) {
        openMessage(messages.get(0));
    }

    private int getPasswordExpiryWarnDays() {
        int expiryDays;
        ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
        if (configDetails != null)
            expiryDays = configDetails.getPasswordExpiryWarnBeforeDays(getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays));
        else
            expiryDays = getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);

        return expiryDays;
    }

    private void checkPasswordExpiry() {
        if (!AppUtils.isUpdatePasswordEnabled()) return;
        UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
        if (userProfile != null) {
            String expiresDays = userProfile.getPasswordExpiresDays();
            if (!TextUtils.isEmpty(expiresDays)) {
                long iPasswordExpiresDays = AppUtils.parseDays(expiresDays);
                int passwordExpiryWarnDays = getPasswordExpiryWarnDays();
                Logger2.logDebug("HomeScreenActivity", "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + expiresDays + "]");
                if (iPasswordExpiresDays > 0 && iPasswordExpiresDays <= passwordExpiryWarnDays) {
                    String userName = HttpManager.getInstance().getUsername();
                    long lastPasswordExpiryDialogTime = PreferenceUtil.getInstance().getPasswordDialogTime(userName);
                    long oneDayInMS = 86400000L;
                    if (System.currentTimeMillis() >= lastPasswordExpiryDialogTime + oneDayInMS) {
                        Logger2.logDebug("HomeScreenActivity", "Displaying Password Expiry dialog");
                        AppUtils.showPasswordExpiryMessage(this, iPasswordExpiresDays);
                    }
                }else if(iPasswordExpiresDays<=0){
                    Logger2.logDebug("HomeScreenActivity", "Launching the Update Password page since the password was already expired." + "[ExpiryDays:" + expiresDays + "]");
                    LoginHelper.startLoginFlow(HomeScreenActivity.this);
                }
            }
        } else {
            Logger2.logDebug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
            if(PreferenceUtil.getUserBoolean("connect.app.SIGN_OUT",false)){
                PreferenceUtil.setUserBoolean("connect.app.SIGN_OUT",false);
                signOut(false);
            }
        }
    }


    private void checkTokenExpiry() {
        Long tokenExpiration = PreferenceUtil.getTokenExpiration();
        if (tokenExpiration != -1) {
            Long tokenExpirationInMillis = tokenExpiration * 1000;
            long iTokenExpireInHours = TimeUnit.MILLISECONDS.toHours(tokenExpirationInMillis - System.currentTimeMillis());

            Logger2.logDebug("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpirationInMillis + "]");
            int lastMessageIndex = Integer.MAX_VALUE;
            if (iTokenExpireInHours > 72L && iTokenExpireInHours <= 96L) {
                lastMessageIndex = 3;
            } else if (iTokenExpireInHours > 48L && iTokenExpireInHours <= 72L) {
                lastMessageIndex = 2;
            } else if (iTokenExpireInHours > 24L && iTokenExpireInHours <= 48L) {
                lastMessageIndex = 1;
            } else if (iTokenExpireInHours <= 24L) {
                lastMessageIndex = 0;
            }
            if (lastMessageIndex <= 3) {
                AppUtils.showTokenExpiryMessage(this, lastMessageIndex);
            }
        }
    }

    public void onConfigDownloaded() {
        handler2.post(this::refreshLandingPage);
    }

    private void refreshLandingPage() {
        Logger2.logDebug("HomeScreenActivity", "On config download complete");
        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

        if (isFragmentMismatched(menuFragment))
            return;

        if (menuFragment instanceof PrimaryWebFragment && getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
            LinkBean.Link landingPageLink = getConfigDetails().getDeploymentModel().getLandingPageLink();
            if (landingPageLink == null || TextUtils.isEmpty(landingPageLink.getUrl())) return;

            PrimaryWebFragment primaryWebFragment = (PrimaryWebFragment) menuFragment;
            String landingUrl = primaryWebFragment.getLandingUrl();
            // Same landing URL already loaded: only update the link, otherwise reload the page
            if (landingPageLink.getUrl().equals(landingUrl) && !TextUtils.isEmpty(primaryWebFragment.getDecodedUrl()))
                primaryWebFragment.updateLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
            else {
                Logger2.logDebug("HomeScreenActivity", "Refresh landing page");
                primaryWebFragment.setLoading(false);
                primaryWebFragment.setLandingLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                primaryWebFragment.forceRefresh();
            }
        }
    }

    public void updateToolbarForContent() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && !(fragment instanceof DirectoryFragment))
            updateToolbar(fragment);
    }

    /**
     * Update the toolbar based on the fragment details.
     *
     * @param fragment A reference to the fragment object.
     */
    public void updateToolbar(Fragment fragment) {
        // Invalidate the menu options.
        postOnMainThread(this::invalidateOptionsMenu);

        if (fragment instanceof CallDialogFragment) {
            actionBarToolbar.setVisibility(View.GONE);
        } else {
            updateToolbarVisibility();
        }

        final TextView cancelView = actionBarToolbar.findViewById(R.id.toolbar_cancel);
        if (fragment instanceof LocationEditFragment || fragment instanceof AnywhereFragment || fragment instanceof ContactProfileFragment2 || fragment instanceof UserProfileFragment || fragment instanceof CallForwardFragment2) {
            cancelView.setText(R.string.save);
            cancelView.setVisibility(View.VISIBLE);
            cancelView.measure(0, 0);
            final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            final int measuredWidth = cancelView.getMeasuredWidth();
            final int width = size.x - measuredWidth - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;
            final View toolBarView = actionBarToolbar.findViewById(R.id.customToolbarRoot);
            if (toolBarView != null) {
                final ViewGroup.LayoutParams layoutParams = toolBarView.getLayoutParams();
                layoutParams.width = width;
                toolBarView.setLayoutParams(layoutParams);
            }
        } else {
            if (cancelView != null) {
                cancelView.setText(R.string.cancel);
                cancelView.setVisibility(View.GONE);
            }
            final View toolBarView = actionBarToolbar.findViewById(R.id.customToolbarRoot);
            if (toolBarView != null) {
                final ViewGroup.LayoutParams layoutParams = toolBarView.getLayoutParams();
                layoutParams.width = -2;
                toolBarView.setLayoutParams(layoutParams);
            }
        }
        if ((getLandingPageType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof ChatHeaderFragment) ||
                (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof PrimaryWebFragment)
                || (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallHistoryFragment)
                || (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialpadFragment)) {
            updateNavigation(true, null, -1);
        }

        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof PrimaryWebFragment) {
            ((PrimaryWebFragment) fragment).refreshOnResume(101);
        }

        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && (getSupportFragmentManager().getBackStackEntryCount() == 1 || (getSupportFragmentManager().getBackStackEntryCount() == 2 && AppUtils.isTabletLandscape()))) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (menuFragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) menuFragment).loadData();
            }
        }

        updateProgressVisibility();
    }

    public void updateProgressVisibility() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (CallingModuleManager.getInstance().isCallInProgress()
                && (getResources().getBoolean(R.bool.isTablet) || isContentFrameEmpty() || (!(fragment instanceof CallDialogFragment) && !(fragment instanceof NewCallFragment) && !(fragment instanceof DialpadFragment)))) {
            setStatusBarColor(R.color.SymbolicRed);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            ((TextView) (contentContainer.findViewById(R.id.callProgressText))).setText("");
            setStatusBarColor(R.color.PrimaryBackground);
            contentContainer.setVisibility(View.GONE);
            new Handler().postDelayed(() -> updateHamburgerIcon(), 200);
        }

    }

    public void setProgressText(String text) {
        if (contentContainer.getVisibility() == View.VISIBLE)
            ((TextView) (contentContainer.findViewById(R.id.callProgressText))).setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (active) {
            initOnStart(true);
        } else {
            handler2.post(this::initOnStartDeferred);
        }
    }

    private void initOnStartDeferred() {
        initOnStart(false);
    }

    private void initOnStart(boolean refresh) {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                PresenceManager2.getInstance().subscribeLocation(googleApiClient);
            } else {
                googleApiClient.connect();
            }
        }

        try {
            registerGlobalReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            Logger2.logException("HomeScreenActivity", e.getMessage(), e);
        }

        if (ConnectivityHelper.getInstance().isNetworkConnected(this) && (PreferenceUtil.getGlobalBoolean("FORCE_MH", false) || AppUtils.isBackgroundTimeout() || AppUtils.isPresenceComponentPresent())) {
            PreferenceUtil.setGlobalBoolean("FORCE_MH", false);
            Logger2.logDebug("HomeScreenActivity", "Request for get messages");
            HttpManager.getInstance().fetchMessages(PreferenceUtil.getLastMhSyncTime(), new Callback<MessageResponse>() {

                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    if (AppUtils.isPresenceComponentPresent()) {
                        Logger2.logDebug("HomeScreenActivity", "Get Presence");
                        HomeScreenActivity.this.refreshData();
                        HomeScreenActivity.this.runOnUiThread(this::refresh);
                    }
                }

                private void refresh() {
                    HomeScreenActivity.this.refreshFragments(false);
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {

                }
            });
        }
        PreferenceUtil.getInstance();
        PreferenceUtil.setUserLong("BACKGROUND_START_TIME", 0L);

        postOnMainThread(this::checkPasswordExpiry);

        stopService(new Intent(this, IMHeadService.class));

        if (refresh && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
            if (fragment != null) {
                ((PrimaryWebFragment) fragment).refreshOnResume(100);
            }
        }
    }

    public void startLocationCheck(BooleanListener l) {
        PermissionManager.requestLocationPermission(this, () -> setupLocationRequest(l));
    }

    private void setupLocationRequest(BooleanListener l) {
        locationCallback = l;
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1 * 60 * 1000);   // in milliseconds
        locationRequest.setFastestInterval(60 * 60 * 1000); // in milliseconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(this::onLocationSettingsResult);

        // Connecting google api client
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    private void onLocationSettingsResult(LocationSettingsResult result) {
        connectionStatus = result.getStatus();
        switch (connectionStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Logger2.logDebug("HomeScreenActivity", "Location::log Device Location service is already enabled.");
                if (locationCallback != null) {
                    locationCallback.onStateChanged(connectionStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                }
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    Logger2.logDebug("HomeScreenActivity", "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                    connectionStatus.startResolutionForResult(this, 10010);
                } catch (IntentSender.SendIntentException e) {
                    Logger2.logException("HomeScreenActivity", e.getMessage(), e);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger2.logDebug("HomeScreenActivity", "onNewIntent called " + intent.getAction());
        if (slidingDrawerLayout != null) {
            slidingDrawerLayout.closeDrawers();
        }
        if ("action_logout".equals(getIntent().getAction()) || "action_de_register".equals(getIntent().getAction())) {
            signOut(false);
            if ("action_logout".equals(getIntent().getAction())) {
                finish();
            }
            return;
        }
        appInitAsync.dispatchIntent(this, intent);
        MucManager.getInstance().handleLaunchIntent(this, intent);
        handleCallingIntent(intent);
    }
}
