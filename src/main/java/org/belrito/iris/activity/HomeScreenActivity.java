/*
 * Runs the main screen: a drawer menu built from resource arrays and server config, a landing
 * fragment in menu_frame picked by the stored landing-page type, and detail screens in
 * content_frame or, on tablets, in CommonDialogFragment and SplitViewFragment dialogs. onCreate
 * checks login on a computation thread, then wires services, drawer and receivers, and the XSI
 * credential stream drives a fast login. The active flag, set in onPause and cleared in onResume,
 * marks a return from background, so intents arriving then are parked and replayed after resume.
 * Drawer clicks and deep-link URIs become action ids run by onMenuAction.
 */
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
import android.content.IntentSender;
import android.graphics.Point;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import com.belrito.android.common.chat2.ReadMarker;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.NumberOfRingsFragment;
import org.belrito.iris.fragments.AutoConfigPhoneNumberFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.LocationEditFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.push.IMHeadService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.util.DynamicBranding;
import android.app.SearchManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.WebView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.connection.Call911Manager;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.logging.LogManager;
import android.os.Build;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.EditLocationFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.fragments.SetMyAvailabilityFragment;
import org.belrito.iris.util.LicenseFeatures;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.belrito.iris.fragments.MeetingSettingsFragment;
import org.belrito.iris.fragments.NetworkSettingsFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import android.telephony.PhoneNumberUtils;
import android.view.inputmethod.InputMethodManager;
import androidx.fragment.app.DialogFragment;
import com.belrito.android.xsilibrary.core.CallService;
import com.belrito.android.xsilibrary.core.ServiceMap;
import org.belrito.iris.call.RoomManager;
import android.net.Uri;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimerTask;
import org.belrito.iris.callback.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.WebLinkDialogFragment;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.voicemail.VoiceMailFragment;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.reactivex.BackpressureStrategy;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import java.util.Vector;
import org.belrito.iris.call.ActivationManager;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.fragments.ParticipantsDialogFragment;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.UCaaSManager;
import org.reactivestreams.Publisher;

/**
 * The activity is itself the listener it hands out: MenuAdapter gets it for clicks, long clicks
 * and menu actions, the SearchView for query text, GoogleApiClient for connection callbacks,
 * SystemNotificationManager as a LineListener, and context-menu items for onMenuItemClick.
 * Changing one of these interfaces means checking the matching registration call below.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener,CallActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {

    /**
     * Held only so other code can read or replace it through getDialog and setDialog; nothing in
     * this class shows it.
     */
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
    /**
     * Created and registered once in initServices, guarded by a null check so a repeated setup
     * does not add a second listener; onDestroy removes it from the ClipboardManager.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    /**
     * When true, handleDeepLink acts on a launch action even before config details exist, and
     * onCallEnded runs one upgrade check and clears it again.
     */
    private boolean checked;
    /**
     * Deep-link intent waiting for config or call settings to load; handleLaunchIntent2 and
     * CallSettingsObserver prefer it over getIntent(), and the observer sets it back to null after
     * every change it receives.
     */
    private Intent launchIntent;
    /**
     * Deep-link intent parked by handleDeepLink while active is true; afterPostResume replays a
     * clone of it once active has been cleared by onResume.
     */
    private Intent callIntent;
    /**
     * Missed-calls intent parked by handleCallingIntent while active is true; onResume hands it to
     * the call activity helper and clears it.
     */
    private Intent missedCallIntent;
    /**
     * Declared with package access and not assigned in this class.
     */
    MenuItem updateMenuItem;
    /**
     * Non-null while a BWToken fetch is being awaited; its own TimerTask clears it after 20
     * seconds, and cancelAwaitLoginToken clears it early, so at most one token fetch starts per
     * window.
     */
    private Timer loginTokenTimer;
    /**
     * Content toolbar over content_frame; getUiControls makes it the support action bar, so the
     * options menu and search view live here.
     */
    private Toolbar toolbar;
    /**
     * Toolbar over menu_frame that carries the drawer icon; updateHamburgerIcon and the GCM
     * receiver swap its navigation drawable for badge variants.
     */
    private Toolbar mainToolbar;
    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    /**
     * The same list object is handed to MenuAdapter, so it is cleared and refilled in place rather
     * than replaced; every change is followed by refreshPresence so the adapter rebinds.
     */
    private ArrayList<LinkRecord> menuItems;
    /**
     * Built once by buildGoogleApiClient with the location API; onStart connects it or subscribes
     * location when already connected.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Bottom notification panel bound in setupSlidingLayer and opened or closed by
     * toggleNotificationPanel.
     */
    private SlidingLayer slidingLayer;
    private String searchQuery;
    private TextView emptyTextView;
    private TextView titleText;
    /**
     * Drawer toggle for the main toolbar's navigation button, created once in setupDrawer and
     * reused when the layout is rebuilt.
     */
    private View.OnClickListener clickListener;
    /**
     * Last location-settings status, kept because a RESOLUTION_REQUIRED status is the object that
     * starts the system resolution dialog.
     */
    private Status connectionStatus;
    /**
     * Set to true by signOut and read through isSigningOut; once set, back-stack changes no longer
     * update toolbars and openUrl stops loading links.
     */
    private boolean fastLoginPending;
    private HomeScreenDelegate delegate;
    /**
     * True only between onPause and the next onResume, so code reads it as returning from
     * background: onStart and onResume pick the returning path, handleDeepLink and
     * handleCallingIntent park intents, and showPrimaryWeb and popBackStackTo clear the back
     * stack.
     */
    private boolean active;
    /**
     * Receives true or false once the device location setting is known, either straight from
     * onLocationSettingsResult or after the resolution dialog reports back in onActivityResult
     * with request 10010.
     */
    private BooleanListener locationCallback;
    /**
     * Plain tinted drawer icon, used whenever no badge drawable applies or a badge drawable cannot
     * be loaded.
     */
    private Drawable defaultNavIcon;
    /**
     * Created in setupReceivers and registered with both the contacts content URI and
     * CallSettingsManager; onDestroy unregisters it from both.
     */
    private CallSettingsObserver callSettingsObserver;
    /**
     * Call-progress bar above the content; updateProgressVisibility shows it red during a call and
     * setProgressText writes into it only while visible.
     */
    private ViewGroup contentContainer;
    /**
     * Registered for connectivity changes in initOnStart and unregistered in onStop, so it only
     * runs while the activity is started.
     */
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    /**
     * Set by setSlidingState; while true, onOptionsItemSelected returns false for every item
     * without calling the superclass.
     */
    private boolean expanded = false;
    /**
     * Screen name last sent to Analytics.trackScreen by the show methods.
     */
    private String currentTitle = null;
    private LocationRequest locationRequest = null;
    /**
     * Created while the activity is constructed on the main thread, so everything posted here runs
     * on the UI thread: deferred setup, the 20 s login timeout and menu refreshes.
     */
    private Handler handler2 = new Handler();
    /**
     * Time of the last presence request; 0 means none yet, which lets fetchPresence run regardless
     * of its throttle window.
     */
    private long lastPresenceFetchTime = 0L;
    /**
     * Set by isFragmentMismatched when the landing fragment is wrong but the activity is not
     * resumed; resetToLandingPage clears it.
     */
    private boolean pendingRefresh = false;
    /**
     * Every receiver registered through the four helpers below, local or global; the unregister
     * helpers act only on members, so repeated or never-registered unregister calls, including
     * null fields, do nothing.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private int selectedPosition = 0;
    /**
     * Added to ScfModuleManager in onResume and removed in onPause when presence is enabled; each
     * notification ends in a menu rebind on the UI thread.
     */
    private PresenceManager.PresenceNotification presenceNotification = presence -> handlePresence(presence);
    /**
     * Launch intent carrying the "mucgcjoin" extra, stored in setupReceivers when the intent is
     * not a voice-call action.
     */
    private Intent mucJoinIntent = null;

    /**
     * Do-not-disturb toggle broadcast: persists the flag, marks the call menu entry with a
     * subtitle and rebinds the drawer.
     */
    private BroadcastReceiver dndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = intent.getBooleanExtra("donotdisturb_value", false);
            PreferenceUtil.setUserBoolean("donotdisturb", enabled);
            // Built only as a lookup key; indexOf finds the real menu entry through LinkRecord's
            // equals, using the call type id and zero resources.
            LinkRecord callItem = new LinkRecord(HomeScreenActivity.this.getResources()
                    .getInteger(R.integer.menu_call_type_id), 0, 0);
            int index = HomeScreenActivity.this.menuItems.indexOf(callItem);
            if (index != -1) {
                LinkRecord item = HomeScreenActivity.this.menuItems.get(index);
                if (item != null) {
                    // A subtitle of 0 removes the do-not-disturb text when the flag is off.
                    item.setSubtitle(enabled ? R.string.dnd_enabled : 0);
                }
            }
            HomeScreenActivity.this.refreshPresence();
        }
    };

    /**
     * Local push broadcast dispatched on the "type" string inside the "message" bundle extra: new
     * texts badge the drawer icon and refresh the session, self presence refetches presence, and
     * the MUC types drive invite, join and rejection handling in MucManager.
     */
    private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle message = intent.getBundleExtra("message");
            String type = message.getString("type");
            if ("NewText".equals(type)) {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will do the updating of all the messages");
                // The unread badge goes on the drawer icon only when the messages list is neither
                // the landing page nor on screen, since otherwise the list itself shows the new
                // message.
                if (HomeScreenActivity.this.getLandingPageType() != DeploymentModel.TargetType.MESSAGING
                        && !HomeScreenActivity.this.isMainFragmentShown()) {
                    Logger2.logVerbose("HomeScreenActivity", "Updating the Messages Hamburger Icon on new message received.");
                    LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(HomeScreenActivity.this,
                            R.drawable.drawer_with_vm_count);
                    if (drawable != null) {
                        AppUtils.tintDrawable(drawable.getDrawable(0), R.color.PrimaryText);
                    }
                    // Falls back to the plain icon when the badge drawable cannot be loaded.
                    HomeScreenActivity.this.mainToolbar.setNavigationIcon(drawable == null
                            ? HomeScreenActivity.this.defaultNavIcon : drawable);
                }
                HttpManager.getInstance().refreshSession();
            } else if ("SelfPresence".equals(type)) {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will do the updating of user presence");
                HomeScreenActivity.this.refreshPresence2();
            } else if ("MucInvite".equals(type)) {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will display dialog for MUC Invite");
                MucManager.getInstance().showNextInvite(HomeScreenActivity.this);
            } else if (!"GcJoin".equalsIgnoreCase(type) && !"MUC_JOIN_REQUEST".equals(type)) {
                if ("MUC_JOIN_ACCEPTED".equals(type)) {
                    Logger2.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Request");
                    Bundle data = message.getBundle("data");
                    MucManager.getInstance().acceptJoinAccepted(data);
                } else if ("MUC_JOIN_REJECTED".equals(type)) {
                    Logger2.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Rejected");
                    MucManager.getInstance().handleJoinRejected(HomeScreenActivity.this);
                }
            } else {
                Logger2.logDebug("HomeScreenActivity", "[GCM] App will display dialog for MUC GC Join");
                // The pending badge is refreshed before launchRecentJoinedRoom so the messages
                // list shows the new room when it opens.
                MucManager.getInstance().refreshPendingBadge();
                HomeScreenActivity.this.launchRecentJoinedRoom();
            }
        }
    };

    /**
     * Sign-out broadcasts from elsewhere in the app; both actions sign out without the
     * token-expired flag and differ only in the login state given to SessionManager. Nothing
     * happens while the activity is already finishing.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                Logger2.logDebug("HomeScreenActivity", action);
                if ("connect.app.SIGN_OUT".equalsIgnoreCase(action) && !HomeScreenActivity.this.isFinishing()) {
                    // Clears the persisted sign-out flag first so checkPasswordExpiry does not act
                    // on it a second time.
                    PreferenceUtil.setUserBoolean("connect.app.SIGN_OUT", false);
                    SessionManager.getInstance().setLoginState(1);
                    HomeScreenActivity.this.signOut(false);
                } else if ("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED".equalsIgnoreCase(action)
                        && !HomeScreenActivity.this.isFinishing()) {
                    SessionManager.getInstance().setLoginState(2);
                    HomeScreenActivity.this.signOut(false);
                }
            }
        }
    };

    /**
     * Global receiver for the background-data restriction broadcast; each change shows the
     * unrestricted-data dialog again.
     */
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

    /**
     * Shows the server error text from the "error_message" extra; only the positive button logs
     * out and turns off auto-login, so dismissing the dialog any other way keeps the session.
     */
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

    /**
     * Posted with a 20 s delay by startDelayedTask and removed in onDestroy so it cannot run after
     * the activity is gone.
     */
    private Runnable backgroundTask = () -> runBackgroundTask();

    /**
     * The presence value is not inspected; any change just schedules a drawer rebind on the UI
     * thread.
     */
    private void handlePresence(Presence presence) {
        requestRefresh();
    }

    // Posted 20 s after startDelayedTask started the login flow: stops waiting on it
    private void runBackgroundTask() {
        Logger2.logDebug("HomeScreenActivity", "Delayed task: login wait time out");
        AppUtils.hideProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Start time reused for the elapsed-time debug logs here and in onLoginChecked.
        long start = System.currentTimeMillis();
        Logger2.logDebug("HomeScreenActivity", "=============== Starting Homescreen activity " + System.currentTimeMillis());
        Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - start));
        super.onCreateSimple(R.layout.activity_home, savedInstanceState);
        Logger2.logDebug("HomeScreenActivity", "onCreate");

        // The rooted-device check runs only on a fresh start, not when the activity is recreated
        // from saved state, and only when the resource flag asks for it.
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


        // The controller comes from the application's notification helper and is used for login,
        // intent dispatch and activation checks throughout the class.
        appController = ((IrisApp) getApplicationContext()).getNotificationHelper();
        String action = getIntent().getAction();
        // Logout and de-register launches sign out and finish before any view is bound, so nothing
        // below runs for them.
        if ("action_logout".equals(action) || "action_de_register".equals(action)) {
            signOut(false);
            finish();
            return;
        }

        // The night-mode bit from the current configuration is mirrored into a global preference
        // on every create.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            PreferenceUtil.setGlobalBoolean("key_dark_mode", true);
        } else {
            PreferenceUtil.setGlobalBoolean("key_dark_mode", false);
        }
        // Views must be bound before any setup step below, since toolbar, drawer and fragments all
        // touch them.
        getUiControls(null);
        Intent intent = getIntent();
        // Without the "launch_login" extra the login state is checked on a computation thread and
        // setup continues in onLoginChecked; with it the login flow has just finished, so setup
        // runs directly here.
        if (!intent.hasExtra("launch_login")) {
            Observable.create(emitter -> checkLoginState(emitter)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe((o) -> onLoginChecked(savedInstanceState, start, o));
        } else {

        // compareAndSet succeeds only for the first caller that finds LoginHelper.loggingOut
        // false, and it flips the flag, so only that caller attempts a fast login.
        boolean lDoFastLogin = LoginHelper.loggingOut.compareAndSet(false, true);
        // False only on a fresh start when the flag was already set; for example
        // savedInstanceState null and compareAndSet failing gives false, while a recreated
        // activity always gives true.
        boolean lRegisterContentObserver = !(savedInstanceState == null && !lDoFastLogin);

        Logger2.logDebug("HomeScreenActivity", "lDoFastLogin = " + lDoFastLogin + " lRegisterContentObserver = " + lRegisterContentObserver);

        // Same order as onLoginChecked: services first, then sort settings, landing fragment and
        // drawer, then receivers and the session stream.
        initServices();
        setupToolbar();
        setupSlider(null);
        setupReceivers(savedInstanceState,lRegisterContentObserver, lDoFastLogin);



        refreshRecentCalls();
        handleDeepLink(getIntent());


        Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - start));
        }


    }



    /**
     * Runs on a computation thread: emits false when the controller's redirect check fails;
     * otherwise touches the database first, so it is opened off the UI thread, then emits true.
     * Completes after the single value.
     */
    private void checkLoginState(ObservableEmitter emitter) throws Exception {
        if(!appController.checkLoginRedirect(this,getIntent())) {
            emitter.onNext(Boolean.valueOf(false));
        } else {
            ((IrisApp) getApplicationContext()).getDatabase();
            emitter.onNext(Boolean.valueOf(true));
        }
        emitter.onComplete();
    }

    /**
     * Runs on the main thread with the Boolean from checkLoginState. Only a true value builds the
     * screen, using the same steps as the launch_login branch plus dispatching the launch intent;
     * notification 1002 is cancelled in both cases.
     */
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


    /**
     * Must run before the managers are used, since it attaches this activity to the calling and
     * MUC managers.
     */
    private void initServices() {
        appController.initialize();
        CallingModuleManager.getInstance().setActivity(this);
        MucManager.getInstance().setActivity(this);
        if (clipChangedListener == null) {
            // Every clipboard change in the app shows a short "content copied" toast.
            clipChangedListener = () -> showContentCopied();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(clipChangedListener);
        }
    }

    private void showContentCopied() {
        Toast.makeText(HomeScreenActivity.this, getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers receivers, starts the XSI session stream and routes the launch intent. The
     * sign-out and network receivers go first so a sign-out still works if the method returns
     * early for a finishing activity.
     */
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

        // Created before the session stream fires, because onSessionReady registers this observer
        // with CallSettingsManager.
        callSettingsObserver = new CallSettingsObserver(new Handler());

        Intent intent = getIntent();

        if (intent != null) {
            // Voice-call launches are handled now; other intents reach handleCallingIntent further
            // down, so each action passes through it once.
            if ("action_voice_call".equalsIgnoreCase(intent.getAction())) {
                handleCallingIntent(intent);
            } else if (intent.hasExtra("mucgcjoin")) {
                mucJoinIntent = intent;
            }
        }

        // With the developer option that finishes activities, a restart can leave several entries
        // behind, so the back stack is cut down to one.
        if (AppUtils.isAlwaysFinishActivitiesEnabled(this)) {
            Logger2.logVerbose("HomeScreenActivity", "Developer option with Always finish activity is enabled");
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        // Credentials are fetched on the io scheduler; a value continues in onSessionReady on the
        // main thread, and any error sends the user back to login through onLoginFailed.
        appController.getXsiSessionStream().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe((credentials)-> onSessionReady(lRegisterContentObserver,lDoFastLogin,credentials),(error) -> onLoginFailed(error));


        handleLaunchIntent(savedInstanceState);

        registerLocalReceiver(dndReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));
        registerLocalReceiver(gcmReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
        buildGoogleApiClient();
        registerLocalReceiver(ucaasErrorReceiver, new IntentFilter(getString(R.string.ucaas_error)));

        // Second half of the split above: every action except a voice call goes through
        // handleCallingIntent here, after the receivers it depends on exist.
        if (intent != null) {
            if (!"action_voice_call".equalsIgnoreCase(intent.getAction())) {
                handleCallingIntent(intent);
            }

        }

        MucManager.getInstance().handleLaunchIntent(this, intent);
        accessibilityManager = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE);
        // The contacts observer is registered only with contacts permission; onDestroy checks the
        // same permission before unregistering.
        if(PermissionChecker.hasContactsPermission()) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, callSettingsObserver);
        }
        // Deferred to the next loop pass so the settings screen is pushed after the landing
        // fragment transaction has been queued.
        handler2.post(() -> processLaunchIntent());


    }

    /**
     * Stores the credentials and marks the app ready, then either attempts a fast login or, when
     * this start did not claim the fast-login flag, reconnects the server session on a new thread.
     */
    private void onSessionReady(boolean lRegisterContentObserver, boolean lDoFastLogin, XsiCredentials credentials)throws Exception{
        XsiSessionManager.getInstance().setCredentials(credentials);
        ((IrisApp) getApplicationContext()).setReady(true);

        if (lRegisterContentObserver) {
            CallSettingsManager.getInstance().registerObserver(callSettingsObserver);
            Logger2.logVerbose("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");

            if (lDoFastLogin) {
                Logger2.logDebug("HomeScreenActivity", "Trying fast login in HomeScreenActivity");

                // The progress dialog appears only when the launch intent will open something once
                // login completes.
                if (hasLaunchExtras()) {
                    AppUtils.showProgressDialog(this, "");
                }

                if (AppUtils.isNetworkConnected()) {
                    doFastLogin2(credentials);
                } else {
                    // Offline: status 101 is stored so NetworkChangeReceiver retries the fast
                    // login when the network returns, and onFastLoginError does not treat it as a
                    // failure.
                    PreferenceUtil.setUserInt("LOGIN_STATUS", 101);
                }
            } else {
                Logger2.logVerbose("HomeScreenActivity", "Started reinitializing the UMS");
                new Thread(() -> reinitializeUms()).start();
            }
        }
    }

    /**
     * Called on a plain thread started by onSessionReady, off the UI thread.
     */
    private static void reinitializeUms() {
        HttpManager.getInstance().connect();
    }

    /**
     * Called when the credential stream errors; data is cleared before starting the login screen
     * and the activity finishes.
     */
    private void onLoginFailed(Throwable error) throws Exception {
        Logger2.logVerbose("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
        cleanUpData();
        SessionManager.getInstance().startLogin(this);

        finish();
    }



    private void processLaunchIntent() {
        handleSettingsIntent(getIntent());
    }

    /**
     * The login runs on the computation scheduler and its outcome is delivered on the main thread
     * to the success or error handler.
     */
    private void doFastLogin2(XsiCredentials credentials) {
        Logger2.logDebug("HomeScreenActivity", "Inside doFastLogin( )");
        appController.login(HomeScreenActivity.this,credentials).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) result-> onFastLoginSuccess(result),error->onFastLoginError(error));

    }

    /**
     * Connection state 5 is recorded before the UI refresh in onLoginSuccess.
     */
    private void onFastLoginSuccess(Boolean result) throws Exception {
        Logger2.logVerbose("HomeScreenActivity", "FastLogin Success");
        XsiSessionManager.getInstance().setConnectionState(5);
        onLoginSuccess();
    }

    /**
     * Only a failure while online and without pending status 101 counts as a real login failure:
     * state 6 is recorded, data cleared and the login flow restarted. Otherwise the error is
     * ignored so a later reconnect can retry.
     */
    private void onFastLoginError(Throwable error)throws Exception {
        if (AppUtils.isNetworkConnected() && PreferenceUtil.getUserInt("LOGIN_STATUS", -1) != 101) {
            XsiSessionManager.getInstance().setConnectionState(6);
            cleanUpData();
            LoginHelper.startLoginFlow(HomeScreenActivity.this);
            finish();
            return;
        }
    }

    /**
     * After a fast login: refreshes the drawer and landing page on the UI thread, checks for an
     * update, refreshes voicemail if older than one hour, and posts the password-expiry check.
     */
    private void onLoginSuccess() {

        runOnUiThread(()->onUiReady());
        Logger2.logDebug("AutomaticUpdateCheck", "From - fastLogin success");
        checkAutomaticUpgrade();
        CallingModuleManager.getInstance().refreshVoiceMailIfStale(TimeUnit.HOURS.toMillis(1L));
        refreshRecentCalls();
        postOnMainThread(()-> checkPasswordExpiry());
    }

    /**
     * The drawer is rebuilt only in ML mode; in other modes the rebind from refreshUi is enough.
     */
    private void onUiReady() {
        refreshUi();
        onConfigDownloaded();
        if(AppUtils.isMlMode()) {
            updateSliderMenu();
        }

        PermissionManager.showUnrestrictedDataDialog(this);


    }


    /**
     * Decides whether fast login shows a progress dialog. True for a "msgId" extra, a "message"
     * launch action, a "number" or "contact" launch type, or a voicemail action with visual
     * voicemail; for example launch-type "contact" returns true.
     */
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

    /**
     * Voicemail launches open the voicemail screen first; the deep link then uses the parked
     * launchIntent when one exists.
     */
    private void handleLaunchIntent2() {
        Intent intent = getIntent();
        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            showVoicemail2();
        }
        Intent lHandleIntent = launchIntent == null ? getIntent() : launchIntent;
        handleDeepLink(lHandleIntent);
    }

    /**
     * Routes a deep-link intent. While active is true the intent is parked in callIntent for
     * afterPostResume. A "msgId" opens that message; a "message" action opens a thread by
     * "threadId" in full mode; other actions run now once config is loaded or checked is set, else
     * an intent with "launch-action" waits in launchIntent.
     */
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

    MenuItem menuItem;
    private BroadcastReceiver callReceiver3;

    /**
     * Without a launch type the action and recipients go to the calling module. Otherwise only the
     * first recipient is used: "number" dials it directly, "contact" dials the stored contact's
     * primary value, and any other type needs a bridge id from a type-3 number of the stored
     * contact.
     */
    private void handleDeepLink2(Intent intent) {

        String launchType = intent.getStringExtra("launch-type");
        List<String> recipients = intent.getStringArrayListExtra("recipients");

        String launchAction = intent.getStringExtra("launch-action");

        if (TextUtils.isEmpty(launchType)) {
            CallingModuleManager.getInstance().handleDeepLink(launchAction, recipients);
        } else {
            // An empty or missing recipient list ends the deep link here.
            if (recipients == null || recipients.size() <= 0) return;

            String recipient = recipients.get(0);
            if ("number".equalsIgnoreCase(launchType)) {
                Logger2.logDebug("DeepLink", "Calling Number thru deep link" +
                        " : number=" + recipient);
                // Spaces are removed before separator stripping, so "+1 555 0100" first becomes
                // "+15550100".
                recipient = recipient.replace(" ", "");
                handleDeepLinkCall(AppUtils.stripPhoneSeparators(recipient));
                return;
            }

            Logger2.logDebug("DeepLink", "Calling Room thru deep link " +
                    ": type=" + launchType + ", recipient=" + recipient);

            String bridge = null;
            Contact2 contact = ((IrisApp) getApplicationContext()).getDatabase().findContact(recipient, false);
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
                        // The first contact number of type 3 supplies the bridge id; the loop
                        // stops at that match.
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

            // With no stored bridge, for example a contact not yet in the database, the contact is
            // looked up on the server on a new thread while a progress dialog shows.
            if (bridge == null) { // No bridge details found in the DB
                AppUtils.showProgressDialog(HomeScreenActivity.this, "");
                final String finalRecipient = recipient;
                final String finalLaunchType = launchType;
                new Thread(() -> requestContactForDeepLink(finalRecipient, finalLaunchType)).start();
            } else {
                Analytics.getInstance().reportCall(null);
                DialManager.getInstance().dialStoredContact(HomeScreenActivity.this, contact, 1);
            }
        }
    }

    /**
     * Runs on a background thread: an enterprise directory lookup, then the call is placed on the
     * UI thread. For "contact" the entry's primary value is dialed; for other types the directory
     * entry itself is dialed. A failed lookup is only logged.
     */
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

    /**
     * Dials the given number with mode 1 through DialManager on the UI thread.
     */
    private void openConversation(String recipient) {
        DialManager.getInstance().dialNumber(this, recipient, 1);
    }

    /**
     * Dials the directory entry with mode 1; the overload taking an OptionalValue is the profile
     * handler used by loadAvatar.
     */
    private void applyUserProfile(DirectoryEntry entry) {
        DialManager.getInstance().dialContact(this, entry, 1);
    }

    /**
     * The database read happens on a new thread; loadMessage posts the result back to the UI
     * thread.
     */
    private void loadMessageInBackground(String messageID) {
        new Thread(() -> loadMessage(messageID)).start();
    }

    /**
     * A message id that matches nothing in the database is ignored silently.
     */
    private void loadMessage(String messageID) {
        final MessageBean messageBean = ((IrisApp) getApplication()).getDatabase().findMessageById(messageID);
        if (messageBean == null) return;
        runOnUiThread(() -> onMessageLoaded(messageBean));
    }

    private void onMessageLoaded(MessageBean messageBean) {
        openMessage(messageBean);
    }

    private void lookupInBackground(String primaryValue, List<String> listOfRecipients, String launchType) {
        new Thread(() -> lookupContact(primaryValue, launchType, listOfRecipients)).start();
    }

    /**
     * Runs on a background thread. With SCF enabled a stored conversation is opened first.
     * Otherwise the newest database message for the thread is opened, and with none a new chat
     * starts with one placeholder entry per recipient. Every path returns to the UI thread before
     * touching fragments.
     */
    private void lookupContact(String primaryValue, String launchType, List listOfRecipients) {
        final IrisApp app = (IrisApp) getApplication();
        if (AppUtils.isScfEnabled()) {
            ReadMarker item = ScfModuleManager.getInstance().getConversation(primaryValue);
            if (item != null) {
                MessageBean messageBean = ScfModuleManager.getInstance().toMessageBean(item);
                runOnUiThread(() -> onMessageFound(messageBean));
                return;
            }
        }
        ArrayList<MessageBean> messages = app.getDatabase().getWindowMessagesLimited(primaryValue, 1, launchType);
        if (messages == null || messages.size() == 0) {
            if (listOfRecipients == null || listOfRecipients.size() == 0) return;
            List listToContact = new ArrayList();
            for (String recipient : (List<String>) listOfRecipients) {
                // Placeholder entries carry only the recipient as id and display name; the other
                // fields are set to empty strings rather than left null.
                DirectoryEntry contact = new DirectoryEntry();
                contact.setId(recipient);
                contact.setDisplayName(recipient);
                contact.setFirstName("");
                contact.setLastName("");
                contact.setNumber("");
                contact.setExtension("");
                contact.setEmailAddress("");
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

    /**
     * A "chat" type starts chat type 2 and anything else type 4; the progress dialog shown earlier
     * for the deep link is hidden here.
     */
    public void startConversation(List<DirectoryEntry> recipient, String chatType) {
        startNewChat(false, recipient, "chat".equalsIgnoreCase(chatType) ? 2 : 4);
        AppUtils.hideProgressDialog();
    }

    private void openFirstMessage(ArrayList<MessageBean> messages) {
        openMessage(messages.get(0));
    }

    /**
     * Uses the config's warning window when config exists, with the resource value as its default,
     * and the resource value alone before config loads.
     */
    private int getPasswordExpiryWarnDays() {
        int expiryDays;
        ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
        if (configDetails != null)
            expiryDays = configDetails.getPasswordExpiryWarnBeforeDays(getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays));
        else
            expiryDays = getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);

        return expiryDays;
    }

    /**
     * When password updates are enabled, reads days to expiry from the user profile. Inside the
     * warning window, for example 5 days left with a 7-day window, a dialog shows at most once per
     * 24 hours for that user; 0 or fewer days opens the update-password dialog. A missing profile
     * instead handles a pending sign-out flag.
     */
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
                    // 86,400,000 ms is one day, the minimum gap between two expiry dialogs for the
                    // same user.
                    long oneDayInMS = 86400000L;
                    if (System.currentTimeMillis() >= lastPasswordExpiryDialogTime + oneDayInMS) {
                        Logger2.logDebug("HomeScreenActivity", "Displaying Password Expiry dialog");
                        AppUtils.showPasswordExpiryMessage(this, iPasswordExpiresDays);
                    }
                }else if(iPasswordExpiresDays<=0){
                    Logger2.logDebug("HomeScreenActivity", "Launching the Update Password page since the password was already expired." + "[ExpiryDays:" + expiresDays + "]");
                    LoginHelper.showUpdatePasswordDialog(HomeScreenActivity.this);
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


    /**
     * The stored expiration is in seconds; -1 means none. Whole hours left pick the message: more
     * than 72 up to 96 gives 3, more than 48 gives 2, more than 24 gives 1, and 24 or fewer,
     * including past expiry, gives 0. Beyond 96 hours nothing shows; toHours truncates, so 72.9
     * hours counts as 72 and gives 2.
     */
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

    /**
     * Posted so the landing page refresh runs after any fragment transaction already queued.
     */
    public void onConfigDownloaded() {
        handler2.post(this::refreshLandingPage);
    }

    /**
     * A landing fragment of the wrong type makes isFragmentMismatched reset or schedule a reset,
     * and nothing else happens. For the web landing page a missing or empty landing URL leaves the
     * page alone.
     */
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

    /**
     * Directory screens are skipped because they manage the toolbar through their own search view.
     */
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

        // The call dialog hides the content toolbar entirely; every other fragment goes through
        // the normal visibility rules.
        if (fragment instanceof CallDialogFragment) {
            toolbar.setVisibility(View.GONE);
        } else {
            updateToolbarVisibility();
        }

        final TextView cancelView = toolbar.findViewById(R.id.toolbar_cancel);
        // Editing screens turn the cancel text into Save and shrink the custom toolbar root so it
        // does not overlap it: screen width minus button width minus nav icon width minus 100 px,
        // for example 1080 - 200 - 144 - 100 = 636 px.
        if (fragment instanceof LocationEditFragment || fragment instanceof AnywhereFragment || fragment instanceof ContactProfileFragment2 || fragment instanceof UserProfileFragment || fragment instanceof CallForwardFragment2 || fragment instanceof MeetingSettingsFragment) {
            cancelView.setText(R.string.save);
            cancelView.setVisibility(View.VISIBLE);
            cancelView.measure(0, 0);
            final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            final int measuredWidth = cancelView.getMeasuredWidth();
            final int width = size.x - measuredWidth - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;
            final View toolBarView = toolbar.findViewById(R.id.customToolbarRoot);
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
            final View toolBarView = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolBarView != null) {
                final ViewGroup.LayoutParams layoutParams = toolBarView.getLayoutParams();
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, undoing the fixed width set for
                // editing screens.
                layoutParams.width = -2;
                toolBarView.setLayoutParams(layoutParams);
            }
        }
        // When the fragment is the landing-page fragment, the drawer icon replaces any back arrow
        // on the main toolbar.
        if ((getLandingPageType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof ChatHeaderFragment) ||
                (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof PrimaryWebFragment)
                || (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallHistoryFragment)
                || (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialpadFragment)) {
            updateNavigation(true, null, -1);
        }

        // Back at the landing web page alone, the page gets a resume refresh with code 101.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof PrimaryWebFragment) {
            ((PrimaryWebFragment) fragment).refreshOnResume(101);
        }

        // The recent-calls landing list reloads when it is the root screen: one back-stack entry,
        // or two on a tablet in landscape where a detail sits beside it.
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && (getSupportFragmentManager().getBackStackEntryCount() == 1 || (getSupportFragmentManager().getBackStackEntryCount() == 2 && AppUtils.isTabletLandscape()))) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (menuFragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) menuFragment).loadData();
            }
        }

        updateProgressVisibility();
    }

    /**
     * During a call the red bar shows on tablets, when no content fragment is present, or over any
     * content other than the call dialog, new-call and dialpad screens. Otherwise the bar is
     * cleared and hidden and the drawer icon is refreshed 200 ms later.
     */
    public void updateProgressVisibility() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (CallingModuleManager.getInstance().isInCall()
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

    /**
     * Text is written only while the bar is visible, so a late progress update cannot leave stale
     * text behind a hidden bar.
     */
    public void setProgressText(String text) {
        if (contentContainer.getVisibility() == View.VISIBLE)
            ((TextView) (contentContainer.findViewById(R.id.callProgressText))).setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();

        // active is true only when returning from background, so a return initializes at once and
        // refreshes the web landing page; the first start defers initialization to the next loop
        // pass.
        if (active) {
            initOnStart(true);
        } else {
            handler2.post(this::initOnStartDeferred);
        }
    }

    private void initOnStartDeferred() {
        initOnStart(false);
    }

    /**
     * Connects location, registers the connectivity receiver undone in onStop, and fetches message
     * history when online and forced, timed out in background, or presence is present. It also
     * resets the background timestamp, posts expiry checks, stops the IMHeadService and, on a
     * return, refreshes the web landing page.
     */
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
            // FORCE_MH is cleared before the request, so one forced flag yields one history fetch.
            PreferenceUtil.setGlobalBoolean("FORCE_MH", false);
            Logger2.logDebug("HomeScreenActivity", "Request for get messages");
            HttpManager.getInstance().fetchMessages(PreferenceUtil.getLastMhSyncTime(), new Callback<MessageResponse>() {

                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    // Only with the presence component present does the response trigger a
                    // presence request and a UI-thread fragment refresh; a failure is ignored.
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
        // 0 marks the app as in foreground; onStop stores the current time here.
        PreferenceUtil.setUserLong("BACKGROUND_START_TIME", 0L);

        postOnMainThread(this::checkPasswordExpiry);
        postOnMainThread(this::checkTokenExpiry);

        // The IMHeadService is stopped whenever this screen starts.
        stopService(new Intent(this, IMHeadService.class));

        if (refresh && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
            if (fragment != null) {
                ((PrimaryWebFragment) fragment).refreshOnResume(100);
            }
        }
    }

    /**
     * Location permission is requested first; setupLocationRequest runs only through the
     * permission callback.
     */
    public void startLocationCheck(BooleanListener l) {
        PermissionManager.requestLocationPermission(this, () -> setupLocationRequest(l));
    }

    /**
     * Asks the location settings API whether the device meets a balanced-power request, so a
     * disabled location service can be resolved by the user. setInterval gets 60,000 ms and
     * setFastestInterval 3,600,000 ms.
     */
    private void setupLocationRequest(BooleanListener l) {
        locationCallback = l;
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1 * 60 * 1000);   // in milliseconds
        locationRequest.setFastestInterval(60 * 60 * 1000); // in milliseconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Always-show asks the settings API to offer the enable dialog even when the user declined
        // it before.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(this::onLocationSettingsResult);

        // Connecting google api client
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * SUCCESS reports true to the stored callback; RESOLUTION_REQUIRED starts the system dialog,
     * whose answer comes back in onActivityResult with request 10010. Other status codes report
     * nothing.
     */
    private void onLocationSettingsResult(LocationSettingsResult result) {
        connectionStatus = result.getStatus();
        switch (connectionStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Logger2.logDebug("HomeScreenActivity", "Location::log Device Location service is already enabled.");
                if (locationCallback != null) {
                    // The expression is always true inside the SUCCESS case, so the callback
                    // receives true.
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
        // Any new intent closes the drawer first so the screen it opens is visible.
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        // Logout finishes the activity; de-register only signs out and keeps it open.
        if ("action_logout".equals(intent.getAction()) || "action_de_register".equals(intent.getAction())) {
            signOut(false);
            if ("action_logout".equals(intent.getAction())) {
                finish();
            }
            return;
        }
        // setIntent is not called, so getIntent() keeps returning the earlier intent while this
        // one is passed on directly.
        appController.dispatchIntent(this, intent);
        MucManager.getInstance().handleLaunchIntent(this, intent);
        handleCallingIntent(intent);
    }

    private TextView headerText;
    private TextView notificationCountText;

    private TextView callRoomButton;
    private SlideSwitchListener dataManager;
    private BroadcastReceiver statusReceiver;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();

    /**
     * Voicemail actions open visual voicemail once credentials exist. Missed-call actions are
     * parked while active so onResume replays them, and other actions go to the call helper when
     * the call manager exists. Every intent then gets the settings check.
     */
    private void handleCallingIntent(Intent intent) {
        Logger2.logDebug("HomeScreenActivity", "Handel calling module intent");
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
                    CallingModuleManager.getInstance().getCallActivityHelper(this).handleIntent(intent);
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
            Logger2.logVerbose("HomeScreenActivity", "Building Google API Client for GCM");

            // Only the location API is added; this activity's onConnected subscribes location
            // updates and onConnectionFailed shows the Google error dialog.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Rebuilds the drawer list in place: base items from resources, then web links, voicemail
     * removal and pull-call insertion. The adapter is created on the first call with its
     * listeners; later calls schedule a rebind on the root view.
     */
    public void updateSliderMenu() {
        Logger2.logDebug("HomeScreenActivity", "update slider menu");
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
            // Long clicks are wired only outside UCaaS mode.
            if(!AppUtils.isUcaasMode()){
                menuAdapter.setLongClickListener(this);
            }
            // This listener reacts to the use-VoIP switch; onMenuItemClicked also uses it when the
            // row itself is tapped.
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

    /**
     * Hides the dialpad menu entry during a call, updates the recent-calls button, and closes a
     * dialpad of dial type 0: on tablets by dismissing the common dialog, on phones by popping the
     * dialpad and everything above it.
     */
    private void refreshMenuVisibility() {
        if(isDialpadEnabled() && menuAdapter != null) {
            if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD) {
                LinkRecord dialpadItem = parseSliderItem(this, R.array.menu_dialpad);
                // The freshly parsed record is a lookup key; the list slot is replaced with it
                // after its visibility is set.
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

    /**
     * Defaults to enabled until config arrives; afterwards the config's dialpad flag decides.
     */
    public boolean isDialpadEnabled() {
        boolean isDialpadEnabled = true;
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if(configDetailsBean != null) {
            isDialpadEnabled = configDetailsBean.isDialpadDisplayEnabled();
        }
        return isDialpadEnabled;
    }

    /**
     * Removes the record equal to the one parsed from the resource array, then rebinds; an absent
     * record leaves the list untouched.
     */
    private void removeMenuItem(int id, boolean isRefresh) {

        LinkRecord item = parseSliderItem(this, id);
        if (menuItems != null && menuItems.contains(item)) {
            menuItems.remove(item);
            refreshPresence();
        }
    }

    /**
     * Inserts the item just before the anchor item; when the anchor is not in the list nothing is
     * inserted. The use-VoIP item always enters inactive, and a duplicate is never added.
     */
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

    /**
     * Binds and brands the toolbar, drawer and header views. onConfigurationChanged calls it again
     * after setContentView, so it must not rely on views from the previous layout.
     */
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
        // The content toolbar becomes the action bar, so menus inflated in onCreateOptionsMenu
        // appear there and not on the main toolbar.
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
        // A null view marks the first setup, which shows the landing fragment; after a
        // configuration change the existing fragments are reattached instead.
        if (menuView == null) {
            if (getLandingPageType() == TargetType.WEB_VIEW) {
                showPrimaryWeb(false);
            } else if (getLandingPageType() == TargetType.RECENT_CALLS){
                showCallsFragment(null, null);
            } else if (getLandingPageType() == TargetType.DIAL_PAD){
                showDialPad(null, null);
            } else {
                showHome();
            }
        }
        updateEmptyText();

        // Tablet drawer width: one third of the screen in landscape; in portrait 60% below 600 px,
        // 50% up to 800 px, and 43% above, so a 1200 px wide portrait screen gives 516 px.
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

    /**
     * Registers the notification listener after one second, requests the user's vCard outside
     * limited mode, and installs drawer callbacks that refresh counts, presence and room buttons
     * each time the drawer opens.
     */
    private void setupDrawer() {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        handler2.postDelayed(()-> registerPresence(), 1000);
        recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
        contentContainer.setOnClickListener(this);

        // The adapter is attached in the posted initScreen, after this setup finishes.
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
                        // With pending system notifications the header shows the most recent one,
                        // the last in the list; otherwise the header is hidden.
                        if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
                            menuAdapter.getPresenceHolder().setVisibility(View.VISIBLE);
                            HistoryEntry systemNotification = SystemNotificationManager.getInstance().getNotifications().get(SystemNotificationManager.getInstance().getNotifications().size() - 1);
                            menuAdapter.getPresenceHolder().bindNotification(getApplicationContext(), systemNotification);
                        } else {
                            menuAdapter.getPresenceHolder().setVisibility(View.GONE);
                        }
                        // Presence is fetched on open at most once every 10 seconds, and without
                        // the UI callback.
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
                // Closing the drawer over the web landing page with no content fragment lets the
                // page refresh, and the menu scrolls back to the top for the next opening.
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
        // Created once, so later layout rebuilds reuse the same toggle.
        if (clickListener == null) {
            clickListener = view -> toggleDrawer(view);
        }
        mainToolbar.setNavigationOnClickListener(clickListener);
        tintOverflowButton();
        setupSlidingLayer();

    }

    /**
     * Adds this activity as a SystemNotificationManager listener, which delivers onLineSelected
     * calls.
     */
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

    /**
     * Decides whether a tablet opens an action inside CommonDialogFragment. A fixed set of ids is
     * allowed, 1025 only with visual voicemail, and with config loaded the only other id allowed
     * is 1018 when links are not of type "direct". For example 1010 gives false, so onMenuAction
     * handles it.
     */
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

    /**
     * Only the user's own vCard is requested.
     */
    private void refreshHttpData() {
        HttpManager.getInstance().requestOwnVCard();
    }

    /**
     * A null callback means no UI refresh follows the presence response.
     */
    public void refreshData() {
        HttpManager.getInstance().getUserPresence((retrofit2.Callback) null);
    }

    /**
     * Sets up the bottom notification layer at full width and the layer_height dimension. The
     * field names differ from the views: avatarImage holds the close icon with id cancel, and
     * emailText holds the notification text.
     */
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
        findViewById(R.id.shortcut_more_layout).setOnClickListener(this);
        emailText = (TextView) findViewById(R.id.notification);
        notificationCountText = (TextView) findViewById(R.id.notificationCount);
        final TextView moreView = (TextView) findViewById(R.id.more);
        moreView.setOnClickListener(this);
        // The "more" link is underlined through its Paint instead of markup.
        moreView.getPaint().setUnderlineText(true);
    }

    /**
     * Shows the entry's detail, the pending count when there is one, and the close icon only for
     * entries keyed 1012 or 1018, then rebinds the drawer header and updates the drawer icon.
     */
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

    /**
     * Counts non-null fragments, since the manager's list can hold null slots.
     */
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

    /**
     * True when one back-stack entry or one fragment remains or content is empty. Otherwise only a
     * conversation over the messaging landing page or a contact profile over the recent-calls
     * landing page still counts as top level for the drawer icon.
     */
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

    /**
     * Only at top level, picks the drawer icon by priority: system notifications, then voicemail
     * count, then unread messages on a full-mode web landing page, then missed calls, else the
     * plain icon. Layers 3, 1 and 0 of the notification drawable are tinted separately.
     */
    private void updateHamburgerIcon() {
        if (isAtTopLevel()) {
            Drawable countDrawable = null;
            if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
                Logger2.logVerbose("HomeScreenActivity", "Updating the Hamburger Icon");
                countDrawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, R.drawable.drawer_with_notification);
                if (countDrawable != null) {
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getVoiceMailCount() > 0) {
                Logger2.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                countDrawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, R.drawable.drawer_with_vm_count);
                if (countDrawable != null) {
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                }

            } else if (getLandingPageType() == TargetType.WEB_VIEW && AppUtils.isFullMode() && MessageHistoryManager.getInstance().getUnreadCount() > 0) {
                Logger2.logVerbose("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                countDrawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, R.drawable.drawer_with_vm_count);
                if (countDrawable != null) {
                    AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getMissedCallCount() > 0) {
                    Logger2.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                    countDrawable = (LayerDrawable) ContextCompat
                            .getDrawable(this, R.drawable.drawer_with_vm_count);
                    if (countDrawable != null) {
                        AppUtils.tintDrawable(((LayerDrawable) countDrawable).getDrawable(0), R.color.PrimaryText);
                    }
                }else {
                    // The plain icon is rebuilt if it was never created, so the toolbar always
                    // gets a drawable.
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

    /**
     * Forwards to the drawer header holder only when the adapter has one.
     */
    public void bindNotification(HistoryEntry historyEntry) {
        if(menuAdapter.getPresenceHolder()!=null){
            menuAdapter.getPresenceHolder().bindNotification(this, historyEntry);
        }
    }

    public void toggleNotificationPanel() {
        // Posted to the UI thread because SystemNotificationManager callbacks can arrive on other
        // threads.
        runOnUiThread(() -> toggleSlidingLayerState());

    }

    private void toggleSlidingLayerState() {
        if (slidingLayer.isOpen()) {
            slidingLayer.close(true);
        } else {
            slidingLayer.open(true);
        }
    }

    /**
     * Sets the global contact display and sort flags: the user's stored choices once
     * contactDisplaySortSettings is set, otherwise AppUtils defaults. No toolbar is touched.
     */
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
        // The hardware menu key is consumed on key-down; onKeyUp opens the overflow menu instead.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	return true;
		}
        return super.onKeyDown(keyCode, event);
    }



	private TextView titleView;

	private Intent startIntent;

	private Intent pendingIntent;

	private ArrayList<LinkRecord> linkRecords;

	/**
	 * Read in onDestroy: when false the calling module is reset with true.
	 */
	private boolean keepSession;


	private ViewGroup rootLayout;

	/**
	 * Set in onResume when the launch intent is a voice call.
	 */
	private boolean launchedFromVoiceCall = false;

	private Intent deepLinkIntent;

	private BroadcastReceiver callStateReceiver;

	private BroadcastReceiver presenceReceiver;

	private BroadcastReceiver messageReceiver;

	private BroadcastReceiver systemReceiver;

	private BroadcastReceiver configReceiver;

	private Runnable pendingTask;

	private static void initLogger()
	{
		LogManager.getInstance().initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.main_menu, menu);

		// The menu is inflated before the search view is wired, since setupSearchMenu looks up the
		// search item in it.
		setupSearchMenu(menu);

		return true;
	}

	/**
	 * Wires the search action: tinting and content description, expand and collapse handling,
	 * directory empty views on focus change, and searchable info. The item is kept in menuItem so
	 * back presses and menu actions can collapse it.
	 */
	public void setupSearchMenu(Menu menu)
	{
		// Associate searchable configuration with the SearchView.

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = null;

		AppUtils.tintDrawable(item.getIcon(), R.color.PrimaryText);
		AppUtils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.PrimaryText);
		MenuItemCompat.setContentDescription(item, getString(R.string.ctd_searchButton));
		// Expanding search hides the messages FAB and routes query text to this activity;
		// collapsing reverses it and leaves a directory screen. Each handler resolves the fragment
		// manager in order: common dialog child, split view child, then the activity's own.
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				Logger2.logVerbose("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");

				SearchView searchView = (SearchView) item.getActionView();
				searchView.setOnQueryTextListener(HomeScreenActivity.this);

				// Get the appropriate fragment manager

				FragmentManager fragmentManager = getDialogChildFragmentManager();

				if(fragmentManager == null)
				{
					fragmentManager = getSplitViewFragmentManager();
				}

				if(fragmentManager == null)
				{
					fragmentManager = getSupportFragmentManager();
				}

				Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);

				if (fragment instanceof ChatHeaderFragment)
				{
					((ChatHeaderFragment) fragment).setFabOption(false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				Logger2.logVerbose("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
				FragmentManager fm = getDialogChildFragmentManager();

				if(fm == null)
				{
					fm = getSplitViewFragmentManager();
				}

				if(fm == null)
				{
					fm = getSupportFragmentManager();
				}

				Fragment fragment = fm.findFragmentById(R.id.content_frame);

				// Leaving search on the directory pops it, using the dialog back stack on tablets.
				if (fragment instanceof DirectoryFragment)
				{
					popBackStack2(getResources().getBoolean(R.bool.isTablet));
				}
				else if(fragment instanceof ChatHeaderFragment)
				{
					((ChatHeaderFragment) fragment).setFabOption(true);
					// Toolbar collapse is posted so it runs after the current collapse callback
					// returns.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							collapseToolbar();
						}
					});
				}

				fragment = fm.findFragmentById(R.id.menu_frame);

				if(fragment instanceof ChatHeaderFragment)
				{
					((ChatHeaderFragment) fragment).setFabOption(true);
					// Restores the drawer icon on the main toolbar when the messages list is the
					// landing fragment.
					setSlidingState(false, null, -1);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							collapseMainToolbar();
						}
					});
				}

				return true;
			}

			private void collapseToolbar() {

				toolbar.collapseActionView();
			}

			private void collapseMainToolbar() {

				mainToolbar.collapseActionView();
				mainToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
			}
		});

		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// User is searching

				FragmentManager fm = getDialogChildFragmentManager();

				if(fm == null)
				{
					fm = getSupportFragmentManager();
				}

				Fragment fragment = fm.findFragmentById(R.id.content_frame);

				// Tells the directory whether the search field has focus so it can switch its
				// empty-state views.
				if(fragment != null && fragment instanceof DirectoryFragment)
				{
					DirectoryFragment dirFragment = (DirectoryFragment) fragment;
					dirFragment.updateEmptyViews(hasFocus);
				}
			}
		});

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// The search widget stays expanded instead of collapsing to an icon.
		searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default

		menuItem = menu.findItem(R.id.action_search);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//Find the tool bar item.

		menuItem = menu.findItem(R.id.action_search);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// While the sliding headers are shown every item selection is swallowed.
		if(expanded)
		{
			return false;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Back closes, in order: the split view, the open drawer, the expanded search. With no content
	 * fragment the landing page moves the task to the background, after giving a web landing page
	 * its own back navigation; otherwise content screens clear selections or handle back
	 * themselves before the default behaviour.
	 */
	@Override
	public void onBackPressed()
	{
		SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

		if (splitView != null && splitView.isAdded())
		{
			if (!AppUtils.isTabletLandscape())
			{
				splitView.setupSlidingLayer();
			}
			splitView.dismiss();
		}
		else if(drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			Logger2.logVerbose("HomeScreenActivity", "Closing the Navigation Drawer");
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else if(menuItem != null && menuItem.isActionViewExpanded())
		{
			Logger2.logVerbose("HomeScreenActivity", "Closing the Expanded SearchView");
			menuItem.collapseActionView();
		}
		else
		{
			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

			if(isContentFrameEmpty())
			{
				if(menuFragment instanceof ChatHeaderFragment || menuFragment instanceof PrimaryWebFragment
						|| menuFragment instanceof CallHistoryFragment || menuFragment instanceof FavoritesFragment)
				{
					if(menuFragment instanceof PrimaryWebFragment)
					{
						PrimaryWebFragment fragment = (PrimaryWebFragment) menuFragment;
						if(fragment.handleBackPress())
						{
							Logger2.logDebug("HomeScreenActivity", "handel landing web page back navigation");
							return;
						}
					}
					Logger2.logVerbose("HomeScreenActivity", " Move the task containing this activity to the back of the activity stack");
					// The activity is not finished: the task goes behind other tasks and keeps its
					// state.
					moveTaskToBack(true);
					return;
				}
			}
			else
			{
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

				if(fragment != null )
				{
					if(fragment instanceof ContainerFragment)
					{
						// Returning from a conversation re-enables selection in the messages list.
						if(menuFragment instanceof ChatHeaderFragment)
						{
							((ChatHeaderFragment) menuFragment).enableSelection(true);
						}
					}
					else if(fragment instanceof ContactProfileFragment2 || fragment instanceof ContactProfileFragment)
					{
						if(menuFragment instanceof CallHistoryFragment)
						{
							// Returning from a contact profile clears the selected call entry and
							// its position.
							CallHistoryFragment historyFragment = (CallHistoryFragment) menuFragment;
							historyFragment.clearSelectedEntry();
							historyFragment.clearPosition(true);
						}
					}
					else if(fragment instanceof NewCallFragment)
					{
						((NewCallFragment) fragment).popNewCall();
						return;
					}
					else if(fragment instanceof ConferenceParticipantsFragment)
					{
						((ConferenceParticipantsFragment) fragment).closeFragment();
						return;
					}

				}
			}

			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registered here and removed in onPause, so presence callbacks arrive only while resumed.
		if(AppUtils.isPresenceEnabled())
		{
			ScfModuleManager.getInstance().addPresenceListener(presenceNotification);
			refreshPresence();
		}

		if("action_voice_call".equalsIgnoreCase(getIntent().getAction()))
		{
			launchedFromVoiceCall = true;
			Logger2.logDebug("AutomaticUpdateCheck", "From - onResume()");
		}

		// Returning from background: runs an upgrade check unless launched for a voice call,
		// reattaches and resumes calls, pings the hub, drops a leftover new-call screen when no
		// call is active, refreshes loaded call settings and replays a parked missed-calls intent.
		// A first resume posts resumeAfterLaunch instead.
		if(active)
		{
			active = false;

			if(!"action_voice_call".equalsIgnoreCase(getIntent().getAction()))
			{
				checkAutomaticUpgrade();
				Logger2.logDebug("AutomaticUpdateCheck", "From - onResume()");
			}

			if(isContentFrameEmpty())
			{
				updateNavigation(true, null, -1);
			}

			CallingModuleManager.getInstance().refreshActiveCalls();

			if(CallingModuleManager.isCallManagerInitialized())
			{
				CallingModuleManager.getInstance().getCallActivityHelper(this).attachCallUi();
				CallingModuleManager.getInstance().resumeCallIfAny();
			}

			HubManager.getInstance().checkAndRequestHeartbeat();

			Fragment newCallFragment = getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);

			// A visible new-call screen without an active call is popped, so the user does not
			// return to a dead call setup.
			if(newCallFragment != null && newCallFragment.isVisible() && !CallingModuleManager.getInstance().isInCall())
			{
				popBackStack2(false);
			}

			if(callSettingsLoaded)
			{
				CallSettingsManager.getInstance().refreshIfNeeded();
			}

			if(AppUtils.hasPendingUpdate())
			{
				checkAutomaticUpgrade();
			}

			if(missedCallIntent != null)
			{
				Logger2.logDebug("HomeScreenActivity", "Process mMissedCallIntent");
				CallingModuleManager.getInstance().getCallActivityHelper(this).handleIntent(missedCallIntent);
				missedCallIntent = null;
			}

			refreshFragments(false);
		}
		else
		{
			handler2.post(() -> resumeAfterLaunch());
		}

		// The offline bar follows the current connection on every resume, because connectivity
		// broadcasts are not received while stopped.
		if(contentLayout != null)
		{
			if(ConnectivityHelper.getInstance().isNetworkConnected(this))
			{
				contentLayout.setVisibility(View.GONE);
			}
			else
			{
				contentLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * First-resume work: attaches call UI, resumes any call, tells the calling module the activity
	 * resumed, then waits for layout before marking the app ready. Skipped when finishing.
	 */
	private void resumeAfterLaunch()
	{
		if(isFinishing())
		{
			return;
		}

		if(CallingModuleManager.isCallManagerInitialized())
		{
			if(CallingModuleManager.getInstance().isVoipEnabled())
			{
				CallSettings.getInstance().getOutgoingCallOption();
			}
			CallingModuleManager.getInstance().getCallActivityHelper(this).attachCallUi();
			CallingModuleManager.getInstance().resumeCallIfAny();
		}

		CallingModuleManager.getInstance().onActivityResumed(this);

		postUiLoaded();
	}

	private void postUiLoaded()
	{
		// Wait until the content view has been laid out
		rootView.post(() -> onUiLoaded());
	}

	/**
	 * Runs after the root view's first layout pass: update check when one is pending, ready flag,
	 * notification listener.
	 */
	private void onUiLoaded()
	{
		Logger2.logDebug("HomeScreenActivity", "After UI get loaded");

		if(AppUtils.hasPendingUpdate())
		{
			checkAutomaticUpgrade();
		}

		((IrisApp) getApplication()).setReady(true);

		registerPresence();
	}

	/**
	 * Listener removal and call UI detaching happen before super.onPause; active is set last, so
	 * code run during the pause still sees the resumed state.
	 */
	@Override
	protected void onPause()
	{
		if(AppUtils.isPresenceEnabled())
		{
			ScfModuleManager.getInstance().removePresenceListener(presenceNotification);
		}

		if(CallingModuleManager.isCallManagerInitialized())
		{
			CallingModuleManager.getInstance().getCallActivityHelper(this).detachCallUi();
		}

		super.onPause();

		MucManager.getInstance().cancelPushTimeout();

		active = true;
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// Posted so the call helper resumes after the resume cycle has fully finished.
		handler2.post(() -> afterPostResume());
	}

	private void afterPostResume()
	{
		if(isFinishing())
		{
			return;
		}

		if(CallingModuleManager.isCallManagerInitialized())
		{
			CallingModuleManager.getInstance().getCallActivityHelper(this).resume();
		}

		// Emergency-calling configuration is checked on every resume.
		Call911Manager.checkEmergencyCalling(this);

		handleLaunchIntent();

		Intent intent = callIntent;

		// Replays a deep link parked while in background; handleDeepLink clears callIntent before
		// acting, and the clone keeps the call independent of the stored field.
		if(intent != null && !active)
		{
			handleDeepLink((Intent) intent.clone());
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			// Pairs with the registration in initOnStart; failures are logged rather than thrown.
			unregisterGlobalReceiver(connectivityReceiver);
		}
		catch(Exception e)
		{
			Logger2.logException("HomeScreenActivity", e.getMessage(), e);
		}

		AppUtils.onAppBackground();
		PreferenceUtil.getInstance();
		// Time of going to background, read later through the preference; initOnStart resets it to
		// 0.
		PreferenceUtil.setUserLong("BACKGROUND_START_TIME", System.currentTimeMillis());
	}

	@Override
	protected void onDestroy()
	{
		Logger2.logDebug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");

		if(CallingModuleManager.isCallManagerInitialized())
		{
			// Resets the calling module before the superclass destroy; keepSession false passes
			// true.
			CallingModuleManager.getInstance().resetCallingModule(!keepSession);
		}

		super.onDestroy();

		// Removes the pending 20 s login timeout so it cannot hide a dialog after destruction.
		removeCallback(backgroundTask);

		Logger2.logDebug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");

		try
		{
			if(callSettingsObserver != null)
			{
				// The contacts observer was registered only with contacts permission, so the same
				// test guards the unregister.
				if(PermissionChecker.hasContactsPermission())
				{
					getContentResolver().unregisterContentObserver(callSettingsObserver);
				}
				CallSettingsManager.getInstance().unregisterObserver(callSettingsObserver);
			}
		}
		catch(Exception e)
		{
			Logger2.logException("HomeScreenActivity", "Error while unregister observer", e);
		}

		// Fields that were never registered, including null ones, are skipped by the helpers
		// because they are not in registeredReceivers.
		unregisterLocalReceiver(presenceReceiver);
		unregisterLocalReceiver(callStateReceiver);
		unregisterLocalReceiver(configReceiver);
		unregisterLocalReceiver(messageReceiver);
		unregisterGlobalReceiver(systemReceiver);
		unregisterGlobalReceiver(connectivityReceiver);
		unregisterLocalReceiver(signOutReceiver);
		unregisterGlobalReceiver(networkReceiver);
		unregisterLocalReceiver(dndReceiver);
		unregisterLocalReceiver(gcmReceiver);
		unregisterLocalReceiver(ucaasErrorReceiver);

		if(clipChangedListener != null)
		{
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipChangedListener);
		}
	}

	/**
	 * One builder for several views. The "more" layout gets the meeting-invite menu with Copy
	 * guest link shown only when a guest URL exists; the room button, web views and the root
	 * slider get the dialing menu. A number tagged on the slider is attached to each item's intent
	 * so onMenuItemClick dials it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		AccountSettings ucConfiguration = CallController.getInstance().getUCConfiguration();
		if (ucConfiguration.isShowCallerId() && v.getId() == R.id.shortcut_more_layout )
		{
			menuInflater.inflate(R.menu.send_meeting_invite_menu, menu);
			// The guest client URL comes from config and decides the copy-link item's visibility.
			String callerId = AppUtils.getConfigDetails().getGuestClientUrl();
			if (!TextUtils.isEmpty(callerId))
			{
				MenuItem itemView = menu.findItem(R.id.copyGuestJoinLink);
				itemView.setVisible(true);
			}
			else
			{
				MenuItem itemView = menu.findItem(R.id.copyGuestJoinLink);
				itemView.setVisible(false);
			}
		}
		if (v.getId() == R.id.callRoomId || v instanceof WebView ||
			v.getId() == R.id.slider)
		{
			menuInflater.inflate(R.menu.dialing_service_menu, menu);
		}

		String callingNumber = null;
		if(v.getId() == R.id.slider)
		{
			// The number was tagged on the slider by openDialContextMenu just before the menu
			// opened.
			callingNumber = (String) v.getTag(R.id.data);
		}

		int count = menu.size();
		for(int i = 0; i < count; i++)
		{
			MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(this);

			if(!TextUtils.isEmpty(callingNumber))
			{
				Intent intent = new Intent();
				intent.putExtra("callingNumber", callingNumber);
				item.setIntent(intent);
			}
		}
	}

	/**
	 * Targets the split view's messages list on tablets and the activity's own otherwise.
	 */
	public void updateMessagesFragment(boolean fabBtn)
	{
		FragmentManager fm = getSplitViewFragmentManager();

		if(fm == null)
		{
			fm = getSupportFragmentManager();
		}

		Fragment msgs = fm.findFragmentById(R.id.menu_frame);

		if(msgs instanceof ChatHeaderFragment)
		{
			((ChatHeaderFragment) msgs).setFabOption(fabBtn);
		}
	}

	public void showHome()
	{
		showMessages(null, null);
	}

	/**
	 * Shows the messages list. On a tablet whose landing page is not messaging, a call without a
	 * fragmentId opens the split view with id 2008. Otherwise the list goes into menu_frame
	 * without animation when it is the landing page or a fragmentId is given, else into
	 * content_frame with slide animations.
	 */
	public void showMessages(Bundle b, FragmentManager fragmentManager)
	{
		if(b == null)
		{
			b = new Bundle();
		}

		if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING)
		{
			// When returning from background with the messages list as landing fragment, the whole
			// back stack is cleared first.
			popBackStackTo(ChatHeaderFragment.TAG);
		}

		boolean landingPageEnabled = getLandingPageType() != DeploymentModel.TargetType.MESSAGING;

		// Check if the current device is tablet or not

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if(landingPageEnabled && isTablet)
		{
			// Show as a sliding panel on this same activity

			// Check if we have a fragment id or not

			int fragmentId = b.getInt("fragmentId", -1);

			if(fragmentId == -1)
			{
				b.putInt("fragmentId", 2008);
				showSplitView(b);
				return;
			}
		}

		if(fragmentManager == null)
		{
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();

		int containerId;

		if(!landingPageEnabled || b.getInt("fragmentId", -1) != -1)
		{
			clearSession();

			// Don't animate the transition

			ft.setTransition(FragmentTransaction.TRANSIT_NONE);

			containerId = R.id.menu_frame;
		}
		else
		{
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

			containerId = R.id.content_frame;
		}

		currentTitle = "Conversation Summary";

		// Create a new messages fragment

		Fragment messagesFragment = fragmentManager.findFragmentByTag(ChatHeaderFragment.TAG);

		// A new list is added to the back stack under its tag; an existing one is reused with its
		// arguments replaced by the new bundle.
		if (messagesFragment == null)
		{
			Logger2.logDebug("HomeScreenActivity", "MessagesFragment not found");

			messagesFragment = new ChatHeaderFragment();

			messagesFragment.setArguments(b);

			ft.addToBackStack(ChatHeaderFragment.TAG);
		}
		else
		{
			Logger2.logDebug("HomeScreenActivity", "MessagesFragment found");

			if(messagesFragment.getArguments() != null)
			{
				messagesFragment.getArguments().clear();
				messagesFragment.getArguments().putAll(b);
			}
		}

		ft.replace(containerId, messagesFragment, ChatHeaderFragment.TAG);

		Analytics.getInstance().trackScreen(currentTitle);

		ft.commitAllowingStateLoss();

		invalidateOptionsMenu();
	}

	/**
	 * Shows the web landing page in menu_frame. On tablets the content frame and toolbar are
	 * hidden, and when returning from background the whole back stack is popped first.
	 */
	private void showPrimaryWeb(boolean reloadPage)
	{
		popBackStackTo(PrimaryWebFragment.TAG);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if(isTablet)
		{
			findViewById(R.id.content_frame).setVisibility(View.GONE);
			findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		boolean fromBackground = !active;

		if(fromBackground)
		{
			while(fm.getBackStackEntryCount() > 0)
			{
				fm.popBackStackImmediate();
			}
		}

		Fragment primaryFragment = fm.findFragmentByTag(PrimaryWebFragment.TAG);

		if (primaryFragment == null)
		{
			Logger2.logDebug("HomeScreenActivity", "PrimaryWebFragment not found");
			primaryFragment = new PrimaryWebFragment();
			LinkBean.Link landingPage = null;
			// Without config the page opens the stored landing URL, or about:blank when none is
			// stored, until refreshLandingPage supplies the real link.
			if (getConfigDetails() != null  && getConfigDetails().getDeploymentModel() != null)
			{
				landingPage = getConfigDetails().getDeploymentModel().getLandingPageLink();
			}
			else
			{
				Logger2.logDebug("HomeScreenActivity","Config not loadded sending blank");
				landingPage = new LinkBean.Link();
				landingPage.setUrl(PreferenceUtil.getUserString("landing_page_url", "about:blank"));
			}
			PrimaryWebFragment webFragment = (PrimaryWebFragment) primaryFragment;
			webFragment.setLandingLink(landingPage);
			// The reload flag is passed through, so resetToLandingPage can force a reload when
			// config is missing.
			webFragment.setLoading(reloadPage);
			ft.addToBackStack(PrimaryWebFragment.TAG);
		}
		else
		{
			Logger2.logDebug("HomeScreenActivity", "PrimaryWebFragment found");
		}

		ft.replace(R.id.menu_frame, primaryFragment, PrimaryWebFragment.TAG);

		ft.commitAllowingStateLoss();

		// Update the options menu

		invalidateOptionsMenu();
	}

	/**
	 * Only when returning from background and the landing fragment already carries the target tag
	 * does this clear the whole back stack; otherwise nothing is popped.
	 */
	private void popBackStackTo(String targetTag)
	{
		// Pop-back-stack now

		boolean fromBackground = !active;

		if(fromBackground)
		{
			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

			if(menuFragment != null && !TextUtils.isEmpty(menuFragment.getTag()) && menuFragment.getTag().equalsIgnoreCase(targetTag))
			{
				while(getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					getSupportFragmentManager().popBackStackImmediate();
				}
			}
		}
	}


    private static final String LOG_TAG = "HomeScreenActivity";

    private BroadcastReceiver callReceiver;

    private BroadcastReceiver callReceiver2;

    private Runnable delayedTask;

    /**
     * A split view whose dialog is showing receives the new arguments directly; otherwise a new
     * SplitViewFragment is added with them.
     */
    public void showSplitView(Bundle bundle)
    {
        SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (splitView != null && splitView.getDialog() != null && splitView.getDialog().isShowing())
        {
            splitView.showFragmentFromArguments(bundle);
        }
        else
        {
            Logger2.logInfo(LOG_TAG, "Launching SplitViewFragment");
            SplitViewFragment newSplitView = new SplitViewFragment();
            newSplitView.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(newSplitView, "SplitViewFragment");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows call history. On a tablet whose landing page is not recent calls, a call without
     * fragmentId opens the common dialog with id 2004. As landing page it goes into menu_frame
     * without animation, else into content_frame with slides, and the transaction is always added
     * to the back stack.
     */
    public void showCallsFragment(Bundle bundle, FragmentManager manager)
    {
        // indexOf gives -1 when the call-history entry is not in the drawer list.
        setSelectedPosition(menuItems == null ? 0 : menuItems.indexOf(new LinkRecord(getResources().getInteger(R.integer.menu_call_history_id), 0, 0)));
        updateToolbarForContent();
        if (bundle == null)
        {
            bundle = new Bundle();
        }
        // On tablets the calls list is opened through the tablet layout instead
        if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS
                && getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1)
        {
            bundle.putInt("fragmentId", 2004);
            showCommonDialog(bundle);
            return;
        }
        if (manager == null)
        {
            manager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        currentTitle = "Conversation Summary";
        Analytics.getInstance().trackScreen(currentTitle);
        int containerId;
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS)
        {
            updateToolbarForContent();
            transaction.setTransition(0);
            containerId = R.id.menu_frame;
        }
        else
        {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }
        Fragment fragment = manager.findFragmentByTag(CallHistoryFragment.TAG);
        if (fragment == null)
        {
            Logger2.logDebug(LOG_TAG, "CallHistoryFragment not found");
            fragment = new CallHistoryFragment();
            fragment.setArguments(bundle);
        }
        else
        {
            Logger2.logDebug(LOG_TAG, "CallHistoryFragment found");
        }
        transaction.addToBackStack(CallHistoryFragment.TAG);
        transaction.replace(containerId, fragment, CallHistoryFragment.TAG);
        transaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Runs a drawer or deep-link action. Without a fragment manager it slides, and unless the
     * directory is showing, pops the back stack down to the root entries first. Each case either
     * opens a screen or dialog and returns, or replaces content_frame and names the back-stack
     * entry. Search collapses before the shared commit.
     */
    public void onMenuAction(int position, int actionId, FragmentManager manager, View view)
    {
        Logger2.logInfo(LOG_TAG, "Launching Support Links fragment");
        FragmentTransaction transaction;
        if (manager == null)
        {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            // Return to the root screens unless the directory is showing
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment))
            {
                // Root entries kept: two in the tablet layout, where a second screen sits beside
                // the landing one, otherwise one.
                int rootEntries = AppUtils.isTabletLayout() ? 2 : 1;
                while (getSupportFragmentManager().getBackStackEntryCount() > rootEntries)
                {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
        else
        {
            transaction = manager.beginTransaction();
        }
        String backStackName = null;
        switch (actionId)
        {
            case 1001:
                Logger2.logInfo(LOG_TAG, "Launching Messages fragment");
                showHome();
                return;
            case 1002:
                Logger2.logInfo(LOG_TAG, "Launching Call My Room fragment");
                // When mobility calls are allowed the room button opens the dialing context menu;
                // otherwise the user's room is dialed at once.
                if (DialManager.getInstance().isMobilityCallAllowed())
                {
                    // The view is registered only for the duration of opening the menu, so long
                    // presses on it never open a context menu.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                }
                else
                {
                    DirectoryEntry entry = RoomManager.getInstance().getMyRoom();
                    DialManager.getInstance().dialContact(this, entry, 1);
                }
                break;
            case 1005:
                Logger2.logInfo(LOG_TAG, "Launching Favories fragment");
                transaction.replace(R.id.content_frame, new FavoritesFragment(), FavoritesFragment.TAG);
                backStackName = FavoritesFragment.TAG;
                invalidateOptionsMenu();
                break;
            case 1006:
                Logger2.logInfo(LOG_TAG, "Launching Groups fragment");
                transaction.replace(R.id.content_frame, new GroupsFragment(), GroupsFragment.TAG);
                backStackName = GroupsFragment.TAG;
                invalidateOptionsMenu();
                break;
            case 1007:
                Logger2.logInfo(LOG_TAG, "Launching Directory fragment");
                transaction.replace(R.id.content_frame, new DirectoryFragment(), DirectoryFragment.TAG);
                backStackName = DirectoryFragment.TAG;
                invalidateOptionsMenu();
                break;
            case 1009:
                Logger2.logInfo(LOG_TAG, "Launching DialPad fragment");
                transaction.replace(R.id.content_frame, new DialpadFragment(), DialpadFragment.TAG);
                backStackName = DialpadFragment.TAG;
                invalidateOptionsMenu();
                break;
            case 1010:
                Logger2.logInfo(LOG_TAG, "Launching Call History fragment");
                showCallsFragment(null, null);
                invalidateOptionsMenu();
                return;
            case 1013:
                Logger2.logInfo(LOG_TAG, "Launching Call Forward fragment");
                CallForwardFragment callForward = new CallForwardFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("call_fwd_id", 201);
                callForward.setArguments(bundle);
                transaction.replace(R.id.content_frame, callForward, CallForwardFragment.TAG);
                backStackName = CallForwardFragment.TAG;
                break;
            case 1014:
                Logger2.logInfo(LOG_TAG, "Launching Personal Assistant fragment");
                transaction.replace(R.id.content_frame, new SetMyAvailabilityFragment(), SetMyAvailabilityFragment.TAG);
                backStackName = SetMyAvailabilityFragment.TAG;
                break;
            case 1015:
                Logger2.logInfo(LOG_TAG, "Launching Preferences fragment");
                transaction.replace(R.id.content_frame, new SettingsFragment(), SettingsFragment.TAG);
                backStackName = SettingsFragment.TAG;
                invalidateOptionsMenu();
                break;
            case 1017:
                Logger2.logInfo(LOG_TAG, "Launching Update Password fragment");
                showUpdatePassword();
                break;
            case 1018:
                Logger2.logInfo(LOG_TAG, "Launching Support Links fragment");
                ConfigDetailsBean bean = getConfigDetails();
                if (bean != null)
                {
                    LinkBean linkBean = bean.getLinkBean();
                    // Direct links open the selected link instead of the links list
                    if (linkBean != null && linkBean.getType().equals("direct"))
                    {
                        LinkBean.Link link = menuItems.get(position).getLink();
                        if (link != null && link.getUrl() != null)
                        {
                            if (link.getTarget() != null && (link.getTarget().equalsIgnoreCase("main")
                                    || link.getTarget().equalsIgnoreCase("csw")))
                            {
                                showWebLinkFragment(link);
                            }
                            else
                            {
                                fetchContactDetails(link, true, true);
                            }
                        }
                        return;
                    }
                    transaction.replace(R.id.content_frame, new SupportLinksFragment(), SupportLinksFragment.TAG);
                    backStackName = SupportLinksFragment.TAG;
                }
                break;
            case 1019:
                Logger2.logInfo(LOG_TAG, "Launching About fragment");
                AboutFragment about = new AboutFragment();
                // About opens through the dialog queue; the back-stack name is set although the
                // transaction changes no container.
                getDialogQueue().showDialog(about, AboutFragment.TAG);
                backStackName = AboutFragment.TAG;
                break;
            case 1020:
                Logger2.logInfo(LOG_TAG, "Launching Help WebPage");
                AppUtils.openHelpPage();
                break;
            case 1021:
                Logger2.logInfo(LOG_TAG, "Clicked on Signout option");
                CallSettingsManager.getInstance().logout(this);
                break;
            case 1025:
                Logger2.logInfo(LOG_TAG, "Clicked on voice mail option");
                // Visual voicemail opens the voicemail screen; otherwise the voicemail number is
                // dialed when voicemail calls are available, and with neither nothing opens.
                if (CallingModuleManager.getInstance().isVisualVoiceMailEnabled())
                {
                    transaction.replace(R.id.content_frame, new VoiceMailFragment(), VoiceMailFragment.TAG);
                    backStackName = VoiceMailFragment.TAG;
                }
                else if (AppUtils.isVoicemailCallAvailable())
                {
                    String voicemailNumber = CallingModuleManager.getInstance().getVoiceMailNumber();
                    DialManager.getInstance().dialNumber(this, voicemailNumber, 1);
                }
                invalidateOptionsMenu();
                break;
            case 1029:
                Logger2.logInfo(LOG_TAG, "Clicked on call pull option");
                startPullCall(false);
                break;
            case 1031:
                showFeatureFragment();
                break;
            case 1032:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                showUserProfile();
                break;
            case 1033:
                showSecondaryFragment();
                break;
            case 1034:
                Logger2.logInfo(LOG_TAG, "Launching Call Settings fragment");
                transaction.replace(R.id.content_frame, new WebCallSettingsFragment(), WebCallSettingsFragment.TAG);
                backStackName = DirectoryFragment.TAG;
                break;
            default:
                break;
        }
        // Actions that only show a dialog or place a call leave the name null, so no back-stack
        // entry is added.
        if (backStackName != null)
        {
            transaction.addToBackStack(backStackName);
        }
        if (menuItem != null && menuItem.isActionViewExpanded())
        {
            menuItem.collapseActionView();
        }
        transaction.commitAllowingStateLoss();
    }

    public void showUpdatePassword()
    {
        UpdatePasswordFragment updatePassword = new UpdatePasswordFragment();
        getDialogQueue().showDialog(updatePassword, UpdatePasswordFragment.LOG_TAG);
    }

    /**
     * Clears the drawer list, stops the messages list, clears WebView cache and cookies,
     * unregisters call and sign-out receivers, and lets the application clear its data. Exceptions
     * are logged, so the caller's sign-out or login redirect continues.
     */
    public void cleanUpData()
    {
        Logger2.logDebug(LOG_TAG, "HomeScreenActivity cleanUpData Started");
        try
        {
            if (menuAdapter != null && menuItems != null)
            {
                menuItems.clear();
                refreshPresence();
            }
            ChatHeaderFragment chatHeader = (ChatHeaderFragment) getSupportFragmentManager().
                    findFragmentByTag(ChatHeaderFragment.TAG);
            if (chatHeader != null)
            {
                chatHeader.onStop();
            }
            // A WebView must be created on the UI thread, so the cache clear is posted there.
            runOnUiThread(() -> clearWebViewCache());
            clearCookies();
            unregisterLocalReceiver(callReceiver2);
            unregisterLocalReceiver(callReceiver);
            unregisterLocalReceiver(callReceiver3);
            unregisterLocalReceiver(signOutReceiver);
            unregisterGlobalReceiver(networkReceiver);
            ((IrisApp) AppUtils.getAppContext()).cleanUpData();
        }
        catch (Exception e)
        {
            Logger2.logException(LOG_TAG, e.getMessage(), e);
        }
        Logger2.logDebug(LOG_TAG, "HomeScreenActivity cleanUpData Completed");
    }

    private void clearWebViewCache()
    {
        new WebView(this).clearCache(true);
    }

    /**
     * From API 22 cookies are removed and flushed through CookieManager; older devices use
     * CookieSyncManager around the removal.
     */
    private void clearCookies()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                Logger2.logDebug(LOG_TAG, "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
            else
            {
                Logger2.logDebug(LOG_TAG, "clear cookies below lollipop");
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }
        catch (Exception ex)
        {
            Logger2.logException(LOG_TAG, "Error while clearing cookies", ex);
        }
    }
    /**
     * Reports the flag signOut sets; it stays true for the rest of the activity's life.
     */
    public boolean isSigningOut()
    {
        return fastLoginPending;
    }

    /**
     * Marks sign-out before logging out the application and the HTTP session, so listeners that
     * read the flag stop refreshing during logout.
     */
    public void signOut(boolean isTokenExpired)
    {
        fastLoginPending = true;
        Logger2.logDebug(LOG_TAG, "Signing out...");
        ((IrisApp) AppUtils.getAppContext()).logout(isTokenExpired);
        HttpManager.getInstance().logout(this);
    }

    /**
     * Handles items from the context menus built in onCreateContextMenu. A number attached to the
     * item's intent is dialed; without one the user's own room is dialed. voice_call passes 1 and
     * video_call passes 2 to DialManager. Invitation items email or copy text, with a toast when
     * none can be built.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        String dialString = null;
        Intent intent = item.getIntent();
        if (intent != null && intent.hasExtra("callingNumber"))
        {
            dialString = intent.getStringExtra("callingNumber");
        }
        switch (item.getItemId())
        {
            case R.id.voice_call:
                Logger2.logDebug(LOG_TAG, "Establishing voice call");
                if (!TextUtils.isEmpty(dialString))
                {
                    DialManager.getInstance().dialNumber(this, dialString, 1);
                }
                else
                {
                    DirectoryEntry entry = RoomManager.getInstance().getMyRoom();
                    DialManager.getInstance().dialContact(this, entry, 1);
                }
                break;

            case R.id.video_call:
                Logger2.logDebug(LOG_TAG, "Establishing video call");
                if (!TextUtils.isEmpty(dialString))
                {
                    DialManager.getInstance().dialNumber(this, dialString, 2);
                }
                else
                {
                    DirectoryEntry entry = RoomManager.getInstance().getMyRoom();
                    DialManager.getInstance().dialContact(this, entry, 2);
                }
                break;

            case R.id.emailMyRoomInvitation:
                Logger2.logDebug(LOG_TAG, "Onclick of Email My Room Invitation");
                String invitationString = MucManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(invitationString))
                {
                    AppUtils.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name)), invitationString, null, null);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                Logger2.logDebug(LOG_TAG, "Onclick of Copy Guest Join Link");
                String guestLink = MucManager.getInstance().buildGuestLink();
                if (!TextUtils.isEmpty(guestLink))
                {
                    AppUtils.copyToClipboard(this, guestLink);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyMyRoomInvitation:
                Logger2.logDebug(LOG_TAG, "Onclick of Copy My Room Invitation");
                String invitationLinkString = MucManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(invitationLinkString))
                {
                    AppUtils.copyToClipboard(this, invitationLinkString);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }

    /**
     * Dispatches clicks on drawer header, room buttons, notification panel, progress bar and
     * toolbar cancel. Opening the notifications activity uses request 10020, answered in
     * onActivityResult.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.call_progress_bar:
                // Tapping the progress bar reopens the call screen only while a call is active.
                if (CallingModuleManager.getInstance().isInCall())
                {
                    showCallScreen(null, false);
                }
                break;

            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                startPullCall(false);
                break;

            case R.id.shortcut_more_layout:
                Logger2.logDebug(LOG_TAG,"Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);

                break;
            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                // The vCard refresh keeps the user's room data current after the room button is
                // pressed.
                refreshHttpData();
                joinOrLeaveRoom();
                break;
            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                refreshHttpData();
                if (DialManager.getInstance().isMobilityCallAllowed())
                {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
                else
                {
                    DirectoryEntry entry = RoomManager.getInstance().getMyRoom();
                    DialManager.getInstance().dialContact(this, entry, 1);
                }
                break;
            case R.id.notificationPanel:
            case R.id.more:
                toggleNotificationPanel();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.cancel:
                toggleNotificationPanel();
                break;
            case R.id.presence_container:
                if (AppUtils.isPresenceAvailable() && AppUtils.isPresenceFeatureEnabled())
                {
                    showFeatureFragment();
                }
                else
                {
                    showUserProfile();
                }
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                showUserProfile();
                break;
            case R.id.toolbar_cancel:
                popBackStack2(false);
                break;
            default:
                break;
        }

    }

    /**
     * A long press on either room button dials the user's own room with mode 4097 instead of the
     * normal 1.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (v.getId() == R.id.shortcut_call_room_layout || v.getId() == R.id.callRoomId)
        {
            drawerLayout.closeDrawers();
            DirectoryEntry entry = RoomManager.getInstance().getMyRoom();
            DialManager.getInstance().dialContact(this, entry, 4097);
            return true;
        }
        return false;
    }
    /**
     * Starts the login flow and posts backgroundTask, which hides the progress dialog if login has
     * not finished within 20 seconds.
     */
    public void startDelayedTask()
    {
        LoginHelper.startLoginFlow(this);
        handler2.postDelayed(backgroundTask, 20000);
    }

    public void postShowTask() {
        handler2.post(() -> initScreen());
    }


    private static final String TAG = "HomeScreenActivity";

    private String queryString;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver eventReceiver;

    /**
     * Deferred drawer setup: room buttons when the drawer is open, menu rebuild, adapter attach,
     * voicemail refresh, drawer icon, and a back-stack listener that keeps the toolbar and landing
     * fragment in step with navigation.
     */
    private void initScreen() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            updateRoomButtons();
        }

        updateSliderMenu();
        // updateSliderMenu creates the adapter on first use, so it must run before the adapter is
        // attached.
        recyclerView.setAdapter(menuAdapter);

        CallingModuleManager.getInstance().refreshVoiceMailIfStale(TimeUnit.HOURS.toMillis(1));

        updateNavigation(true, this, -1);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // After sign-out starts, back-stack changes no longer touch the toolbars or the
                // landing fragment.
                if (!fastLoginPending) {
                    FragmentManager manager = getSupportFragmentManager();
                    Fragment currentFragment = manager.findFragmentById(R.id.content_frame);
                    if (isContentFrameEmpty()) {
                        Fragment menuFragment = manager.findFragmentById(R.id.menu_frame);
                        updateToolbar(menuFragment);
                    }
                    else {
                        updateToolbar(currentFragment);
                        // The title size depends on whether the subtitle is visible.
                        updateTextSize( (TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView)toolbar.findViewById(R.id.toolbar_title));
                    }
                    Logger2.logDebug(TAG, "onBackStackChange " + currentFragment);
                    handler2.post(() -> refresh());
                }
            }
            private void refresh(){
                refreshMenuFragment();
            }
        });
    }


    /**
     * Builds drawer items from a typed array whose entries each name a per-item typed array. Items
     * are filtered by mode, licence and config; group headers with no surviving members are
     * dropped and an empty header record is put first. An exception is logged and the partial list
     * returned.
     */
    private ArrayList<LinkRecord> loadSliderItems(Context context, int resId){
        Resources resources = context.getResources();
        TypedArray items = resources.obtainTypedArray(resId);
        ArrayList<LinkRecord> out = new ArrayList<LinkRecord>();
        try {
            LinkRecord option = null;
            Map<Integer, List<LinkRecord>> group = new HashMap<Integer, List<LinkRecord>>();
            for (int i=0; i<items.length(); i++) {
                TypedValue value = new TypedValue();
                items.getValue(i, value);
                option = parseSliderItem(context, value.resourceId);

                // In limited mode, items keyed at or below a landing-dependent divider are
                // skipped, except directory, dialpad and the second divider; with recent calls as
                // landing page the cut-off is the call-history key.
                if(AppUtils.isLimitedMode()){
                    int divider;
                    if(getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW){
                        divider = R.integer.menu_divider_id_2;
                    }else if(getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD){
                        divider = R.integer.menu_dialpad_id;
                    }else{
                        divider = R.integer.menu_call_history_id;
                    }

                    // Skips items up to the divider, except directory, dialpad and the second divider
                    if(option.getKey() <= resources.getInteger(divider)
                        && option.getKey() != resources.getInteger(R.integer.menu_directory_id)
                        && option.getKey() != resources.getInteger(R.integer.menu_dialpad_id)
                        && option.getKey() != resources.getInteger(R.integer.menu_divider_id_2)){
                        continue;
                    }
                }

                // Items are added first and removed again when a rule rejects them, so the group
                // check below can ask whether the item survived.
                out.add(option);
                //Present only when Integrated IMP is available
                if(option.getKey() == getResources().getInteger(R.integer.menu_favorites_id) && !LicenseFeatures.getInstance().hasIntegratedImp()){
                   out.remove(option);
                }else if (option.getKey() == getResources().getInteger(R.integer.menu_groups_id) && !LicenseFeatures.getInstance().hasIntegratedImp()) {
                    out.remove(option);
                }else if(option.getKey()== getResources().getInteger(R.integer.menu_use_voip)){
                    if(!AppUtils.isVoipOptionsEnabled()){
                        Logger2.logDebug(TAG,"VOIP not enabled, removing VOIP option from side menu");
                        out.remove(option);
                    }else {
                        // The option to use/change the calling mode is given only when VoIP
                        // is not the only calling mode allowed.
                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        boolean useVoipUIEnabled= configDetailsBean!=null && !configDetailsBean.isOnlyVoIPCallingModeSupported() && configDetailsBean.isCallVoipEnabled();
                        if (!useVoipUIEnabled) {
                            Logger2.logDebug(TAG, "VOIP is the only dialing options, So removed the use-voip UI");
                            out.remove(option);
                        }
                        // The switch is on only when VoIP is enabled and the outgoing call option
                        // is 3.
                        boolean enableVoip = CallingModuleManager.getInstance().isVoipEnabled() && (CallSettings.getInstance().getOutgoingCallOption() == 3);
                        Logger2.logDebug(TAG,"Outgoing Call Option :"+enableVoip);
                        option.setActive(enableVoip);
                    }
                }else if(option.getKey() == getResources().getInteger(R.integer.menu_dialpad_id)){
                    boolean isDialpadEnabled = isDialpadEnabled() && (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD);
                    if(!isDialpadEnabled){
                        out.remove(option);
                    }else{
                        boolean isInCall = CallingModuleManager.getInstance().isInCall();
                        // The dialpad entry stays in the list during a call but is marked
                        // invisible, and onMenuItemClicked ignores invisible rows.
                        option.setVisible(!isInCall);
                    }
                }else if(option.getKey() == getResources().getInteger(R.integer.menu_voicemail)){
                    boolean isVoiceMsgEnabled = AppUtils.isVoicemailCallAvailable();
                    if(!isVoiceMsgEnabled){
                        out.remove(option);
                    }
                }else if(option.getKey() == getResources().getInteger(R.integer.menu_message_id) || option.getKey() == getResources().getInteger(R.integer.menu_divider_id_1)){
                    if(!AppUtils.isFullMode() || getLandingPageType() == DeploymentModel.TargetType.MESSAGING){
                        out.remove(option);
                    }
                }else if(option.getKey() == resources.getInteger(R.integer.menu_call_history_id)){
                    boolean isCallHistoryEnabled = getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS && AppUtils.isCallHistoryAvailable();
                    if(!isCallHistoryEnabled){
                        out.remove(option);
                    }
                }else if (option.getKey() == resources.getInteger(R.integer.menu_help_id)
                        && TextUtils.isEmpty(AppUtils.getHelpUrl())) {
                    // Only displays Help menu item when a valid help URL is present
                    out.remove(option);
                }

                // Items with a span are collected per span id; only items that survived the
                // filters are counted as members.
                if(option.getSpan()!=0){
                    List<LinkRecord> menu = group.get(option.getSpan());
                    if(menu==null){
                        menu = new ArrayList<LinkRecord>();
                        if(out.contains(option))
                            menu.add(option);
                        group.put(option.getSpan(), menu);
                    }else if(out.contains(option))
                        menu.add(option);
                }
            }

            Set<Integer> keys = group.keySet();
            for (Integer id : keys) {
                List<LinkRecord> menu = group.get(id);
                // A span with no surviving members removes the header record whose key equals the
                // span id.
                if(menu==null||menu.size()==0)
                    out.remove(new LinkRecord(id, 0, 0));
            }

            // Slot 0 is the drawer header row; onMenuItemClicked ignores clicks on it.
            out.add(0,new LinkRecord(0, 0, 0));


        } catch (Exception e) {
            Logger2.logException(TAG, "Exception while getting slider items", e);
        } finally {
            items.recycle();
        }
        return out;
    }

    /**
     * Reads one item's typed array; the positions of action id, label, icon, priority and group
     * come from integer resources. Priority is read only when there are more than three entries
     * and the group span only when more than four. On an exception the result may be null.
     */
    private LinkRecord parseSliderItem(Context context, int resourceId) {
        LinkRecord ret = null;
        Resources res = context.getResources();
        TypedArray item = res.obtainTypedArray(resourceId);
        try {
            ret = new LinkRecord(
                    item.getInt(res.getInteger(R.integer.actionId), 0)
                    , item.getResourceId(res.getInteger(R.integer.string), 0)
                    , item.getResourceId(res.getInteger(R.integer.drawable), 0));

            if(item.length()>3){
                ret.setPriority(item.getResourceId(res.getInteger(R.integer.actionHint), 0));
            }

            if(item.length()>4){
                // The group entry is a resource id of an integer resource, so it is resolved twice
                // to get the span number.
                ret.setSpan(res.getInteger(item.getResourceId(res.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception while getting slider items", e);
        } finally {
            item.recycle();
        }
        return ret;
    }

    /**
     * Opens a conversation in content_frame. On tablets with a non-messaging landing page, a split
     * view without the messages list gets these arguments wrapped under "details" with id 2008,
     * and a bare call gets id 2009. Otherwise the old conversation is popped and a new
     * ContainerFragment replaces content.
     */
    public void showHomeFragment(Bundle args, FragmentManager fragmentManager) {
        if(getResources().getBoolean(R.bool.isTablet) && getLandingPageType() != DeploymentModel.TargetType.MESSAGING){
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if(splitViewFragment==null || splitViewFragment.hasNoFragmentWithTag(ChatHeaderFragment.TAG)){
                Bundle splitViewArgs = new Bundle();
                splitViewArgs.putBundle("details",args);
                splitViewArgs.putInt("fragmentId", 2008);
                showSplitView(splitViewArgs);
                return;
            }else if(args.getInt("fragmentId", -1)==-1){
                args.putInt("fragmentId", 2009);
                showSplitView(args);
                return;
            }
        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) fragmentManager.findFragmentByTag(ChatHeaderFragment.TAG);
        if (chatHeaderFragment != null){
            // The messages list reloads when it is next shown, so it reflects the opened
            // conversation.
            chatHeaderFragment.setRefreshRequired(true);
        }
        fragmentManager.popBackStack(ContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        //Remove transition
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ContainerFragment containerFragment = new ContainerFragment();
        containerFragment.setArguments(args);

        if(!getResources().getBoolean(R.bool.isTablet)){
            // On phones everything but the landing fragment and the messages list is popped before
            // the conversation is pushed.
            clearBackStackExceptRoot();
        }
        ft.replace(R.id.content_frame, containerFragment, ContainerFragment.TAG);
        ft.addToBackStack(ContainerFragment.TAG);
        ft.commitAllowingStateLoss();
        // Tablets close the common dialog when the caller asked with "remove_view".
        if(getResources().getBoolean(R.bool.isTablet) && args.getBoolean("remove_view", false)){
            CommonDialogFragment mainDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if(mainDialogFragment!=null)
                mainDialogFragment.dismiss();
        }

    }

    /**
     * Pops every back-stack entry except the landing page's and the messages list's. Unnamed
     * entries are popped by id, named ones by name. popBackStack only queues the pop, so the loop
     * reads the unchanged stack while queuing.
     */
    public void clearBackStackExceptRoot() {
        DeploymentModel.TargetType type = getLandingPageType();
        String fragmentToNotClear = null;
        switch (type) {
            case RECENT_CALLS:
                fragmentToNotClear = CallHistoryFragment.TAG;
                break;

            case MESSAGING:
                fragmentToNotClear = ChatHeaderFragment.TAG;
                break;

            case WEB_VIEW:
                fragmentToNotClear = PrimaryWebFragment.TAG;
                break;

            case DIAL_PAD:
                fragmentToNotClear = DialpadFragment.TAG;
                break;
        }

        for(int i=0; i < getSupportFragmentManager().getBackStackEntryCount(); i++){
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
            if( entry.getName() == null ){
                getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if( !(entry.getName().equalsIgnoreCase(fragmentToNotClear) || entry.getName().equalsIgnoreCase(ChatHeaderFragment.TAG)) ){
                getSupportFragmentManager().popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void openMessage(MessageBean message) {
        openMessageFull(message, false, 0);
    }

    public void openMessageWithLaunchMode(MessageBean message, int launchMode) {
        openMessageFull(message, false, launchMode);
    }

    /**
     * Bundles the message, the current search text and the launch mode for showHomeFragment;
     * "remove_view" is true on tablets and "join" is added only for room joins.
     */
    public void openMessageFull(MessageBean message, boolean join, int launchType) {
        Bundle args = new Bundle();
        args.putSerializable("message", message);
        args.putString("queryString", queryString);
        args.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        args.putInt("launch_mode",launchType);
        if(join){
            args.putString("actionString", "join");
        }
        showHomeFragment(args,null);
    }

    /**
     * The FAB flag is stored only when true, and members only when the list is non-empty, so the
     * chat screen sees missing keys otherwise.
     */
    public void startNewChatWithShare(boolean fromFab, List<?> selectedMembers, int chatType, String sharedText) {
        NewChatFragment newChatFragment = new NewChatFragment();
        Bundle args = new Bundle();
        if (fromFab) {
            args.putBoolean(getString(R.string.from_fab), fromFab);
        }
        args.putInt("chat_type", chatType);
        if (selectedMembers != null && selectedMembers.size() > 0){
            args.putSerializable("members", (Serializable) selectedMembers);
        }
        args.putString("shared_text", sharedText);
        newChatFragment.setArguments(args);
        getDialogQueue().showDialog(newChatFragment, NewChatFragment.TAG);
    }

    public void startConversation(boolean fromFab, int chatType, String conversationId) {
        NewChatFragment newChatFragment = new NewChatFragment();
        Bundle args = new Bundle();
        if (fromFab) {
            args.putBoolean(getString(R.string.from_fab), fromFab);
        }
        args.putInt("chat_type", chatType);
        args.putString("conversation_id", conversationId);
        newChatFragment.setArguments(args);
        getDialogQueue().showDialog(newChatFragment, NewChatFragment.TAG);
    }

    public void startNewChat(boolean fromFab, List<?> selectedMembers, int chatType) {
        Logger2.logVerbose(TAG, "Launching new chat window without share text");
        toolbar.collapseActionView();
        startNewChatWithShare(fromFab, selectedMembers, chatType, null);
    }

    /**
     * Needs a loaded profile; the contact id is the IMP id, or the user id when the IMP id is
     * empty.
     */
    public void showUserProfile(){
        if(XsiSessionManager.getInstance().getUserProfile() != null) {
            Logger2.logVerbose(TAG, "Launching User Profile Screen");

            UserProfileFragment profileFragment = new UserProfileFragment();
            Bundle args = new Bundle();
            String impId = XsiSessionManager.getInstance().getUserProfile().getImpId();
            args.putString("contactId", TextUtils.isEmpty(impId) ? XsiSessionManager.getInstance().getUserProfile().getUserId() : impId);
            profileFragment.setArguments(args);
            getDialogQueue().showDialog(profileFragment, UserProfileFragment.TAG);
        }
    }

    /**
     * Opens availability only with a valid message gateway and the presence component present.
     */
    private void showFeatureFragment(){
        if( AppUtils.isMessageGatewayValid() && AppUtils.isPresenceComponentPresent() ) {
        SetMyAvailabilityFragment fragment = new SetMyAvailabilityFragment();
        getDialogQueue().showDialog(fragment, SetMyAvailabilityFragment.TAG);
        }
    }

    private void showSecondaryFragment(){
        EditLocationFragment fragment = new EditLocationFragment();
        getDialogQueue().showDialog(fragment, EditLocationFragment.TAG);
    }

    /**
     * The user's own id opens the profile dialog. Other contacts marked non-native open as
     * content, through the common dialog with id 2010 unless recent calls is the landing page, or
     * as a detail dialog when "contentView" is false.
     */
    public void routeContactBundle(Bundle args) {
        if (args != null) {
            if(HttpManager.getInstance().getUsername().equalsIgnoreCase(args.getString("contactId"))) {
                showUserProfile();
            }else {
                args.putBoolean("nativeContact", false);
                if (args.getBoolean("contentView", false)) {
                    if(getLandingPageType()!=DeploymentModel.TargetType.RECENT_CALLS) {
                        args.putInt("fragmentId", 2010);
                        showCommonDialog(args);
                    } else {
                        showContactProfileFragment(args,null);
                    }
                } else {
                    showContactDetailDialog(args);
                }
            }
        }
    }

    public void openContactProfileAsync(Bundle args) {
        handler2.post(() -> openContactProfile(args));
    }

    /**
     * Same routing as routeContactBundle for native contacts, using id 2011 and the native contact
     * screen.
     */
    private void openContactProfile(Bundle args) {
        Logger2.logVerbose(TAG, "Launching Contact Profile Screen");

        if (args != null) {
            args.putBoolean("nativeContact", true);
            if (args.getBoolean("contentView", false)) {
                if(getLandingPageType()!=DeploymentModel.TargetType.RECENT_CALLS) {
                    args.putInt("fragmentId", 2011);
                    showCommonDialog(args);
                } else {
                    showNativeContactFragment(args,null);
                }
            } else {
                showContactDetailDialog(args);
            }
        }
    }

    /**
     * Added as a tagged dialog fragment without a container; showNewCallFragment and
     * showVoicemail2 find it by that tag to dismiss it.
     */
    private void showContactDetailDialog(Bundle args) {
        Logger2.logVerbose(TAG, "Launching Contact Profile Screen");

        ContactDetailDialogFragment dialogFragment = new ContactDetailDialogFragment();
        dialogFragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialogFragment, "ContactDetailDialogFragment");
        ft.commitAllowingStateLoss();
    }

    public void showContactProfileFragment(Bundle args, FragmentManager fragmentManager) {
        if (args != null) {
            if(fragmentManager == null){
                fragmentManager = getSupportFragmentManager();
            }
            // Both profile kinds are popped first, so at most one contact profile sits on the back
            // stack.
            fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Logger2.logVerbose(TAG, "Launching Contact Profile Screen");

            ContactProfileFragment2 fragment = new ContactProfileFragment2();
            fragment.setArguments(args);
            FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.content_frame, fragment, ContactProfileFragment2.TAG);
            ft.addToBackStack(ContactProfileFragment2.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    public void showNativeContactFragment(Bundle args, FragmentManager fragmentManager) {
        if (fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Logger2.logVerbose(TAG, "Launching Contact Details Screen for Native contacts");

        ContactProfileFragment fragment = new ContactProfileFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        ft.replace(R.id.content_frame, fragment, ContactProfileFragment.TAG);
        ft.addToBackStack(ContactProfileFragment.TAG);
        ft.commitAllowingStateLoss();

    }

    /**
     * A showing dialog is dismissed and the method runs again with the same arguments; without a
     * showing dialog a new CommonDialogFragment is added, tagged for the lookups elsewhere in this
     * class.
     */
    public void showCommonDialog(Bundle args) {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null &&
                commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            if (commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
                commonDialogFragment.getDialog().dismiss();
                showCommonDialog(args);
            } else {
                commonDialogFragment.processFragmentId(args);
            }
        } else {
            Logger2.logVerbose(TAG, "Launching MainDialogFragment");

            commonDialogFragment = new CommonDialogFragment();
            commonDialogFragment.setArguments(args);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(commonDialogFragment, "CommonDialogFragment");
            ft.commitAllowingStateLoss();
        }
    }

    public void dismissCommonDialog() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    /**
     * Returns null when no common dialog exists, and callers then fall back to another fragment
     * manager.
     */
    public FragmentManager getDialogChildFragmentManager() {
        FragmentManager childFragmentManager = null;
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            childFragmentManager = commonDialogFragment.getChildFragmentManager();
        }
        return childFragmentManager;
    }

    /**
     * Only a tablet with a non-messaging landing page uses a split view, so every other case
     * returns null.
     */
    private FragmentManager getSplitViewFragmentManager(){
        FragmentManager fragmentManager=null;
        if(getLandingPageType()!= DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if(splitViewFragment!=null){
                fragmentManager = splitViewFragment.getChildFragmentManager();
            }
        }
        return fragmentManager;
    }

    public void showGroupMember(FragmentManager fragmentManager, Group group) {
        Logger2.logVerbose(TAG, "Launching Group Member from group data");

        GroupMembersFragment fragment = new GroupMembersFragment();
        fragment.setGroup(group);

        FragmentTransaction ft;
        if (fragmentManager ==null) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }else{
            ft = fragmentManager.beginTransaction();
        }
        ft.replace(R.id.content_frame, fragment, GroupMembersFragment.TAG);
        ft.addToBackStack(GroupMembersFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    private Intent callIntent2;

    /**
     * Stores the query for later conversation opens and passes it to a directory or messages list
     * in content, else to a messages list in menu_frame. The manager is chosen as in the search
     * callbacks: dialog, split view, activity.
     */
    private void applySearchQuery(String query) {
        queryString = query;
        FragmentManager dialogFragmentManager = getDialogChildFragmentManager();
        if (dialogFragmentManager == null) {
            dialogFragmentManager = getSplitViewFragmentManager();
        }
        if (dialogFragmentManager == null) {
            dialogFragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = dialogFragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).setSearchQuery(query);
        } else if (fragment instanceof ChatHeaderFragment) {
            ((ChatHeaderFragment) fragment).setSearchQuery(query);
        } else {
            fragment = dialogFragmentManager.findFragmentById(R.id.menu_frame);
            if (fragment instanceof ChatHeaderFragment) {
                ((ChatHeaderFragment) fragment).setSearchQuery(query);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        applySearchQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        applySearchQuery(query);
        // This second lookup skips the split view and only feeds live changes to a directory
        // screen.
        FragmentManager dialogFragmentManager = getDialogChildFragmentManager();
        if (dialogFragmentManager == null)
            dialogFragmentManager = getSupportFragmentManager();
        Fragment fragment = dialogFragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).onQueryChanged(query);
        }
        return true;
    }

    public void launchGroupMembers(ArrayList<Contact2> members, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Group Member from Member List");
        GroupMembersFragment chatMembersFragment = new GroupMembersFragment();
        chatMembersFragment.setContacts(members);
        FragmentTransaction transaction;
        if (fragmentManager == null)
            transaction = getSupportFragmentManager().beginTransaction();
        else 
            transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, chatMembersFragment, GroupMembersFragment.TAG);
        transaction.addToBackStack(GroupMembersFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Like the launch methods below, replaces content_frame in the given manager, or the
     * activity's when null, with slide animations and a back-stack entry named after the
     * fragment's tag.
     */
    public void launchHubScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Hub Screen");
        HubSettingsFragment hubFragment = new HubSettingsFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, hubFragment, HubSettingsFragment.logTag);
        transaction.addToBackStack(HubSettingsFragment.logTag);

        transaction.commitAllowingStateLoss();
    }

    public void launchScfNotification(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching SCF Notification Screen");
        // SCF notifications are shown by ScfModuleManager inside the given manager.
        ScfModuleManager.getInstance().showFragment("", fragmentManager);
    }

    public void launchDialingService(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, dialingServiceFragment, DialingServiceFragment.TAG);
        transaction.addToBackStack(DialingServiceFragment.TAG);
        transaction.commitAllowingStateLoss();       
    }

    public void launchMeetingScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Meeting Screen");
        MeetingSettingsFragment meetingFragment = new MeetingSettingsFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, meetingFragment, MeetingSettingsFragment.TAG);
        transaction.addToBackStack(MeetingSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchCallFromScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching CallFrom Screen");
        CallFromFragment callFromFragment = new CallFromFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callFromFragment, "CallFromFragment");
        transaction.addToBackStack("CallFromFragment");
        transaction.commitAllowingStateLoss();
    }

    public void launchAnywhereScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching AnyWhere Screen");
        NetworkSettingsFragment networkSettingsFragment = new NetworkSettingsFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, networkSettingsFragment, NetworkSettingsFragment.LOG_TAG);
        transaction.addToBackStack(NetworkSettingsFragment.LOG_TAG);

        transaction.commitAllowingStateLoss();
    }

    /**
     * Clears callIntent2 so the resume-time handleLaunchIntent does not open it again; tablets use
     * the common dialog with id 2005.
     */
    public void launchAnywhere() {
        callIntent2 = null;

        Bundle bundle = new Bundle();
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2005);
            showCommonDialog(bundle);

        } else {
            launchAnywhereWithArgs(bundle, null);
        }
    }

    /**
     * Opens the guest requests screen; an existing instance is reused, and only a new one gets the
     * arguments and a back-stack entry.
     */
    public void launchAnywhereWithArgs(Bundle b, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching AnyWhere Screen");
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }

        GuestRequestsFragment fragment;
        fragment = (GuestRequestsFragment) fragmentManager.findFragmentByTag(GuestRequestsFragment.TAG);
        if (fragment == null) {
            fragment = new GuestRequestsFragment();
            fragment.setArguments(b);
            transaction.addToBackStack(GuestRequestsFragment.TAG);
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, GuestRequestsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens AnywhereFragment under its own tag.
     */
    public void launchDefaultFragment(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching AnyWhere Screen");
        AnywhereFragment fragment = new AnywhereFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, AnywhereFragment.TAG);
        transaction.addToBackStack(AnywhereFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens a new DirectoryFragment each time.
     */
    public void launchSecondaryScreen(FragmentManager fragmentManager) {
        FragmentTransaction transaction;
        DirectoryFragment fragment;
        fragment = new DirectoryFragment();
        if (fragmentManager == null) 
            transaction = getSupportFragmentManager().beginTransaction();
        else
            transaction = fragmentManager.beginTransaction();
        
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, DirectoryFragment.TAG);
        transaction.addToBackStack(DirectoryFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchSettingsScreen(Bundle args, FragmentManager fragmentManager) {
        SettingsFragment fragment;
        FragmentTransaction transaction;

        fragment = new SettingsFragment();

        fragment.setArguments(args);
        if (fragmentManager == null) 
            transaction = getSupportFragmentManager().beginTransaction();
        else
            transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, SettingsFragment.TAG);
        transaction.addToBackStack(SettingsFragment.TAG);
        transaction.commitAllowingStateLoss();

    }

    public void launchCallForwardSettings(int callForwardId, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Call Forward Settings Screen");
        CallForwardFragment2 callForwardSettingsFragment = new CallForwardFragment2();
        Bundle data = new Bundle();
        data.putInt("call_fwd_id", callForwardId);
        callForwardSettingsFragment.setArguments(data);
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callForwardSettingsFragment, CallForwardFragment2.TAG);
        transaction.addToBackStack(CallForwardFragment2.TAG);
        transaction.commitAllowingStateLoss();
        // Hides the messages list from accessibility services while call-forward settings are
        // shown.
        setAccessibilityUnimportant();
    }

    public void launchCallForwardRing(int callForwardId, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Call Forward Ring Screen");
        NumberOfRingsFragment callForwardRing = new NumberOfRingsFragment();
        Bundle data = new Bundle();
        data.putInt("call_fwd_id", callForwardId);
        callForwardRing.setArguments(data);
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callForwardRing, NumberOfRingsFragment.TAG);
        transaction.addToBackStack(NumberOfRingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchAddLocation(String phoneNumber, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Add Location Screen");
        LocationEditFragment addlocation = new LocationEditFragment();
        Bundle data = new Bundle();
        data.putString("telephonenumber", phoneNumber);
        addlocation.setArguments(data);
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, addlocation, LocationEditFragment.TAG);
        transaction.addToBackStack(LocationEditFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchCallSettings(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching CallSettings Fragment");
        FragmentManager sFragmentManager;
        WebCallSettingsFragment webCallSettingsFragment = new WebCallSettingsFragment();
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else 
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, webCallSettingsFragment, WebCallSettingsFragment.TAG);
        transaction.addToBackStack(WebCallSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Added as a tagged fragment without a container; "onLogin" tells it whether the login flow
     * launched it.
     */
    public void launchAutoConfigBwks(boolean onLogin) {
        Logger2.logVerbose(LOG_TAG, "Launching Auto config bwks Screen");
        AutoConfigPhoneNumberFragment autoConfigBwkSFragment = new AutoConfigPhoneNumberFragment();
        Bundle data = new Bundle();
        data.putBoolean("onLogin", onLogin);
        autoConfigBwkSFragment.setArguments(data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(autoConfigBwkSFragment, "AutoConfigBwkSFragment");
        transaction.commitAllowingStateLoss();
    }

    public void launchPhoneNumberScreen() {
        Logger2.logVerbose(LOG_TAG, "Launching phone number screen");
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "PhoneNumberFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Acts only when no phone number is stored and the device is not a phone-only tablet: config
     * with the phone-number screen enabled shows it, otherwise an update check runs.
     */
    private void showPhoneNumberOrUpdate() {
        if(TextUtils.isEmpty(PreferenceUtil.getUserPhoneNumber(null)) && !AppUtils.isPhoneOnlyTablet()){
            ConfigDetailsBean bean = AppUtils.getConfigDetails();
            if (bean != null && bean.isPhoneNumberEnabled())
                launchPhoneNumberScreen();
            else {
                checkAutomaticUpgrade();
                Logger2.logDebug("AutomaticUpdateCheck", "From - no phonenumber enabled");
            }
        }
    }

    /**
     * After login, requests permissions and, on a fresh start only, handles the "launch_bwks" mode
     * once by removing the extra. Without "launch_login" only the phone-number check runs and the
     * deep link is skipped.
     */
    private void handleLaunchIntent(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("launch_login", false)) {
            PermissionManager.requestAllPermissions(this, null);
            if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
                String mode = getIntent().getStringExtra("launch_bwks");
                getIntent().removeExtra("launch_bwks");
                if ("auto_config_bwks_number".equals(mode)) {
                    launchAutoConfigBwks(true);
                } else if ("phone_number".equals(mode)){
                    launchPhoneNumberScreen();
                } else {
                    String phoneNumber = PreferenceUtil.getUserPhoneNumber(null);
                    CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                    CallSettingsManager.getInstance().notifyDialingService();
                    PermissionManager.showUnrestrictedDataDialog(this);
                    Logger2.logDebug("AutomaticUpdateCheck", "From - login - number already added to bwks");
                    CallSettingsManager.getInstance().refreshIfNeeded();
                    checkAutomaticUpgrade();
                }
            }
        } else {
            showPhoneNumberOrUpdate();
            return;
        }
        handleDeepLink(getIntent());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.logVerbose(LOG_TAG, "Google API Client On Connected");
        PresenceManager2.getInstance().subscribeLocation(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger2.logVerbose(LOG_TAG, "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger2.logVerbose(LOG_TAG, "Google API Client On Failed");
        // No error dialog is shown for a finishing activity.
        if (isFinishing()) {
            return;
        }
        Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0);
        if (d != null) {
            d.show();
        }
    }

    /**
     * Uses the cached profile when present; otherwise observes it on io and stores it when it
     * arrives.
     */
    public void loadAvatar() {
        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
        if (profileData != null) {
            updateAvatarName(profileData);
        } else {
            XsiSessionManager.getInstance().observeProfile(true)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result->applyUserProfile(result), error->logAvatarError(error));
        }
    }

    /**
     * An empty OptionalValue is ignored; a profile is cached before the drawer header is updated.
     */
    private void applyUserProfile(AppUtils.OptionalValue<UserProfileData> result) throws Exception {
        UserProfileData profileData = result.getValue();
        if (profileData != null) {
            XsiSessionManager.getInstance().setUserProfile(profileData);
            updateAvatarName(profileData);
        }
    }

    private static void logAvatarError(Throwable error) throws Exception {
        Logger2.logException(LOG_TAG, "Error while reload avatar", error);
    }

    /**
     * Sets the header name only when first and last names both exist: non-Latin names join last
     * then first with no space, otherwise "Ann Lee" or "Lee, Ann" according to
     * displayFirstNameFirst. The avatar is refreshed either way, and exceptions are logged.
     */
    private void updateAvatarName(UserProfileData userProfile) {
        if (userProfile != null) {
            try {
                if (!TextUtils.isEmpty(userProfile.getFirstName()) && !TextUtils.isEmpty(userProfile.getLastName())) {
                    if(AppUtils.isNonLatinName(userProfile.getFirstName(), userProfile.getLastName())){
                        menuAdapter.getPresenceHolder().setDisplayName(userProfile.getLastName() + userProfile.getFirstName());
                    }
                    else if(AppUtils.displayFirstNameFirst) {
                        menuAdapter.getPresenceHolder().setDisplayName(userProfile.getFirstName() + " " + userProfile.getLastName());
                    } else {
                        menuAdapter.getPresenceHolder().setDisplayName(userProfile.getLastName() + ", " + userProfile.getFirstName());
                    }
                }
                menuAdapter.getPresenceHolder().updateAvatar(getApplicationContext());
            } catch (Exception e) {
                Logger2.logException(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only hides the progress dialog.
     */
    public void clearSession() {
        AppUtils.hideProgressDialog();
    }

    /**
     * SystemNotificationManager callback; the UI work is posted to the main thread.
     */
    @Override
    public void onLineSelected(HistoryEntry callInfo) {
        runOnUiThread(() -> showNotificationSnackbar(callInfo));
    }

    /**
     * A notification opens the panel if closed and shows it; null closes an open panel and
     * refreshes the drawer icon.
     */
    private void showNotificationSnackbar(HistoryEntry notification) {
        Logger2.logVerbose(LOG_TAG, "Opening the Notification in the Snackbar");
        if (notification != null) {
            if (!slidingLayer.isOpened())
                toggleNotificationPanel();
            updateNotification(notification);
        } else {
            if (slidingLayer.isOpened()) {
                toggleNotificationPanel();
            }
            updateHamburgerIcon();
        }
    }

    /**
     * Thread-safe entry to the drawer rebind, used from presence and network callbacks.
     */
    public void refreshUiAsync() {
        runOnUiThread(() -> refreshUi());
    }

    private void refreshUi() {
        refreshPresence();
    }

    public void requestRefresh() {
        refreshUiAsync();
    }

    /**
     * Assigns expanded first, then shows the drawer icon only when headers are hidden; for example
     * true sets expanded and puts the given icon and listener on the content toolbar.
     */
    public void setSlidingState(boolean shouldShowHeaders, View.OnClickListener listener, int drawableRes) {
        updateNavigation(!(expanded = shouldShowHeaders), listener, drawableRes);
    }


    /**
     * The drawer icon goes on the main toolbar; any other icon goes on the content toolbar, with
     * resId -1 clearing it. Toolbar visibility is re-evaluated either way.
     */
    public void updateNavigation(final boolean showHamburger, final View.OnClickListener onClickListener, int resId) {
        if (showHamburger) {
            updateHamburgerIcon();
        } else {
            if (resId != -1) {
                Drawable drawable = AppUtils.getTintedDrawable(resId, R.color.PrimaryText);
                toolbar.setNavigationIcon(drawable);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(onClickListener);
        }
        updateToolbarVisibility();
    }

    // The chat window is gone: the toolbar shows the drawer's icon again in place of the chat's back arrow
    public void onChatViewDestroyed() {
        updateNavigation(true, null, -1);
    }

    /**
     * Tablets with a web landing page never show the content toolbar. With empty content it is
     * hidden, except on a landscape tablet where it stays visible with title, subtitle, count and
     * cancel hidden.
     */
    private void updateToolbarVisibility() {
        if (getResources().getBoolean(R.bool.isTablet) && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
        } else if (isContentFrameEmpty()) {
            toolbar.setNavigationIcon(null);
            if (!getResources().getBoolean(R.bool.isTablet) || getResources()
                    .getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                toolbar.setVisibility(View.GONE);
            } else {
                hideToolbarView(R.id.unreadcount);
                hideToolbarView(R.id.toolbar_title);
                hideToolbarView(R.id.toolbar_subtitle);
                hideToolbarView(R.id.toolbar_cancel);
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbarView(int id) {
        if (toolbar != null) {
            View view = toolbar.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For the dialog back stack, the last entry closes the whole dialog instead of being popped.
     * The activity's own stack never pops its last entry, which holds the landing fragment.
     */
    public void popBackStack2(boolean isDialog) {
        if (isDialog) {
            FragmentManager childFragmentManager = getDialogChildFragmentManager();
            if (childFragmentManager != null && childFragmentManager.getBackStackEntryCount() > 0) {
                if (childFragmentManager.getBackStackEntryCount() == 1) {
                    dismissCommonDialog();
                } else {
                    childFragmentManager.popBackStackImmediate();
                }
            }
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Request 1020 updates chat heads in settings, 10010 reports the location dialog's answer,
     * 10020 opens the guest requests screen for notification id 1012, and 10112 updates schema
     * launch and returns. Results other than 10112 are also handed to a visible user profile
     * dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.logVerbose("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data == null ? "" : data.toString()));
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1020) {
            SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
            if (settingsFragment != null) {
                settingsFragment.updateChatHeadsItem();
            }
        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (locationCallback != null) {
                    Logger2.logDebug("HomeScreenActivity", "Location::log Device Location service is accepted");
                    locationCallback.onStateChanged(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger2.logDebug("HomeScreenActivity", "Location::log Device Location service is rejected");
                if (locationCallback != null) {
                    locationCallback.onStateChanged(false);
                }
            }
        } else if (requestCode == 10020) {
            if (data != null) {
                int id = data.getIntExtra("id", -1);
                if (id == 1012) {
                    launchAnywhere();
                }
            }
        } else if (requestCode == 10112) {
            AppUtils.updateSchemaLaunch(this, false);
            return;
        }
        // The fragment is cast to DialogFragment before its type is checked; the instanceof test
        // only decides whether the result is forwarded.
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        if (dialogFragment != null && (dialogFragment.isVisible() || (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing())) && dialogFragment instanceof UserProfileFragment) {
            dialogFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tags call-settings feature 200 with this activity's name and starts its update; nothing
     * happens when the feature is missing.
     */
    public void cancelPendingRequest() {
        CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(200);
        if (feature != null) {
            feature.setTag("HomeScreenActivity");
            CallSettingsManager.getInstance().startFeatureUpdate(feature);
        }
    }

    private void joinOrLeaveRoom() {
        Logger2.logDebug("HomeScreenActivity", "Joing room from side menu");
        final RoomManager roomManager = RoomManager.getInstance();
        final int roomType = roomManager.getRoomTypeFor(HttpManager.getInstance().getUsername());
        // Type 2 rooms are opened through their Webex link
        if (roomType == 2) {
            final String link = roomManager.getWebexUrl(null, HttpManager.getInstance().getUsername());
            if (!TextUtils.isEmpty(link)) {
                AppUtils.openUrl(link);
            } else {
                Logger2.logDebug("HomeScreenActivity", "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            // For other room types the user's own chat room is left when already joined and joined
            // otherwise.
            final DirectoryEntry ownContactInfo = ContactsManager.getInstance().getCurrentUser();
            if (ownContactInfo == null) {
                Logger2.logDebug("HomeScreenActivity", "ownContactInfo is null");
                return;
            }
            String roomId = roomManager.getChatId(ownContactInfo.getId(), ownContactInfo.getImpId());
            if (roomId != null) {
                if (MucManager.getInstance().hasRoom(roomId)) {
                    Logger2.logDebug("HomeScreenActivity", "Room is active called leaveRoom");
                    MucManager.getInstance().leaveRoom(roomId, false);
                } else {
                    Logger2.logDebug("HomeScreenActivity", "Room is not active called joinRoom");
                    joinRoom2(roomId, ownContactInfo.getImpId());
                }
            } else {
                Logger2.logDebug("HomeScreenActivity", "joinRoom --- roomId is null");
            }
        }
        refreshPresence();
    }

    /**
     * Handles a room call: errors show a toast and hide the progress dialog. The first observer
     * answers a "refresh token" value by calling the room again with a new observer created with
     * isInitial false, so at most one retry happens.
     */
    public io.reactivex.observers.DisposableObserver createRefreshObserver(boolean isInitial, final DirectoryEntry ownContactInfo) {
        return new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onError(Throwable e) {
                Logger2.logException("HomeScreenActivity", e.getMessage(), e);
                runOnUiThread(this::showUnavailableMessage);
            }

            private void showUnavailableMessage() {
                Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                AppUtils.hideProgressDialog();
            }

            @Override
            public void onComplete() {
                AppUtils.hideProgressDialog();
            }

            @Override
            public void onNext(Object obj) {
                // Retry once with a fresh observer when the server asks for a token refresh
                if (isInitial && obj instanceof String) {
                    if (((String) obj).equalsIgnoreCase("refresh token")) {
                        HttpManager.getInstance().callRoom(ownContactInfo, createRefreshObserver(false, ownContactInfo));
                    }
                }
            }
        };
    }

    /**
     * When the open conversation already shows this window, matched by prefix or case-insensitive
     * equality, it is only notified. Otherwise the newest message of the window is opened as a
     * join; with no message nothing happens.
     */
    public void joinRoom2(String windowId, String serviceUri) {
        if (TextUtils.isEmpty(windowId)) {
            Logger2.logDebug("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ContainerFragment) {
            final ContainerFragment containerFragment = (ContainerFragment) fragment;
            MessageBean bean = containerFragment.getMessage();
            if (!TextUtils.isEmpty(bean.getWindowId()) && (bean.getWindowId().startsWith(windowId) || bean.getWindowId().equalsIgnoreCase(windowId))) {
                containerFragment.notifyChatVisible();
                return;
            }
        }
        final IrisApp appInstance = (IrisApp) getApplicationContext();
        ArrayList<MessageBean> messages = appInstance.getDatabase().getWindowMessages(windowId, serviceUri, 1);
        if (messages != null && messages.size() > 0) {
            MessageBean message = messages.get(0);
            openMessageFull(message, true, 0);
        }
    }

    // With useToast set only the pull-call menu entry is refreshed; otherwise the pulled call is dialed
    private void startPullCall(final boolean useToast) {
        // Without XSI credentials no pull-call lookup starts.
        if (XsiSessionManager.getInstance().getCredentialUsername() == null) {
            return;
        }
        final HomeScreenActivity activity = this;
        // The FAC lookup runs on a computation thread, an empty result ends the chain quietly, and
        // the menu or dialing steps run on the main thread. Errors show an alert only in dialing
        // mode.
        XsiSessionManager.getInstance().observeFacCode()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .flatMap(serviceMap -> toPhoneMaybe(serviceMap))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(callService -> activity.handlePullCallResult(useToast, callService))
                .flatMap(callService -> activity.dialPulledCall(useToast, callService))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> ignoreResult((Object) result)
                        , error -> activity.showPullCallError(useToast, error));
    }

    /**
     * Passes on the call-retrieve service only when it has a dial number; otherwise the stream
     * completes empty and no later step runs.
     */
    private static io.reactivex.ObservableSource<CallService> toPhoneMaybe(final ServiceMap serviceMap) throws Exception {
        if (serviceMap != null) {
            final CallService callService = serviceMap.getCallRetrieveService();
            if (callService != null && !TextUtils.isEmpty(callService.getDialNumber())) {
                return Observable.just(callService);
            } else {
                return Observable.empty();
            }
        } else {
            return Observable.empty();
        }
    }

    /**
     * In menu mode the adapter is told whether pulling is possible and the chain stops; in dialing
     * mode the service is passed on.
     */
    private io.reactivex.ObservableSource<CallService> handlePullCallResult(final boolean useToast, final CallService callService) throws Exception {
        if (useToast) {
            if (menuAdapter != null) {
                menuAdapter.setPresenceEnabled(callService == null);
                refreshPresence();
            }
            if (callService == null) {
                LinkRecord pullCallItem = parseSliderItem(getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null) {
                    menuItems.remove(pullCallItem);
                }
            }
            return Observable.empty();
        } else {
            return Observable.just(callService);
        }
    }

    /**
     * Separators are stripped before dialing, so "555-0100" is dialed as "5550100", and that
     * number is also set as the own number.
     */
    private io.reactivex.ObservableSource<Object> dialPulledCall(final boolean useToast, final CallService callService) throws Exception {
        if (!useToast) {
            if (callService != null && !TextUtils.isEmpty(callService.getDialNumber())) {
                Analytics.getInstance().clearCallSource(null);
                DialManager.getInstance().setOwnNumber(PhoneNumberUtils.stripSeparators(callService.getDialNumber()));
                DialManager.getInstance().dialNumber(this, PhoneNumberUtils.stripSeparators(callService.getDialNumber()), 1);
                return Observable.empty();
            } else {
                showAlert(getString(R.string.error), getString(R.string.pull_call_error));
                return Observable.empty();
            }
        } else {
            return Observable.empty();
        }
    }

    private void showPullCallError(final boolean useToast, final Throwable error) throws Exception {
        if (!useToast) {
            showAlert(getString(R.string.error), getString(R.string.pull_call_error));
        }
    }

    /**
     * Config can ask for the number to be previewed in the dialpad without auto-dialing.
     * Otherwise, when a call can be placed now, the dialing context menu opens after layout; else
     * the number is dialed directly.
     */
    private void handleDeepLinkCall(String number) {
        Logger2.logDebug("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
            return;
        }
        if (DialManager.getInstance().canCallNow()) {
            rootView.post(() -> {
                openDialContextMenu(number);
            });
        } else {
            DialManager.getInstance().dialNumber(this, number, 1);
        }
    }

    /**
     * The number rides on the root view's tag so onCreateContextMenu can attach it to every menu
     * item.
     */
    private void openDialContextMenu(String number) {
        rootView.setTag(R.id.data, number);
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }

    /**
     * Shows the dialpad. On a tablet whose landing page is not the dialpad, a call without
     * fragmentId opens the common dialog with id 2002. As landing page it goes into menu_frame
     * without animation, else into content_frame with slides; an existing instance is reused
     * without a new back-stack entry.
     */
    public void showDialPad(Bundle bundle, FragmentManager fm) {
        popBackStackTo(DialpadFragment.TAG);
        clearSession();
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD && getResources().getBoolean(R.bool.isTablet) && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2002);
            showCommonDialog(bundle);
            return;
        }
        final FragmentManager fragmentManager = (fm != null ? fm : getSupportFragmentManager());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        currentTitle = "DialPad";
        Analytics.getInstance().trackScreen(currentTitle);
        Fragment fragment;
        int containerId;
        if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
            clearSession();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            containerId = R.id.menu_frame;
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }
        fragment = fragmentManager.findFragmentByTag(DialpadFragment.TAG);
        if (fragment == null) {
            Logger2.logDebug("HomeScreenActivity", "DialpadFragment not found");
            fragment = new DialpadFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(DialpadFragment.TAG);
        } else {
            Logger2.logDebug("HomeScreenActivity", "DialpadFragment found");
        }
        fragmentTransaction.replace(containerId, fragment, DialpadFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is rebuilt while the dialog queue is not resumed.
        if (!getDialogQueue().isResumed()) {
            return;
        }
        Logger2.logDebug("HomeScreenActivity", "{=} on configuration changed");
        // When dark mode switches, the layout is recreated: menu and content fragments are
        // detached, the layout and controls rebuilt, then the same fragments reattached, with
        // pending transactions run at each step so the views exist in between.
        boolean isDarkMode = AppUtils.toggleDarkMode();
        Fragment settingsFragment = null;
        if (isDarkMode) {
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragmentTransaction.detach(menuFragment);
            if (contentFragment != null) {
                fragmentTransaction.detach(contentFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupSlider(getWindow().getDecorView().getRootView());
            setupToolbar();
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.attach(menuFragment);
            if (contentFragment != null) {
                fragmentTransaction.attach(contentFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            if (CallingModuleManager.getInstance().isInCall()) {
                CallingModuleManager.getInstance().dismissCallDialogs();
                updateProgressVisibility();
            }
            updatePhoneNumberFragment(getSupportFragmentManager());
        }
        // Tablets and ARC devices rebuild on every change: a suppressed dialog queue rebuilds from
        // an empty back stack, otherwise the fragments are detached and reattached, with content
        // restored only in landscape or when no common dialog shows. Phones only repost the
        // toolbar update.
        if (getResources().getBoolean(R.bool.isTablet) || AppUtils.isArcDevice()) {
            if (getDialogQueue().isSuppressed()) {
                Logger2.logDebug("HomeScreenActivity", "configuration changed & updating landing page");
                // Recreate everything here
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                getDialogQueue().setSuppressed(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupSlider(getWindow().getDecorView().getRootView());
                setupToolbar();
            } else {
                FragmentTransaction fragmentTransaction;
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                fragmentTransaction.detach(menuFragment);
                if (contentFragment != null) {
                    fragmentTransaction.detach(contentFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupSlider(getWindow().getDecorView().getRootView());
                setupToolbar();
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.attach(menuFragment);
                if (contentFragment != null) {
                    if (AppUtils.isTabletLandscape() || isNoDialogShowing()) {
                        fragmentTransaction.attach(contentFragment);
                    }
                }
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                if (CallingModuleManager.getInstance().isInCall()) {
                    updateProgressVisibility();
                }
                if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isTabletLandscape()) {
                    findViewById(R.id.content_frame).setVisibility(View.GONE);
                    findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
                }
                // A dialpad inside the tablet dialog is re-laid out for the new configuration.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    FragmentManager fm = getDialogChildFragmentManager();
                    if (fm != null) {
                        settingsFragment = fm.findFragmentByTag(DialpadFragment.TAG);
                    }
                    if (settingsFragment != null && settingsFragment.getView() != null && settingsFragment.isVisible()) {
                        AppUtils.setupDialPad(this, settingsFragment.getView());
                    }
                }
            }
        } else {
            postOnMainThread((Runnable) this::updateToolbarForContent);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Pairs with onKeyDown: the menu key's release opens the content toolbar's overflow menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the soft keyboard for the focused view; with no focus nothing happens.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View currentFocusView = getCurrentFocus();
            if (currentFocusView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger2.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    /**
     * The voicemail entry is removed when voicemail calls are not available.
     */
    private void updateVoicemailMenu() {
        if (!AppUtils.isVoicemailCallAvailable()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    /**
     * Pull call is removed when disabled by resource, by config, in ML mode or without calling,
     * and otherwise inserted before the second divider.
     */
    private void updatePullCallMenu() {
        boolean callPullDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (callPullDisabled || (configDetailsBean != null && !configDetailsBean.isCallPullEnabled()) || AppUtils.isMlMode() || !AppUtils.isCallingAvailable(this)) {
            removeMenuItem(R.array.menu_pullcall, false);
        } else {
            insertMenuItem(R.array.menu_pullcall, R.array.menu_divider_2);
        }
    }

    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private boolean isExpandSearchView;
    private boolean isTablet;

    /**
     * Removes old support-link entries and every extra third divider, then inserts the config's
     * links after the first third divider's position. Direct links get one entry per enabled link;
     * other types one "support links" entry. Nothing is inserted when that divider is absent.
     */
    private void addWebLinks() {
        Logger2.logDebug("HomeScreenActivity", "create Web link");
        Iterator<LinkRecord> iterator = menuItems.iterator();
        int countDivider = 0;
        while (iterator.hasNext()) {
            LinkRecord linkRecord = iterator.next();
            if (linkRecord.getKey() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (linkRecord.getKey() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (countDivider != 0) {
                    iterator.remove();
                }
                countDivider++;
            }
        }

        if (getConfigDetails() != null) {
            LinkBean linkBean = getConfigDetails().getLinkBean();
            if (linkBean != null && linkBean.isEnabled() && linkBean.getLinkSize() > 0) {
                ArrayList<LinkRecord> records = null;
                List<LinkBean.Link> links = linkBean.getLinks();
                Logger2.logDebug("HomeScreenActivity", "Link type: " + linkBean.getType());
                if (linkBean.getType().equals("direct")) {
                    if (links != null && links.size() > 0) {
                        records = new ArrayList<>();
                        int[] drawables = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                        int count = 0;
                        for (LinkBean.Link link : links) {
                            if (link.isEnabled()) {
                                // Icons cycle by list position, counting disabled links too: with
                                // links 0, 2 and 3 enabled they get icons 1, 3 and 1.
                                int index = count % 3;
                                LinkRecord rec = new LinkRecord(
                                        getResources().getInteger(R.integer.menu_support_link_id),
                                        0, drawables[index]);
                                rec.setLink(link);
                                records.add(rec);
                            }
                            count = count + 1;
                        }
                    }
                } else {
                    if (links != null && links.size() > 0) {
                        records = new ArrayList<>();
                        records.add(
                                new LinkRecord(getResources().getInteger(R.integer.menu_support_link_id),
                                        R.string.support_links, R.drawable.link));
                    }
                }
                if (records != null && records.size() > 0) {
                    Logger2.logDebug("HomeScreenActivity", "web button links size: " + records.size());
                    LinkRecord divider = new LinkRecord(
                            getResources().getInteger(R.integer.menu_divider_id_3),
                            0, 0);
                    int position = menuItems.indexOf(divider);
                    // The block starts with its own divider and is inserted before the existing
                    // one, so the links sit between two third dividers.
                    records.add(0, divider);
                    if (position != -1) {
                        menuItems.addAll(position,records);
                    }
                }
            }
        }
    }

    /**
     * Finds the user's own contact by the current user's number, then in the database by IMP id
     * and by user id, and resolves the link with whichever contact was found, possibly none.
     */
    public void fetchContactDetails(final LinkBean.Link link, boolean shouldShow, final boolean skipLanding) {
        Logger2.logDebug("HomeScreenActivity", "Fetch contact details ");
        if (shouldShow) {
            AppUtils.showProgressDialog(this,"");
        }
        DirectoryEntry currentUser = ContactsManager.getInstance().getCurrentUser();
        Contact2 user = currentUser == null ? null : ContactsManager.getInstance().findContactByNumber(currentUser.getNumber());
        if (user == null) {
            DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabase();
            if (databaseManager != null) {
                UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
                if (profileData != null) {
                    String jabber = profileData.getImpId();
                    if (!TextUtils.isEmpty(jabber)) {
                        user = databaseManager.findContactByJid(jabber);
                    }
                    String bwUserId = profileData.getUserId();
                    if (user == null && !TextUtils.isEmpty(bwUserId)) {
                        user = databaseManager.findContactByJid(bwUserId);
                    }
                }
            }
        }
        resolveWebLink(user, link, skipLanding);
    }

    /**
     * Resolves a link only when XSI is idle and a profile exists; otherwise it hides the progress
     * and the web landing page's loader. %(Name) placeholders, matched with case-insensitive
     * names, are replaced by user values; a %(BWToken) link first fetches a login token.
     */
    private void resolveWebLink(final Contact2 user, final LinkBean.Link link, boolean skipLanding) {
        Logger2.logDebug("HomeScreenActivity", "web link replace tag with value");
        if (!XsiSessionManager.getInstance().isBusy() && XsiSessionManager.getInstance().getUserProfile() != null) {
            XsiSessionManager.getInstance().ensureRequestManager();
            if (XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                if (link != null && !TextUtils.isEmpty(link.getUrl())) {
                    Logger2.logDebug("HomeScreenActivity", "login Details available");
                    String webLink = link.getUrl();
                    // For external targets an optional token marker becomes the required one, so
                    // it is filled with a real token below.
                    if (webLink.contains("OptionalBWToken") &&
                            "ext".equalsIgnoreCase(link.getTarget()))
                        webLink = webLink.replaceAll("OptionalBWToken", "BWToken");
                    ConfigDetailsBean config = getConfigDetails();
                    String extensionNumber = config != null? getConfigDetails().getSipUsername() : null;
                    String workPhone = null;
                    String mobilePhone = null;
                    String extension = null;
                    if (user != null) {
                        workPhone = AppUtils.getValueByType(user, 2, false);
                        mobilePhone = AppUtils.getValueByType(user, 8, false);
                        extension = AppUtils.getValueByType(user, 4, false);
                    }
                    boolean isEncode = link.isEncode();
                    Logger2.logDebug("HomeScreenActivity", "Before replace url "
                            + webLink.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                    // Each pattern matches a literal "%(Name)" with a case-insensitive name; for
                    // example "?fn=%(FirstName)" with first name "Ann Lee" and encoding on becomes
                    // "?fn=Ann%20Lee". Missing values become empty strings, and %(OptionalBWToken)
                    // becomes "0".
                    webLink = webLink.replaceAll("%(\\((?i)BWUserID\\))",
                            encodeParam(XsiSessionManager.getInstance().getUserIdentity(), isEncode))
                            .replaceAll("%(\\((?i)FirstName\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getFirstName(), isEncode))
                            .replaceAll("%(\\((?i)LastName\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getLastName(), isEncode))
                            .replaceAll("%(\\((?i)Username\\))", encodeParam(extensionNumber, isEncode))
                            .replaceAll("%(\\((?i)JID\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getImpId(), isEncode))
                            .replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getEmailAddress(), isEncode))
                            .replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workPhone, isEncode))
                            .replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobilePhone, isEncode))
                            .replaceAll("%(\\((?i)Extension\\))", encodeParam(extension, isEncode))
                            .replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), isEncode))
                            .replaceAll("%(\\((?i)XSP\\))", encodeParam(XsiSessionManager.getInstance().getCredentialsRequest().getXspUrl(), isEncode))
                            .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");

                    // Logs replace the token value between "=" and the next "&" with asterisks.
                    Logger2.logDebug("HomeScreenActivity", "After replace url "
                            + webLink.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

                    if (webLink.contains("%(BWToken)")) {
                        // Only one token fetch runs per 20-second window; a second request
                        // meanwhile is dropped.
                        if (tryAwaitLoginToken()) {

                            Logger2.logDebug("HomeScreenActivity", "Fetch LoginToken");
                            final String url = webLink;
                            final boolean getDetails = skipLanding;
                            XsiSessionManager.getInstance()
                                    .observeHubToken()
                                    .subscribe(s -> onLoginTokenReceived(url,
                                            "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", link, getDetails, s),
                                            t -> onLoginTokenError(t));
                        } else {
                            Logger2.logDebug("HomeScreenActivity", "Fetching LoginToken in progress");
                        }
                    } else {
                        openUrl(link, webLink, skipLanding);
                    }
                }
            }
        } else {
            AppUtils.hideProgressDialog();
            PrimaryWebFragment webFragment = (PrimaryWebFragment) getSupportFragmentManager()
                    .findFragmentByTag(PrimaryWebFragment.TAG);
            if (webFragment != null) {
                webFragment.setLoading(false);
                webFragment.setProgressVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the fetched token into %(BWToken), opens the link and ends the wait window.
     */
    private void onLoginTokenReceived(String url, String token_regex, LinkBean.Link link, boolean skipLanding, String token) throws Exception {
        Logger2.logDebug("HomeScreenActivity", "After replace LoginToken " + url.replaceAll(token_regex, "******&"));
        String webLink = url.replaceAll("%(\\((?i)BWToken\\))", token);
        openUrl(link, webLink, skipLanding);
        cancelAwaitLoginToken();
    }

    /**
     * A failed token fetch hides the progress dialog and ends the wait window so a later attempt
     * can fetch again.
     */
    private void onLoginTokenError(Throwable e) throws Exception {
        AppUtils.hideProgressDialog();
        Logger2.logException("HomeScreenActivity", e.getMessage(), e);
        cancelAwaitLoginToken();
    }

    private boolean tryAwaitLoginToken() {
        if (loginTokenTimer == null) {
            awaitLoginToken();
            return true;
        }
        return false;
    }

    /**
     * Any previous timer is cancelled first; the new one clears the field from the timer thread
     * after 20 seconds.
     */
    public void awaitLoginToken() {
        Logger2.logDebug("HomeScreenActivity", "awaitLoginToken...");
        cancelAwaitLoginToken();
        loginTokenTimer = new Timer();
        loginTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.logDebug("HomeScreenActivity", "LoginToken wait time out");
                loginTokenTimer = null;
            }
        }, 20 * 1000);
    }

    public void cancelAwaitLoginToken() {
        if (loginTokenTimer != null) {
            Logger2.logDebug("HomeScreenActivity", "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }

    /**
     * Null becomes an empty string; only with encoding on is the value passed through Uri.encode,
     * and an exception returns the raw value.
     */
    private String encodeParam(String value, boolean isEncode) {
        String result = value;
        try {
            if (value == null) {
                result = "";
            } else if (isEncode) {
                result = Uri.encode(value, "UTF-8");// encode special characters like &,=
            }
        } catch (Exception ex) {
            Logger2.logException("HomeScreenActivity", ex.getMessage(), ex);
            result = value;
        }
        return result;
    }

    /**
     * Nothing opens once sign-out has started. With skipLanding or no web landing page, main and
     * csw targets load in the web-link dialog and other targets open through an ACTION_VIEW
     * intent. Otherwise the link loads in the landing page, and when it is the landing URL the
     * filled URL is stored.
     */
    private void openUrl(LinkBean.Link link, String webLink, boolean skipLanding) {

        try {
            if (!fastLoginPending) {
                AppUtils.hideProgressDialog();
                Logger2.logDebug("HomeScreenActivity", "encoded url: "
                        + webLink.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                PrimaryWebFragment webFragment = (PrimaryWebFragment) getSupportFragmentManager()
                        .findFragmentByTag(PrimaryWebFragment.TAG);
                if (skipLanding || webFragment == null) {
                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                        runOnUiThread(() -> loadMainTabUrl(webLink));
                    } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
                        runOnUiThread(() -> loadCswUrl(webLink));
                    } else {
                        Analytics.getInstance().track("Web Link");
                        Intent welcomeIntent = new Intent(Intent.ACTION_VIEW);
                        welcomeIntent.setData(Uri.parse(webLink));
                        AppUtils.startActivitySafely(welcomeIntent);
                    }
                } else {
                    if (link.getUrl().equalsIgnoreCase(webFragment.getLandingUrl())) {
                        PreferenceUtil.setUserString("landing_page_url_params", webLink);
                    }
                    runOnUiThread(() -> HomeScreenActivity.setWebLinkUrl(webFragment, webLink));
                }

            }
        } catch (Exception e) {
            Logger2.logException("HomeScreenActivity", e.getMessage(), e);

        }
    }

    private static void setWebLinkUrl(PrimaryWebFragment webFragment, String webLink) {
        webFragment.loadUrl(webLink);
    }

    /**
     * Loads only into an existing web-link dialog; without one the URL is dropped.
     */
    public void loadMainTabUrl(String webLink) {
        WebLinkDialogFragment webFragment = (WebLinkDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(WebLinkDialogFragment.TAG);
        if (webFragment != null) {
            webFragment.loadUrl(webLink);
        }
    }

    private void loadCswUrl(String webLink) {
        WebLinkDialogFragment webFragment = (WebLinkDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(WebLinkDialogFragment.TAG);
        if (webFragment != null) {
            webFragment.setUrlAndLoad(webLink);
        }
    }

    public void showWebLinkFragment(LinkBean.Link link) {
        Logger2.logVerbose("HomeScreenActivity", "Launching Web Link View Fragment");
        WebLinkDialogFragment callingFragment = new WebLinkDialogFragment();
        callingFragment.setLink(link);
        callingFragment.setDismissListener((DialogDismissListener) null);
        getDialogQueue().showDialog(callingFragment, WebLinkDialogFragment.TAG);
    }

    /**
     * Closes the web-link dialog and refreshes fragments; with no dialog the top back-stack entry
     * is popped instead.
     */
    public void dismissWebLinkFragment() {
        WebLinkDialogFragment callingFragment = (WebLinkDialogFragment) getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        if (callingFragment != null) {
            callingFragment.dismiss();
            refreshFragments(false);
        } else {
            popBackStack2(false);
        }
    }

    /**
     * Type 1, 2 or 3 comes from the new-call, transfer and conference requests below; tablets use
     * the common dialog with id 2003.
     */
    public void showSipFragment(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        if (getResources().getBoolean(R.bool.isTablet)) {
            args.putInt("fragmentId", 2003);
            showCommonDialog(args);
        } else {
            CallingModuleManager.getInstance().dismissCallDialogs();
            showNewCallFragment(args, null);
        }
    }

    /**
     * A contact detail dialog and the expanded search are closed first so the new-call screen is
     * visible.
     */
    public void showNewCallFragment(Bundle args, FragmentManager childFragmentManager) {
        ContactDetailDialogFragment contactDetailFragment =
                (ContactDetailDialogFragment)getSupportFragmentManager().findFragmentByTag(
                        "ContactDetailDialogFragment");
        if (contactDetailFragment != null) {
            contactDetailFragment.dismiss();
        }
        if (null != toolbar) {
            toolbar.collapseActionView();
        }
        Logger2.logVerbose("HomeScreenActivity", "Launching New Call Fragment");
        NewCallFragment newCallFragment = new NewCallFragment();
        newCallFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = null;
        if(childFragmentManager == null){
            fragmentTransaction
                    = getSupportFragmentManager().beginTransaction();
        }  else {
            fragmentTransaction
                    = childFragmentManager.beginTransaction();
        }

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right
                , R.anim.slide_out_left
                , R.anim.slide_in_left
                , R.anim.slide_out_right);

        fragmentTransaction.replace(R.id.content_frame, newCallFragment, NewCallFragment.TAG);
        fragmentTransaction.addToBackStack(NewCallFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showDialpadFragment(int type, int numberType, FragmentManager childFragmentManager) {
        Logger2.logVerbose("HomeScreenActivity", "Launching Dialpad Fragment");
        DialpadFragment dialpadFragment = new DialpadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sip_type", type);
        bundle.putInt("type", numberType);
        dialpadFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = null;
        if(childFragmentManager == null){
            fragmentTransaction
                    = getSupportFragmentManager().beginTransaction();
        }  else {
            fragmentTransaction
                    = childFragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right
                , R.anim.slide_out_left
                , R.anim.slide_in_left
                , R.anim.slide_out_right);

        fragmentTransaction.replace(R.id.content_frame, dialpadFragment, DialpadFragment.TAG);
        fragmentTransaction.addToBackStack(DialpadFragment.TAG);

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Returns early when voicemail already shows. Otherwise it closes the contact and call dialogs
     * and opens voicemail through the tablet common dialog with id 1025, or onMenuAction on
     * phones.
     */
    public void showVoicemail2() {
        Logger2.logDebug("HomeScreenActivity", "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager fragmentManager;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentManager != null && fragmentManager.findFragmentById(R.id.content_frame) instanceof VoiceMailFragment) {
            Logger2.logDebug("HomeScreenActivity", "Voice mail fragment is already in foreground");
            return;
        }

        Fragment fragmentDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (fragmentDialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) fragmentDialog).dismissAllowingStateLoss();
        }

        Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            ((CallDialogFragment) callDialog).dismissAllowingStateLoss();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", 1025);
            args.putInt("position", 0);
            showCommonDialog(args);
        } else {
            onMenuAction(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        Logger2.logVerbose("HomeScreenActivity", "Request New Sip Call");
        showSipFragment(1);
    }

    public void requestSipTransfer() {
        Logger2.logVerbose("HomeScreenActivity", "Request Sip Transfer ");
        showSipFragment(2);
    }

    public void requestSipConference() {
        Logger2.logVerbose("HomeScreenActivity", "Request Sip Conference ");
        showSipFragment(3);
    }

    @Override
    public void showCallScreen(com.belrito.android.common.calls.Call call, boolean fromMinimizeToActive) {
        // Both parameters are ignored; the video call dialog shows only during a call.
        if(CallingModuleManager.getInstance().isInCall()){
            CallingModuleManager.getInstance().showVideoCallDialog();
        }

    }

    @Override
    public void showXsiCall() {
        Logger2.logVerbose("HomeScreenActivity", "Show Xsi Call");
        // Posted so the audio call dialog opens after the current callback returns.
        new Handler().post(() -> showXsiCall2());
    }

    private static void showXsiCall2() {
        CallingModuleManager.getInstance().showAudioCallDialog();
    }

    @Override
    public void showDialpad() {
        Logger2.logVerbose("HomeScreenActivity", "Show Dialpad Tab");
        DialPadDialogFragment dialFragment =
                (DialPadDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("DialPadDialogFragment");
        if (null == dialFragment) {
            dialFragment = new DialPadDialogFragment();
        }
        // executePendingTransactions makes isAdded true at once, so a quick second call does not
        // queue another dialpad dialog.
        if(!dialFragment.isAdded()) {
            getDialogQueue().showDialog(dialFragment, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * A room call searches all stored messages on the io thread for group chats whose title equals
     * the room name, and each match opens a participants dialog. Other calls show the call's
     * remote participants.
     */
    @Override
    public void showParticipants(com.belrito.android.common.calls.Call sipCall) {
        String xsiRoomId = CallingModuleManager.getInstance().getRoomCallName(sipCall);
        if (!TextUtils.isEmpty(xsiRoomId)) {

            Observable.fromIterable(MessageHistoryManager.getInstance().getAllMessages())
                    .filter(i -> matchesGroupChat(xsiRoomId, i))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.observers.ResourceObserver<MessageBean>() {

                        @Override
                        public void onNext(MessageBean messageBean) {
                            openMatchedMessage(messageBean);
                        }

                        private void openMatchedMessage(MessageBean messageBean) {
                            showParticipantsFragment(getMessageWindowId(messageBean), xsiRoomId);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger2.logDebug("HomeScreenActivity", throwable.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }

                    });

        } else {
            showConferenceParticipants(sipCall.getRemoteContactInfosList());
        }
    }

    /**
     * Compares the room name with the title built by getConversationTitle, ignoring case.
     */
    private boolean matchesGroupChat(String xsiRoomId, MessageBean messageBean) throws Exception {
        return "groupchat".equalsIgnoreCase(messageBean.getType()) &&
                xsiRoomId.equalsIgnoreCase(getConversationTitle(messageBean));
    }

    @Override
    public void showVoicemail() {
        this.postOnMainThread(() -> openHomeTab());
    }

    /**
     * With visual voicemail, voicemail opens once credentials exist; without it the dialpad opens
     * with type 0.
     */
    private void openHomeTab() {
        boolean isVmEnabled = CallingModuleManager.getInstance().isVisualVoiceMailEnabled();
        if (isVmEnabled) {
            if (XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                showVoicemail2();
            }
        } else {
            Bundle args = new Bundle();
            args.putInt("type", 0);
            showDialPad(args, null);
        }
    }

    @Override
    public void showMissedCalls() {
        if (AppUtils.isCallHistoryAvailable()) {
            Logger2.logVerbose("HomeScreenActivity", "Show call log Tab");
            CallingModuleManager.getInstance().dismissCallDialogs();
            showCallsFragment(null, null);
        }
    }

    /**
     * To dismiss all the dialogs, which extends the BaseDialogFragment.
     */
    public void dismissAllDialogs(FragmentManager fragmentManager) {
        Logger2.logVerbose("HomeScreenActivity", "dismiss all dialogs");
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (null != fragment) {
                if (fragment instanceof BaseDialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    public void updateVoicemailCount(){
        Logger2.logDebug("HomeScreenActivity", "update vm count");
        refreshPresence();
        updateHamburgerIcon();
    }


    public void refreshVoicemailCount() {
        Logger2.logDebug("HomeScreenActivity", "update vm count");
        refreshPresence();
        updateHamburgerIcon();
    }

    /**
     * The switch is on only when VoIP is enabled and the outgoing call option is 3; without the
     * adapter or the entry nothing changes.
     */
    public void refreshVoipMenuState() {
        if (menuAdapter != null) {
            LinkRecord record = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
            if (record != null) {
                boolean isActive = CallingModuleManager.getInstance().isVoipEnabled() &&
                        (CallSettings.getInstance().getOutgoingCallOption() == 3);
                Logger2.logDebug("HomeScreenActivity", "Outgoing Call Option :" + isActive);
                record.setActive(isActive);
                refreshPresence();
            }
        }
    }

    private Intent intent;
    private int badgeCount = 0;
    private PresenceManager.PresenceNotification notification;
    private BroadcastReceiver xsiReceiver;
    private BroadcastReceiver xsiReceiver2;
    private BroadcastReceiver voIPCallEndReceiver;

    /**
     * The title gets the medium size while the subtitle is visible and the navigation size
     * otherwise, also when the subtitle view is missing.
     */
    public void updateTextSize(TextView larger, TextView textToFix) {
        if (larger != null && textToFix != null) {
            if (larger.getVisibility() == View.VISIBLE) {
                float desiredSize = getResources().getDimension(R.dimen.FixedMediumStyle);
                textToFix.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize);
            } else {
                float desiredSize = getResources().getDimension(R.dimen.FixedNavigationStyle);
                textToFix.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize);
            }
        } else if (textToFix != null) {
            float desiredSize = getResources().getDimension(R.dimen.FixedNavigationStyle);
            textToFix.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Maps a deep-link host to an action id, for example "dialpad" to 1009, and runs it through
     * the tablet common dialog or onMenuAction. "close" dismisses the web-link dialog and an
     * unknown host returns false untracked; other hosts are tracked as "OK" or "unrecognized
     * scheme".
     */
    public boolean handleDeepLink(Uri url, View view) {
        String linkValue = "unrecognized scheme";
        int menu = -1;
        String flink = url.getHost();
        String action = url.getQueryParameter("ref");
        switch (flink) {
            case "callhistory":
                // With call history disabled the id stays -1 and the link is tracked as
                // unrecognized.
                if (AppUtils.isCallHistoryEnabled()) {
                    menu = 1010;
                }
                break;
            case "messages":
                menu = 1001;
                break;
            case "dialpad":
                menu = 1009;
                break;
            case "voicemail":
                menu = 1025;
                break;
            case "favorites":
                menu = 1005;
                break;
            case "groups":
                menu = 1006;
                break;
            case "directory":
                menu = 1007;
                break;
            case "availability":
                menu = 1031;
                break;
            case "profile":
                menu = 1032;
                break;
            case "location":
                menu = 1033;
                break;
            case "callroom":
                menu = 1002;
                break;
            case "settings":
                menu = 1015;
                break;
            case "callsettings":
                menu = 1034;
                break;
            case "about":
                menu = 1019;
                break;
            case "close":
                dismissWebLinkFragment();
                return true;
            case "weblink":
                Logger2.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean cdb = getConfigDetails();
                if (cdb != null) {
                    LinkBean linkBean = cdb.getLinkBean();
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        // With direct links the "ref" query parameter picks the link whose ref
                        // matches it, ignoring case; the first match with a URL opens and ends the
                        // search. Other link types open the support-links screen.
                        int size = linkBean.getLinks() != null ? linkBean.getLinks().size() : 0;
                        for (int i = 0; i < size; i++) {
                            String ref = ((LinkBean.Link) linkBean.getLinks().get(i)).getRef();
                            if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(action) && ref.equalsIgnoreCase(action)) {
                                LinkBean.Link link = (LinkBean.Link) linkBean.getLinks().get(i);
                                if (link != null && link.getUrl() != null) {
                                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main"))
                                        showWebLinkFragment(link);
                                    else {
                                        fetchContactDetails(link, true, true);
                                    }
                                    linkValue = "OK";
                                    break;
                                }
                            }
                        }
                    } else {
                        menu = 1018;
                    }
                } else {
                    menu = -1;
                }
                break;
            default:
                Logger2.logDebug("DeepLink", "URL not supported");
                return false;
        }
        if (menu != -1) {
            linkValue = "OK";
            if (getResources().getBoolean(R.bool.isTablet) && isMenuItemAllowed(menu)) {
                Bundle b = new Bundle();
                b.putInt("fragmentId", menu);
                showCommonDialog(b);
            } else {
                onMenuAction(-1, menu, null, view);
            }
        }
        Analytics.getInstance().getDeepLinkTracker().trackDeepLink(url.toString(), linkValue);
        return true;
    }

    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }

    /**
     * Returns false for a null fragment. A landing fragment of the wrong type resets the landing
     * page now when resumed, or sets pendingRefresh for later.
     */
    private boolean isFragmentMismatched(Fragment fragment) {
        boolean isMismatch = false;

        if (fragment == null)
            return false;

        DeploymentModel.TargetType target = getLandingPageType();

        if (target == DeploymentModel.TargetType.MESSAGING && !(fragment instanceof ChatHeaderFragment)
                || target == DeploymentModel.TargetType.RECENT_CALLS && !(fragment instanceof CallHistoryFragment)
                || target == DeploymentModel.TargetType.WEB_VIEW && !(fragment instanceof PrimaryWebFragment)
                || target == DeploymentModel.TargetType.DIAL_PAD && !(fragment instanceof DialpadFragment)) {

            isMismatch = true;
        }

        if (isMismatch) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                resetToLandingPage();
            } else {
                pendingRefresh = true;
            }
        }
        return isMismatch;
    }

    private void updateEmptyText() {
        if (emptyTextView != null) {
            DeploymentModel.TargetType target = getLandingPageType();
            if (target == DeploymentModel.TargetType.MESSAGING) {
                emptyTextView.setText(R.string.no_message_selected);
            } else if (target == DeploymentModel.TargetType.RECENT_CALLS) {
                emptyTextView.setText(R.string.no_call_selected);
            } else {
                emptyTextView.setText("");
            }
        }
    }

    /**
     * Pops the whole back stack and shows the landing fragment again; the web landing page reloads
     * only when config is missing.
     */
    public void resetToLandingPage() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        DeploymentModel.TargetType target = getLandingPageType();

        if (target == DeploymentModel.TargetType.WEB_VIEW) {
            showPrimaryWeb(getConfigDetails() == null);
        } else if (target == DeploymentModel.TargetType.RECENT_CALLS) {
            showCallsFragment(null, null);
        } else if (target == DeploymentModel.TargetType.DIAL_PAD) {
            showDialPad(null, null);
        } else {
            showMessages(null, null);
        }

        updateEmptyText();

        pendingRefresh = false;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog d) {
        dialog = d;
    }

    /**
     * Only at top level is the landing list refreshed, so it does not reload behind a detail
     * screen.
     */
    public void refreshMenuFragment() {
        if (isAtTopLevel()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            if (fragment instanceof ChatHeaderFragment) {
                ((ChatHeaderFragment) fragment).refresh();
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).onRefresh();
            } else if (fragment instanceof DialpadFragment) {
                ((DialpadFragment) fragment).refresh();
            }
        }
    }

    /**
     * A fragment that is found but not added counts as empty.
     */
    public boolean isContentFrameEmpty() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment == null || !fragment.isAdded();
    }

    /**
     * Tablets check the split view's children; phones check for the messages list or a
     * conversation in either frame.
     */
    public boolean isMainFragmentShown() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (fragment != null) {
                return !fragment.hasNoFragmentWithTag(ChatHeaderFragment.TAG)
                        || !fragment.hasNoFragmentWithTag(ContainerFragment.TAG);
            }
        } else {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (menuFragment instanceof ChatHeaderFragment || contentFragment instanceof ChatHeaderFragment ||
                    contentFragment instanceof ContainerFragment) {
                return true;
            }
        }
        return false;
    }

    /**
     * The web landing page reloads when it is alone on the back stack or on request; a voicemail
     * screen in content is always refreshed.
     */
    public void refreshFragments(boolean refreshWeb) {
        if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            if (menuFragment instanceof PrimaryWebFragment) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 1 || refreshWeb) {
                    ((PrimaryWebFragment) menuFragment).forceRefresh();
                }
            }
        }

        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment instanceof VoiceMailFragment) {
            ((VoiceMailFragment) contentFragment).onRefresh();
        }
    }

    /**
     * The stored value is an ordinal of TargetType: -1 or an out-of-range value gives MESSAGING,
     * and 2 gives TargetType.values()[2].
     */
    public DeploymentModel.TargetType getLandingPageType() {
        DeploymentModel.TargetType type = DeploymentModel.TargetType.MESSAGING;
        int targetNum = PreferenceUtil.getUserInt("landing_page", -1);
        if (targetNum != -1) {
            try {
                type = DeploymentModel.TargetType.values()[targetNum];
            } catch (Exception e) {
                Logger2.logException("HomeScreenActivity", "Error while get landing page", e);
            }
        }
        return type;
    }

    /**
     * Notification and widget settings actions open settings: tablets through the common dialog
     * with id 2006, phones in content_frame unless settings already show, after trimming the back
     * stack to one entry unless the directory is open.
     */
    private void handleSettingsIntent(Intent intent) {
        // go to Settings if needed
        Logger2.logDebug("HomeScreenActivity", "handleSettingIntent");
        if (intent != null && ("notification_settings".equalsIgnoreCase(intent.getAction())
                || "widget_settings".equalsIgnoreCase(intent.getAction()))) {
            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.getInstance().trackEvent("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.getInstance().trackEvent("Settings - Widget", "call control settings - widget");
            }

            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle b = new Bundle();
                b.putInt("fragmentId", 2006);
                b.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFrom());
                showCommonDialog(b);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag(SettingsFragment.TAG) != null) {
                    return;
                }
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);

                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {
                    while (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStackImmediate();
                    }
                }

                SettingsFragment settingsFragment = new SettingsFragment();

                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFrom());
                settingsFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, settingsFragment, SettingsFragment.TAG);
                // The entry has no name, so clearBackStackExceptRoot removes it by id.
                fragmentTransaction.addToBackStack(null);

                if (menuItem != null && menuItem.isActionViewExpanded()) {
                    menuItem.collapseActionView();
                }

                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Walks the fragment tree, telling each added dialog, base fragment and phone-number screen
     * about connectivity, and recurses into child managers.
     */
    private void applyToFragments(FragmentManager fm, boolean enabled) {
        List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f != null) {
                if (f.getActivity() != null && f.isAdded()) {
                    if (f instanceof BaseDialogFragment) {
                        ((BaseDialogFragment) f).setNetworkErrorHidden(enabled);
                    } else if (f instanceof BaseFragment) {
                        ((BaseFragment) f).setActionsEnabled(enabled);
                    } else if (f instanceof PhoneNumberFragment) {
                        ((PhoneNumberFragment) f).setNetworkErrorHidden(enabled);
                    }
                }
                applyToFragments(f.getChildFragmentManager(), enabled);
            }
        }
    }

    /**
     * Signed in with the widget enabled, the widget gets state 1 and the notification shows the
     * sign-in or call-from variant; otherwise the notification preference is cleared, a sign-out
     * notification is set and the widget gets state 2.
     */
    private void updateXsiWidget(Context appContext) {
        // check for XSI widget as well
        if (AppUtils.isXsiSignedIn() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            Logger2.logDebug("HomeScreenActivity", "update XSI Widget");
            AppUtils.updateWidgets(1,
                    CallFeatureWidgetProvider.class);

            AppUtils.updateCallControlNotification(this,
                    !AppUtils.isCallFromEnabled() && !AppUtils.isCallFromRequired() ? "notification_signin" : "notification_signin_call_from");
        } else {
            PreferenceUtil.setUserBoolean("call_control_notification", false);
            AppUtils.updateCallControlNotification(appContext, "notification_signout");
            AppUtils.updateWidgets(2,
                    CallFeatureWidgetProvider.class);
        }
    }

    /**
     * Only pauses audio in a voicemail screen; nothing is reloaded.
     */
    public void refreshListFragment() {
        FragmentManager fm;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fm = getDialogChildFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        if (fm != null) {
            VoiceMailFragment listVmsFragment = (VoiceMailFragment) fm.findFragmentByTag(VoiceMailFragment.TAG);
            if (listVmsFragment != null) {
                listVmsFragment.pauseAudio();
            }
        }
    }

    /**
     * Restores accessibility to the messages list, undoing setAccessibilityUnimportant, and only
     * when an accessibility service is on.
     */
    public void setAccessibilityImportant() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG);
            if (chatHeaderFragment != null && chatHeaderFragment.getView() != null) {
                chatHeaderFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void setAccessibilityUnimportant() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG);
            if (chatHeaderFragment != null && chatHeaderFragment.getView() != null) {
                chatHeaderFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Room type 2 shows only a Join button. Type 1 shows Join or Leave by room availability and
     * membership, and Call by whether the room can be called. The call button is hidden again when
     * the user has no conference call, and the overlay hides when both buttons are gone.
     */
    private void updateRoomButtons() {
        DirectoryEntry dialEntry = ContactsManager.getInstance().getCurrentUser();
        int type = RoomManager.getInstance().getRoomTypeForCall(dialEntry);
        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
        if (type == 2) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(R.string.join_room);
            callRoomButton.setVisibility(View.GONE);
            if (overlayLayout.getVisibility() == View.GONE) {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        } else if (type == 1) {
            if (RoomManager.getInstance().isMyRoomAvailable()) {
                headerText.setVisibility(View.VISIBLE);
            } else {
                headerText.setVisibility(View.GONE);
            }
            if (RoomManager.getInstance().canShowMyRoomForCall(dialEntry)) {
                callRoomButton.setVisibility(View.VISIBLE);
            } else {
                callRoomButton.setVisibility(View.GONE);
            }
            if (AppUtils.isRoomJoinOnly()) {
                callRoomButton.setText(R.string.join_room);
            } else {
                callRoomButton.setText(R.string.call_room);
            }
            if (profileData != null) {
                String chatId = RoomManager.getInstance().getChatId(profileData.getUserId(), profileData.getImpId());
                if (MucManager.getInstance().hasRoom(chatId)) {
                    headerText.setText(R.string.menu_leave_room);
                } else {
                    headerText.setText(R.string.join_room);
                }
            }

            if (!RoomManager.getInstance().isMyRoomAvailable()
                    && !RoomManager.getInstance().canShowMyRoomForCall(dialEntry)) {
                overlayLayout.setVisibility(View.GONE);
            }
        } else {
            headerText.setVisibility(View.GONE);
        }

        DirectoryEntry my = ContactsManager.getInstance().getCurrentUser();

        if (type != 2) {
            if (RoomManager.getInstance().canShowMyRoomForCall(dialEntry)) {
                callRoomButton.setVisibility(View.VISIBLE);
            } else {
                callRoomButton.setVisibility(View.GONE);
            }

            // The call button is also hidden when the user has no conference call and calls are
            // not room-restricted.
            if (my != null && !AppUtils.isCallRoomRestricted() && !RoomManager.getInstance().hasConfCallForCall(my)) {
                callRoomButton.setVisibility(View.GONE);
            }
        }
        if (!AppUtils.isCallRoomRestricted()) {
            callRoomButton.setOnLongClickListener(this);
        }
        if (callRoomButton.getVisibility() == View.GONE && headerText.getVisibility() == View.GONE) {
            overlayLayout.setVisibility(View.GONE);
        } else {
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the split view's manager when one exists; null means no conversation is open.
     */
    public String getSelectedWindowId() {
        FragmentManager fm = getSplitViewFragmentManager();
        if (fm == null) {
            fm = getSupportFragmentManager();
        }

        ContainerFragment containerFragment = (ContainerFragment) fm.findFragmentByTag(ContainerFragment.TAG);

        if(containerFragment != null) {
            MessageBean curMessageBean = containerFragment.getMessage();
            if(curMessageBean != null) {
                return curMessageBean.getWindowId();
            }
        }
        return null;
    }

    /**
     * Case-insensitive match; an empty id is never selected.
     */
    public boolean isSelectedWindow(String windowId) {
        if (!TextUtils.isEmpty(windowId)) {
            return windowId.equalsIgnoreCase(getSelectedWindowId());
        }

        return false;
    }

    public void onCallEnded() {
        Logger2.logDebug("HomeScreenActivity", "ended");
        Logger2.logDebug("AutomaticUpdateCheck", "From - onCallended");
        // checked lets exactly one call end run the upgrade check.
        if (checked) {
            checkAutomaticUpgrade();
            checked = false;
        }
        // Presence and call history are refreshed one second after the call ends.
        handler2.postDelayed(this::refreshPresence2, 1000);
    }

    /**
     * A throttle of 0 fetches again unless a fetch happened within the same millisecond, and the
     * callback refreshes the UI.
     */
    private void refreshPresence2() {
        fetchPresence(0, true);
        refreshCurrentFragment();
    }

    /**
     * Fetches presence when enabled and the last fetch is older than the given time in ms; for
     * example with 10000 a fetch 4 seconds ago is skipped. With update set, the response rebinds
     * the drawer and quietly refreshes the web landing page.
     */
    private void fetchPresence(long time, boolean update) {
        if (AppUtils.isPresenceEnabled()) {
            if (lastPresenceFetchTime == 0 || (System.currentTimeMillis() - lastPresenceFetchTime > time )) {
                Callback<PresenceInfoResponse> presenceCallBack = null;
                if (update) {
                    presenceCallBack = new Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<PresenceInfoResponse> call,
                                               @NonNull Response<PresenceInfoResponse> response) {
                            refreshUiAsync();
                            if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

                                if (fragment instanceof PrimaryWebFragment) {
                                    ((PrimaryWebFragment) fragment).refreshOnPageFocusQuiet();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<PresenceInfoResponse> call, @NonNull Throwable t) {
                        }
                    };
                }

                HttpManager.getInstance().getUserPresence(presenceCallBack);
                lastPresenceFetchTime = System.currentTimeMillis();
            }
        }
    }

    public void refreshVoipMenuAsync(boolean force) {
        rootView.post(() -> updateVoipMenuItem(force));
    }

    /**
     * Skipped during the login launch. The drawer is rebuilt only when forced or when the
     * adapter's VoIP entry disagrees with the VoIP setting.
     */
    private void updateVoipMenuItem(boolean force) {
        if (rootView == null) {
            return;
        }
        if (getIntent().getBooleanExtra("launch_login", false)) {
            return;
        }

        if (menuAdapter != null) {
            LinkRecord adapterLink = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));

            boolean enabled = AppUtils.isVoipEnabled();
            if ((enabled && adapterLink == null) || (!enabled && adapterLink != null) || force) {
                // use common refresh
                Logger2.logDebug("HomeScreenActivity", "VOIP option not listed, update slider menu list");
                updateSliderMenu();
            }
        }
    }

    private boolean callSettingsLoaded;
    private BroadcastReceiver broadcastReceiver;

    /**
     * This method is called to set the overflow button color
     * and set padding for the overflow button
     */
    public void tintOverflowButton() {
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // The listener removes itself only after it has found and tinted the overflow button; when
        // the button is not laid out yet it stays for the next layout pass.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    final ArrayList<View> outViews = new ArrayList<>();
                    decorView.findViewsWithText(outViews,
                            getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty() || outViews.get(0) == null) {
                        return;
                    }
                    if (outViews.get(0) instanceof AppCompatImageView) {
                        AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                                (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(DynamicBranding.getColor(HomeScreenActivity.this, R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);

                    } else if (outViews.get(0) instanceof androidx.appcompat.widget.AppCompatImageButton) {
                        androidx.appcompat.widget.AppCompatImageButton overflow = (androidx.appcompat.widget.AppCompatImageButton) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                                (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(DynamicBranding.getColor(HomeScreenActivity.this, R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                    }

                    ViewTreeObserver obs = decorView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                } catch (Exception ex) {
                    Logger2.logException(TAG, "Error while setting OverflowButtonColor", ex);
                }
            }
        });
    }

    /**
     * Only in full mode with a non-messaging landing page: a pending room that is already selected
     * is cleared, and the messages list opens unless it or a conversation is already showing.
     */
    public void launchRecentJoinedRoom() {
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING
                || !AppUtils.isFullMode()) {
            return;
        }

        String roomId = MucManager.getInstance().getPendingRoom();
        if (isSelectedWindow(roomId)) {
            MucManager.getInstance().setPendingRoom((String) null);
        }

        FragmentManager fm;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            fm = getSplitViewFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        if (fm != null && (fm.findFragmentByTag(ChatHeaderFragment.TAG) != null || fm.findFragmentByTag(ContainerFragment.TAG) != null)) {
            return;
        }

        Logger2.logDebug(TAG, "launch recent joined room");
        showHome();
    }

    /**
     * Checks if a day has passed since last update and
     * runs an upgrade check if it has.
     */
    public void checkAutomaticUpgrade() {
        if (!AppUtils.isUpdateRequired()) {
            return;
        }

        long updateTime = PreferenceUtil.getAutomaticUpdateTimestamp();

        // A timestamp of 0 means no update check has been scheduled.
        if (updateTime == 0) {
            return;
        }
        // After more than 24 hours the UCaaS config is fetched again before the activation check;
        // otherwise the check uses the current config. Results are only logged.
        if (System.currentTimeMillis() - updateTime > 24 * 60 * 60 * 1000) {
            UCaaSManager.getInstance().fetchUcaasConfig()
                    .toFlowable(BackpressureStrategy.LATEST)
                    .flatMap(config -> runUpgradeCheck(config))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(HomeScreenActivity::logUpgradeCompleted, HomeScreenActivity::logUpgradeFailed);
        } else {
            appController.checkActivationStatus(this)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(HomeScreenActivity::logUpgradeCompleted, HomeScreenActivity::logUpgradeFailed);
        }
    }

    /**
     * The fetched config is stored in ActivationManager before the activation check runs.
     */
    private Publisher<Boolean> runUpgradeCheck(ConfigDetailsBean config) throws Exception {
        ActivationManager.setConfig(config);
        return appController.checkActivationStatus(this);
    }

    private static void logUpgradeCompleted(Boolean check) throws Exception {
        Logger2.logDebug(TAG, "Automatic upgrade check is completed");
    }

    private static void logUpgradeFailed(Throwable ex) throws Exception {
        Logger2.logDebug(TAG, "Automatic upgrade check failed");
    }

    /**
     * A message from or to the user's own id gives the "my room" title; others use the contact's
     * display name, or the raw id, in the "others room" format.
     */
    private String getConversationTitle(MessageBean messageBean) {

        String userId = (messageBean.isSender()) ? messageBean.getTo() : messageBean.getFrom();

        if (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
            return getResources().getString(R.string.my_room);
        }

        Contact2 contact = null;
        if (!TextUtils.isEmpty(userId)) {
            contact = ContactsManager.getInstance().findContactByImpId(userId);
        }

        String displayName = contact != null ? AppUtils.getDbDefaultDisplayName(contact) : null;
        if (TextUtils.isEmpty(displayName)) {
            displayName = userId;
        }
        return String.format(getString(R.string.others_room), displayName);
    }

    private String getMessageWindowId(MessageBean messageBean) {
        // The room chat id of the other party is preferred, with the message's window id as
        // fallback.
        String userId = (AppUtils.isOwnMessage(messageBean)) ? messageBean.getTo() : messageBean.getFrom();
        String chatid = RoomManager.getInstance().getChatId(null, userId);
        return chatid == null ? messageBean.getWindowId() : chatid;
    }

    private void showParticipantsFragment(final String roomId, final String toolbartitle) {

        Logger2.logDebug(TAG, "Launching Participants Fragment");

        ParticipantsDialogFragment participantsFragment = new ParticipantsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("roomId", roomId);
        arguments.putString("toolbartitle", toolbartitle);
        arguments.putBoolean("ShowSticky", true);
        participantsFragment.setArguments(arguments);
        // Dismissing the dialog hides any progress dialog left over from the search.
        participantsFragment.setDismissListener(dialog -> onDialogDismissed(dialog));

        getDialogQueue().showDialog(participantsFragment, ParticipantsDialogFragment.TAG);
    }

    private static void onDialogDismissed(DialogInterface dialog) {
        AppUtils.hideProgressDialog();
    }

    /**
     * This method is used to show the conference participant screen
     *
     * @param participantDetails - List of participant
     */
    public void showConferenceParticipants(Vector<DirectoryEntry> participantDetails) {

        Bundle arguments = new Bundle();
        arguments.putSerializable("participantlist", participantDetails);
        if (getResources().getBoolean(R.bool.isTablet)) {
            //If it is in tablet mode launch the conference participant dialog
            arguments.putInt("fragmentId", 2012);
            showCommonDialog(arguments);
        } else {
            //else launch the participant fragment from that activity
            CallingModuleManager.getInstance().dismissCallDialogs();
            showConferenceParticipantsFragment(arguments, null);
        }
    }

    /**
     * This method is used to launch the conference participant's fragment using the provided FragmentManager
     *
     * @param arguments - list of participants
     * @param fm        - FragmentManager
     */
    public void showConferenceParticipantsFragment(Bundle arguments, FragmentManager fm) {
        Logger2.logVerbose(TAG, "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment conferenceFragment = new ConferenceParticipantsFragment();
        conferenceFragment.setArguments(arguments);

        FragmentTransaction transaction;
        if (fm == null) {
            transaction = getSupportFragmentManager()
                    .beginTransaction();
        } else {
            transaction = fm.beginTransaction();
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, conferenceFragment, ConferenceParticipantsFragment.TAG)
                .addToBackStack(ConferenceParticipantsFragment.TAG)
                .commitAllowingStateLoss();

    }

    /**
     * Refresh current fragment
     */
    public void refreshCurrentFragment() {
        Fragment fragment = null;
        // Recent calls as landing page is found in menu_frame; otherwise the list is searched in
        // the tablet dialog or the phone's content frame.
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

        } else {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                FragmentManager fm = getDialogChildFragmentManager();
                if (fm != null) {
                    fragment = fm.findFragmentByTag(CallHistoryFragment.TAG);
                }
            } else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }

        if (fragment != null && fragment instanceof CallHistoryFragment) {
            CallHistoryFragment fragment2 = (CallHistoryFragment) fragment;
            fragment2.onRefresh();
        }

    }

    /**
     * This method is used to check whether the common dialog is showing or not
     *
     * @return true if it is not showing
     */
    public boolean isNoDialogShowing() {
        // True when no common dialog exists, it has no Dialog, or the Dialog is hidden.
        CommonDialogFragment dialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (dialogFragment == null || dialogFragment.getDialog() == null
                || !dialogFragment.getDialog().isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Unregisters the receiver first, so registering twice leaves one local registration and one
     * list entry.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger2.logDebug(TAG, "Added " + receiver.getClass().getName());
        unregisterLocalReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger2.logDebug(TAG, "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger2.logException(TAG, "Error while unregister local receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    /**
     * Same pattern for context-registered receivers; both kinds share the one tracking list.
     */
    private void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger2.logDebug(TAG, "Added " + receiver.getClass().getName());
        unregisterGlobalReceiver(receiver);
        registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void unregisterGlobalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger2.logDebug(TAG, "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger2.logException(TAG, "Error while unregister receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    /**
     * Slot 0 is the header and is ignored, as are hidden rows and the apps divider. The use-VoIP
     * row toggles the calling mode instead of navigating; other rows close the drawer and open
     * through the tablet common dialog when allowed, else onMenuAction.
     */
    @Override
    public void onMenuItemClicked(int slot) {

        View view = recyclerView.getChildAt(slot);
        if (slot == 0) {
            return;
        }

        if (slot != RecyclerView.NO_POSITION) {
            LinkRecord link = menuItems.get(slot);
            LinkRecord clickedLink = menuItems.get(slot);
            if (!clickedLink.isVisible()) {
                return;
            }

            if (clickedLink.getKey() == getResources().getInteger(R.integer.menu_use_voip)) {
                if (dataManager != null) {
                    // The new state is the opposite of the row's current switch state.
                    dataManager.setOutgoingCallOption(link, !link.isActive());
                    return;
                }

                View slideSwitch = view.findViewById(R.id.slideswitch);
                if (null != slideSwitch) {
                    Rect rect = new Rect();
                    slideSwitch.getHitRect(rect);
                    return;
                }
            }

            if (clickedLink.getKey() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                return;
            }

            drawerLayout.closeDrawers();

            if (slot < 0) {
                return;
            }
            int fragmentID = menuItems.get(slot).getKey();

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            if (isTablet && isMenuItemAllowed(fragmentID)) {
                Bundle data = new Bundle();
                data.putInt("fragmentId", fragmentID);
                data.putInt("position", slot);

                showCommonDialog(data);
            } else {
                onMenuAction(slot, fragmentID, null, null);
            }
        }
    }

    /**
     * This method is used to set the selected menu item position
     *
     * @param position - Selected item position
     */
    public void setSelectedPosition(int position) {
        // The position is stored in badgeCount, the field getSelectedPosition reads.
        this.badgeCount = position;
    }

    /**
     * This method is used to get the previous selected menu item position
     *
     * @return - previous selected menu item position
     */
    public int getSelectedPosition() {
        return badgeCount;
    }

    /**
     * Refresh recent calls fragment
     */
    public void refreshRecentCalls() {

        // Only the recent-calls landing page has options to refresh.
        if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS) {
            return;
        }
        CallHistoryFragment callHistoryFragment =
                (CallHistoryFragment) getSupportFragmentManager()
                        .findFragmentByTag(CallHistoryFragment.TAG);
        if (null != callHistoryFragment)
            callHistoryFragment.refreshOptionsMenu();
    }

    /**
     * This method is used to get google client object
     *
     * @return GoogleApiClient
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Clearing the recycled view pool makes the adapter build fresh row views, so layout
     * differences between rows, such as switches and dividers, are rebuilt.
     */
    private void refreshPresence() {

        if (menuAdapter != null) {
            Logger2.logVerbose(TAG, "Updating the presence");
            recyclerView.getRecycledViewPool().clear();
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method is to handle the condition for navigating to the respective screen based on the intent
     */
    private void handleLaunchIntent() {

        // A stored callIntent2 opens the anywhere screen, and launchAnywhere clears it.
        if (callIntent2 != null) {
            launchAnywhere();
        }
    }

    private void updatePhoneNumberFragment(FragmentManager fm) {
        PhoneNumberFragment phoneNumberFragment = (PhoneNumberFragment) fm.
                findFragmentByTag("PhoneNumberFragment");
        // Rebinds the phone-number screen's views after the layout was recreated.
        if (phoneNumberFragment != null && phoneNumberFragment.getView() != null) {
            phoneNumberFragment.initViews(phoneNumberFragment.getView());
        }
    }

    private static void ignoreResult(Object r) throws Exception {
        //ignore
    }

    @Override
    public void onStateChanged() {

    }

    /**
     * Context items already carry the click listener set in onCreateContextMenu, so this only
     * reports an item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    /** Home screen hooks held by {@link #delegate}; no member is called yet. */
    interface HomeScreenDelegate {
    }

    /**
     * One observer for two sources, told apart by the URI string: call-settings completion, the
     * contacts provider, and vCard or room-list updates. launchIntent is cleared in finally after
     * every change, including contact changes.
     */
    class CallSettingsObserver extends ContentObserver {
        CallSettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // Completion is one-shot: settings are marked loaded, the parked deep link
                // replays, the observer leaves CallSettingsManager, and the VoIP switch is synced.
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    callSettingsLoaded = true;
                    AppUtils.hideProgressDialog();
                    handleDeepLink(launchIntent != null ? launchIntent : getIntent());
                    CallSettingsManager.getInstance().unregisterObserver(callSettingsObserver);

                    LinkRecord l = new LinkRecord(getResources().
                            getInteger(R.integer.menu_use_voip), 0, 0);

                    int index = menuItems.indexOf(l);
                    if (index != -1) {
                        LinkRecord link = menuItems.get(index);
                        boolean state = CallingModuleManager.getInstance().isVoipEnabled()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        if (link.isActive() != state) {
                            link.setActive(state);
                            refreshPresence();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactNameCache.getInstance().refreshAsync();
                } else if (uri.toString().equals(getString(R.string.vcardupdate)) || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    if (HomeScreenActivity.this.menuAdapter != null) {
                        updateRoomButtons();
                        refreshPresence();
                    }
                }

            } catch (Exception ex) {
                Logger2.logException(TAG, ex.getMessage(), ex);
            } finally {
                launchIntent = null;
            }
        }
    }

    /**
     * Drives the use-VoIP switch; the switch's tag holds its row position in menuItems.
     */
    public class SlideSwitchListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * This method is called when the slide switch is turned on
         */
        public void onSlideSwitchOn(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            setOutgoingCallOption(menuItems.get(position), true);
        }

        /**
         * This method is called when the slide switch is turned off
         */
        public void onSlideSwitchOff(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            setOutgoingCallOption(menuItems.get(position), false);
        }

        /**
         * Shows a progress dialog, applies the option on the controller's background scheduler,
         * and updates the row on the main thread.
         */
        private void setOutgoingCallOption(LinkRecord link, boolean enable) {
            AppUtils.showProgressDialog(HomeScreenActivity.this, "");
            Single.create((SingleOnSubscribe<Object>) emitter -> applyOutgoingCallOption(enable, link, emitter))
                    .subscribeOn(appController.backgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Object>) o -> onOutgoingCallOptionApplied(o));
        }

        /**
         * Turning VoIP on remembers the current option and sets option 3; turning it off restores
         * the remembered one, with the default calling mode as fallback. For example, from option
         * 1 on stores 1, and off restores 1. Feature 207 is then pushed and the switch set from
         * the resulting state.
         */
        private void applyOutgoingCallOption(boolean enable, LinkRecord link, SingleEmitter<Object> emitter) throws Exception {
            int callingMode;
            if (enable) {
                PreferenceUtil.setUserInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                callingMode = 3;
            } else {
                int oldMode = CallSettingsManager.getInstance().getDefaultCallingMode();
                callingMode = PreferenceUtil.getUserInt("lastOutgoingCallOption", oldMode);
            }
            AppUtils.setOutgoingCallOption2(callingMode);
            CallingModuleManager.getInstance().refreshActiveCalls();
            CallSettingsManager.Feature f = CallSettingsManager.getInstance().
                    getFeature(207);
            CallSettingsManager.getInstance().startFeatureUpdate(f);

            if (!enable) {
                CallSettingsManager.getInstance().rememberOutgoingOption(3);
            }

            boolean state = CallingModuleManager.getInstance().isVoipEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            Logger2.logDebug(TAG, "Outgoing Call Option :" + state);
            link.setActive(state);
            emitter.onSuccess(true);
        }

        /**
         * Only the VoIP row is redrawn before the progress dialog is hidden.
         */
        private void onOutgoingCallOptionApplied(Object i) throws Exception {
            int position = menuAdapter.indexOfItemId(getResources().getInteger(R.integer.menu_use_voip));
            menuAdapter.notifyItemChanged(position);
            AppUtils.hideProgressDialog();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSlideSwitchOn(buttonView);
            } else {
                onSlideSwitchOff(buttonView);
            }
        }
    }

    /**
     * This class is used to get the Network state update.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Connected: retries a fast login left pending by status 101, hides the offline bar,
         * clears the network error notification and resets DNS visits. Disconnected: shows the
         * bar. Either way fragments get the state and the drawer rebinds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger2.logDebug(TAG, "Received message during network state change");
            ConnectivityHelper.getInstance();

            boolean connected = false;
            NetworkInfo networkInfo = ConnectivityHelper.getConnectedNetworkInfo(context);
            if (networkInfo != null && networkInfo.isConnected()) {
                Logger2.logDebug(TAG, "Connected to the network" + ", Connected to " + (ConnectivityHelper.getInstance().isOnWifi(context) ? "Wifi" : "Mobile") + " Network");
                connected = true;
                int loginStatus = PreferenceUtil.getUserInt("LOGIN_STATUS", -1);
                if (loginStatus == 101) {
                    // The credential stream is read on the controller's background scheduler;
                    // doFastLogin2 moves its own result handling to the main thread.
                    appController.getXsiSessionStream()
                            .flatMap(session -> fastLogin(session))
                            .subscribeOn(appController.backgroundScheduler())
                            .subscribe(value -> logFastLoginAttempt(value), ex -> onFastLoginFailed(ex));
                }
                contentLayout.setVisibility(View.GONE);
                SystemNotificationManager.getInstance().clearNetworkErrorNotification();
                DnsResolver.resetVisits();

            } else {
                contentLayout.setVisibility(View.VISIBLE);
            }
            applyToFragments(getSupportFragmentManager(), connected);
            refreshPresence();
        }

        private ObservableSource<Boolean> fastLogin(XsiCredentials session) throws Exception {
            doFastLogin2(session);
            return Observable.just(true);
        }

        private void logFastLoginAttempt(Boolean value) throws Exception {
            Logger2.logDebug(TAG, "Trying to do fastlogin.");
        }

        /**
         * A stream error clears data and returns to the login screen, as onLoginFailed does.
         */
        private void onFastLoginFailed(Throwable ex) throws Exception {
            Logger2.logVerbose(TAG, "Either username or password is empty," +
                    "so launching the LoginActivity");
            cleanUpData();
            SessionManager.getInstance().startLogin(HomeScreenActivity.this);
            finish();
        }
    }
}
