/*
 * Holds the XSI session state for the app in one lazily created singleton. That state is one
 * XsiClient request manager plus cached BroadWorks version, user profile, account call settings,
 * credentials, FAC codes and device list. Most server calls are wrapped as RxJava sources whose
 * emitter methods call the client synchronously, push one value and complete, so the subscriber
 * picks the thread. setAppContext must run before getInstance returns anything, and most emitters
 * expect the client to exist already, created by getRequestManager or by ensureRequestManager from
 * stored preferences. A static map links bridge or conference ids to owner numbers until reset
 * clears it; dialing options are derived from config details or branding resources.
 */
package org.belrito.iris.call;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.http.DigestAuthenticator;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.Callback2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureFlags;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.core.ServiceMap;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.ServiceUpdate;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VersionInfo2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.call.DialEntry;
import com.belrito.android.xsilibrary.call.EndpointRef;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.xsicore.XsiManager;
import com.google.gson.Gson;
import com.voicemanagercloud.app.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Retrofit;

/**
 * Every instance field is mutable session state read and written from whatever thread runs an
 * emitter or a background disconnect. The constructor is private, so the only instance is the one
 * setAppContext creates.
 */
public class XsiSessionManager {

    private static final String TAG = "XSIManager";
    /**
     * Stays null until setAppContext runs; getInstance hands out this value as it is.
     */
    private static XsiSessionManager instance = null;
    /**
     * Static so that static helpers such as getErrorMessage and the logout listener can resolve
     * strings and send broadcasts without an instance.
     */
    private static Context appContext = null;
    /**
     * Maps a bridge, conference or user id to an owner number or display value. It is filled by
     * cacheBridgeId, lookupDisplayName and putBridgeId, read by getBridgeId, and emptied by reset.
     */
    private static HashMap<String, String> bridgeIdCache = new HashMap<>();
    /**
     * Created lazily by getRequestManager; set back to null by disconnect, disconnectNow,
     * resetSession and reset(true), after which the next getRequestManager call builds a new
     * client.
     */
    private XsiClient requestManager;
    /**
     * Filled by emitVersion from stored JSON or by fetchVersion from the server; cleared whenever
     * the client is dropped.
     */
    private VersionInfo2 versionInfo;
    private UserProfileData userProfile;
    private CallSettingsData accountInfo;
    private XsiCredentials credentials;
    private ServiceMap facCode;
    private List<ServiceSetting> deviceList;
    private String userIdentity;
    /**
     * Keys built by joinKey for endpoint creations already tried, so resolveEndpoint does not call
     * createEndpoint twice for the same resource and URI until a registration clears the list.
     */
    private List<String> lookupKeys;
    /**
     * A value of 1 or 2 makes isBusy true, which makes ensureRequestManager skip client creation;
     * disconnectNow sets 2 for a UTouch disconnect.
     */
    private int connectionState = 0;
    /**
     * Set by setConfigDetails, parsed on demand from the CONFIG_DATA preference by
     * applyDialingOptions, and cleared by reset.
     */
    private ConfigDetailsBean configDetails;

    /**
     * Built by buildHubClient during observeHubToken; requestHubToken returns without emitting
     * while it is null.
     */
    private HubRestInterface hubInterface;
    /**
     * Created on first use by ensureExecutor and reused for every hub token request after that.
     */
    private ExecutorService executor;

    private XsiSessionManager() {
    }

    /**
     * Creates the singleton on the first call only, but replaces the stored context on every call.
     */
    public static void setAppContext(Context context) {
        if (instance == null) {
            instance = new XsiSessionManager();
        }
        appContext = context;
    }

    public static XsiSessionManager getInstance() {
        return instance;
    }

    /**
     * The credentials argument is used only when no client exists yet; an existing client is
     * returned unchanged even for different credentials. To switch accounts, a caller drops the
     * old client first with resetSession or reset(true). The logout listener is attached to every
     * new client.
     */
    public XsiClient getRequestManager(XsiCredentials credentials) {
        if (requestManager == null) {
            Logger2.logDebug(TAG, "Create XsiRequestManager");
            requestManager = new XsiClient(appContext, credentials, createLogoutListener(), AppUtils.getUserAgent());
        }
        return requestManager;
    }

    /**
     * Tears down the current client. On the main thread the work moves to a new thread so the
     * network call does not block the UI; on any other thread it runs inline before returning.
     */
    public void disconnect() {
        if (requestManager != null) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger2.logDebug(TAG, "Disconnect XsiRequestManager");
                        requestManager.disconnect();
                    } catch (Exception e) {
                        Logger2.logException(TAG, e.getMessage(), e);
                    }
                    // The field is cleared even when disconnect threw, so the next
                    // getRequestManager call always builds a fresh client. On the main-thread path
                    // this happens only once the background thread finishes.
                    requestManager = null;
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(action).start();
            } else {
                action.run();
            }
        }
    }

    /**
     * reset(false) runs at once on the calling thread and clears profile, credentials, config and
     * caches. It leaves the client and version in place so the background disconnectNow can still
     * reach the client and clear both fields itself.
     */
    public void disconnectAsync(final boolean isUTouch) {
        if (requestManager != null) {
            new Thread(() -> disconnectNow(isUTouch)).start();
        }
        reset(false);
    }

    /**
     * Reads the client field when the thread runs, so it needs the field still set at that moment.
     * Any exception from disconnect is logged, and the fields are cleared anyway.
     */
    private void disconnectNow(final boolean isUTouch) {
        try {
            Logger2.logDebug(TAG, "Disconnect XsiRequestManager");
            requestManager.disconnect();
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        requestManager = null;
        versionInfo = null;
        if (isUTouch) {
            // After a UTouch disconnect the state becomes 2, so isBusy reports true and
            // ensureRequestManager stops rebuilding a client from preferences.
            setConnectionState(2);
        }
    }

    /**
     * With initListener true the client and version are also dropped, without calling disconnect
     * on the client. setAccountInfo ignores null, so the call below leaves the account info field
     * as it was.
     */
    public void reset(boolean initListener) {
        if (initListener) {
            requestManager = null;
            versionInfo = null;
        }
        // Going through the setter also pushes null on to CallingModuleManager, so the calling
        // module loses the old profile too.
        setUserProfile(null);
        setCredentials(null);
        setAccountInfo((CallSettingsData) null);
        configDetails = null;
        userIdentity = null;
        facCode = null;
        deviceList = null;
        // The map is static, so clearing it affects every caller of getBridgeId at once.
        bridgeIdCache.clear();
    }

    /** Drops the request manager bound to the old XSI root; the credentials stay for the next one. */
    public void resetSession() {
        if (requestManager != null) {
            // The old client is captured in a local so the background thread disconnects that
            // client even though the field is set to null right below, before the thread runs.
            final XsiClient client = requestManager;
            new Thread(client::disconnect).start();
        }
        requestManager = null;
        versionInfo = null;
    }

    /** Signs in to XSI with the current request manager: BroadWorks version, then the user profile. */
    public void login() {
        // The profile request is chained after the version request, so it starts only once the
        // version has been fetched and stored. Both steps use the current client and credentials.
        // Errors are only logged; on success setUserProfile stores the profile and starts the
        // profile contact lookup.
        observeVersion(false)
                .flatMap(version -> observeProfile(false))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(profile -> setUserProfile((UserProfileData) profile.getValue()),
                        error -> Logger2.logException(TAG, "Xsi login failed", error));
    }

    /**
     * Resolves the localized text first, then prefixes the code for any code outside the six
     * listed. For example, code 6004 with resolved text T returns " 6004\nT", and an unmapped code
     * 500 with a null default returns " 500.". Code -1 returns the network error text with no code
     * added.
     */
    public static String getErrorMessage(String defaultMessage, int errorCode) {
        String message = resolveErrorText(appContext, defaultMessage, errorCode);

        Logger2.logDebug(TAG, message + " - Error code: " + errorCode);
        switch (errorCode) {
            case -5:
            case -4:
            case -2:
            case -1:
            case 1:
            case 4:
                break;
            default:
                String suffix = " " + errorCode;
                if (message != null) {
                    message = suffix + "\n" + message;
                } else {
                    message = suffix + ".";
                }
        }
        return message;
    }

    /**
     * Each mapped code replaces the passed message with a localized string. Any other code returns
     * the passed default unchanged, which may be null.
     */
    private static String resolveErrorText(Context context, String message, int errorCode) {
        switch (errorCode) {
            case -1:
                message = context.getString(R.string.networkerror);
                break;
            case -2:
                message = context.getString(R.string.invalidpassword);
                break;
            case 1:
                message = context.getString(R.string.invalid_server_host);
                break;
            case 4:
                message = context.getString(R.string.invalid_server_path);
                break;
            case 6004:
                message = context.getString(R.string.bw_error_6004);
                break;
            case -4:
                // The resource is a format string filled with the app name, then parsed as HTML
                // and turned back into plain text, so any markup in it is dropped.
                message = Html.fromHtml(String.format(context.getString(R.string.bw_error_configuration_not_assigned), context.getString(R.string.app_name))).toString();
                break;
            case -5:
                message = context.getString(R.string.xsi_forced_signout_dialog_onaccountdisabled);
                break;
            case 111020:
                message = context.getString(R.string.bw_error_111020);
                break;
            case 111021:
                message = context.getString(R.string.bw_error_111021);
                break;
            case 111022:
                message = context.getString(R.string.bw_error_111022);
                break;
            case 111023:
                message = context.getString(R.string.bw_error_111023);
                break;
            case 111024:
                message = context.getString(R.string.bw_error_111024);
                break;
            case 111025:
                message = context.getString(R.string.bw_error_111025);
                break;
        }
        return message;
    }

    public VersionInfo2 getVersionInfo() {
        return this.versionInfo;
    }

    /**
     * A missing version counts as below 20.
     */
    public boolean isVersionAtLeast20() {
        return this.versionInfo != null && this.versionInfo.getMajor() >= 20;
    }

    public String getDeviceId() {
        // The phone number preference is read with a null default, so this returns null when no
        // number is stored.
        return PreferenceUtil.getUserPhoneNumber(null);
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    /**
     * The field is assigned before anything else, because fetchProfileContact reads the profile
     * back through getInstance on a background thread. A null profile still reaches
     * CallingModuleManager but skips the number preference and the contact lookup.
     */
    public void setUserProfile(UserProfileData userProfileData) {
        this.userProfile = userProfileData;
        if (userProfileData != null) {
            Logger2.logDebug(TAG, "User Profile Data:" + userProfileData.getName());
            Logger2.logDebug(TAG, "User Profile Data:" + userProfileData.getImpId());
            Logger2.logDebug(TAG, "User Profile Data:" + userProfileData.getEmailAddress());
            Logger2.logDebug(TAG, "User Profile Data:" + userProfileData.getFirstName());
        } else {
            Logger2.logDebug(TAG, "User Profile Data is null");
        }
        CallingModuleManager.getInstance().setUserProfile(userProfileData);

        if (userProfileData != null) {
            String phoneNumber = userProfileData.getOwnPhoneNumber();
            // When the profile has no own phone number, the extension is stored as the business
            // number instead.
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = userProfileData.getExtension();
            }
            PreferenceUtil.setUserString("KEY_CALL_FROM_BUSINESS_NUMBER", phoneNumber);
            fetchProfileContact();
        }
    }

    /**
     * Only fills an empty field. The stored settings come from what emitAccountInfo saved after
     * its last successful fetch.
     */
    public void loadAccountInfo() {
        if (accountInfo == null) {
            CallSettingsData callSetting = AppPreferences.getStoredCallSettings();
            if (callSetting != null) {
                getInstance().setAccountInfo(callSetting);
            }
        }
    }

    /**
     * Null is ignored and leaves the current value in place. Otherwise the CallSettingsManager
     * feature set is cleared before being initialised again for the new account info.
     */
    public void setAccountInfo(CallSettingsData accountInfo) {
        if (accountInfo == null) {
            return;
        }

        this.accountInfo = accountInfo;
        CallSettingsManager.getInstance().clearFeatures();
        CallSettingsManager.getInstance().initFeatures();
    }

    /**
     * getRequestManager does not set the version on a new client, so this copies the cached
     * version on to the client; it does nothing if either is missing.
     */
    public void pushVersionInfo() {
        if (requestManager != null && versionInfo != null) {
            requestManager.setBroadWorksVersion(versionInfo);
        }
    }

    /**
     * A UTouch sign-in reads the version from memory or stored JSON without a network call, while
     * any other sign-in fetches it from the server through the client.
     */
    public Flowable<AppUtils.OptionalValue<VersionInfo2>> observeVersion(boolean isUtouchSignIn) {
        if (isUtouchSignIn) {
            return Flowable.create(e -> emitVersion(e), BackpressureStrategy.BUFFER);
        } else {
            return Flowable.create(XsiSessionManager.this::fetchVersion, BackpressureStrategy.LATEST);
        }
    }

    /**
     * When nothing is in memory, the version is rebuilt from the BWKS_VERSION_DATA JSON that
     * fetchVersion saved, then pushed to CallSettings and to the client if there is one. It emits
     * whatever versionInfo then holds, which stays null when nothing was stored.
     */
    private void emitVersion(FlowableEmitter<AppUtils.OptionalValue<VersionInfo2>> emitter) throws Exception {
        if (versionInfo == null) {
            String versionJson = PreferenceUtil.getUserString("BWKS_VERSION_DATA", null);

            if (!TextUtils.isEmpty(versionJson)) {
                VersionInfo2 versionInfo2 = new VersionInfo2(versionJson, new ArrayList<>());
                CallSettings.getInstance().setBroadWorksVersion(versionInfo2);
                versionInfo = versionInfo2;

                if (requestManager != null) {
                    requestManager.setBroadWorksVersion(versionInfo2);
                }
            }
        }
        emitter.onNext(AppUtils.OptionalValue.of(versionInfo));
        emitter.onComplete();
    }

    /**
     * Needs both the client and the credentials set. A null in either throws inside the try and
     * reaches the subscriber through onError. The user preferences for the username are loaded
     * before the version string is written, and the string is what emitVersion later parses.
     */
    private void fetchVersion(FlowableEmitter<AppUtils.OptionalValue<VersionInfo2>> emitter) throws Exception {
        try {
            VersionInfo2 versionInfo2 = requestManager.fetchBroadWorksVersion();
            versionInfo = versionInfo2;
            CallSettings.getInstance().setBroadWorksVersion(versionInfo2);
            PreferenceUtil.getInstance().loadUserPreferences(credentials.getUsername());
            PreferenceUtil.setUserString("BWKS_VERSION_DATA", versionInfo2.toString());
            emitter.onNext(AppUtils.OptionalValue.of(versionInfo2));
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    public Flowable<AppUtils.OptionalValue<UserProfileData>> observeProfile(boolean readFromCache) {
        return Flowable.create(e -> emitProfile(readFromCache, e), BackpressureStrategy.BUFFER);
    }

    /**
     * With readFromCache it uses the in-memory profile, or else parses the PROFILE_DATA JSON. It
     * falls back to the server when both are missing or the parse fails. A server fetch keeps the
     * previous impId when the new profile has none and caches the JSON.
     */
    private void emitProfile(boolean readFromCache, FlowableEmitter<AppUtils.OptionalValue<UserProfileData>> emitter) throws Exception {
        try {
            UserProfileData data = null;
            if (readFromCache) {
                if (userProfile == null) {
                    Logger2.logDebug(TAG, "Get stored profile data");
                    try {
                        String dataJson = PreferenceUtil.getUserString("PROFILE_DATA", null);
                        if (!TextUtils.isEmpty(dataJson)) {
                            data = new Gson().fromJson(dataJson, UserProfileData.class);
                        }
                    } catch (Exception e) {
                        Logger2.logException(TAG, "Error unable to convert json to UserProfileData", e);
                    }
                } else {
                    data = userProfile;
                }
            }
            if (data == null) {
                data = requestManager.fetchUserProfile();

                if (TextUtils.isEmpty(data.getImpId()) && userProfile != null) {
                    data.setImpId(userProfile.getImpId());
                }

                // Serialized before the expiry override below, so the cached JSON keeps the server
                // value for password expiry.
                String dataJson = new Gson().toJson(data);

                PreferenceUtil.getInstance().loadUserPreferences(credentials.getUsername());
                PreferenceUtil.setUserString("PROFILE_DATA", dataJson);
                long daysToExpire = PreferenceUtil.getInstance().getPasswordDialogTime(credentials.getUsername());
                // When the stored dialog time is non-zero and below 60000, the expiry days become
                // Integer.MAX_VALUE as a string. For example, 0 or 70000 leave the server value,
                // and 30000 gives "2147483647".
                if ((daysToExpire != 0) && (daysToExpire < 60000)) {
                    data.setPasswordExpiresDays(String.valueOf(Integer.MAX_VALUE));
                }
            }
            emitter.onNext(AppUtils.OptionalValue.of(data));
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /** Drops the cached device list so that the device profile is looked up afresh. */
    public void prepareDeviceProfile() {
        deviceList = null;
    }

    public Flowable<AppUtils.OptionalValue<ServiceSetting>> observeDeviceList() {
        return Flowable.create(this::emitDeviceList, BackpressureStrategy.LATEST);
    }

    /**
     * Fetches and caches the full device list, then emits the first device whose state starts with
     * the device-type string for tablet or phone, compared in lower case. If none matches it emits
     * an empty value. An exception from the fetch is passed to onError by Flowable.create.
     */
    private void emitDeviceList(FlowableEmitter<AppUtils.OptionalValue<ServiceSetting>> emitter) throws Exception {
        deviceList = requestManager.fetchDevices();

        int deviceType;
        boolean isTablet = appContext.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            deviceType = R.string.device_type_connect_tablet;
        } else {
            deviceType = R.string.device_type_connect_mobile;
        }
        boolean equal = false;
        for (ServiceSetting item : deviceList) {
            if (item.getState().toLowerCase().startsWith(appContext.getString(deviceType).toLowerCase())) {
                equal = true;
                emitter.onNext(AppUtils.OptionalValue.of(item));
                break;
            }
        }
        if (!equal) {
            emitter.onNext(AppUtils.OptionalValue.empty());
        }
        emitter.onComplete();
    }

    /**
     * The lookup runs on the io scheduler and the result is observed on the main thread, where it
     * is only logged.
     */
    public void fetchProfileContact() {
        Observable.create(XsiSessionManager::loadProfileContact)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(XsiSessionManager::onProfileContactFetched, XsiSessionManager::onProfileContactFailed);
    }

    /**
     * Finds the user's own directory entry in three steps: an enterprise search by impId, or by
     * user id when impId is empty; then a lookup by user id; then the user that ContactsManager
     * already holds. A found entry becomes the current user and is saved as a database contact
     * with its groups.
     */
    private static void loadProfileContact(ObservableEmitter<Contact2> emitter) throws Exception {
        Contact2 profileContact = null;
        try {
            UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
            if (userProfile != null) {
                String userId;
                DirectoryEntry rosterEntry = null;

                if (!TextUtils.isEmpty(userProfile.getImpId())) {
                    userId = userProfile.getImpId();
                } else {
                    userId = userProfile.getUserId();
                }

                if (!TextUtils.isEmpty(userId)) {
                    rosterEntry = XsiSessionManager.getInstance().lookupEnterpriseContact(userId);
                }

                // Runs after a failed first lookup, so when the profile had no impId the same user
                // id is tried again, this time through lookupContactByUserId.
                if (rosterEntry == null) {
                    userId = userProfile.getUserId();
                    if (!TextUtils.isEmpty(userId)) {
                        rosterEntry = XsiSessionManager.getInstance().lookupContactByUserId(userId);
                    }
                }

                if (rosterEntry == null) {
                    // With the held user as the entry, the id given to the contact becomes that
                    // entry's impId, or its id when impId is empty.
                    rosterEntry = ContactsManager.getInstance().getOwnUser();

                    if (rosterEntry != null) {
                        userId = TextUtils.isEmpty(rosterEntry.getImpId()) ? rosterEntry.getId() : rosterEntry.getImpId();
                    }
                }

                if (rosterEntry != null) {
                    ContactsManager.getInstance().setCurrentUser(rosterEntry);
                    // The entry is cloned before setId, so the object just stored as current user
                    // keeps its own id.
                    rosterEntry = (DirectoryEntry) rosterEntry.clone();
                    rosterEntry.setId(userId);
                    profileContact = ContactsManager.getInstance().toDbContact(rosterEntry);

                    ContactsManager.getInstance().cacheContact(profileContact, rosterEntry.getId());
                    ContactsManager.getInstance().loadGroups(profileContact);
                }
            }
            emitter.onNext(profileContact);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
            Logger2.logException("AppInitializer", e.getMessage(), e);
        }
    }

    private static void onProfileContactFetched(Object obj) throws Exception {
        Logger2.logDebug(TAG, "Profile contact fetched");
    }

    private static void onProfileContactFailed(Throwable throwable) throws Exception {
        Logger2.logException(TAG, "Error while fetching profile contact", throwable);
    }


    public Flowable<HashMap<String, String>> observeVoiceMail() {
        return Flowable.create(this::emitVoiceMail, BackpressureStrategy.LATEST);
    }

    /**
     * Builds a client from the stored credentials if none exists. With neither a client nor
     * credentials it emits an error instead of calling the server.
     */
    private void emitVoiceMail(FlowableEmitter<HashMap<String, String>> emitter) throws Exception {
        try {
            if (requestManager == null && credentials != null) {
                getRequestManager(credentials);
            }
            if (requestManager != null) {
                emitter.onNext(requestManager.fetchVoiceMail());
                emitter.onComplete();
            } else {
                emitter.onError(new Exception("Error while calling voice mail api"));
            }
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<CallSettingsData> observeAccountInfo() {
        return Flowable.create(this::emitAccountInfo, BackpressureStrategy.LATEST);
    }

    /**
     * Writes the field directly instead of through setAccountInfo, so the CallSettingsManager
     * features are not rebuilt here. A non-null result is stored for loadAccountInfo to restore
     * later.
     */
    private void emitAccountInfo(FlowableEmitter<CallSettingsData> emitter) throws Exception {
        try {
            accountInfo = requestManager.fetchAccountInfo();

            if (accountInfo != null) {
                AppPreferences.storeCallSettings(accountInfo);
            }
            emitter.onNext(accountInfo);
            emitter.onComplete();
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<AppUtils.OptionalValue<ServiceUpdate>> observeLogin() {
        return Flowable.create(this::emitLogin, BackpressureStrategy.LATEST);
    }

    /**
     * Maps each failure type to a code: the server's code for a request error, -2 for unauthorized
     * or missing credentials, -1 for network trouble, -3 for any other XSI error. Only the message
     * reaches the subscriber. The code just decides whether an error is emitted, so a request
     * error whose code is 0 ends with neither a value nor an error.
     */
    private void emitLogin(FlowableEmitter<AppUtils.OptionalValue<ServiceUpdate>> emitter) throws Exception {
        String errorMessage = null;
        int errorId = 0;

        try {
            ServiceUpdate update = requestManager.fetchServiceUpdate();
            emitter.onNext(AppUtils.OptionalValue.of(update));
            emitter.onComplete();
        } catch (XsiRequestException e) {
            ResultStatus result = e.getXsiError();
            errorMessage = result.getMessage();
            errorId = result.getCode();
        } catch (UnauthorizedXsiException | MissingCredentialsException e) {
            errorId = -2;
            errorMessage = e.getMessage();
        } catch (NetworkProblemException e) {
            errorId = -1;
            errorMessage = e.getMessage();
        } catch (XsiException e) {
            errorId = -3;
            errorMessage = e.getMessage();
        }
        if (errorId != 0) {
            emitter.onError(new Exception(errorMessage));
        }
    }

    public Flowable<CallPreferences> observeCallSettings() {
        return Flowable.create(this::emitCallSettings, BackpressureStrategy.LATEST);
    }

    /**
     * The flag passed comes from the version that emitVersion or fetchVersion set on CallSettings,
     * so a version fetch should come first.
     */
    private void emitCallSettings(FlowableEmitter<CallPreferences> emitter) throws Exception {
        try {
            CallPreferences callPreferences = requestManager.fetchCallPreferences(CallSettings.getInstance().isBroadWorksVersionAbove20());
            emitter.onNext(callPreferences);
            emitter.onComplete();
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<ContactList> observeServices() {
        return Flowable.create(this::emitServices, BackpressureStrategy.LATEST);
    }

    /**
     * Goes through getRequestManager, so a client is created from the current credentials if none
     * exists.
     */
    private void emitServices(FlowableEmitter<ContactList> emitter) throws Exception {
        try {
            ContactList contactList = getRequestManager(credentials).fetchContactList();
            emitter.onNext(contactList);
            emitter.onComplete();
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<RemoteOfficeData> observeCapabilities() {
        return Flowable.create(this::emitCapabilities, BackpressureStrategy.LATEST);
    }

    private void emitCapabilities(FlowableEmitter<RemoteOfficeData> emitter) throws Exception {
        try {
            RemoteOfficeData remoteOfficeData = requestManager.fetchRemoteOfficeData(200);
            emitter.onNext(remoteOfficeData);
            emitter.onComplete();
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<AppUtils.OptionalValue<String>> observeSessionToken() {
        return Flowable.create(XsiSessionManager::emitSessionToken, BackpressureStrategy.LATEST);
    }

    /**
     * Emits the value HttpManager returns for getBroadWorksPortalNumber and completes at once,
     * without using the client.
     */
    private static void emitSessionToken(FlowableEmitter<AppUtils.OptionalValue<String>> emitter) throws Exception {
        emitter.onNext(AppUtils.OptionalValue.of(HttpManager.getInstance().getBroadWorksPortalNumber()));
        emitter.onComplete();
    }

    public Flowable<AppUtils.OptionalValue<String>> observeDirectoryLookup(final ServiceSetting serviceSetting) {
        return Flowable.create(e -> emitDirectoryLookup(serviceSetting, e), BackpressureStrategy.LATEST);
    }

    /**
     * Needs both number and label. A missing value or any failure of the lookup gives an empty
     * value, so this source never ends in an error.
     */
    private void emitDirectoryLookup(final ServiceSetting serviceSetting, FlowableEmitter<AppUtils.OptionalValue<String>> emitter) throws Exception {
        if (!TextUtils.isEmpty(serviceSetting.getNumber()) && !TextUtils.isEmpty(serviceSetting.getLabel())) {
            try {
                String match = requestManager.lookupDirectoryNumber(serviceSetting.getNumber(), serviceSetting.getLabel());
                emitter.onNext(AppUtils.OptionalValue.of(match));
                emitter.onComplete();
            } catch (Throwable ignored) {
                emitter.onNext(AppUtils.OptionalValue.empty());
                emitter.onComplete();
            }
        } else {
            emitter.onNext(AppUtils.OptionalValue.empty());
            emitter.onComplete();
        }
    }

    public Flowable<AppUtils.OptionalValue<String>> observePhoneNumberLookup(final ServiceSetting serviceSetting, String number) {
        return Flowable.create(e -> emitPhoneNumberLookup(serviceSetting, number, e), BackpressureStrategy.LATEST);
    }

    private void emitPhoneNumberLookup(final ServiceSetting serviceSetting, String number, FlowableEmitter<AppUtils.OptionalValue<String>> emitter) throws Exception {
        String targetUrl = serviceSetting.getMode();
        if (!TextUtils.isEmpty(targetUrl) && !targetUrl.endsWith("/")) {
            targetUrl += "/";
        }

        targetUrl += AppUtils.getLookupPath();

        String match;
        if (TextUtils.isEmpty(number)) {
            match = requestManager.lookupNumberByTarget(targetUrl, serviceSetting.getTarget(), serviceSetting.getOption());
        } else {
            match = requestManager.lookupNumber(targetUrl, number);
        }

        emitter.onNext(AppUtils.OptionalValue.of(match));
        emitter.onComplete();
    }

    /**
     * A cached map is returned with Observable.just and no request; clearFacCode forces the next
     * call to fetch again.
     */
    public Observable<ServiceMap> observeFacCode() {
        Logger2.logVerbose(TAG, "Requesting server for FAC code");
        if (facCode != null) {
            return Observable.just(facCode);
        } else {
            return Observable.create(this::loadFacCode);
        }
    }

    /**
     * A failed fetch is only logged; the finally block still emits whatever the field holds, which
     * stays null after a first failure. Without a client it emits the current field without
     * fetching.
     */
    private void loadFacCode(ObservableEmitter<ServiceMap> emitter) throws Exception {
        if (facCode == null && requestManager != null) {
            try {
                facCode = requestManager.fetchFacCodes();
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            } finally {
                emitter.onNext(facCode);
                emitter.onComplete();
            }
        } else {
            emitter.onNext(facCode);
            emitter.onComplete();
        }
    }

    public Flowable<Boolean> observeSessionStart() {
        return Flowable.create(this::emitSessionStart, BackpressureStrategy.LATEST);
    }

    /**
     * Emits true once startSession returns; an XSI error reaches the subscriber as is.
     */
    private void emitSessionStart(FlowableEmitter<Boolean> emitter) throws Exception {
        try {
            requestManager.startSession();
            emitter.onNext(true);
            emitter.onComplete();
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public CallSettingsData getAccountInfo() {
        return accountInfo;
    }

    public void saveCredentials(String username, String password) throws XsiException {
        // Needs an existing client; it is not created here.
        requestManager.saveCredentials(username, password);
    }

    public List<ServiceSetting> getDeviceList() {
        return deviceList;
    }

    public XsiCredentials getCredentialsRequest() {
        return credentials;
    }

    public void setCredentials(XsiCredentials credentialsRequest) {
        this.credentials = credentialsRequest;
    }

    public String getCredentialUsername() {
        // Null when no credentials are set, which is what hasCredentials tests.
        if (credentials != null) {
            return credentials.getUsername();
        }
        return null;
    }

    public String getUserIdentity() {
        if (userIdentity == null) {
            UserProfileData profile = userProfile;
            if (profile != null && !TextUtils.isEmpty(profile.getUserId())) {
                String sipId = profile.getUserId();
                if (sipId.contains("@")) {
                    userIdentity = sipId;
                } else {
                    String domain = extractDomain(profile.getPortalPasswordChange());
                    if (TextUtils.isEmpty(domain)) {
                        domain = extractDomain(profile.getFac());
                        if (TextUtils.isEmpty(domain)) {
                            domain = extractDomain(profile.getRegistrations());
                            if (TextUtils.isEmpty(domain)) {
                                String username = getCredentialUsername();
                                // The username fallback keeps the '@' and everything after it; a
                                // username without '@' adds nothing, so the identity is the bare
                                // user id.
                                domain = username.contains("@") ? username.substring(username.indexOf("@")) : "";
                            }
                        }
                    }
                    userIdentity = sipId + domain;
                }
            }
        }
        return userIdentity;
    }

    private String extractDomain(String urlPath) {
        if (!TextUtils.isEmpty(urlPath)) {
            String[] segments = urlPath.split("/");
            if (segments.length > 0) {
                for (String segment : segments) {
                    if (!TextUtils.isEmpty(segment) && segment.contains("@")) {
                        return segment.substring(segment.indexOf("@"));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes sure a client exists, then searches. With UCaaS on and the enterprise directory
     * enabled, enterprise results come from UCaaS and the enterprise type is removed from the XSI
     * search, so an empty UCaaS result falls back to XSI without enterprise. Any exception gives
     * null.
     */
    public DirectoryEntry findDirectoryContact(String directoryNumber) {
        DirectoryEntry result = null;

        //check credentials
        ensureRequestManager();

        if (requestManager == null) {
            return null;
        }
        Logger2.logVerbose(TAG, "Getting Directory contact Detail for Number " + directoryNumber);
        try {
            List<DirectoryType> directoryTypes = ContactsManager.getInstance().getDirectoryTypes();
            int loopCount = 0;
            List<DirectoryEntry> directoryEntries = null;
            List<DirectoryType> searchDirectoryTypes = new ArrayList<>(directoryTypes);
            if (AppUtils.isUCaaSEnabled() && directoryTypes.contains(DirectoryType.ENTERPRISE)) {
                directoryEntries = UCaaSManager.getInstance().searchEnterpriseByUri(directoryNumber);
                searchDirectoryTypes.remove(DirectoryType.ENTERPRISE);
            }
            if (directoryEntries == null || directoryEntries.size() == 0) {
                // The last argument is true only for a number shorter than four characters: "123"
                // gives true, "1234" false.
                directoryEntries = requestManager.searchDirectory(directoryNumber, searchDirectoryTypes, directoryNumber.length() < 4);
            }

            boolean contactFound = false;
            if (directoryEntries != null && directoryEntries.size() > 0) {
                if (directoryEntries.size() > 1) {
                    // only the first 11 entries are matched against the number
                    for (DirectoryEntry directoryEntry : directoryEntries) {
                        // A match on the main number, extension, mobile or personal number wins;
                        // case is ignored, which matters only for non-numeric ids.
                        if (directoryNumber.equalsIgnoreCase(directoryEntry.getNumber())
                                || directoryNumber.equalsIgnoreCase(directoryEntry.getExtension())
                                || directoryNumber.equalsIgnoreCase(directoryEntry.getMobile())
                                || directoryNumber.equalsIgnoreCase(directoryEntry.getPersonalNumber())) {
                            contactFound = true;
                            result = directoryEntry;
                            break;
                        }
                        if (++loopCount > 10) {
                            break;
                        }
                    }
                }

                // A single result is taken without comparing it, and with several results and no
                // match the first one is used.
                if (!contactFound) {
                    result = directoryEntries.get(0);
                }

                cacheBridgeId(result);
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Records which number owns a bridge id the first time the id is seen. With UCaaS on, the
     * owner comes from the local subscriber table, looked up by the entry's id and then by its
     * impId. Otherwise it is the number, or else the extension, of the contact found by the bridge
     * id. Empty owners are not stored, and errors are only logged.
     */
    private void cacheBridgeId(DirectoryEntry entry) {
        if (entry != null) {
            try {
                String bridgeId = entry.getBridgeId();
                if (!TextUtils.isEmpty(bridgeId)
                        && !bridgeIdCache.containsKey(bridgeId)) {
                    String ownerId = null;
                    if (AppUtils.isUCaaSEnabled()) {
                        DatabaseManager db = ((IrisApp) AppUtils.getContext().getApplicationContext()).getDatabase();
                        if (db != null) {
                            SubscriberDetails subscriber = db.findSubscriberByUserId(entry.getId());
                            if (subscriber == null) {
                                subscriber = db.findSubscriber(entry.getImpId());
                            }
                            if (subscriber != null) {
                                ownerId = subscriber.getPhoneNumber();
                            }
                        }
                    } else {
                        DirectoryEntry bridgeEntry = findContactById(bridgeId);
                        if (bridgeEntry != null) {
                            ownerId = bridgeEntry.getNumber();
                            if (TextUtils.isEmpty(ownerId)) {
                                ownerId = bridgeEntry.getExtension();
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(ownerId)) {
                        bridgeIdCache.put(bridgeId, ownerId);
                    }
                }
            } catch (Exception e) {
                Logger2.logException(TAG, "Error while finding bridgeId", e);
            }
        }
    }

    /**
     * Returns the configured Anywhere portal number only when the server's list contains it;
     * otherwise, or with no client, or on an XSI error, the result is null.
     */
    public String getPortalNumber() {
        String bwaPortalNumber = null;
        try {
            if (requestManager != null) {
                Logger2.logDebug(TAG, "Requesting getBroadWorksPortalNumber");
                List<String> lengths = requestManager.fetchPortalNumbers();
                if (lengths != null) {
                    String broadWorksAnywherePortalPhoneNumber = AppUtils.getAnywherePortalNumber();
                    if (!TextUtils.isEmpty(broadWorksAnywherePortalPhoneNumber) && lengths.contains(broadWorksAnywherePortalPhoneNumber)) {
                        bwaPortalNumber = broadWorksAnywherePortalPhoneNumber;
                    }
                } else {
                    Logger2.logDebug(TAG, "config broadWorksAnywherePortalPhoneNumber does not match any number in the list");
                }
            } else {
                Logger2.logDebug(TAG, "XsiRequestManager is null");
            }
        } catch (XsiException e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return bwaPortalNumber;
    }

    /**
     * For example, resource "r1" and URI "sip:x" give "r1_sip:x".
     */
    private String joinKey(String name, String number) {
        return name + "_" + number;
    }

    /**
     * Looks up an existing endpoint. If none exists and this resource and URI pair was not tried
     * yet, it records the pair and creates one. An unregistered endpoint is then registered, which
     * also clears the tried pairs. An XSI error at any step gives null.
     */
    public EndpointRef resolveEndpoint(DialEntry dialEntry, String resourceId) {
        EndpointRef endPoint = null;
        try {
            endPoint = requestManager.findEndpoint(dialEntry, resourceId);
            if (lookupKeys == null) {
                lookupKeys = new ArrayList<>();
            }

            if (endPoint == null && !lookupKeys.contains(joinKey(resourceId, dialEntry.getUri()))) {
                lookupKeys.add(joinKey(resourceId, dialEntry.getUri()));
                endPoint = requestManager.createEndpoint(resourceId, dialEntry.getUri());
            }
            if (endPoint != null && !endPoint.isRegistered()) {
                requestManager.registerEndpoint(endPoint);
                lookupKeys.clear();
            }
        } catch (XsiException e) {
            endPoint = null;
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return endPoint;
    }

    /**
     * Uses the contact's number, or its id when the number is empty, and stores it in the bridge
     * map under the user id, replacing any earlier value. Null when no contact is found or the
     * lookup fails.
     */
    String lookupDisplayName(String userId) {
        String name = null;
        try {
            DirectoryEntry entry = findContactById(userId);
            if (entry != null) {
                name = entry.getNumber();
                if (TextUtils.isEmpty(name)) {
                    name = entry.getId();
                }

                bridgeIdCache.put(userId, name);
            }
        } catch (XsiException e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return name;
    }

    /**
     * Needs a client and the enterprise directory type. UCaaS searches by email when enabled,
     * otherwise XSI searches by the value. The first hit is returned and its bridge id cached; any
     * exception gives null.
     */
    public DirectoryEntry lookupEnterpriseContact(String lookupValue) {
        DirectoryEntry contact = null;

        //check credentials
        ensureRequestManager();

        if (requestManager == null
                || !ContactsManager.getInstance().getDirectoryTypes().contains(DirectoryType.ENTERPRISE)) {
            return null;
        }

        Logger2.logVerbose(TAG, "Getting Directory contact Detail for " + lookupValue);
        try {
            List<DirectoryEntry> entryList;
            if (AppUtils.isUCaaSEnabled()) {
                entryList = UCaaSManager.getInstance().searchEnterpriseByEmail(lookupValue);
            } else {
                entryList = requestManager.searchContacts(lookupValue);
            }
            if (entryList != null && entryList.size() > 0) {
                contact = entryList.get(0);

                cacheBridgeId(contact);
            }
        } catch (Exception e) {
            contact = null;
        }

        return contact;
    }

    /**
     * Unlike the other lookups, this one does not create a client, and it passes XSI errors on to
     * the caller. Null without a client, without the enterprise directory type, or with no
     * results.
     */
    public DirectoryEntry findContactById(String value) throws XsiException {
        DirectoryEntry entry = null;
        if (requestManager != null && ContactsManager.getInstance().getDirectoryTypes().contains(DirectoryType.ENTERPRISE)) {
            List<DirectoryEntry> entryList = requestManager.findContactsById(value);
            if (entryList != null && entryList.size() > 0) {
                entry = entryList.get(0);
            }
        }
        return entry;
    }

    /**
     * Does nothing while busy or when a client already exists. Otherwise it reads the XSI root and
     * action path from the config keys, falling back to older keys, and creates credentials and a
     * client only when both user and password are non-empty. The credentials field is replaced
     * before the client is created.
     */
    public void ensureRequestManager() {
        if (isBusy()) {
            return;
        }

        if (requestManager == null) {
            String serverUrlRoot = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getGlobalString("uServerAdd", ""));
            String actionPath = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getGlobalString("uAction", ""));
            String user = PreferenceUtil.getGlobalString("uName", "");
            String password = PreferenceUtil.getPassword();
            // An authentication type missing from preferences is passed on as -1.
            int authMethod = PreferenceUtil.getGlobalInt("uTokenType", -1);

            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                XsiCredentials newCredentials = new XsiCredentials(user, password, authMethod, serverUrlRoot, actionPath, false);
                setCredentials(newCredentials);
                // initialize xsiRequestManager using credentials
                getRequestManager(newCredentials);
            }
        }
    }

    /**
     * Makes sure a client exists; with UCaaS on, the first UCaaS match for the user id is
     * returned, otherwise findContactById is used. Errors are logged and give null.
     */
    public DirectoryEntry lookupContactByUserId(String userId) {
        DirectoryEntry entry;

        //check credentials
        ensureRequestManager();

        if (requestManager == null) {
            return null;
        }

        Logger2.logVerbose(TAG, "Getting Contact Detail for " + userId);
        entry = null;
        try {
            if (AppUtils.isUCaaSEnabled()) {
                List<DirectoryEntry> entryList = UCaaSManager.getInstance().searchEnterpriseByUserId(userId);
                if (entryList != null && entryList.size() > 0) {
                    entry = entryList.get(0);
                }
            } else {
                entry = findContactById(userId);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Error in getting contact by userId", e);
        }
        return entry;
    }

    /**
     * Returns the cached owner for the value, or the value itself when nothing non-empty is
     * cached, and null for null. For example, with "c1" mapped to "100", "c1" gives "100" and "c2"
     * gives "c2".
     */
    public static String getBridgeId(String value) {
        String contactId = null;
        Logger2.logVerbose(TAG, "Getting Bridge Id for default Bridge User Id :" + value);
        if (value != null) {
            if (bridgeIdCache != null) {
                contactId = bridgeIdCache.get(value);
                if (TextUtils.isEmpty(contactId)) {
                    contactId = value;
                }
            }
        }
        return contactId;
    }

    public void checkLicense() throws XsiException {
        // The client name depends on whether the device is a tablet; a null name throws an
        // XsiException with the localized license message.
        String license = LicenseFeatures.getInstance().getClientName(appContext.getResources().getBoolean(R.bool.isTablet));
        if (license == null) {
            throw new XsiException(appContext.getString(R.string.license_not_available));
        }
    }

    public boolean isFeature210Supported() {
        // False when no account info is loaded; otherwise it asks the account info about feature
        // id 210.
        return accountInfo != null && accountInfo.isFeatureSupported(210);
    }

    public boolean isIdentifyEnterpriseCallsEnabled() {
        // The user preference wins; the branding boolean is the default when the user never set
        // one.
        return PreferenceUtil.getUserBoolean("IDENTIFY_ENTERPRISECALLS", appContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS));
    }

    public boolean hasCredentials() {
        return getCredentialUsername() != null;
    }

    public int getMemoryClass() {
        // getMemoryClass gives the approximate per-app heap limit in megabytes.
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    public String getAppName() {
        return PreferenceUtil.getUserString("app_name", appContext.getResources().getString(R.string.app_name));
    }

    /**
     * Applies the dialing options straight away without a forced reset, so a still-valid choice
     * the user made is kept.
     */
    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetails = configDetails;
        applyDialingOptions(false);
    }

    /**
     * Writes the allowed dialing services as user booleans and, when needed, chooses a new
     * outgoing option. Options 0, 1, 2 and 3 go with callthrough, callback, native and VoIP, and
     * -1 or 4 count as no choice. For example, a saved 1 with callback now off and VoIP off, but
     * callthrough on, drops the preferred service and ends up choosing 0.
     */
    public void applyDialingOptions(boolean reset) {
        if (configDetails == null) {
            // Gson returns null for a null string, so with no stored config this falls through to
            // the branding branch.
            configDetails = new Gson().fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class);
        }

        if (configDetails != null) {
            boolean callbackEnabled = configDetails.isCallBackEnabled();
            boolean callthroughEnabled = configDetails.isCallThroughEnabled();
            // Native calling is allowed only when the config enables it and the device reports it
            // available.
            boolean nativeCallingEnabled = configDetails.isNativeCallingEnabled() && !AppUtils.isNativeCallingUnavailable();
            boolean voipEnabled = configDetails.isCallVoipEnabled();
            boolean defaultUseVoip = configDetails.isDefaultUseVoipEnabled();
            Logger2.logDebug(TAG, "Dialing Service Overriding With ConfigDetail-->[CallBackDisable:" + !callbackEnabled + "],[CallThroughDisable:" + !callthroughEnabled + "],[CallingNativeDisabled:" + !nativeCallingEnabled + "]");
            PreferenceUtil.setUserBoolean("callback_options", callbackEnabled);
            PreferenceUtil.setUserBoolean("callthrough_options", callthroughEnabled);
            PreferenceUtil.setUserBoolean("native_calling_options", nativeCallingEnabled);
            PreferenceUtil.setUserBoolean("voip_options", voipEnabled);
            String preferredService = configDetails.getDefaultCallingService();
            Logger2.logDebug(TAG, "Default Calling from Config detail :" + preferredService);
            int selectedDialingOption = EmergencyLocationPrefs.getOutgoingCallOption();
            Logger2.logDebug(TAG, "Current Outgoing Dialing option :" + selectedDialingOption);
            int dialingOption = 3;
            // a selected option that is no longer allowed is reset
            if (selectedDialingOption != -1 && selectedDialingOption != 4 && !reset
                    && ((selectedDialingOption == 0 && !PreferenceUtil.getUserBoolean("callthrough_options", false))
                    || (selectedDialingOption == 1 && !PreferenceUtil.getUserBoolean("callback_options", false))
                    || (selectedDialingOption == 2 && !PreferenceUtil.getUserBoolean("native_calling_options", false))
                    || (selectedDialingOption == 3 && !PreferenceUtil.getUserBoolean("voip_options", false)))) {
                preferredService = null;
                reset = true;
            }
            // 3 is the default. When VoIP is enabled and the default is to use VoIP, the preferred
            // service is skipped and 3 stays. Otherwise a preferred service that is enabled wins.
            // Failing that, with VoIP off, the first enabled of callthrough, callback and native
            // is chosen, else 4, or -1 when there is no preferred service at all.
            if (selectedDialingOption == -1 || selectedDialingOption == 4 || reset) {
                if (preferredService != null) {
                    if (!defaultUseVoip || !voipEnabled) {
                        if (preferredService.equalsIgnoreCase("callthrough") && callthroughEnabled) {
                            dialingOption = 0;
                        } else if (preferredService.equalsIgnoreCase("callback") && callbackEnabled) {
                            dialingOption = 1;
                        } else if (preferredService.equalsIgnoreCase("native") && nativeCallingEnabled) {
                            dialingOption = 2;
                        } else if (!voipEnabled) {
                            dialingOption = callthroughEnabled ? 0 : callbackEnabled ? 1 : nativeCallingEnabled ? 2 : 4;
                        }
                    }
                } else if (!voipEnabled) {
                    dialingOption = callthroughEnabled ? 0 : callbackEnabled ? 1 : nativeCallingEnabled ? 2 : -1;
                }
                AppUtils.setDialingOption(dialingOption);
            }
        } else {
            // Without config the allowed services come from branding resources and VoIP is always
            // off. The saved dialing option is left unchanged on this path.
            boolean callbackDisabled;
            boolean callthroughDisabled;
            boolean nativeCallingDisabled;
            if (appContext != null) {
                callbackDisabled = appContext.getResources().getBoolean(R.bool.callbackdisabled);
                callthroughDisabled = appContext.getResources().getBoolean(R.bool.callthroughdisabled);
                nativeCallingDisabled = appContext.getResources().getBoolean(R.bool.callnativedisabled) || AppUtils.isNativeCallingUnavailable();
                Logger2.logDebug(TAG, "Dialing Service Branding-->[CallBackDisable:" + callbackDisabled + "],[CallThroughDisable:" + callthroughDisabled + "],[CallingNativeDisabled:" + nativeCallingDisabled + "]");
            } else {
                callbackDisabled = false;
                callthroughDisabled = false;
                nativeCallingDisabled = false;
            }
            PreferenceUtil.setUserBoolean("callback_options", !callbackDisabled);
            PreferenceUtil.setUserBoolean("callthrough_options", !callthroughDisabled);
            PreferenceUtil.setUserBoolean("native_calling_options", !nativeCallingDisabled);
            PreferenceUtil.setUserBoolean("voip_options", false);
        }
    }

    /**
     * Five threads are shared by every hub token request for the life of this instance.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
    }

    /**
     * Wraps the shared HTTP client with digest authentication using the XSI username and password.
     * Retrofit needs a base URL ending in "/", which the URL built in observeHubToken supplies.
     */
    private void buildHubClient(XsiCredentials xsiCredentials, String replacedPortalUrl) {
        DigestAuthenticator authenticator = new DigestAuthenticator(xsiCredentials.getUsername(), xsiCredentials.getPassword());

        OkHttpClient.Builder builder = AppUtils.createHttpClientBuilder(HttpManager.getInstance().getHttpClient());
        builder.authenticator(authenticator);

        OkHttpClient httpClient = builder.build();

        Retrofit retrofit2 = new Retrofit.Builder()
                .baseUrl(replacedPortalUrl)
                .client(httpClient)
                .build();

        hubInterface = retrofit2.create(HubRestInterface.class);
    }

    /**
     * The hub client is built right away, when this method is called, rather than at subscription.
     * The URL is server URL, then XSP version, then "v2.0/user/", the username and "/". Without
     * credentials, the source fails with an error on subscription.
     */
    public Observable<String> observeHubToken() {
        XsiCredentials credentialsRequest = XsiSessionManager.getInstance().getCredentialsRequest();
        if (credentialsRequest != null) {
            String xspVersion = AppUtils.getXspVersion(credentialsRequest.getActionPath());
            String portalUrl = credentialsRequest.getServerUrl() + xspVersion + "v2.0/user/" + credentialsRequest.getUsername() + "/";
            Logger2.logDebug(TAG, "Authenticating User with XSP : " + portalUrl);

            buildHubClient(credentialsRequest, portalUrl);
            return Observable.create(this::requestHubToken);
        } else {
            return Observable.create(XsiSessionManager::failLogin);
        }
    }

    private static void failLogin(ObservableEmitter<String> emitter) throws Exception {
        emitter.onError(new Exception("login credentials not available"));
    }

    /**
     * The token fetch runs on the pool, so the subscribing thread returns at once and the emitter
     * is called from a pool thread.
     */
    private void requestHubToken(Emitter<? super String> emitter) {
        if (hubInterface == null) {
            return;
        }
        Logger2.logDebug(TAG, "Hub::log Authenticating Hub User");
        Analytics.getInstance().logEvent("Authentication", "Hub");

        ensureExecutor();

        executor.execute(() -> fetchHubToken(emitter));
    }

    /**
     * Fetches the token through the client, creating it if needed. An empty token becomes an
     * "Empty Token" error, and a network problem is passed on as UnknownHostException so
     * subscribers can treat it as an unreachable host.
     */
    private void fetchHubToken(Emitter<? super String> emitter) {
        try {
            String token = getRequestManager(credentials).fetchHubToken();
            if (!TextUtils.isEmpty(token)) {
                emitter.onNext(token);
                emitter.onComplete();
            } else {
                Logger2.logDebug(TAG, "Hub Token is Empty : " + token);
                emitter.onError(new Exception("Empty Token"));
            }
        } catch (NetworkProblemException networkProblemException) {
            emitter.onError(new UnknownHostException("not reachable"));
        } catch (Exception e) {
            emitter.onError(e);
        }
    }


    public void clearFacCode() {
        facCode = null;
    }

    /**
     * Passes "all" to the XsiManager from CallController; with no XsiManager the call does nothing
     * and the callback is never invoked. The two methods below behave the same way.
     */
    void callRetrieveAll(IResultCallback callback) throws Exception {
        XsiManager xsiManager = CallController.getInstance().getXsiManager();
        if (xsiManager != null) {
            xsiManager.callRetrieve("all", null, callback);
        }
    }

    void getCalls(IResultCallback callback) throws Exception {
        XsiManager xsiManager = CallController.getInstance().getXsiManager();
        if (xsiManager != null) {
            xsiManager.getCalls(callback);
        }
    }

    void consultTransfer(String transferNumber, String preferredDevice, IResultCallback callback) throws Exception {
        XsiManager xsiManager = CallController.getInstance().getXsiManager();
        if (xsiManager != null) {
            xsiManager.consultTransfer(transferNumber, preferredDevice, callback);
        }
    }

    /**
     * Creates a client from the given credentials only when none exists; an existing client is
     * used even if it was made with other credentials.
     */
    boolean isSessionValid(XsiCredentials xsiCredentials) throws XsiException {
        if (requestManager == null) {
            getRequestManager(xsiCredentials);
        }
        return requestManager.isSessionValid();
    }

    /**
     * Same lazy client rule as isSessionValid, then asks the client for the feature flags of the
     * number.
     */
    FeatureFlags getDeviceDetail(XsiCredentials xsiCredentials, String number) throws XsiException {
        if (requestManager == null) {
            getRequestManager(xsiCredentials);
        }
        return requestManager.fetchFeatureFlags(number);
    }

    /**
     * The client reports forced sign-outs here: success sends the plain sign-out broadcast,
     * failure the account-disabled one, both through the local broadcast manager using appContext.
     */
    private Callback2 createLogoutListener() {
        return new Callback2() {
            @Override
            public void onSuccess() {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            }

            @Override
            public void onFailure() {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
            }
        };
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isBusy() {
        // States 1 and 2 both count as busy; 0 and any other value do not.
        return connectionState == 2 || connectionState == 1;
    }

    public static void putBridgeId(String conferenceId, String bridgeId) {
        // Replaces any owner already cached for that id.
        if (bridgeIdCache != null) {
            bridgeIdCache.put(conferenceId, bridgeId);
        }
    }

    /**
     * Makes sure a client exists, then always searches XSI contacts, whatever the UCaaS setting or
     * directory types. The first hit is returned and its bridge id cached; any exception gives
     * null.
     */
    public DirectoryEntry lookupContactByNumber(String callBackNumber) {
        DirectoryEntry directoryEntry = null;

        //check credentials
        ensureRequestManager();

        if (requestManager == null) {
            return null;
        }

        try {
            List<DirectoryEntry> data = requestManager.searchContacts(callBackNumber);
            if (data != null && data.size() > 0) {
                directoryEntry = data.get(0);
                cacheBridgeId(directoryEntry);
            }
        } catch (Exception e) {
            directoryEntry = null;
        }
        return directoryEntry;
    }

    /**
     * Passes the cache flag on to the client; without a client, or on an XSI error, which is
     * logged, it returns null.
     */
    public DirectoryEntry getCachedBridgeNumber(String bridgeId, boolean readFromCache) {
        try {
            if (requestManager != null) {
                return requestManager.getCachedBridgeNumber(bridgeId, readFromCache);
            }
        } catch (XsiException e) {
            Logger2.logException(TAG, "Error while get cached bridge number", e);
        }
        return null;
    }
}
