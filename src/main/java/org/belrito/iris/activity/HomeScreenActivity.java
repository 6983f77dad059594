package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.BooleanListener;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RootDetector;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener,CallActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {

    private Dialog dialog;
    private View rootView;
    private RelativeLayout contentLayout;
    private AccessibilityManager accessibilityManager;
    private TextView nameText;
    private TextView emailText;
    private TextView presenceText;
    private RelativeLayout overlayLayout;
    private ImageView avatarImage;
    private AppInitializer appController;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private boolean checked;
    private Intent launchIntent;
    private Intent callIntent;
    private Intent missedCallIntent;
    MenuItem updateMenuItem;
    private Timer loginTokenTimer;
    private Toolbar toolbar;
    private Toolbar mainToolbar;
    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private ArrayList<LinkRecord> menuItems;
    private GoogleApiClient googleApiClient;
    private SlidingLayer slidingLayer;
    private String searchQuery;
    private TextView emptyTextView;
    private TextView titleText;
    private View.OnClickListener clickListener;
    private Status connectionStatus;
    private boolean fastLoginPending;
    private HomeScreenDelegate delegate;
    private boolean active;
    private BooleanListener locationCallback;
    private Drawable defaultNavIcon;
    private CallSettingsObserver callSettingsObserver;
    private ViewGroup contentContainer;
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    private boolean expanded = false;
    private String currentTitle = null;
    private LocationRequest locationRequest = null;
    private Handler handler2 = new Handler();
    private long lastPresenceFetchTime = 0L;
    private boolean pendingRefresh = false;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private int selectedPosition = 0;
    private PresenceManager.PresenceNotification presenceNotification = presence -> handlePresence(presence);
    private Intent mucJoinIntent = null;

    private BroadcastReceiver dndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = intent.getBooleanExtra("donotdisturb_value", false);
            PreferenceUtil.setUserBoolean("donotdisturb", enabled);
            LinkRecord callItem = new LinkRecord(HomeScreenActivity.this.getResources()
                    .getInteger(R.integer.menu_call_type_id), 0, 0);
            int index = HomeScreenActivity.this.menuItems.indexOf(callItem);
            if (index != -1) {
                LinkRecord item = HomeScreenActivity.this.menuItems.get(index);
                if (item != null) {
                    item.setSubtitle(enabled ? R.string.dnd_enabled : 0);
                }
            }
            HomeScreenActivity.this.notifyMenuChanged();
        }
    };

    private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle message = intent.getBundleExtra("message");
            String type = message.getString("type");
            if ("NewText".equals(type)) {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will do the updating of all the messages");
                if (HomeScreenActivity.this.getTargetType() != DeploymentModel.TargetType.MESSAGING
                        && !HomeScreenActivity.this.isChatScreenShown()) {
                    Logger2.logVerbose("HomeScreenActivity", "Updating the Messages Hamburger Icon on new message received.");
                    LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(HomeScreenActivity.this,
                            R.drawable.drawer_with_vm_count);
                    if (drawable != null) {
                        AppUtils.tintDrawable(drawable.getDrawable(0), R.color.PrimaryText);
                    }
                    HomeScreenActivity.this.mainToolbar.setNavigationIcon(drawable == null
                            ? HomeScreenActivity.this.defaultNavIcon : drawable);
                }
                HttpManager.getInstance().fetchMessages();
            } else if ("SelfPresence".equals(type)) {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will do the updating of user presence");
                HomeScreenActivity.this.updateSelfPresence();
            } else if ("MucInvite".equals(type)) {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will display dialog for MUC Invite");
                MucManager.getInstance().showMucInviteDialog(HomeScreenActivity.this);
            } else if (!"GcJoin".equalsIgnoreCase(type) && !"MUC_JOIN_REQUEST".equals(type)) {
                if ("MUC_JOIN_ACCEPTED".equals(type)) {
                    Logger2.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Request");
                    Bundle data = message.getBundle("data");
                    MucManager.getInstance().showJoinAcceptedDialog(data);
                } else if ("MUC_JOIN_REJECTED".equals(type)) {
                    Logger2.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Rejected");
                    MucManager.getInstance().showAccessRejectedDialog(HomeScreenActivity.this);
                }
            } else {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will display dialog for MUC GC Join");
                MucManager.getInstance().handleGcJoin();
                HomeScreenActivity.this.onGroupChatJoin();
            }
        }
    };

    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                Logger2.logDebug("HomeScreenActivity", action);
                if ("connect.app.SIGN_OUT".equalsIgnoreCase(action) && !HomeScreenActivity.this.isFinishing()) {
                    PreferenceUtil.setUserBoolean("connect.app.SIGN_OUT", false);
                    SessionManager.getInstance().setSignOutReason(1);
                    HomeScreenActivity.this.signOut(false);
                } else if ("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED".equalsIgnoreCase(action)
                        && !HomeScreenActivity.this.isFinishing()) {
                    SessionManager.getInstance().setSignOutReason(2);
                    HomeScreenActivity.this.signOut(false);
                }
            }
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                Logger2.logDebug("HomeScreenActivity", action);
                if (action.equalsIgnoreCase(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED)) {
                    PermissionManager.showUnrestrictedDataDialog(HomeScreenActivity.this);
                }
            }
        }
    };

    private BroadcastReceiver ucaasErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("error_message");
            AppUtils.showAlertDialog(HomeScreenActivity.this, HomeScreenActivity.this.getString(R.string.error),
                    errorMessage, HomeScreenActivity.this.getString(R.string.ok), null,
                    (dialogInterface, which) -> onErrorDialogClick(dialogInterface, which));
        }

        private void onErrorDialogClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                HttpManager.getInstance().logout(HomeScreenActivity.this);
                PreferenceUtil.setGlobalBoolean("autoLogin", false);
            }
        }
    };

    private Runnable backgroundTask = () -> runBackgroundTask();

    private void handlePresence(Presence presence) {
        requestRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        long start = System.currentTimeMillis();
        Logger2.logDebug("HomeScreenActivity", "=============== Starting Homescreen activity " + System.currentTimeMillis());
        Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - start));
        super.onCreateSimple(R.layout.activity_home, savedInstanceState);
        Logger2.logDebug("HomeScreenActivity", "onCreate");

        if (savedInstanceState == null) {
            boolean shouldPrevent = getResources()
                    .getBoolean(R.bool.should_prevent_running_on_rooted_device);

            if (shouldPrevent && RootDetector.isRooted()) {
                Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }


        appController = ((IrisApp) getApplicationContext()).getNotificationHelper();
        String action = getIntent().getAction();
        if ("action_logout".equals(action) || "action_de_register".equals(action)) {
            signOut(false);
            finish();
            return;
        }

        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            PreferenceUtil.setGlobalBoolean("key_dark_mode", true);
        } else {
            PreferenceUtil.setGlobalBoolean("key_dark_mode", false);
        }
        getUiControls(null);
        Intent intent = getIntent();
        if (!intent.hasExtra("launch_login")) {
            Observable.create(emitter -> checkLoginState(emitter)).subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe((o) -> onLoginChecked(savedInstanceState, start, o));
        } else {

        boolean lDoFastLogin = LoginHelper.loggingOut.compareAndSet(false, true);
        boolean lRegisterContentObserver = !(savedInstanceState == null && !lDoFastLogin);

        Logger2.logDebug("HomeScreenActivity", "lDoFastLogin = " + lDoFastLogin + " lRegisterContentObserver = " + lRegisterContentObserver);

        initServices();
        setupToolbar();
        setupSlider(null);
        setupReceivers(savedInstanceState,lRegisterContentObserver, lDoFastLogin);



        refreshRecentCalls();
        handleDeepLink(getIntent());


        Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - start));
        }


    }



    private void checkLoginState(ObservableEmitter emitter) throws Exception {
        if(!appController.checkActivationStatus(this,getIntent())) {
            emitter.onNext(Boolean.valueOf(false));
        } else {
            ((IrisApp) getApplicationContext()).getDatabase();
            emitter.onNext(Boolean.valueOf(true));
        }
        emitter.onComplete();
    }

    private void onLoginChecked(Bundle savedInstanceState, long start, Object o) throws Exception {
        Boolean isLogin = (Boolean) o;
        if(isLogin) {

            boolean lDoFastLogin = LoginHelper.loggingOut.compareAndSet(false, true);
            boolean lRegisterContentObserver = !(savedInstanceState == null && !lDoFastLogin);

            Logger2.logDebug("HomeScreenActivity", "lDoFastLogin = " + lDoFastLogin + " lRegisterContentObserver = " + lRegisterContentObserver);

            initServices();
            setupToolbar();
            setupSlider(null);
            setupReceivers(savedInstanceState, lRegisterContentObserver, lDoFastLogin);

            appController.dispatchIntent(this,getIntent());

            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - start));
        }

        ((IrisApp) AppUtils.getAppContext()).getNotificationManager().cancel(1002);

    }


    private void initServices() {
        appController.initialize();
        CallingModuleManager.getInstance().setActivity(this);
        MucManager.getInstance().setActivity(this);
        if (clipChangedListener == null) {
            clipChangedListener = () -> showContentCopied();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(clipChangedListener);
        }
    }

    private void showContentCopied() {
        Toast.makeText(HomeScreenActivity.this, getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
    }

    private void setupReceivers(Bundle savedInstanceState, boolean lRegisterContentObserver, boolean lDoFastLogin) {
        Logger2.logDebug("HomeScreenActivity", "HomeScreenActivity onCreate()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connect.app.SIGN_OUT");
        intentFilter.addAction("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED");
        registerLocalReceiver(signOutReceiver, new IntentFilter(intentFilter));

        registerGlobalReceiver(networkReceiver, new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));

        if (this.isFinishing()) {
            return;
        }

        callSettingsObserver = new CallSettingsObserver(new Handler());

        Intent intent = getIntent();

        if (intent != null) {
            if ("action_voice_call".equalsIgnoreCase(intent.getAction())) {
                handleCallingIntent(intent);
            } else if (intent.hasExtra("mucgcjoin")) {
                mucJoinIntent = intent;
            }
        }

        if (AppUtils.isAlwaysFinishActivitiesEnabled(this)) {
            Logger2.logVerbose("HomeScreenActivity", "Developer option with Always finish activity is enabled");
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        appController.getXsiSessionStream().subscribeOn(Schedulers.b())
                .observeOn(AndroidSchedulers.mainThread()).subscribe((credentials)-> onSessionReady(lRegisterContentObserver,lDoFastLogin,credentials),(error) -> onLoginFailed(error));


        handleLaunchIntent(savedInstanceState);

        registerLocalReceiver(dndReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));
        registerLocalReceiver(gcmReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
        buildGoogleApiClient();
        registerLocalReceiver(ucaasErrorReceiver, new IntentFilter(getString(R.string.ucaas_error)));

        if (intent != null) {
            if (!"action_voice_call".equalsIgnoreCase(intent.getAction())) {
                handleCallingIntent(intent);
            }

        }

        MucManager.getInstance().handleLaunchIntent(this, intent);
        accessibilityManager = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE);
        if(PermissionChecker.hasContactsPermission()) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, callSettingsObserver);
        }
        handler2.post(() -> processLaunchIntent());


    }

    private void onSessionReady(boolean lRegisterContentObserver, boolean lDoFastLogin, XsiCredentials credentials)throws Exception{
        XsiSessionManager.getInstance().setCredentials(credentials);
        ((IrisApp) getApplicationContext()).setReady(true);

        if (lRegisterContentObserver) {
            CallSettingsManager.getInstance().registerObserver(callSettingsObserver);
            Logger2.logVerbose("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");

            if (lDoFastLogin) {
                Logger2.logDebug("HomeScreenActivity", "Trying fast login in HomeScreenActivity");

                if (hasLaunchExtras()) {
                    AppUtils.showProgressDialog(this, "");
                }

                if (AppUtils.isNetworkConnected()) {
                    doFastLogin2(credentials);
                } else {
                    PreferenceUtil.setUserInt("LOGIN_STATUS", 101);
                }
            } else {
                Logger2.logVerbose("HomeScreenActivity", "Started reinitializing the UMS");
                new Thread(() -> reinitializeUms()).start();
            }
        }
    }

    private static void reinitializeUms() {
        HttpManager.getInstance().connect();
    }

    private void onLoginFailed(Throwable error) throws Exception {
        Logger2.logVerbose("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
        cleanUpData();
        SessionManager.getInstance().startLogin(this);

        finish();
    }



    private void processLaunchIntent() {
        handleSettingsIntent(getIntent());
    }

    private void doFastLogin2(XsiCredentials credentials) {
        Logger2.logDebug("HomeScreenActivity", "Inside doFastLogin( )");
        appController.startFastLogin(HomeScreenActivity.this,credentials).b(Schedulers.a()).a(AndroidSchedulers.mainThread()).a((Consumer<Boolean>) result-> onFastLoginSuccess(result),error->onFastLoginError(error));

    }

    private void onFastLoginSuccess(Boolean result) throws Exception {
        Logger2.logVerbose("HomeScreenActivity", "FastLogin Success");
        XsiSessionManager.getInstance().setConnectionState(5);
        onLoginSuccess();
    }

    private void onFastLoginError(Throwable error)throws Exception {
        if (AppUtils.isNetworkConnected() && PreferenceUtil.getUserInt("LOGIN_STATUS", -1) != 101) {
            XsiSessionManager.getInstance().setConnectionState(6);
            cleanUpData();
            LoginHelper.startLoginFlow(HomeScreenActivity.this);
            finish();
            return;
        }
    }

    private void onLoginSuccess() {

        runOnUiThread(()->onUiReady());
        Logger2.logDebug("AutomaticUpdateCheck", "From - fastLogin success");
        checkAutomaticUpgrade();
        CallingModuleManager.getInstance().refreshVoiceMailIfStale(TimeUnit.HOURS.toMillis(1L));
        refreshRecentCalls();
        postOnMainThread(()-> checkPasswordExpiry());
    }

    private void onUiReady() {
        refreshUi();
        onConfigDownloaded();
        if(AppUtils.isMlMode()) {
            updateSliderMenu();
        }

        PermissionManager.showUnrestrictedDataDialog(this);


    }


    private boolean hasLaunchExtras() {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("msgId"))) {
            return true;
        }
        String lLaunchType = getIntent().getStringExtra("launch-type");

        String lLaunchAction = getIntent().getStringExtra("launch-action");
        if ((!TextUtils.isEmpty(lLaunchAction) && "message".equalsIgnoreCase(lLaunchAction)) || (!TextUtils.isEmpty(lLaunchType) && ("number".equalsIgnoreCase(lLaunchType) || "contact".equalsIgnoreCase(lLaunchType)))) {
            return true;
        }
        if ("action_voicemail".equalsIgnoreCase(getIntent().getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            return true;
        }
        return false;
    }

    public void scheduleLaunchHandling() {
        handler2.post(()->handleLaunchIntent2());

    }

    private void handleLaunchIntent2() {
        Intent intent = getIntent();
        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            showVoicemail2();
        }
        Intent lHandleIntent = launchIntent == null ? getIntent() : launchIntent;
        handleDeepLink(lHandleIntent);
    }

    public void handleDeepLink(Intent intent) {
        if(intent==null) {
            return;
        } else if(this.active) {
            callIntent = intent;
            return;
        }
        callIntent = null;
        String messageId = intent.getStringExtra("msgId");

        if (!TextUtils.isEmpty(messageId)) {
            Logger2.logVerbose("DeepLink", "Launching the ChatWindowFragment by using Message Id");
            loadMessageInBackground(messageId);
        } else {
            ArrayList<String> recipients = intent.getStringArrayListExtra("recipients");
            String launchType = intent.getStringExtra("launch-type");
            String launchAction = intent.getStringExtra("launch-action");
            if("message".equalsIgnoreCase(launchAction)) {
                if(AppUtils.isFullMode()) {
                   String threadId = intent.getStringExtra("threadId");
                   if(threadId!=null){
                       Logger2.logVerbose("DeepLink", "Launching the ChatWindowFragment by using Thread Id");
                       lookupInBackground(threadId, recipients, launchType);
                   }
                }
            } else if(checked||AppUtils.getConfigDetails()!=null) {
                handleDeepLink2(intent);
                launchIntent = null;
            } else if(intent.hasExtra("launch-action")) {
                launchIntent= intent;
            }
        }
    }
}
