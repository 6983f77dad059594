/*
 * Configures and drives the app's calling layer through one shared instance that owns the calling
 * controller, an XSI client for server requests, and a weak reference to the current activity for
 * UI updates. Configuration arrives through updateConfig or updateConfigWithRestart, which store
 * configXml and then run initializeCallingModule. That method either restores a saved session or
 * goes straight to initializeWithConfig. The first pass configures the controller and registers
 * for notifications, and later passes update the configuration and may rebuild the XSI client.
 * Outgoing calls pass network and permission checks before CallHelper places them, and UI work is
 * posted to the activity's UI thread. Voicemail and missed-call counts live in fields refreshed by
 * notification callbacks and an Rx request.
 */
package org.belrito.iris.callback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.activity.ActivityCallPresenter;
import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.CallFragment2;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.notification.CallNotificationListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.util.StringUtils;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.Callback2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.call.ConferenceInfo;
import com.belrito.android.xsilibrary.call.DialEntry;
import com.belrito.android.xsilibrary.call.EndpointRef;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryInfo;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VersionInfo2;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.dialog.CallDialogFragment;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppColorProvider;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;
import org.reactivestreams.Publisher;

/**
 * Singleton class which initiates call flow
 * Helps in initializing & de-initializing calling module.
 */
public class CallingModuleManager {

    /**
     * Created lazily by getInstance and set back to null by resetCallingModule(true), so the next
     * getInstance builds a new manager and runs CallingModule.init again.
     */
    private static CallingModuleManager instance;

    private final String logTag = "CallingModuleManager";
    /**
     * Held weakly so the manager never keeps a destroyed activity alive; it is null until
     * setActivity runs, which is why most UI entry points first go through isActivityUnavailable.
     */
    private WeakReference<FragmentActivity> activityRef; //current activity reference

    /**
     * The call dialog last found by tag or created by the show methods; dismissCallDialogsInternal
     * dismisses this same instance.
     */
    private CallDialogFragment callDialogFragment;
    private ICallController callController;

    private Context context;

    private ActivityCallPresenter callActivityHelper;
    /**
     * Changed only through setInCall; it gates makeVoiceMailCall, refreshVoiceMailIfStale,
     * isDuplicateCall and isAlreadyInRoom.
     */
    private boolean inCall;
    private CallHelper callHelper;
    /**
     * Meet-me endpoint resolved in updateConfigWithRestart when room conferencing is on;
     * canAudioCall and canVideoCall need it non-null in that mode, and resetCallingModule clears
     * it.
     */
    private EndpointRef conferenceInfo;
    private CallFragment callActionHelper;
    private UserProfileData userProfile;
    /**
     * Static so it survives a rebuilt instance; it is set after the first configure in
     * initializeWithConfig and cleared by resetCallingModule(true), which sends the next
     * initialization back through the first-time branch.
     */
    private static boolean initialized;

    /**
     * Filled by loadXsiSettings and searched by findMeetMeRoom, buildCallData and
     * getCallTypeForNumber; it stays null until a server fetch succeeds.
     */
    private ArrayList<DialEntry> meetMeRooms;
    /**
     * Built lazily by getXsiRequestManager2, replaced by createXsiRequestManager and nulled by
     * performVoipLogout.
     */
    private XsiClient xsiRequestManager;
    /**
     * An empty or null value means the manager is unconfigured: initializeCallingModule returns at
     * once and reinitialize does nothing until updateConfigWithRestart stores a value.
     */
    private String configXml;

    /**
     * Cached unread voicemail count, overwritten by notification callbacks and by the "newVM"
     * value in each voicemail request result.
     */
    private int voiceMailCount = 0;
    /**
     * While true, initializeWithConfig does not rebuild the XSI client, the call wait thread stops
     * waiting, and native-call UI is not attached; showAudioCallDialog sets it.
     */
    private boolean callsSuspended = false;
    private CallCallbacksImpl conferenceDataProvider;
    private int missedCallCount = 0;
    private CallNotificationListener notificationListener;
    /**
     * Handle of the latest voicemail count subscription, kept so refreshVoiceMailIfStale can
     * dispose it before starting another.
     */
    private Disposable voiceMailRequest;
    /**
     * Wall-clock millis of the last non-null voicemail result, compared against a caller-given
     * window in refreshVoiceMailIfStale.
     */
    private long lastVoiceMailCheck;

	/**
	 * At most one live waiter; startCallWaitThread replaces it only when it is null or finished.
	 */
	private XsiCallWaitThread callWaitThread;
    /**
     * Loaded in loadXsiSettings when audio or video is licensed; buildCallData and
     * getCallTypeForNumber match numbers against its URL and description.
     */
    private DirectoryInfo uvsInfo ;
    private CallFragment2 callDialogHelper;

    /**
     * Created and registered with the controller on the first addEndCallListener, and dropped once
     * removals leave it empty.
     */
    private EndCallListenerGroup endCallListeners;
    private AsyncTask<Void, Void, HashMap<String, String>> directoryTask;
    /**
     * Cache of server identities; null means not loaded, so getContactNameForNumber calls
     * loadDirectory, and DualPersonaOptionTask nulls it to force a fresh load.
     */
    private List<IdentityData> contactList;
    /**
     * Source of the XSI root and action path; while it is null, hasXsiRootChanged reports no
     * change and createXsiRequestManager uses only the stored preferences.
     */
    private ConfigDetailsBean configBean;

	/**
	 * At construction configXml is still null, so the closing initializeCallingModule call stops
	 * at its empty-config check, and real setup waits for the first updateConfig.
	 */
	private CallingModuleManager(Context appContext) {

        Logger2.logDebug(logTag, "Constructor Called");
        context = appContext;
        // The provider is built before CallingModule.init because init receives it; the same
        // provider later builds ConferenceInfo for conference joins.
        conferenceDataProvider = new CallCallbacksImpl(context);
        callController = CallingModule.init(appContext, conferenceDataProvider);
        callController.setColorProvider(new AppColorProvider());
        // The listener is built before any initialization because the first-time branch of
        // initializeWithConfig registers this exact object with the notification manager.
        notificationListener = new CallNotificationListener() {

            @Override
            public void onVoicemailArrived(int vmCount) {
                Logger2.logDebug(logTag, "on voice mail Arrived");
                if (callController == null) {
                    return;
                }

                // Only a count that grew past the cached value notifies observers of the voicemail
                // update URI; for example, cached 2 and controller 3 dispatches, while cached 3
                // and controller 3 only updates the cache.
                if (callController.getVMCount() > voiceMailCount) {
                    DatabaseManager dbHelper = ((IrisApp) AppUtils.getAppContext()).getDatabase();
                    if (dbHelper != null) {
                        dbHelper.dispatchChange(false,
                                Uri.parse(context.getString(R.string.voicemailupdate)));
                    }

                }

                // The controller's count is cached first, then a server request runs whose "newVM"
                // result can overwrite it again.
                voiceMailCount = callController.getVMCount();
                requestVoiceMailCount();
            }

            @Override
            public void onVoicemailRead() {
                Logger2.logDebug(logTag, "on voice mail read");
                if (callController == null) {
                    return;
                }

                voiceMailCount = callController.getVMCount();
                requestVoiceMailCount();

            }

            @Override
            public void onMissedCall() {
                Logger2.logDebug(logTag, "on miss call notification Arrived");
                if (callController == null) {
                    return;
                }
                // The missed-call count always comes from the controller rather than being
                // incremented here, so a read event and an arrival event both just resync the
                // count and refresh the home screen.
                missedCallCount = callController.getNewMissedCallsCount();
                notifyMissedCallsChanged();
            }

            @Override
            public void onMissedCallRead() {
                Logger2.logDebug(logTag, "on miss call read notification Arrived");
                if (callController == null) {
                    return;
                }
                missedCallCount = callController.getNewMissedCallsCount();
                notifyMissedCallsChanged();
            }
        };

        initializeCallingModule(false, false);

	}


    /**
     * Needs a stored config. It restores a saved session when preferences hold restore info but
     * the session manager has no account yet; otherwise it initializes directly from configXml.
     */
    private void initializeCallingModule(boolean doXsiReInit, boolean doSipInit) {
        if (TextUtils.isEmpty(configXml)) {
            Logger2.logDebug(logTag, "No Config xml");
            return;
        }


        // Both parts must hold: restore info alone is not enough if account info was already set
        // during this process.
        boolean needToRestore = AppPreferences.hasRestoreInfo()
                && XsiSessionManager.getInstance().getAccountInfo() == null;

        Logger2.logDebug(logTag, "CM Initialize restore the session " + needToRestore);

        if (needToRestore) {
            restoreSession(doSipInit);
        } else {
            initializeWithConfig(!TextUtils.isEmpty(configXml), doSipInit, configXml);
        }

    }

    /**
     * Passes a null file. On a first-time pass the controller is configured with null; on later
     * passes updateConfiguration reads the stored configXml instead.
     */
    public void initialize() {
        Logger2.logDebug(logTag, "initializeML");
        initializeWithConfig(false, true, null);
    }

    /**
     * Puts the stored call settings into the session manager before initializing, so
     * initializeWithConfig sees account info and recomputes license flags from it.
     */
    private void restoreSession(boolean doSipInit) {
        Logger2.logDebug(logTag, "start decrypt call settings");
        CallSettingsData callSettings = AppPreferences.getStoredCallSettings();
        XsiSessionManager.getInstance().setAccountInfo(callSettings);

        String storedFile = null;
        if (callSettings != null) {
            Logger2.logDebug(logTag, "start init call settings data");

            // The stored config is read only when a client name resolves for this device type;
            // otherwise the fallback below applies.
            String clientType = LicenseFeatures.getInstance().getClientName(context.getResources().getBoolean(R.bool.isTablet));
            if (clientType != null) {
                Logger2.logDebug(logTag, "start decrypt config");
                storedFile = AppPreferences.getStoredUCConfig();
                Logger2.logDebug(logTag, "end decrypt config");
            }
        }
        // Cleared whether or not the restore worked, so the restore path runs at most once per
        // saved snapshot.
        AppPreferences.clearRestoreInfo();

        // With no stored config, the current configXml is used, which initializeCallingModule has
        // already checked is non-empty.
        if (TextUtils.isEmpty(storedFile)) {
            Logger2.logDebug(logTag, "restore config is empty");
            storedFile = configXml;
        }
        final String file = storedFile;

        // Initialization is posted to the main looper, so it runs after the current main-thread
        // work finishes rather than inside the caller.
        new Handler(Looper.getMainLooper()).post(() -> initFromStoredConfig(file, doSipInit));

    }

    private void initFromStoredConfig(String file, boolean doSipInit) {
        Logger2.logDebug(logTag, "CM Initialize from the stored CM Preference Config");
        initializeWithConfig(!TextUtils.isEmpty(file), doSipInit, file);
    }

    /**
     * Forces both XSI recreation and SIP initialization from the current config; without a config
     * it does nothing.
     */
    public void reinitialize() {
        if (!TextUtils.isEmpty(configXml)) {
            Logger2.logDebug(logTag, "ReInitialize");
            initializeWithConfig(true, true, configXml);
        }
    }

    /**
     * Works out license flags, then either performs the first-time controller setup or updates an
     * existing one. It then runs optional SIP setup, refreshes the slider menu, fills in a missing
     * voicemail number and starts XSI init on a background thread.
     */
    private void initializeWithConfig(boolean doXsiReInit, boolean doSipInit, String file) {

        Logger2.logDebug(logTag, "Initialize with params RecreateXSI - " + doXsiReInit
                + ", doSipInit - " + doSipInit);

        boolean enableVideo, enableAudio, enableUvsVideo, enableUvsAudio;

        // With account info the flags come from the license name and are saved; without it the
        // last saved flags are used, each defaulting to true if never saved.
        CallSettingsData callSettings = XsiSessionManager.getInstance().getAccountInfo();
        boolean doLogin = false;
        if (callSettings != null) {
            String licenseType = LicenseFeatures.getInstance().getClientName(context.getResources().getBoolean(R.bool.isTablet),true);

            enableUvsVideo = LicenseFeatures.getInstance().isCollaborateVideo();
            enableUvsAudio = LicenseFeatures.getInstance().isCollaborateAudio();

            // Names are compared ignoring case, and video implies audio: the video license name
            // gives video and audio true, the audio license name gives only audio, and any other
            // name gives both false.
            enableVideo = (licenseType != null && "broadtouch business communicator mobile - video"
                    .equalsIgnoreCase(licenseType));

           enableAudio = enableVideo || (licenseType != null && "broadtouch business communicator mobile - audio"
                    .equalsIgnoreCase(licenseType));

            PreferenceUtil.setUserBoolean("audio_licensed", enableAudio);
            PreferenceUtil.setUserBoolean("video_licensed", enableVideo);
            PreferenceUtil.setUserBoolean("uvs_audio_licensed", enableUvsAudio);
            PreferenceUtil.setUserBoolean("uvs_video_licensed", enableUvsVideo);

            Logger2.logDebug(logTag, "License enabled -> Audio :: " + enableAudio
                    + ", Video :: " + enableVideo + ", UvsAudio :: " + enableUvsAudio
                    + ", UvsVideo :: " + enableUvsVideo);
        } else {
            enableAudio = PreferenceUtil.getUserBoolean("audio_licensed", true);
            enableVideo = PreferenceUtil.getUserBoolean("video_licensed", true);
            enableUvsAudio = PreferenceUtil.getUserBoolean("uvs_audio_licensed", true);
            enableUvsVideo = PreferenceUtil.getUserBoolean("uvs_video_licensed", true);

            Logger2.logDebug(logTag, "Stored License enabled -> Audio :: " + enableAudio
                    + ", Video :: " + enableVideo + ", UvsAudio :: " + enableUvsAudio
                    + ", UvsVideo :: " + enableUvsVideo);
        }



        // First-time path: chooses an XSI client, configures the controller, applies preference
        // overrides, registers the notification listener and sets doLogin so the slider menu
        // refresh knows it is a fresh login.
        if (!initialized) {
            Logger2.logDebug(logTag, "CM initialize");

            XsiClient client = null;

            //check XSI root changed or not
            if (hasXsiRootChanged()) {
                // Writing the formatted values makes the next hasXsiRootChanged compare against
                // them, so the same config does not count as changed twice.
                PreferenceUtil.setGlobalString("KEY_CONFIG_XSI_ROOT", AppUtils.formatXsiRoot(configBean.getXsiRoot()));
                PreferenceUtil.setGlobalString("KEY_CONFIG_XSI_ACTION_PATH", AppUtils
                        .formatXsiActionPath(configBean.getXsiActionPath()));

                client = getXsiRequestManager2();
                ((IrisApp) context).getNotificationHelper().refreshXsiCredentials();
                // The session is reset and a new credentials request made before login, so login
                // uses the new root instead of the previous session.
                XsiSessionManager.getInstance().resetSession();
                XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                // do Xsi Login
                XsiSessionManager.getInstance().login();
            } else {
                client = getXsiRequestManager2();
            }

            Logger2.logDebug(logTag, "Set CallController config xml :: is file empty " + TextUtils
                    .isEmpty(file));

            //initialize calling module
            callController.configure(file, enableVideo, enableUvsVideo,
                    enableAudio, enableUvsAudio,
                    context.getResources().getBoolean(R.bool.ignoreRemoteOffice), true,
                    new CallInfoLoader(), client, HomeScreenActivity.class);

            // Runs after configure so the user preference overrides are applied to the
            // configuration just built.
            applyConfigPreferences();

            registerNotificationListener();
            initialized = true;
            doLogin = true;
        } else {
            Logger2.logDebug(logTag, "CM initialize update config");
            // The XSI client is rebuilt when the controller has none, or when a reinit is asked
            // for and no audio or video call has suspended calls.
            if (!((CallController) callController).hasXSIRequestManager()
                    || (doXsiReInit && !callsSuspended)) {
                // A changed root with an existing client needs a new client plus a fresh session
                // and login; otherwise the current client, built if missing, is handed to the
                // controller.
                if (((CallController) callController).hasXSIRequestManager() && hasXsiRootChanged()) {
                    recreateXsiManager(true);
                    ((IrisApp) context).getNotificationHelper().refreshXsiCredentials();
                    XsiSessionManager.getInstance().resetSession();
                    XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                    // do Xsi Login
                    XsiSessionManager.getInstance().login();
                } else {
                    XsiClient xsiRequestManager = getXsiRequestManager2();
                    if (xsiRequestManager != null) {
                        callController.recreateXsiManagers(xsiRequestManager);
                    }
                }

                // A wait thread sleeping in its one-second loop shows TIMED_WAITING; setting
                // answered ends its loop early once a client is available.
                if (((CallController) callController)
                        .hasXSIRequestManager() && callWaitThread != null && callWaitThread.getState() == Thread.State.TIMED_WAITING) {
                    callWaitThread.answered = true;
                }
            }

            Logger2.logDebug(logTag, "Update CallController config xml :: is file empty "
                    + TextUtils
                    .isEmpty(configXml));

            // The update uses the stored configXml field together with the license flags worked
            // out above.
            callController.updateConfiguration(configXml, enableVideo, enableUvsVideo,
                    enableAudio, enableUvsAudio);
            applyConfigPreferences();
        }

        // SIP setup needs a config, the doSipInit request, and either VoIP mode or a VoIP license;
        // the raw XML is passed to the SIP connection manager.
        if (!TextUtils.isEmpty(configXml) && doSipInit && (isVoipEnabled() || LicenseFeatures
                .getInstance().isVoipLicensed())) {
            Logger2.logDebug(logTag, "Do SIP Initialization");
            callController.getSipConnectionManager().onMessage(configXml);

        }

        // Only a HomeScreenActivity with the slider menu on is refreshed, and doLogin is true only
        // after the first-time branch.
        if (!isActivityUnavailable() && (activityRef.get()) instanceof HomeScreenActivity && AppUtils.isSliderMenuEnabled()) {
            Logger2.logDebug(logTag, "update slider list");
            ((HomeScreenActivity) (activityRef.get())).refreshVoipMenuAsync(doLogin);
        }

        AccountSettings account = CallController.getInstance().getUCConfiguration();

        // In UCaaS mode an account without a voicemail number gets one from getVoiceMailNumber,
        // which may still be null.
        if (AppUtils.isUCaaS() && account != null && TextUtils.isEmpty(account.getVoicemailNumber())) {
            account.setVoiceMailCenterNumber(getVoiceMailNumber());
        }

        // XSI init runs on its own thread and only when account info exists, so the caller is not
        // blocked by it.
        if (callSettings != null) {
            Logger2.logDebug(logTag, "init Xsi");
            initXsiAsync();
        }


        AccountSettings accSettings = CallController.getInstance().getUCConfiguration();
        if (accSettings != null) {
            Logger2.logDebug(logTag, "VoIP over cellular state " + accSettings.getCallPolicy());
            Logger2.logDebug(logTag, "VoIP over cellular network enabled " + DeviceStatus
                    .isVoipOverCellularEnabled());
        }
    }

    /**
     * Double-checked locking on XsiClient.class, so concurrent first calls build at most one
     * client; the result is null when createXsiRequestManager finds no XSI root.
     */
    private XsiClient getXsiRequestManager2() {
        if (xsiRequestManager == null) {
            synchronized (XsiClient.class) {
                if (xsiRequestManager == null) {
                    createXsiRequestManager();
                }
            }
        }
        return xsiRequestManager;
    }

    /**
     * Copies user preference overrides into live config objects: the persona flag as the string
     * "true" or "false", and the deployment type. Each is applied only when its key was ever
     * stored.
     */
    public void applyConfigPreferences(){

        //To Persona config
        if(PreferenceUtil.hasUserKey("config_persona_enabled")){
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            if (configDetailsBean != null) {
                configDetailsBean.setDualPersonaEnabled(String.valueOf(PreferenceUtil
                        .getUserBoolean("config_persona_enabled", false)));
            }
        }

        //for Deployment Type
        if(PreferenceUtil.hasUserKey("config_deploymenttype")){
            CallController.getInstance().getUCConfiguration()
                    .setAccountType(PreferenceUtil
                            .getUserString("config_deploymenttype", "ott"));
        }

    }

    /**
     * Returns false whenever a token type is stored, that is any value but -1. Otherwise it
     * compares the stored root and action path, falling back to uServerAdd and uAction, against
     * configBean after both are formatted.
     */
    public boolean hasXsiRootChanged(){
        if (PreferenceUtil.getGlobalInt("uTokenType", -1) != -1) {
            return false;
        }

        String xsiRoot = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT", PreferenceUtil
                .getGlobalString("uServerAdd", ""));
        String xsiActionPath = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil
                .getGlobalString("uAction", ""));

        boolean rootChanged = false;
        if (configBean != null) {
            String configXsiRoot = configBean.getXsiRoot();
            String configXsiActionPath = configBean.getXsiActionPath();

            String formattedXsiRootWithSlash = AppUtils.formatXsiRoot(xsiRoot);
            String formattedConfigXsiRootWithSlash = AppUtils.formatXsiRoot(configXsiRoot);

            // A blank config value never counts as a change; a change needs a non-blank config
            // value that differs from the stored one ignoring case, so "HOST" and "host" match.
            if (!TextUtils.isEmpty(formattedConfigXsiRootWithSlash) &&
                    !formattedConfigXsiRootWithSlash.equalsIgnoreCase(formattedXsiRootWithSlash)) {
                rootChanged = true;

            }

            String formattedXsiActionPath = AppUtils.formatXsiActionPath(xsiActionPath);
            String formattedConfigXsiActionPath = AppUtils.formatXsiActionPath(configXsiActionPath);



            if (!TextUtils.isEmpty(formattedConfigXsiActionPath)
                    && !formattedConfigXsiActionPath.equalsIgnoreCase(formattedXsiActionPath)) {
                rootChanged = true;
            }

        }


        return rootChanged;

    }
    /**
     * With recreate true a new client is built first; either way the current field, which may be
     * unchanged or null, is handed to the controller.
     */
    public void recreateXsiManager(boolean recreate) {
        if (recreate) {

            createXsiRequestManager();
        }

        callController.recreateXsiManagers(xsiRequestManager);
    }

    /**
     * Replaces the XSI client. Any old client is logged out off the calling thread, and the new
     * client is built from stored or config-supplied root and path and given the known server
     * version.
     */
    private void createXsiRequestManager() {
        VersionInfo2 verInfo = null;
        if (xsiRequestManager != null) {
            verInfo = XsiSessionManager.getInstance().getVersionInfo();
            final XsiClient oldClient = xsiRequestManager;
            // The outer thread only starts an inner thread that calls jLogout, so the caller never
            // waits on the network; XsiException is logged and not rethrown.
            new Thread() {
                @Override
                public void run() {
                    if (oldClient != null) {
                        final XsiClient client = oldClient;
                        new Thread(() -> logoutInThread(client)).start();
                    }
                }

                private void logoutInThread(XsiClient client) {
                    try {
                        Logger2.logDebug(logTag, "Recreate XsiRequestManager & call JLogout");
                        client.jLogout();
                    } catch (XsiException e) {
                        Logger2.logException(logTag, "Error while doJLogout", e);
                    }
                }
            }.start();
        }

        if (XsiSessionManager.getInstance() != null) {
            verInfo = XsiSessionManager.getInstance().getVersionInfo();
        }

        // These preference values are the base; config values override them below when non-blank
        // and different, and each override is also persisted under the KEY_CONFIG_ keys.
        String xsiRoot = PreferenceUtil.getGlobalString("uServerAdd", "");
        String xsiActionPath = PreferenceUtil.getGlobalString("uAction", "");

        if (configBean != null) {
            String configXsiRoot = configBean.getXsiRoot();
            String configXsiActionPath = configBean.getXsiActionPath();

            xsiRoot = AppUtils.formatXsiRoot(xsiRoot);

            String formattedConfigXsiRootWithSlash = AppUtils.formatXsiRoot(configXsiRoot);

            if (!TextUtils.isEmpty(formattedConfigXsiRootWithSlash) &&
                    !formattedConfigXsiRootWithSlash.equalsIgnoreCase(xsiRoot)) {
                PreferenceUtil.setGlobalString("KEY_CONFIG_XSI_ROOT", formattedConfigXsiRootWithSlash);
                xsiRoot = formattedConfigXsiRootWithSlash;
            }

            xsiActionPath = AppUtils.formatXsiActionPath(xsiActionPath);

            String formattedConfigXsiActionPath = AppUtils.formatXsiActionPath(configXsiActionPath);

            if (!TextUtils.isEmpty(formattedConfigXsiActionPath)
                    && !formattedConfigXsiActionPath.equalsIgnoreCase(xsiActionPath)) {
                PreferenceUtil.setGlobalString("KEY_CONFIG_XSI_ACTION_PATH", formattedConfigXsiActionPath);
                xsiActionPath = formattedConfigXsiActionPath;
            }
        }

        XsiCredentials xsiConfig =
                buildXsiConfig(xsiRoot, xsiActionPath);

        // A client is made only when the final root is non-blank; otherwise the field keeps its
        // earlier value.
        if (!TextUtils.isEmpty(xsiConfig.getXsiRoot())) {

            Logger2.logDebug(logTag, "Recreate XsiRequestManager");

            xsiRequestManager = new XsiClient(context, xsiConfig, createXsiListener(), AppUtils.getUserAgent());
            // Passing the known version to the new client and to CallSettings means callers do not
            // wait for a version query before version-dependent checks.
            if (verInfo != null) {
                xsiRequestManager.setVersionInfo(verInfo);
                CallSettings.getInstance().setBroadWorksVersion(verInfo);
            }
        }
    }

    /**
     * The user name comes from "uName", the token from the stored password with null turned into
     * "", and the token type defaults to -1 when none is stored.
     */
    private XsiCredentials buildXsiConfig(String xsiRoot, String xsiActionPath) {
        String appToken = PreferenceUtil.getPassword();
        int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);

        return new XsiCredentials(PreferenceUtil.getGlobalString("uName", ""),
                appToken == null ? "" : appToken, tokenType, xsiRoot, xsiActionPath, false);
    }

    /**
     * Both callbacks send a local broadcast: success sends the sign-out action, and failure sends
     * the account-disabled sign-out action.
     */
    private Callback2 createXsiListener() {
        return new Callback2() {
            @Override
            public void onSuccess() {
                Intent receiver = new Intent("connect.app.SIGN_OUT");
                LocalBroadcastManager.getInstance(context).sendBroadcast(receiver);
            }

            @Override
            public void onFailure() {
                Intent receiver = new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(receiver);
            }

        };
    }

    /**
     * Builds the manager from the application context on first use, so it never holds an activity
     * context.
     */
    public static CallingModuleManager getInstance() {
        if (instance == null) {
            instance = new CallingModuleManager(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Replaces the weak activity reference and detaches the old presenter from the controller's
     * active-calls updates before building a new CallHelper and presenter for this activity.
     */
    public void setActivity(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
        if (callActivityHelper != null) {
            ((CallController) callController).removeActiveCallsUpdateListener(callActivityHelper);
        }

        callHelper = new CallHelper(activity);
        callActivityHelper = new ActivityCallPresenter(activity);

    }

    public Activity getActivity() {
        return activityRef.get();
    }



    public boolean hasConfig() {
        return !TextUtils.isEmpty(configXml);
    }

    /**
     * Same as updateConfigWithRestart with SIP initialization requested.
     */
    public void updateConfig(String xmlString) {

        updateConfigWithRestart(xmlString, true);

    }

    /**
     * Stores the XML, initializes, then loads meet-me and UVS data and resolves the conference
     * room. loadXsiSettings must come before findMeetMeRoom because it fills meetMeRooms.
     */
    public void updateConfigWithRestart(String xmlString, boolean isChanged) {

        //do not re-create xsi if audio/video call in progress
        boolean xsiReCreate = !callsSuspended;
        configXml = xmlString;

        Logger2.logDebug(logTag, "XSI-Call-In-Progress" + xsiReCreate);
        initializeCallingModule(xsiReCreate,
                isChanged);


        AccountSettings settings = CallController.getInstance().getUCConfiguration();

        loadXsiSettings();

        if (RoomManager.getInstance().isConferenceCallEnabled()) {
            //Check the settings
            conferenceInfo = findMeetMeRoom(settings.getRoomName(), settings.getConferenceCode());
        }


    }

    /**
     * Returns the meet-me conference endpoint found for the configured conference.
     */
    public EndpointRef getConferenceInfo() {
        return conferenceInfo;
    }

    /**
     * Re-runs the presenter's resume, which is skipped until setActivity or getCallActivityHelper
     * has created it.
     */
    public void refreshActiveCalls() {
        if (callActivityHelper != null) {
            callActivityHelper.resume();
        }
    }

    public ICallController getCallController() {
        return callController;
    }

    public void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    /**
     * Only a real change refreshes the home screen: false to true refreshes it, true to true does
     * not. The refresh is posted to the UI thread because callers may be on other threads.
     */
    void setInCall(boolean inCall) {
        boolean update = this.inCall != inCall;
        this.inCall = inCall;
        if (!isActivityUnavailable() && update) {
            FragmentActivity activity = activityRef.get();
            if ((activity) instanceof HomeScreenActivity) {
                activity.runOnUiThread(() -> updateHomeScreen(activity));
            }
        }
    }

    private static void updateHomeScreen(FragmentActivity activity) {
        HomeScreenActivity refHSA = (HomeScreenActivity) activity;
        refHSA.postMenuRefresh();
        refHSA.refreshFragment();
    }

    /**
     * callsSuspended is set before posting, so XSI recreation and the wait thread back off even
     * before the dialog appears.
     */
    public void showAudioCallDialog() {
        callsSuspended = true;
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> showAudioCallDialogInternal(activity));
        }
    }

    private void showAudioCallDialogInternal(FragmentActivity activity) {
        // An existing dialog found by tag is reused; only a new one gets arguments, with CALL_TYPE
        // 1.
        callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");

        Bundle bundle = new Bundle();
        if (callDialogFragment == null) {
            callDialogFragment = new CallDialogFragment();
            bundle.putInt("CALL_TYPE", 1);
            callDialogFragment.setArguments(bundle);
        }

        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
            }
        }

        // A dialog that is showing or whose decor view is GONE is re-shown; otherwise a fragment
        // not yet visible is queued through BaseActivity's dialog queue when possible, or shown
        // directly.
        Dialog dialog = callDialogFragment.getDialog();
        if (dialog != null && (dialog.isShowing() || (dialog.getWindow() != null && dialog.getWindow()
                .getDecorView().getVisibility() == View.GONE))) {
            callDialogFragment.getDialog().show();
        } else if (!callDialogFragment.isVisible()) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).getDialogQueue()
                        .showDialog(
                                callDialogFragment,
                                activity.getSupportFragmentManager(),
                                "calldialogfragment");
            } else {
                callDialogFragment.show(activity.getSupportFragmentManager(), "calldialogfragment");
            }

            Fragment cmCommonDialogFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag("CommonDialogFragment");

            // Pending transactions are executed at once so the dialog exists right away, except on
            // tablets when a CommonDialogFragment is already present.
            if (!activity.getResources().getBoolean(R.bool.isTablet) || cmCommonDialogFragment == null) {
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    /**
     * Closes a NewCallFragment found by its tag; without a live activity or that fragment it does
     * nothing.
     */
    void refreshAmFragment() {
        if (!isActivityUnavailable()) {
            FragmentActivity activity = activityRef.get();
            NewCallFragment newCallFragment = null;
            newCallFragment = (NewCallFragment) activity.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);
            if (newCallFragment != null) {
                newCallFragment.closeFragment();
            }

        }
    }

    /**
     * Unlike the audio dialog, this does not set callsSuspended.
     */
    public void showVideoCallDialog() {
        FragmentActivity activity = activityRef.get();
        if ( activity != null) {
            activity.runOnUiThread(() -> showVideoCallDialogInternal(activity));
        }
    }

    private void showVideoCallDialogInternal(FragmentActivity activity) {
        callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        // An open audio dialog is dismissed and flushed so a fresh CALL_TYPE 2 dialog can take its
        // tag; exceptions from the flush are ignored.
        if (callDialogFragment != null && callDialogFragment.isAudioCall()) {

            callDialogFragment.dismissAllowingStateLoss();
            try {
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }
            callDialogFragment = null;
        }

        Bundle bundle = new Bundle();
        if (callDialogFragment == null) {
            callDialogFragment = new CallDialogFragment();
            bundle.putInt("CALL_TYPE", 2);
            callDialogFragment.setArguments(bundle);
        }

        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
            }
        }

        Dialog dialog = callDialogFragment.getDialog();
        if ((dialog != null && (dialog.isShowing() || (dialog.getWindow() != null && dialog
                .getWindow()
                .getDecorView().getVisibility() == View.GONE)))) {
            // A dialog already on screen is updated in place; otherwise it is added once through a
            // transaction committed allowing state loss, so the commit is accepted even after the
            // activity saved its state.
            callDialogFragment.updateDialog();
        } else if (!callDialogFragment.isVisible() && !callDialogFragment.isAdded()) {

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(callDialogFragment, "calldialogfragment");
            ft.commitAllowingStateLoss();
            Fragment cmCommonDialogFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag("CommonDialogFragment");

            if (!activity.getResources().getBoolean(R.bool.isTablet) || cmCommonDialogFragment == null) {
                try {
                    activity.getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Posts the dismissal to the UI thread; the inner method checks availability again because the
     * activity can finish between posting and running.
     */
    public void dismissCallDialogs() {
        if (isActivityUnavailable()) {
            return;
        }

        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> dismissCallDialogsInternal(activity));
        }
    }

    private void dismissCallDialogsInternal(FragmentActivity activity) {
        if (callDialogFragment == null || isActivityUnavailable() || activity.getFragmentManager() == null) {
            return;
        }

        // Dismisses the remembered call dialog and, if present, the dial pad, flushing
        // transactions only in the dial-pad case.
        callDialogFragment.dismissAllowingStateLoss();

        DialPadDialogFragment dialPad = (DialPadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag
                ("DialPadDialogFragment");
        if (dialPad != null) {
            dialPad.dismissAllowingStateLoss();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Walks the whole fragment tree on the UI thread: each dialog fragment gets its call progress
     * bar updated, and each BaseFragment's child manager is walked the same way, then the home
     * screen updates its progress visibility.
     */
    public void refreshHomeScreenFragments() {
        if (isActivityUnavailable()) {
            return;
        }


        final FragmentActivity activity = activityRef.get();
        if (activity instanceof HomeScreenActivity) {
            Runnable run =  new Runnable() {
                /**
                 * Refresh all fragments
                 */
                @Override
                public void run() {
                    refreshFragmentTree(activity.getSupportFragmentManager());
                    ((HomeScreenActivity) activity).updateProgressVisibility();
                }

                void refreshFragmentTree(FragmentManager fm) {
                    if (fm == null) {
                        return;
                    }
                    for (Fragment fragment : fm.getFragments()) {
                        // Only added fragments are walked, so fragments being torn down or not yet
                        // attached are skipped.
                        boolean update = (fragment != null && fragment.isAdded());
                        if (update) {
                            List<Fragment> childFragments = fragment.getChildFragmentManager()
                                    .getFragments();
                            for (Fragment childFragment : childFragments) {
                                update = (childFragment != null && childFragment.isAdded());
                                if (update && (childFragment instanceof BaseDialogFragment)) {
                                    ((BaseDialogFragment) childFragment).updateCallProgressBar();
                                } else if (update && (fragment instanceof BaseFragment)) {
                                    refreshFragmentTree(
                                            fragment.getChildFragmentManager()); //update all fragment
                                }
                            }

                            update = (fragment != null);
                            if (update && (fragment instanceof BaseDialogFragment)) {
                                ((BaseDialogFragment) fragment).updateCallProgressBar();
                            } else if (update && (fragment instanceof BaseFragment)) {
                                refreshFragmentTree(
                                        fragment.getChildFragmentManager()); //update all fragment
                            }
                        }
                    }
                }
            };

            // With zero active calls the refresh goes through postDelayed2 with a 200 delay
            // instead of running at once; a null call list takes the immediate path.
            if(getCallController() != null){
                List<Call> list = getCallController().getAllCalls();
                if(list != null && list.size() == 0){
                    ((HomeScreenActivity)activity).postDelayed2(run, 200);
                    return;
                }
            }
            activity.runOnUiThread(run);
        }
    }

    /**
     * Treated as enabled when there is no UC account configuration.
     */
    private boolean isUcConfigEnabled() {
        AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
        if (accountSettings != null) {
            return accountSettings.isEnabled();
        }
        return true;
    }

    /**
     * UCaaS always allows audio; in room-conference mode audio needs a resolved meet-me endpoint;
     * otherwise either UVS audio or UVS video is enough.
     */
    public boolean canAudioCall() {
        if (AppUtils.isUCaaS()) {
            return true;
        }

        if (RoomManager.getInstance().isConferenceCallEnabled()) {
            return conferenceInfo != null;
        }
        return isUvsAudioAvailable() || isUvsVideoAvailable();
    }

    /**
     * UCaaS never allows video; room-conference mode needs a resolved endpoint and a disabled UC
     * config; otherwise UVS video decides.
     */
    public boolean canVideoCall() {
        if (AppUtils.isUCaaS()) {
            return false;
        }

        if (RoomManager.getInstance().isConferenceCallEnabled()) {
            return conferenceInfo != null && !isUcConfigEnabled();
        } else {
            return isUvsVideoAvailable();
        }
    }

    /**
     * Each availability check reports false while the controller is null, for example after
     * resetCallingModule(true).
     */
    public boolean isUvsAudioAvailable() {
        if (callController == null) {
            return false;
        }

        return callController.isUvsAudioEnabled();
    }

    private boolean isUvsVideoAvailable() {
        if (callController == null) {
            return false;
        }

        return callController.isUvsVideoEnabled();
    }

    public boolean isAudioAvailable() {
        if (callController == null) {
            return false;
        }

        return callController.isAudioEnabled();
    }

    public boolean isVideoAvailable() {
        if (callController == null) {
            return false;
        }

        return callController.isVideoEnabled();
    }

    /**
     * Builds the call bar text from the current call's display name and status, with the on-hold
     * string replacing the given status for held calls, then pushes it through the fragment tree
     * and the home screen on the UI thread.
     */
    void updateCallBar(String callStatus) {
        if (isActivityUnavailable()) {
            return;
        }

        final Call currentCall = getCallController().getCurrentCall();
        // With no current call there is no text to show, so the fragments are refreshed instead,
        // which clears the call progress state.
        if (currentCall == null) {
            refreshHomeScreenFragments();
            return;
        }

        String name = ((CallController) getCallController()).getDisplayName(currentCall);

        String status = currentCall.isOnHold() ?
                AppUtils.getAppContext().getString(R.string.onhold_uppercase) : callStatus;

        final String callBarText = String.format(context.getString(
                R.string.callbar_format),
                name, status);
        FragmentActivity activity = activityRef.get();
        if (activity instanceof HomeScreenActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCallBar(activity.getSupportFragmentManager(), callBarText);
                    ((HomeScreenActivity) activity).setProgressText(callBarText);
                }

                // Walks the same fragment tree as refreshHomeScreenFragments, but sets the
                // progress text on dialog fragments instead of updating their progress bars.
                void refreshCallBar(FragmentManager fm, String text) {
                    if (fm == null) {
                        return;
                    }
                    for (Fragment fragment : fm.getFragments()) {
                        boolean update = (fragment != null && fragment.isAdded());
                        if (update) {
                            List<Fragment> childFragments = fragment.getChildFragmentManager()
                                    .getFragments();
                            for (Fragment childFragment : childFragments) {
                                update = (childFragment != null && childFragment.isAdded());
                                if (update && (childFragment instanceof BaseDialogFragment)) {
                                    ((BaseDialogFragment) childFragment).setCallProgressText(text);
                                } else if (update && (fragment instanceof BaseFragment)) {
                                    refreshCallBar(fragment.getChildFragmentManager(),
                                            text); //update all fragment
                                }
                            }
                            update = (fragment != null);
                            if (update && (fragment instanceof BaseDialogFragment)) {
                                ((BaseDialogFragment) fragment).setCallProgressText(text);
                            } else if (update && (fragment instanceof BaseFragment)) {
                                refreshCallBar(fragment.getChildFragmentManager(),
                                        text); //update all fragment
                            }
                        }
                    }
                }
            });
        }



    }

    /**
     * True when no activity was ever set, the weak reference was cleared, or the activity is
     * finishing.
     */
    public boolean isActivityUnavailable() {
        return activityRef == null || activityRef.get() == null || activityRef.get()
                .isFinishing();
    }

    public boolean hasMeetMeRooms() {
        return meetMeRooms != null && meetMeRooms.size() > 0;
    }

    /**
     * Picks the first enabled room whose URI equals conferenceId, else the first enabled room of
     * any kind. For example, with A disabled at "123" and B enabled, an id of "123" falls back to
     * B; the chosen room is resolved with the name by the session manager.
     */
    private EndpointRef findMeetMeRoom(String name, String conferenceId) {

        if (meetMeRooms != null) {
            DialEntry conference = null;
            //First we try to find the meetme with matching conferenceId
            for (DialEntry meetMeEntry : meetMeRooms) {
                if (conferenceId != null && conferenceId.equals(meetMeEntry.getUri())
                        && meetMeEntry.isEnabled()) {
                    conference = meetMeEntry;
                    break;
                }
            }

            if (conference == null) {
                //No matching meetme found, take any active one
                for (DialEntry c : meetMeRooms) {
                    if (c.isEnabled()) {
                        conference = c;
                        break;
                    }
                }

                if (conference == null) {
                    return null;
                }
            }

            return XsiSessionManager.getInstance().resolveEndpoint(conference, name);
        }
        return null;
    }

    /**
     * Runs only when CallSettings reports a version above 20. A failed meet-me fetch is logged and
     * keeps the previous list; UVS info is fetched only with an audio or video license, and its
     * bridge id is registered when the URL is non-blank.
     */
    public void loadXsiSettings() {
        if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            XsiClient xci = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager
                    .getInstance().getCredentialsRequest());
            try {
                meetMeRooms = xci.getMeetMeConferences();
            } catch (XsiException e) {
                Logger2.logException(Logger2.buildCcTag(CallingModuleManager.class), "", e);
            }
            if (getInstance().isAudioLicensed() || getInstance().isVideoLicensed()) {
                try {
                    uvsInfo = xci.getUvsInfo();
                    if (uvsInfo != null && !TextUtils.isEmpty(uvsInfo.getUrl())) {
                        XsiSessionManager.putBridgeId(uvsInfo.getName(), uvsInfo.getUrl());
                    }
                } catch (XsiException e) {
                    Logger2.logException(Logger2.buildCcTag(CallingModuleManager.class), "", e);
                }
            }
        }
    }

    /**
     * Classifies callee in a fixed order: a UVS URL or description match is "UVS", a meet-me
     * display name or address match is "Meet-me", and anything else is "Other". An empty callee
     * returns an unfilled ConferenceInfo.
     */
    public ConferenceInfo buildCallData(final String callee, String call2dialstring, String pin, String pilotStr) {
        ConferenceInfo voiceConfData = new ConferenceInfo();
        if (TextUtils.isEmpty(callee)) {
            return voiceConfData;
        }

        if (uvsInfo != null) {
            if(StringUtils.isPhoneNumberMatch(callee, uvsInfo.getUrl()) || StringUtils.isPhoneNumberMatch(callee, uvsInfo.getDescription())) {
                voiceConfData.setNumber(callee);
                voiceConfData.setConfType("UVS");

                // For UVS, a blank pilotStr falls back to the UVS name as the pilot number; a
                // meet-me match never sets a pilot number and sets a pin only when one is given.
                if(TextUtils.isEmpty(pilotStr)){
                    voiceConfData.setPilotNumber(uvsInfo.getName());
                }else{
                    voiceConfData.setPilotNumber(pilotStr);
                }

                voiceConfData.setCallToDialString(call2dialstring);
                return voiceConfData;
            }
        }

        if(meetMeRooms != null && !meetMeRooms.isEmpty()){
            for(DialEntry dialEntry: meetMeRooms){
                if(dialEntry!= null) {
                    if (StringUtils.isPhoneNumberMatch(callee, dialEntry.getDisplayName()) || StringUtils.isPhoneNumberMatch(callee, dialEntry
                            .getAddress())) {
                        voiceConfData.setNumber(callee);
                        voiceConfData.setConfType("Meet-me");
                        voiceConfData.setCallToDialString(call2dialstring);

                        if (!TextUtils.isEmpty(pin)) {
                            voiceConfData.setPin(pin);
                        }
                        return voiceConfData;
                    }
                }
            }
        }

        voiceConfData.setNumber(callee);
        voiceConfData.setConfType("Other");
        voiceConfData.setPilotNumber(pilotStr);
        voiceConfData.setCallToDialString(call2dialstring);
        return voiceConfData;
    }

    /**
     * Returns without a live activity or network; otherwise the join runs only after the audio
     * permission request calls back.
     */
    public void joinVoiceConference(final String number, final String call2dialstring,  String pilotStr) {
        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }
        PermissionManager
                .requestAudioPermission(activityRef.get(),
                        ()->joinVoiceConferenceInternal(number, call2dialstring, pilotStr));
    }

    /**
     * The dial string comes from the provider's data; for a number that is not a phone number it
     * is rebuilt from its parts, and the call is refused with a toast when a current call already
     * dialed the same string.
     */
    private void joinVoiceConferenceInternal(final String number, final String call2dialstring, String pilotStr) {
        final ConferenceInfo voiceConfData = conferenceDataProvider.getConferenceData(number, call2dialstring, pilotStr);
        String buildDialString = voiceConfData.getDialString();

        if (!AppUtils.isPhoneNumber(number)) {
            buildDialString = buildDialString(voiceConfData);
        }

        if(isAlreadyInRoom(buildDialString)){
            Logger2.logDebug(logTag, "already exist in room");
            return;
        }

        callHelper.makeVoiceCall(buildDialString, voiceConfData);
    }

    /**
     * Same flow as the voice join, but it needs camera permission too and places a video call.
     */
    public void joinVideoConference(final String number, final String call2dialstring, String pilotStr) {
        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }

        PermissionManager.requestAudioAndCameraPermission(activityRef.get(),
                ()->joinVideoConferenceInternal(number, call2dialstring, pilotStr));

    }

    private void joinVideoConferenceInternal(final String number, final String call2dialstring, String pilotStr) {
        final ConferenceInfo voiceConfData = conferenceDataProvider
                .getConferenceData(number, call2dialstring, pilotStr);
        String buildDialString = voiceConfData.getDialString();

        if (!AppUtils.isPhoneNumber(number)) {
            buildDialString = buildDialString(voiceConfData);
        }

        if(isAlreadyInRoom(buildDialString)){
            Logger2.logDebug(logTag, "already exist in room");
            return;
        }

        callHelper.makeVideoCall(buildDialString, voiceConfData);
    }

    /**
     * Returns without a live activity or network; otherwise the voice call is placed after the
     * audio permission callback.
     */
    public void startVoiceCall(final String extension) {
        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }

        PermissionManager
                .requestAudioPermission(activityRef.get(),
                        ()->startVoiceCallInternal(extension));
    }

    private void startVoiceCallInternal(final String extension) {
        callHelper.makeVoiceCall(extension);
    }

    /**
     * Deep-link calls: audio needs the audio permission, and video needs audio and camera, before
     * CallHelper's URL-scheme call is made with type 3 or 5.
     */
    private void placeCall(final String recipient, boolean isAudio) {
        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }

        if (isAudio) {

            PermissionManager
                    .requestAudioPermission(activityRef.get(),
                            ()->placeUrlVoiceCall(recipient));

        } else {

            PermissionManager
                    .requestAudioAndCameraPermission(activityRef.get(),
                            ()-> placeUrlVideoCall(recipient));

        }

    }

    private void placeUrlVoiceCall(String extension) {
        callHelper.makeUrlSchemeCall(extension, 3);

    }

    private void placeUrlVideoCall(String extension) {
        callHelper.makeUrlSchemeCall(extension, 5);
    }

    /**
     * Needs both audio and camera permission before CallHelper places the video call.
     */
    public void startVideoCall(final String extension) {

        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }

        PermissionManager
                .requestAudioAndCameraPermission(activityRef.get(),
                        ()->startVideoCallInternal(extension));

    }

    private void startVideoCallInternal(String extension) {
        callHelper.makeVideoCall(extension);
    }

    /**
     * Joins the number with separators stripped when it is a phone number, then ";" plus the dial
     * string, then ";" plus the pilot, adding "#" after each appended part that ends in a digit.
     * For example, "+1 555-0100" with dial string "1234" and no pilot gives "+15550100;1234#".
     */
    private String buildDialString(ConferenceInfo info) {
        final StringBuilder sb = new StringBuilder();


        if (AppUtils.isPhoneNumber(info.getNumber())) {
            sb.append(PhoneNumberUtils.stripSeparators(info.getNumber()));
        } else {
            sb.append(info.getNumber());
        }

        if (!TextUtils.isEmpty(info.getCallToDialString())) {

            sb.append(";");
            sb.append(info.getCallToDialString());
            char lastCharacter = sb.charAt(sb.length() - 1);
            if (Character.isDigit(lastCharacter)) {
                sb.append("#");
            }
        }

        if (!TextUtils.isEmpty(info.getPilotNumber())) {
            sb.append(";");
            sb.append(info.getPilotNumber());
            char lastCharacter = sb.charAt(sb.length() - 1);
            if (Character.isDigit(lastCharacter)) {
                sb.append("#");
            }
        }

        return sb.toString();
    }

    /**
     * Prefers the stored activity reference when one was ever set; only when none exists does it
     * adopt the argument through setActivity, and null comes back if neither gives a presenter.
     */
    public ActivityCallPresenter getCallActivityHelper(FragmentActivity activity) {
        if (callActivityHelper == null && activityRef != null) {
            Activity activitys = activityRef.get();
            callActivityHelper = new ActivityCallPresenter(activitys);
        } else if(callActivityHelper == null && activity != null) {
            setActivity(activity);
        }

        return callActivityHelper;
    }

    public static boolean isCallManagerInitialized() {
        return initialized;
    }


    /**
     * Resolves a display name on a background task through a chain of sources, stopping at the
     * first hit. Each hit is delivered to listener on the main thread with the original
     * phoneNumber, and a miss delivers nothing.
     */
    void lookupContactName(final String phoneNumber,
                           final DirectoryListener listener,
                           final boolean callObjectFlag) {
        new AsyncTask<String, Void, DirectoryEntry>() {

            @Override
            protected DirectoryEntry doInBackground(String... params) {

                //Check the FQDN
                String extension = params[0];
                // A SIP URI keeps only the user part: "sip:1001@host" gives "1001" because the
                // start moves past the four characters of "sip:", and "1001@host" also gives
                // "1001".
                int index = extension.indexOf('@');
                if (index != -1) {
                    //Seems like the number is in FQDN. Take out domain.
                    int index1 = extension.indexOf("sip:");
                    if (index1 == -1) {
                        index1 = 0;
                    } else {
                        index1 += 4;
                    }

                    extension = extension.substring(index1, index);
                }

                //lookup calls
                final String displayNameFromCall = findDisplayNameFromCalls(extension, true);
                if (!TextUtils.isEmpty(displayNameFromCall)) {
                    Logger2.logDebug(logTag, "Return HuntGroup name " + displayNameFromCall);
                    DirectoryEntry result = new DirectoryEntry();
                    result.setDisplayName(displayNameFromCall);
                    return result;
                }

                // Caller-ID placeholders such as "Private" are matched ignoring case and mapped
                // through AppUtils.getCallerDisplayName.
                if ("Unavailable".equalsIgnoreCase(extension) ||
                        "Unknown".equalsIgnoreCase(extension) ||
                        "Anonymous".equalsIgnoreCase(extension) ||
                        "Private".equalsIgnoreCase(extension)) {
                    DirectoryEntry result = new DirectoryEntry();
                    result.setDisplayName(AppUtils.getCallerDisplayName(extension));
                    return result;
                }

                Logger2.logDebug(logTag, "Search contact from native address book");

                //lookup contact from native
                DirectoryEntry result = findNativeContact(extension);

                //lookup contact from local database
                if (result == null) {
                    Logger2.logDebug(logTag, "Search contact from local datable");
                    Contact2 contact = ContactsManager.getInstance().findContact(extension);
                    if (contact != null) {
                        result = ContactsManager.getInstance().toDirectoryEntry(contact);
                        // A local contact whose display name is just the number itself is swapped
                        // for a directory entry when one is found.
                        if (extension.equalsIgnoreCase(result.getDisplayName())) {
                            DirectoryEntry resultEntry = XsiSessionManager.getInstance().findDirectoryContact
                                    (extension);
                            if (resultEntry != null) {
                                result = resultEntry;
                            }
                        }
                    }
                }

                //lookup calls
                if (result == null && callObjectFlag) {
                    Logger2.logDebug(logTag, "Search contact from CALL object");
                    final String displayNameFromCalls = findDisplayNameFromCalls(extension, false);
                    if (!TextUtils.isEmpty(displayNameFromCalls)) {
                        result = new DirectoryEntry();
                        result.setDisplayName(displayNameFromCalls);
                        return result;
                    }
                }

                //lookup contact from enterprise search
                if (result == null && !callObjectFlag) {
                    Logger2.logDebug(logTag, "Contact is being searched in Enterprise search");
                    if (AppUtils.isPhoneNumber(extension)) {
                        result = XsiSessionManager.getInstance().lookupContactByNumber(extension);
                        if (result != null) {
                            ContactsManager.getInstance().saveContact(result, extension);
                        }
                    }

                    if (result == null) {
                        if (XsiSessionManager.getInstance().getCredentialsRequest() == null) {
                            Logger2.logDebug(logTag, "Login credentials is empty not set");
                            // Without credentials the enterprise search cannot run, so the task
                            // ends with no result and the listener is not called.
                            return result;
                        }
                        ContactsManager.getInstance().searchDirectory(true, AppUtils.formatSearchNumber(extension), null, listener, -1, true);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(DirectoryEntry result) {

                deliverResult(result);
            }

            // A null result, including the case where the directory search was handed the
            // listener, delivers nothing here.
            protected void deliverResult(DirectoryEntry result) {
                if (result != null) {
                    final ArrayList<DirectoryEntry> arrayList = new ArrayList<>();
                    arrayList.add(result);
                    listener.onResult(arrayList, phoneNumber);
                }
            }
        }.execute(phoneNumber);
    }

    /**
     * Find contact name in active call objects.
     */
    private String findDisplayNameFromCalls(String phoneNumber, boolean huntGroupFlag) {
        if (!TextUtils.isEmpty(phoneNumber) && getCallController() != null) {
            final ArrayList<Call> calls = getCallController().getAllCalls();
            if (calls != null && calls.size() > 0) {
                for (Call call : calls) {
                    if (call != null && phoneNumber.equalsIgnoreCase(call.getDisplayNumber())) {
                        if (huntGroupFlag) {
                            if (TextUtils.isEmpty(call.getRedirectingNumber())) {
                                return null;
                            }
                        }

                        if (call.isOutgoing()) {
                            return null;
                        }

                        if (TextUtils.isEmpty(call.getDisplayName())) {
                            return null;
                        }

                        return call.getDisplayName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find contact name from native address book.
     */
    private DirectoryEntry findNativeContact(String phoneNumber) {
        DirectoryEntry result = null;
        final ContactNameCache.CachedContact contact = ContactNameCache.getInstance().lookup(phoneNumber);

        if (contact != null && contact.getContactId() != null) {
            Logger2.logDebug(logTag, "Finding contact from native");
            result = new DirectoryEntry();
            result.setNumber(phoneNumber);
            result.setId("" + contact.getContactId());
            result.setDisplayName(contact.getName());
            result.setPhotoUri(contact.getPhotoUri());
            result.setType(2);
        }
        return result;
    }

    public boolean isInCall() {
        return inCall;
    }

    /**
     * Index 1 asks for a new call, 2 a transfer and 3 a conference on the home screen's UI thread;
     * any other index does nothing.
     */
    void selectHomeTab(final int index) {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> selectHomeTabInternal(index, activity));
        }
    }

    private static void selectHomeTabInternal(int index, FragmentActivity activity) {
        if (index == 1){
            ((HomeScreenActivity)activity).requestNewSipCall();
        }else if(index == 2){
            ((HomeScreenActivity)activity).requestSipTransfer();
        }else if(index == 3){
            ((HomeScreenActivity)activity).requestSipConference();
        }
    }

    /**
     * Uses only the first recipient, and matches action after lower-casing it; unknown actions
     * fall through to a plain dial through DialManager.
     */
    public void handleDeepLink(final String action, List<String> recipients) {

        if (isActivityUnavailable()) {
            return;
        }

        if (recipients != null && recipients.size() > 0) {
            String extension = recipients.get(0);

            Logger2.logDebug(logTag, "handleDeepLink, action : " + action + "\t recipients : " +
                    extension);
            switch (action.toLowerCase()) {
                case "callvoip":
                    placeCall(extension, true);
                    break;

                case "callvoipvideo":
                    placeCall(extension, false);
                    break;

                case "callback":
                    DialManager.getInstance().dialNumberWithOption(getActivity(), extension, 1, 1);
                    break;

                case "callthrough":
                    DialManager.getInstance().dialNumberWithOption(getActivity(), extension, 1, 0);
                    break;
                default:
                    DialManager.getInstance().dialNumber(getActivity(), extension, 1);
                    break;
            }

        }

    }

    /**
     * Created once on first request and reused afterward.
     */
    public CallFragment getCallActionHelper() {
        if (callActionHelper == null) {
            callActionHelper = new CallFragment();
        }
        return callActionHelper;
    }

    public void sendDtmf(char code) {
        if (callController != null) {
            Logger2.logDebug(logTag, "Sending DTMF : " + code);
            callController.sendDTMF(code);
        }
    }

    /**
     * Calls voicemail only when not in a call, a CallHelper exists and a number is found; an
     * argument of 2 places a video call and any other value a voice call.
     */
    public void makeVoiceMailCall(int vmCount) {
        if (!inCall && callHelper != null) {
            Logger2.logDebug(logTag, "Make voice mail call");

            final String number = getVoiceMailNumber();
            if (!TextUtils.isEmpty(number)) {
                if (vmCount == 2) {
                    callHelper.makeVideoCall(number);
                } else {
                    callHelper.makeVoiceCall(number);
                }
            }
        }
    }

    /**
     * Refreshes the home screen's list fragment; nothing happens while the controller is null or
     * the activity is unavailable.
     */
    public void notifyApplicationOnBackground() {
        if (callController != null) {
            Logger2.logDebug(logTag,
                    "call notifyApplicationOnBackground on application goes background");
            if (!isActivityUnavailable()) {
                HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
                homeScreenActivity.refreshListFragment();
            }
        }
    }

    /**
     * Requires the controller's notification manager; the same listener object is removed by
     * unregisterNotificationListener.
     */
    private void registerNotificationListener() {
        if (callController != null &&
                callController.getAppNotificationManager() != null) {
            callController.getAppNotificationManager().addListener(notificationListener);
        }
    }

    private void unregisterNotificationListener() {
        if (callController != null &&
                callController.getAppNotificationManager() != null) {
            callController.getAppNotificationManager().removeListener(notificationListener);
        }
    }


    /**
     * Reports 0 whenever voicemail is disabled, even if a count is cached.
     */
    public int getVoiceMailCount() {
        return isVoiceMailEnabled()
                ? voiceMailCount : 0;
    }

    public void setCallsSuspended(boolean callsSuspended) {
        this.callsSuspended = callsSuspended;
    }

    public boolean isCallsSuspended() {
        return callsSuspended;
    }

    /**
     * The given count is cached, but the server request started right after can overwrite it with
     * the "newVM" value.
     */
    public void setVoiceMailCount(int count) {
        this.voiceMailCount = count;
        requestVoiceMailCount();
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    /**
     * Runs DualPersonaOptionTask, which does its server calls off the main thread and publishes
     * the result in onPostExecute.
     */
    public void loadDualPersonaOption() {
        new DualPersonaOptionTask().execute();
    }


    /**
     * Keeps SIP connection manager XSI init off the caller's thread.
     */
    private void initXsiAsync() {
        new Thread(() -> CallingModuleManager.this.initXsi()).start();
    }

    private void initXsi() {
        Logger2.logDebug(logTag, "initXsi");
        CallController.getInstance().getSipConnectionManager().initXsi();
    }

    public CallFragment2 getCallDialogHelper() {
        if (callDialogHelper == null) {
            callDialogHelper = new CallFragment2();
        }
        return callDialogHelper;
    }

    /**
     * Saves the device numbers whose service id matches the primary and secondary service ids as
     * two JSON arrays; with meet-me settings disabled or no devices both are saved as "[]".
     */
    public void saveMeetMeSettings() {
        List<ServiceSetting> settings = XsiSessionManager.getInstance().getDeviceList();
        AccountSettings account = CallController.getInstance().getUCConfiguration();
        List<Object> serviceData = new ArrayList<>();
        List<Object> serviceData2 = new ArrayList<>();
        Gson gson = new Gson();

        if (account.isMeetMeSettingsEnabled()) {
            if (settings != null) {
                for (ServiceSetting object : settings) {
                    if (object.getServiceId().equals(account.getPrimaryServiceId())) {
                        serviceData.add(object.getNumber());
                    }

                    if (object.getServiceId().equals(account.getSecondaryServiceId())) {
                        serviceData2.add(object.getNumber());
                    }
                }
            }
        }

        AppPreferences.savePrimaryServiceData(gson.toJson(serviceData));
        AppPreferences.saveSecondaryServiceData(gson.toJson(serviceData2));
    }

    public void setConfigBean(ConfigDetailsBean configBean) {
        this.configBean = configBean;
    }

    /**
     * Any exception is logged and leaves contactList unchanged, so a failed load is retried on the
     * next call.
     */
    private void loadDirectory() {
        try {
            XsiClient client = CallController.getInstance().getXsiRequestManager();
            if (client != null) {
                contactList = client.getIdentities();
            }
        } catch (Exception e) {
            Logger2.logException(logTag, e.getMessage(), e);
        }
    }

    /**
     * Returns the matching identity's own phone number, or "" when the list cannot be loaded or
     * nothing matches.
     */
    public String getContactNameForNumber(String number) {

        if (contactList == null) {
            loadDirectory();
        }

        if (contactList == null) {
            return "";
        }

        for (IdentityData dir : contactList) {
            if (StringUtils
                    .isPhoneNumberMatch(dir.getPhoneNumber(), number)) {
                return dir.getPhoneNumber();
            }
        }

        return "";
    }

    /**
     * Ends each active call by id, then cancels any pending directory task.
     */
    public void endAllCalls() {
        if (callController != null) {
            List<Call> calls = callController.getAllCalls();
            for (Call call : calls) {
                Logger2.logDebug(logTag, "Terminating call " + call.getId());
                callController.endCall(call.getId());
            }
        }

        if (directoryTask != null) {
            directoryTask.cancel(true);
            directoryTask = null;
        }

    }

    /**
     * Always detaches the presenter, logging any failure, and drops the conference endpoint; with
     * callLibraryReset it also drops the controller, clears initialized and removes the singleton.
     */
    public void resetCallingModule(boolean callLibraryReset) {

        try {
            ((CallController) callController).removeActiveCallsUpdateListener(callActivityHelper);
        } catch (Exception e) {
            Logger2.logException(logTag, e.getMessage(), e);
        }

        conferenceInfo = null;

        if (callLibraryReset) {
            callController = null;
            initialized = false;
            instance = null;
            unregisterNotificationListener();
        }
    }

    /**
     * Refreshes only when voicemail is enabled, not in a call, and the last result is older than
     * duration. For example, a last check at 1000 and duration 60000 refresh at time 70000, since
     * 61000 is less than 70000.
     */
    public void refreshVoiceMailIfStale(long duration) {

        if (isVoiceMailEnabled()) {
            if (!isInCall() && (lastVoiceMailCheck + duration) < System.currentTimeMillis()) {

                if (voiceMailRequest != null) {
                    voiceMailRequest.dispose();
                }
                requestVoiceMailCount();
            }
        }
    }

    /**
     * The request runs on the computation scheduler and its result is handled on the main thread,
     * where onVoiceMailResult can touch the activity.
     */
    private void requestVoiceMailCount() {
        Logger2.logDebug(logTag, "Requesting for voice message");
        voiceMailRequest = XsiSessionManager.getInstance()
                .observeVoiceMail()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((HashMap<String, String> info) -> onVoiceMailResult(info),
                        e -> onVoiceMailError(e));

    }

    /**
     * Any non-null map updates the check time, but only a map with "newVM" changes the count
     * (unparsable values become 0) and updates the home screen's badge.
     */
    private void onVoiceMailResult(HashMap<String, String> vmInfo) throws Exception {
        if (vmInfo != null) {
            lastVoiceMailCheck = System.currentTimeMillis();
            if (vmInfo.containsKey("newVM")) {
                voiceMailCount = AppUtils.parseInt(
                        vmInfo.get("newVM"),
                        0);

                Logger2.logDebug(logTag, "unread voice message count " + voiceMailCount);
                final WeakReference<FragmentActivity> activityReference = activityRef;

                if (activityReference == null || activityReference.get() == null) {
                    return;
                }

                HomeScreenActivity refHSA = (HomeScreenActivity) activityRef.get();
                refHSA.updateVoicemailCount();
            }
        }
    }

    private void onVoiceMailError(Throwable e) throws Exception {
        Logger2.logDebug(logTag, "unread voice message count error " + e.getMessage());
    }

    /**
     * Posts the home screen's refreshVoicemailCount to the UI thread; other activity types are
     * ignored.
     */
    private void notifyMissedCallsChanged() {
        final WeakReference<FragmentActivity> activityReference = activityRef;

        if (activityReference == null || activityReference.get() == null) {

            return;
        }
        FragmentActivity refAct = activityRef.get();
        if (refAct instanceof HomeScreenActivity) {
            refAct
                    .runOnUiThread(((HomeScreenActivity) refAct)::refreshVoicemailCount);
        }
    }


    /**
     * Console and file logging both follow enabled; nothing changes while the controller is null.
     */
    public void setLoggingInfo(boolean enabled, boolean isSecure, String path) {
        if (callController != null) {
            DeviceStatus.setLoggingEnabled(enabled);
            DeviceStatus.setFileLoggingEnabled(enabled);
            callController.setLoggingInfo(enabled, isSecure, path);
        }
    }

    public boolean isVoipEnabled() {
        return DeviceStatus.isVoipEnabled();
    }

    /**
     * Does nothing when no instance exists, so logging out never creates a manager.
     */
    public static void logoutVoipIfNeeded() {

        if (instance != null) {
            instance.performVoipLogout();
        }
    }

    /**
     * Turns SIP off when VoIP mode is on or the UC config enables SIP, logs out XSI on a
     * background thread, and deinitializes the controller. It then clears config and voicemail
     * state, so initialization stays off until a new config arrives.
     */
    private void performVoipLogout() {
        boolean isVoipEnabled = getInstance().isVoipEnabled();
        Logger2.logDebug(logTag, "VoIP mode enabled: " + isVoipEnabled);
        if (isVoipEnabled || CallController.getInstance().getUCConfiguration().isSipEnabled()) {
            if (CallController.getInstance().getSipConnectionManager() != null) {
                Logger2.logDebug(logTag, "logoutSIP");
                CallController.getInstance().getSipConnectionManager().onVoipModeDisabled();
            }
        }

        if (xsiRequestManager != null) {
            final XsiClient requestManager = xsiRequestManager;
            new Thread(() -> logoutXsi(requestManager)).start();
        }

        if (callController != null) {
            callController.deinit();
        }

        configXml = null;
        xsiRequestManager = null;
        voiceMailCount = 0;
        this.lastVoiceMailCheck = 0;
    }


    private void logoutXsi(XsiClient requestManager) {
        try {
            Logger2.logDebug(logTag, "Perform logoutSIP call JLogout");
            requestManager.jLogout();
        } catch (XsiException e) {
            Logger2.logException(logTag, "[looutSIP] Error while JLogout", e);
        }
    }

    /**
     * Only with account info is the license name checked, matched ignoring case; otherwise false.
     */
    private boolean isLicenseType(String type) {
        CallSettingsData settingsData = XsiSessionManager.getInstance().getAccountInfo();
        if (settingsData != null) {
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            String licenseType = LicenseFeatures.getInstance().getClientName(isTablet,true);
            return !TextUtils.isEmpty(licenseType) && licenseType.equalsIgnoreCase(type);
        }

        return false;
    }

    public boolean isVideoLicensed() {
        return isLicenseType("broadtouch business communicator mobile - video");
    }

    public boolean isAudioLicensed() {
        return isLicenseType("broadtouch business communicator mobile - audio");
    }

    /**
     * Counts entries not yet read; for example three logs of which two are unread give 2, and null
     * or empty input gives 0.
     */
    public int countInactiveLines(List<CallLog> codecTypes) {
        int inactiveLines = 0;
        if (codecTypes != null && codecTypes.size() > 0) {
            for (CallLog codecType : codecTypes) {
                if (!codecType.isRead()) {
                    inactiveLines++;
                }
            }
        }
        return inactiveLines;
    }

    /**
     * Requires voicemail to be on. Without config details it defaults to true; the UCaaS detail
     * decides in UCaaS mode when present, else the getBkwsVMConfigDetail detail; with neither
     * detail it is false.
     */
    public boolean isVisualVoiceMailEnabled() {
        if (isVoiceMailEnabled()) {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            if (configDetailsBean == null) {
                return true;
            } else {
                if (AppUtils.isUCaaS() &&
                        configDetailsBean.getuCaaSVMConfigDetail() != null) {
                    return configDetailsBean.getuCaaSVMConfigDetail().isVisualVMEnabled();
                } else if (configDetailsBean.getBkwsVMConfigDetail() != null) {
                    return configDetailsBean.getBkwsVMConfigDetail().isVisualVMEnabled();
                }
            }
        }
        return false;
    }

    /**
     * Requires a VoIP license. Without config details it follows the global voicemail-disabled
     * flag; otherwise the same UCaaS-then-getBkwsVMConfigDetail order as the visual check decides,
     * and neither detail gives false.
     */
    private boolean isVoiceMailEnabled() {
        if (LicenseFeatures.getInstance().isVoipLicensed()) {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            if (configDetailsBean == null) {
                return !AppUtils.isVoiceMailDisabled();
            } else {
                if (AppUtils.isUCaaS() &&
                        configDetailsBean.getuCaaSVMConfigDetail() != null) {
                    Logger2.logDebug(logTag, "uCaaS VM Enabled ::" +
                            configDetailsBean.getuCaaSVMConfigDetail().isVmEnabled());
                    return configDetailsBean.getuCaaSVMConfigDetail().isVmEnabled();

                } else if (configDetailsBean.getBkwsVMConfigDetail() != null) {
                    Logger2.logDebug(logTag, "BkWS VM Enabled ::" +
                            configDetailsBean.getBkwsVMConfigDetail().isVmEnabled());
                    return configDetailsBean.getBkwsVMConfigDetail().isVmEnabled();
                }
            }
        }
        return false;
    }


    /**
     * Takes the configured voicemail center number, then the profile's own phone number, then its
     * extension; the result is null when all are missing.
     */
    public String getVoiceMailNumber() {

        String vmNumber = null;

        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            if (AppUtils.isUCaaS()
                    && configDetailsBean.getuCaaSVMConfigDetail() != null) {
                vmNumber = configDetailsBean.getuCaaSVMConfigDetail().getVmCenterNumber();
            } else if (configDetailsBean.getBkwsVMConfigDetail() != null) {
                vmNumber = configDetailsBean.getBkwsVMConfigDetail().getVmCenterNumber();
            }
        }

        if(TextUtils.isEmpty(vmNumber) && getUserProfile() != null){
            vmNumber = getUserProfile().getOwnPhoneNumber();

            if(TextUtils.isEmpty(vmNumber)){
                vmNumber = getUserProfile().getExtension();
            }

        }

        return vmNumber;
    }


    /**
     * Shows the audio call dialog when the chooser mode requests call type 1.
     */
    public boolean handleChooserCall() {
        if (callController != null) {
            ICallRequestMode requestMode = callController.getChooserMode();
            if (requestMode != null && requestMode
                    .getCallType() == 1) {
                this.showAudioCallDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new waiter only when none is alive, a native call is in progress and calls are not
     * suspended.
     */
    public void startCallWaitThread(FragmentActivity activity) {
        if((callWaitThread == null || !callWaitThread.isAlive()) && callController != null && callController.isNativeCallInProgress()
                && !callsSuspended) {
            callWaitThread = new XsiCallWaitThread(activity);
            callWaitThread.start();
        }
    }

    public DirectoryInfo getUvsInfo() {
        return uvsInfo;
    }

    /**
     * Attaches the call UI on resume only while a native call is in progress and calls are not
     * suspended.
     */
    public void onActivityResumed(FragmentActivity homeScreenActivity) {
        if(callController != null && callController.isNativeCallInProgress() && !callsSuspended) {
            Logger2.logDebug(logTag, "Call CallUIHelper onPostResume");
            CallingModuleManager.getInstance().getCallActivityHelper(homeScreenActivity).attachCallUi();
        }
    }

    /**
     * Needs visual voicemail and credentials, and refreshes at most once per 86400000 ms (24
     * hours) unless never refreshed. With no known version it fetches the version first, then
     * starts the session.
     */
    public void refreshVoiceMails() {
        if(!isVisualVoiceMailEnabled() || XsiSessionManager.getInstance().getCredentialsRequest() == null){
            return;
        }

        Logger2.logDebug(logTag, "refreshVoiceMails");
        long lastRefreshedTime =  PreferenceUtil.getVisualVmLastRefreshedTime();
        if ((System.currentTimeMillis() - lastRefreshedTime > 86400000) || lastRefreshedTime == 0) {
            Flowable observable = (XsiSessionManager.getInstance().getVersionInfo() ==
                    null) ? XsiSessionManager.getInstance().observeVersion(false) //to get the verinfo, if it is null
                    .flatMap(CallingModuleManager::fetchVoiceMailRefreshState) : XsiSessionManager.getInstance()
                    .observeSessionStart();

            observable
                    .subscribeOn(((IrisApp) context).getNotificationHelper().scheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) CallingModuleManager::saveVoiceMailRefreshTime,
                            (Consumer<Throwable>) this::logVoiceMailRefreshError);
        }
    }

    /**
     * A version still absent after the fetch yields a single false, so no refresh time is saved.
     */
    private static Publisher fetchVoiceMailRefreshState(AppUtils.OptionalValue infoOptionalValue) throws Exception {
        if((VersionInfo2)infoOptionalValue.getValue() != null) {
            return XsiSessionManager.getInstance().observeSessionStart();
        }
        return Flowable.just((Boolean.FALSE));
    }

    /**
     * Only a true result stores the time, so a failed start is retried on the next
     * refreshVoiceMails.
     */
    private static void saveVoiceMailRefreshTime(Boolean result) throws Exception {
        if(result){
            PreferenceUtil.setUserLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME",
                    System.currentTimeMillis());
        }
    }

    private void logVoiceMailRefreshError(Throwable throwable) throws Exception {
        Logger2.logException(logTag, "Error while calling Visual VoiceMail Refresh",
                throwable);
    }

    /**
     * Unlike the other joins, this uses the provider's dial string as it is and performs no
     * already-in-room check.
     */
    public void joinVoIPConference(final String number, final String call2dialstring,
                                   final String pilotStr) {
        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }

        PermissionManager
                .requestAudioPermission(activityRef.get(),
                        ()->joinVoIPConferenceInternal(number, call2dialstring, pilotStr));
    }

    private void joinVoIPConferenceInternal(final String number, final String call2dialstring,
                                            final String pilotStr) {
        final ConferenceInfo voiceConfData = conferenceDataProvider
                .getConferenceData(number, call2dialstring, pilotStr);
        String buildDialString = voiceConfData.getDialString();
        callHelper.makeVoIPCall(buildDialString, voiceConfData);
    }

    public void startVoIPCall(final String extension) {
        if (isActivityUnavailable() || !ConnectivityHelper.getInstance().isNetworkConnected(activityRef.get())) {
            return;
        }

        PermissionManager
                .requestAudioPermission(activityRef.get(),
                        ()->startVoIPCallInternal(extension));
    }

    /**
     * Places the VoIP call through CallHelper once the audio permission request in startVoIPCall
     * has called back.
     */
    private void startVoIPCallInternal(final String extension) {
        callHelper.makeVoIPCall(extension);
    }

    /**
     * Updates the slider menu only while the activity is available, treating it as the home
     * screen.
     */
    public void refreshHomeSlider() {
        if (!isActivityUnavailable()) {
            HomeScreenActivity refHS = (HomeScreenActivity) activityRef.get();
            refHS.updateSliderMenu();
        }

    }

    /**
     * Flags a duplicate only while in a call. Each call's caller id is its original dialed number,
     * else its display number; an exact, national or short national match from PhoneNumberUtil
     * shows a toast and returns true.
     */
    public boolean isDuplicateCall(final String recipient) {

        if (TextUtils.isEmpty(recipient) || !isInCall()) {
            return false;
        }

        if (getCallController() == null) {
            return false;
        }

        final ArrayList<Call> calls = getCallController().getAllCalls();
        if (calls != null && calls.size() > 0) {
            for (Call call : calls) {
                String callerId = "";
                if (!TextUtils.isEmpty(call.getOriginalDialedNumber())) {
                    callerId = call.getOriginalDialedNumber();
                } else if (!TextUtils.isEmpty(call.getDisplayNumber())) {
                    callerId = call.getDisplayNumber();
                }

                PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance()
                        .isNumberMatch(recipient, callerId);
                if (PhoneNumberUtil.MatchType.EXACT_MATCH.equals(match) ||
                        PhoneNumberUtil.MatchType.NSN_MATCH.equals(match) ||
                        PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.equals(match)) {
                    Toast.makeText(AppUtils.getAppContext(),
                            AppUtils.getAppContext().getString(R.string.cannot_call),
                            Toast.LENGTH_LONG).show();
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Same shape as isDuplicateCall, but the dial string must equal the caller id exactly,
     * ignoring case, so a room string such as "100;1234#" is compared whole.
     */
    private boolean isAlreadyInRoom(final String recipient) {

        if (TextUtils.isEmpty(recipient) || !isInCall()) {
            return false;
        }

        if (getCallController() == null) {
            return false;
        }

        final ArrayList<Call> calls = getCallController().getAllCalls();
        if (calls != null && calls.size() > 0) {
            for (Call call : calls) {
                String callerId = "";
                if (!TextUtils.isEmpty(call.getOriginalDialedNumber())) {
                    callerId = call.getOriginalDialedNumber();
                } else if (!TextUtils.isEmpty(call.getDisplayNumber())) {
                    callerId = call.getDisplayNumber();
                }

                if (recipient.equalsIgnoreCase(callerId)) {
                    Toast.makeText(AppUtils.getAppContext(),
                            AppUtils.getAppContext().getString(R.string.cannot_call),
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }

        return false;
    }

    public String getRoomCallName(Call call) {

        return conferenceDataProvider.getRoomCallName(call);
    }

    /**
     * Refreshes the home screen's current fragment; other activity types are ignored.
     */
    void updateCallSection() {
        FragmentActivity activity = activityRef.get();
        if (activity instanceof HomeScreenActivity) {
            HomeScreenActivity refHSA = (HomeScreenActivity) activity;
            refHSA.refreshCurrentFragment();
        }
    }

    /**
     * Fans one controller end-call callback out to many listeners, skipping null entries;
     * addListener ignores a listener already present, as judged by equals.
     */
    public static class EndCallListenerGroup implements EndCallListener {
        private ArrayList<EndCallListener> listeners = new ArrayList<>();

        EndCallListenerGroup() {
        }

        void addListener(EndCallListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        void removeListener(EndCallListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onCallEnded() {
            for (EndCallListener listener : listeners) {
                if (listener != null) {
                    listener.onCallEnded();
                }
            }
        }

        public boolean hasNoListeners() {
            return listeners.isEmpty();
        }
    }

    /**
     * A null listener still causes the group to be created and registered on first use.
     */
    public void addEndCallListener(EndCallListener endCallListener) {
        if (endCallListeners == null) {
            endCallListeners = new EndCallListenerGroup();
            callController.setEndCallListener(endCallListeners);
        }

        if (endCallListener != null) {
            endCallListeners.addListener(endCallListener);
        }
    }

    /**
     * An emptied group is unregistered and discarded, so a later add creates and registers a fresh
     * one.
     */
    public void removeEndCallListener(EndCallListener endCallListener) {
        if (endCallListeners != null) {
            if (endCallListener != null) {
                endCallListeners.removeListener(endCallListener);
            }

            if (endCallListeners.hasNoListeners()) {
                callController.removeEndCallListener(endCallListeners);
                endCallListeners = null;
            }
        }
    }

    /**
     * Uses the same UVS, then Meet-me, then Other order and matching as buildCallData, returning
     * only the type label.
     */
    public String getCallTypeForNumber(final String number) {
        if (uvsInfo != null) {
            if (StringUtils.isPhoneNumberMatch(number, uvsInfo.getUrl()) || StringUtils.isPhoneNumberMatch(number, uvsInfo.getDescription())) {
                return "UVS";
            }
        }

        if (meetMeRooms != null && !meetMeRooms.isEmpty()) {
            for (DialEntry dialEntry : meetMeRooms) {
                if (dialEntry != null) {
                    if (StringUtils.isPhoneNumberMatch(number, dialEntry.getDisplayName()) || StringUtils.isPhoneNumberMatch(number, dialEntry.getAddress())) {
                        return  "Meet-me";
                    }
                }
            }
        }

        return "Other";
    }

    /**
     * Refreshes the home fragments only when the call bar is enabled and a current call exists.
     */
    public void resumeCallIfAny() {
        if (isActivityUnavailable()) {
            return ;
        }
        if(AppUtils.isCallBarEnabled() && getCallController().getCurrentCall() != null)
            refreshHomeScreenFragments();
    }

    /**
     * Waits up to 15 seconds, then attaches the call UI if a native call is still in progress.
     */
    private class XsiCallWaitThread extends Thread {
        /**
         * Sleeps in 1000 ms steps up to 15000 ms; answered or callsSuspended ends the wait early,
         * and an interrupted sleep is logged without adding to elapsed.
         */
        private long timeoutMs = 15*1000;
        private long elapsed = 0;
        /**
         * Set from initializeWithConfig once an XSI client is present, ending the wait early.
         */
        public boolean answered;
        private WeakReference<FragmentActivity> activityRef;


        XsiCallWaitThread(FragmentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            super.run();

            while (!answered && elapsed < timeoutMs && !callsSuspended) {
                try {
                    sleep(1000);
                    elapsed+=1000;
                } catch (InterruptedException e) {
                    Logger2.logError(logTag, "show xsi call interrupted");
                }
            }

            // Does nothing more if the activity is gone or the home screen reports itself active;
            // otherwise the call UI is attached through the presenter when a native call is still
            // in progress.
            if (isActivityUnavailable() || ((HomeScreenActivity)getActivity()).isActive()) {
                return;
            }

            if(callController != null && callController.isNativeCallInProgress() && !callsSuspended) {
                Logger2
                        .logDebug(logTag, "Call CallUIHelper onPostResume");
                CallingModuleManager.getInstance().getCallActivityHelper(activityRef.get()).attachCallUi();
            }
        }
    }

    /**
     * Works out the dual persona option on a background thread: 2 when remote office is enabled, 1
     * when it is off but the own extension exists as an enabled identity, else 0, including after
     * an XsiException.
     */
    private class DualPersonaOptionTask extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(Void... v) {
            int dualPersonaOption = 0;

            try {

                // contactList is cleared so getContactNameForNumber reloads identities rather than
                // using a stale list.
                contactList = null;
                String ownExtension = getContactNameForNumber(
                        CallSettings.getInstance().getOwnPhoneNumber());

                XsiClient xci = CallController.getInstance().getXsiRequestManager();
                if (xci != null) {
                    RemoteOfficeData ro = xci.getRemoteOffice(206);
                    if (ro != null) {
                        if (ro.isEnabled()) {
                            dualPersonaOption = 2;
                        } else if (!TextUtils.isEmpty(ownExtension)) {
                            // Check if own extension exist in broadworks
                            IdentityData entry = xci.findIdentity(ownExtension);
                            if (entry != null && entry.isEnabled()) {
                                dualPersonaOption = 1;
                            }
                        }
                    }
                }

            } catch (XsiException e) {
                Logger2.logException(logTag, "Error while get dual persona", e);
            }

            return dualPersonaOption;
        }

        /**
         * Stores the option in DeviceStatus, broadcasts the update locally, and refreshes a call
         * or persona notification if one is showing.
         */
        protected void onPostExecute(Integer dualPersonaOption) {
            Logger2.logDebug(logTag, "Dual Persona Call Option " + dualPersonaOption);
            DeviceStatus.setDualPersonaOption(dualPersonaOption);
            Intent dualPersonaCallOption = new Intent("dual_persona_call_option_update");

            LocalBroadcastManager.getInstance(context).sendBroadcast
                    (dualPersonaCallOption);

            if (AppUtils.isCallNotificationShown() || AppUtils.isPersonaNotificationShown()) {
                AppUtils.updateNotification(context,
                        "notification_update_call_from");
            }
        }
    }

}
