/*
 * Runs the app's call business logic as a singleton: it decides whether SIP audio and video may be
 * used, and it places, answers, transfers, merges and ends calls. It also drives the ringtone, the
 * audio route, the wake and proximity locks, the call timer and the notifications. init builds the
 * instance with platform helpers. configure or configureLiveMeeting must run before any call
 * method, because they create the VoIPManager, SipCallManager, AudioController and notification
 * helpers. SipCallManager reports SIP events back through the CallEventListener methods, which
 * update shared state such as incomingCall, the timer and the spinner, and then notify the call
 * fragment, the active-call listeners and the end-call listener. User choices from the number
 * picker and the dialogs are routed by the ChooserMode state, either to blocking SIP work on new
 * threads or to XsiCallManager, while host data such as images, room names and settings storage
 * come from the ICallCallbacks given to init.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrito.android.screen.ScreenReceiver;
import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.activity.ListItemAdapter;
import com.belrito.android.common.audio.CallAudioListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat2.CallInfoObserver;
import com.belrito.android.common.chat2.CallRecordingManager;
import com.belrito.android.common.chat2.RecordingStateListener;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.ConfigParser;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.config.PreferenceManager;
import com.belrito.android.common.connection.ConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.common.wakelock.WakeLockManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.common.push.MwiEvent;
import com.belrito.android.common.push.PushNotificationHandler;
import com.belrito.android.common.push.PushRegistration;
import com.belrito.android.common.push.RingSplashEvent;
import com.belrito.android.common.sip.CallEventListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeChoice;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.AppUtils;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.util.SpinnerUtils;
import com.belrito.android.xsilibrary.call.ConferenceInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.BacktraceCore;
import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;

import org.belrito.common.ui.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements the speakerphone, call-controller, live-meeting, recording-state and SIP call-event
 * interfaces. SipCallManager, AudioController and CallRecordingManager are all handed this one
 * object and call back into it.
 */
public class CallController implements IAudioController.SpeakerphoneListener, ICallController,
		ILiveMeetingCallController, RecordingStateListener, CallEventListener {

	/**
	 * Values stored in each ListItem built by showTransferTypeDialog and read back by its click
	 * listener to choose between talk-first and direct transfer; they only need to differ from
	 * each other and from the dialog's other values.
	 */
	private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
	private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;

	// window flags for the in-call screen
	public static final int IN_CALL_FLAGS = 2654208;

	private final static String TAG = Logger2.buildCcTag(CallController.class);
	private final static String SUB_TAG = "[call-business-logic] ";
	/**
	 * Single instance created by init; getInstance returns null until init has run.
	 */
	private static CallController instance;
	/**
	 * Host hooks for logging flags, form factor, number picking, images, room data and settings
	 * storage; set once in the constructor and never replaced.
	 */
	private ICallCallbacks callCallbacks;

	/**
	 * Parsed account settings. Null when no configuration or an unparsable one was given, in which
	 * case getUCConfiguration hands out a fresh empty AccountSettings instead.
	 */
	private AccountSettings config;

	/**
	 * Licence flags copied in updateConfiguration; the is*Enabled checks combine them with the
	 * settings and permissions.
	 */
	private boolean isAudioLicensed;
	private boolean isVideoLicensed;
	private boolean isUvsAudioLicensed;
	private boolean isUvsVideoLicensed;

	/**
	 * Context passed to init; used for system services, resources, receivers and toasts for the
	 * lifetime of the singleton.
	 */
	private Context ctx;

	private ScreenReceiver screenReceiver;
	private WakeLockManager wakeLockManager;

	private PreferenceManager preferenceManager;
	private PushNotificationHandler pushNotificationsManager;

	private CallEventsListener fragmentListener;

	private boolean isTablet;
	/**
	 * Stored by configure and only exposed through ignoreRemoteOffice(); nothing in this class
	 * acts on it.
	 */
	private boolean ignoreRemoteOffice;

	/**
	 * Player for the incoming ringtone. startRingtoneAndVibration creates it and stopRingtone
	 * stops, releases and nulls it, both while holding ringtoneLock.
	 */
	private MediaPlayer ringtoneMediaPlayer;

	/**
	 * volatile so that the double-checked locking in getXsiManager publishes a fully built manager
	 * to other threads.
	 */
	private volatile XsiManager xsiManager;
	private XsiClient xsiRequestManager;
	private CallInfoObserver callInfoLoader;
	/**
	 * Cached result of the last getCallSettingsData fetch; read by the conference and voicemail
	 * checks and cleared by deinit.
	 */
	private CallSettingsData callSettingsData;

	/**
	 * Last voicemail count shown in a notification; kept at 0 when there is no voicemail number.
	 */
	private int vmCount;

	/**
	 * Task that ticks every second on callTimer; null while no call timer runs.
	 */
	private CallTimerTask callTimerTask;

	/**
	 * Serialises startRingtoneAndVibration and stopRingtone, so a ringtone is never started and
	 * stopped at the same time on different threads.
	 */
	private ReentrantLock ringtoneLock = new ReentrantLock();

	private SipConnectionManager sipConnectionManager;

	private CallNotificationManager notificationManager;

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Tablets with this false use the tablet-specific layout, which handleProximity excludes from
	 * the proximity lock.
	 */
	private boolean isFullScreenMode;

	/**
	 * Created during construction, so its Handler binds to the Looper of the thread that ran init;
	 * it carries the incoming call timeout.
	 */
	private final VideoActivityHandler mHandler = new VideoActivityHandler();

	private CallIntentHelper callIntentHelper;

	/**
	 * Records what the next number picked by the user is for. The request* methods set it,
	 * onNumberChosen reads it, and each onNumberChosen* action resets it.
	 */
	private ChooserMode mode = new ChooserMode();

	private PhoneCallStateHandler phoneCallStateHandler;

	private ColorProvider colorProvider;

	/**
	 * Only the incoming call timeout is handled; other message codes are ignored.
	 */
	final class VideoActivityHandler extends Handler {

		// Message constants
		static final int MSG_INCOMINGCALL_TIMEOUT = 9;


		@Override
		public void handleMessage(Message msg) {

			Logger2.logInfo(TAG, SUB_TAG + "Message arrived: " + msg);
			switch (msg.what) {

			// Posted two minutes after onNewIncomingCall. Once the call was accepted, incomingCall
			// is null and declineIncomingCall returns without doing anything.
			case MSG_INCOMINGCALL_TIMEOUT:
				declineIncomingCall();
				break;

			default:
				break;
			}

		}

	}

	@Override
	public boolean isScreenOff() {
		return screenReceiver.isScreenOff();
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	/**
	 * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth; the adapter is
	 * captured once in the constructor.
	 */
	public boolean hasBluetoothHardware() {
		return bluetoothAdapter != null;
	}

	private Vibration vibration;
	private SipCallManager sipCallManager;
	private VoIPManager voipManager;
	/**
	 * The call that is currently ringing. onNewIncomingCall sets it, and accepting or declining
	 * clears it; the Bluetooth button handlers use it to choose between answering and hanging up.
	 */
	private Call incomingCall;

	/**
	 * Replaced with a new Timer after cancelCallTimer, because a cancelled java.util.Timer cannot
	 * schedule more tasks.
	 */
	private Timer callTimer = new Timer();
	/**
	 * Whether the call fragment is resumed. It is one of the conditions for the proximity lock and
	 * is forced false while dialogs are shown.
	 */
	private boolean isFragmentVisible = false;
	private CallTonePlayer callTonePlayer;
	/**
	 * Set by onCallHandoverStarted and onCallHandoverCompleted; separate from isHandover, which
	 * the SIP handover events set.
	 */
	private boolean isHandoverInProgress = false;
	/**
	 * Pending delayed proximity check. It is replaced on every app foreground or background change
	 * and cancelled by handleProximity.
	 */
	private ProximityThread proximityThread = null;

	/**
	 * call:
	 * 
	 * @return true - if voip enabled and sip licensed false - otherwise
	 */
	@Override
	public boolean isSipActive() {
		// Audio must be enabled, keep-alive must be off or SIP restricted, and the network policy
		// must allow VoIP. For example, keep-alive on with SIP not restricted makes the middle
		// term false, so SIP is inactive on any network.
		return isAudioEnabled()
				&& !(getUCConfiguration().isKeepAlive() && !DeviceStatus.isSipRestricted())
				&& isVoipOnCellularAndEnabledOrOnWiFI();
	}

	public boolean isVoipOnCellularAndEnabledOrOnWiFI() {

		AccountSettings settings = getUCConfiguration();

		// On cellular, "user-control" blocks VoIP unless the device is Wi-Fi only, and
		// "always-off" always blocks it; any other policy allows it.
		boolean isNotAvailableByCellularCondition = "user-control"
				.equals(settings.getCallPolicy() )&& !DeviceStatus.isWifiOnly();
		boolean isNotAvailableByCellularCondition2 = "always-off"
				.equals(settings.getCallPolicy());

		// Off mobile data the policy is ignored. Example: on cellular with policy "always-on-warn"
		// both flags are false, so the result is true and shouldShowVoipCallWarning decides about
		// a warning.
		return !sipConnectionManager.isOnMobileNetwork()
				|| (!(isNotAvailableByCellularCondition2) && !(isNotAvailableByCellularCondition));

	}

	public boolean shouldShowVoipCallWarning() {
		// Only the "always-on-warn" policy on a mobile network asks for a warning; blocking
		// policies are handled by isVoipOnCellularAndEnabledOrOnWiFI.
		return sipConnectionManager.isOnMobileNetwork()
				&& "always-on-warn".equals(getUCConfiguration()
						.getCallPolicy());
	}

	@Override
	public boolean isSipConnected() {
		// Needs both local enablement and a live SIP registration reported by VoIPManager.
		return isAudioEnabled()
				&& voipManager.isSipConnected();
	}

	public boolean isOneTimeVoipReady() {
		return getUCConfiguration().isRetryEnabled()
				&& voipManager.isOneTimeVoipReady();
	}

	public VoIPManager getVoipManager() {
		return voipManager;
	}

	public void setVOIPOverCellularState(boolean ready) {
		voipManager.setVOIPOverCellularState(ready);
	}

	/**
	 * Checks whether video calls over SIP can be made.
	 * 
	 * @return true - if video is licensed, permitted, configured and a camera
	 *         exists, false - otherwise
	 */
	@Override
	public boolean isVideoEnabled() {
		AccountSettings settings = getUCConfiguration();
		// Every condition is required. The camera count is queried on each call, so a device with
		// no camera never offers video.
		return isVideoLicensed
				&& PermissionChecker.hasVideoCallPermission()
				&& settings != null && settings.isSipEnabled()
				&& settings.hasServerAddress()
				&& Camera.getNumberOfCameras() > 0;
	}

	/**
	 * Like {@link #isVideoEnabled()}, but also accepts a configuration where
	 * retry is enabled instead of SIP.
	 * 
	 * @return true - if video can be offered, false - otherwise
	 */
	public boolean isVideoAvailable() {
		AccountSettings settings = getUCConfiguration();
		return isVideoLicensed
				&& PermissionChecker.hasVideoCallPermission()
				&& settings != null
				&& (settings.isSipEnabled() || settings.isRetryEnabled() )
				&& settings.hasServerAddress()
				&& Camera.getNumberOfCameras() > 0;
	}

	@Override
	public boolean isUvsVideoEnabled() {
		AccountSettings settings = getUCConfiguration();
		// Builds on isVideoAvailable, so retry-only configurations also qualify. It then requires
		// the UVS conference type (case-insensitive) and the UVS video licence.
		return isVideoAvailable() && settings != null
				&& "UVS".equalsIgnoreCase(settings.getConferenceType())
				&& isUvsVideoLicensed;
	}

	/**
	 * @return true - if registration is enabled, a server address is
	 *         configured and audio is licensed, false - otherwise
	 */
	@Override
	public boolean isAudioEnabled() {
		AccountSettings settings = getUCConfiguration();
		return settings != null
				&& settings.isRegisterEnabled()
				&& settings.hasServerAddress()
				&& isAudioLicensed;
	}

	@Override
	public boolean isUvsAudioEnabled() {
		AccountSettings settings = getUCConfiguration();
		// Unlike isUvsVideoEnabled, this does not look at registration or the plain audio licence;
		// only the conference type and the UVS audio licence matter.
		return settings != null
				&& "UVS".equalsIgnoreCase(settings.getConferenceType())
				&& isUvsAudioLicensed;
	}

	/**
	 * Constructor used to create CallController singleton instance. Initialize all
	 * required objects. <br>
	 */
	private CallController(Context context, ICallCallbacks callCallbacks) {

		// Only platform-facing helpers are built here. The SIP, audio and notification managers
		// need the configuration and are created later in configure or configureLiveMeeting.
		this.ctx = context;
		this.callCallbacks = callCallbacks;

		screenReceiver = ScreenReceiver.Holder.getInstance();
		// The shared screen receiver is registered with this context; isScreenOff reads it.
		screenReceiver.register(ctx);

		preferenceManager = new PreferenceManager(ctx);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		wakeLockManager = new WakeLockManager(ctx);
		callTonePlayer = new CallTonePlayer(ctx);


		// audioManager is assigned here so it exists before configure hands it to the
		// AudioController.
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		vibration = new Vibration(context);
		pushNotificationsManager = new PushNotificationHandler();
		
		phoneCallStateHandler = new PhoneCallStateHandler(context);
		// Phone state broadcasts feed PhoneCallStateHandler, which isNativeCallInProgress and
		// XsiCallManager use to detect native calls.
		ctx.registerReceiver(phoneCallStateHandler, new IntentFilter(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		xsiCallManager = new XsiCallManager(context, phoneCallStateHandler);

		// FIPS mode is set on the VoIP library before configure constructs any VoIPManager.
		VoIPFactory.enableFIPS(callCallbacks.isFipsEnabled());
	}

	/**
	 * Later calls return the existing instance and ignore their arguments, so the first context
	 * and callbacks stay in effect.
	 */
	static synchronized CallController init(Context context, ICallCallbacks callCallbacks) {
		if (instance == null) {
			instance = new CallController(context, callCallbacks);
		}
		return instance;
	}

	@Override
	public void configure(final String configuration, boolean isVideoLicensed,
						  boolean isUvsVideoLicensed, boolean isAudioLicensed, boolean isUvsAudioLicensed,
						  boolean ignoreRemoteOffice, boolean isFullScreenMode,
						  CallInfoObserver callInfoLoader, XsiClient xsiRequestManager,
						  Class<?> callActivityClass) {

		// Logging is set up first so the rest of the setup is logged.
		handleLogging(null);

		this.voipManager = new VoIPManager();
		XsiManager.debugHelper();
		Call911.debugHelper();
		// SQLCipher's native libraries have to be loaded before any encrypted database is opened.
		SQLiteDatabase.loadLibs(ctx);
		// Configuration and licences are applied before SipConnectionManager and SipCallManager
		// are created, since the availability checks read config.
		updateConfiguration(configuration, isVideoLicensed, isUvsVideoLicensed,
				isAudioLicensed, isUvsAudioLicensed);
		this.ignoreRemoteOffice = ignoreRemoteOffice;

		String formFactor = callCallbacks.getFormFactor();
		Configuration config = ctx.getResources().getConfiguration();

		// An explicit "phone" or "tablet" form factor wins. Otherwise a screen layout of LARGE or
		// XLARGE counts as a tablet; for example, a device reporting SIZE_XLARGE with no form
		// factor is treated as a tablet.
		if ("phone".equalsIgnoreCase(formFactor)) {
			this.isTablet = false;
		} else if ("tablet".equalsIgnoreCase(formFactor)) {
			this.isTablet = true;
		} else {
			this.isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		if (isTablet) {
			Logger2.logDebug(TAG,
					"Device: Tablet. Version: "
							+ ctx.getString(R.string.version_tablet));
		} else {
			Logger2.logDebug(TAG,
					"Device: Phone. Version: "
							+ ctx.getString(R.string.version_mobile));
		}

		this.isFullScreenMode = isFullScreenMode;

		this.xsiRequestManager = xsiRequestManager;
		this.callInfoLoader = callInfoLoader;

		this.sipConnectionManager = new SipConnectionManager(ctx, configuration);

		notificationManager = new CallNotificationManager(ctx, callActivityClass);

		callIntentHelper = new CallIntentHelper(ctx, callActivityClass);

		// SipCallManager gets this object both as controller and as event listener, so its call
		// events arrive in the CallEventListener methods below.
		this.sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, this.callInfoLoader);
		this.sipCallManager.setListener(this);

		this.audioController = new AudioController(ctx, sipCallManager, audioManager, this);

		CallRecordingManager.getInstance().setListener(this);

		// isInitCompleted becomes true only after all managers exist; push notifications queued
		// earlier are processed after that.
		isInitCompleted = true;
		pushNotificationsManager.processNotificationsAsync();
		// The observer is added to the process lifecycle and schedules a proximity re-check
		// whenever the app starts or stops.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
		// Only configure creates this observer, so getCallFragmentLifecycleObserver returns null
		// if only configureLiveMeeting ran.
		this.callFragmentLifecycleObserver = new CallFragmentLifecycleObserver();
	}

	@Override
	public void configureLiveMeeting(CallInfoObserver callInfoLoader, Class<?> callActivityClass, String appName) {

		// The app name given here replaces the application label in the file log header.
		handleLogging(appName);

		this.voipManager = new VoIPManager();
		XsiManager.debugHelper();
		Call911.debugHelper();
		SQLiteDatabase.loadLibs(ctx);
		Configuration config = ctx.getResources().getConfiguration();
		// This local shadows the isTablet field, which stays unchanged; it only picks the log text
		// and the full-screen mode.
		boolean isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		if (isTablet) {
			Logger2.logDebug(TAG,
					"Device: Tablet. Version: "
							+ ctx.getString(R.string.version_tablet));
		} else {
			Logger2.logDebug(TAG,
					"Device: Phone. Version: "
							+ ctx.getString(R.string.version_mobile));
		}

		// Phones use full-screen mode. Tablets get the tablet-specific layout, which
		// handleProximity excludes from the proximity lock.
		this.isFullScreenMode = !isTablet;

		this.callInfoLoader = callInfoLoader;

		// No configuration string is passed; startVoIPCall later hands the websocket URL to this
		// manager through onMessage.
		this.sipConnectionManager = new SipConnectionManager(ctx, null);

		notificationManager = new CallNotificationManager(ctx,
				callActivityClass);

		callIntentHelper = new CallIntentHelper(ctx, callActivityClass);

		this.sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, this.callInfoLoader);
		this.sipCallManager.setListener(this);

		this.audioController = new AudioController(ctx, sipCallManager, audioManager, this);

		// Live meeting calls end without the "call terminated" toast.
		showCallTerminatedToast = false;
		isInitCompleted = true;
		pushNotificationsManager.processNotificationsAsync();
	}

	@Override
	public void deinit() {
		// Clears account-bound state but keeps the SIP, audio and notification managers.
		// xsiCallManager stays null until recreateXsiManagers creates a new one.
		vmCount = 0;
		if (xsiCallManager != null) {
			xsiCallManager.clearXsiCallLogic();
			xsiCallManager = null;
		}
		callSettingsData = null;
		config = null;
		CallRecordingManager.getInstance().setListener((RecordingStateListener) null);
		// Drops a pending incoming call timeout so it cannot decline a call after teardown.
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
	}

	private boolean isInitCompleted;

	private AudioController audioController;
	private AudioManager audioManager;
	private XsiCallManager xsiCallManager;

	public boolean isInitCompleted() {
		return isInitCompleted;
	}

	@Override
	public void refreshPushToken() {
		PushRegistration.forceRefreshAsync();
	}

	/**
	 * Returns instance of CallController class
	 * 
	 * @return instance of CallController class
	 */
	public static synchronized CallController getInstance() {
		return instance;
	}

	/**
	 * Bridges native library log lines into Logger2 under the tag "native"; WARN and other
	 * priorities fall to debug level. setLoggingInfo adds and removes it.
	 */
	private Logger.LogAdapter nativeLogger = new Logger.LogAdapter() {
		@Override
		public void onLog(int priority, String tag, String message) {

			switch (priority) {
			case android.util.Log.VERBOSE:
				Logger2.logVerbose("native", tag + " " + message);
				break;
			case android.util.Log.DEBUG:
				Logger2.logDebug("native", tag + " " + message);
				break;
			case android.util.Log.INFO:
				Logger2.logInfo("native", tag + " " + message);
				break;
			case android.util.Log.ERROR:
				Logger2.logError("native", tag + " " + message);
				break;
			default:
				Logger2.logDebug("native", tag + " " + message);
			}
		}
	};

	private void handleLogging(@Nullable String appName) {
		// When the host disables logs, all four DeviceStatus log flags are cleared before the file
		// logger is set up.
		if (callCallbacks.areLogsDisabled()) {
			DeviceStatus.setDebugLogs(false);
			DeviceStatus.setFileLogs(false);
			DeviceStatus.setInfoLogs(false);
			DeviceStatus.setVerboseLogs(false);
		}

		String versionName = "";
		// If the package lookup fails, the file logger is not initialised and versionName stays
		// empty.
		try {
			versionName = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0).versionName;
			Logger2.initFileLogger(appName == null ? ctx.getString(ctx.getApplicationInfo().labelRes) : appName, versionName,
					VoIPFactory.getVersion(), ctx.getExternalFilesDir(null));

		} catch (PackageManager.NameNotFoundException e) {
		}

		initNativeLogging();

		if (DeviceStatus.isLoggingEnabled()) {
			setLoggingInfo(true, DeviceStatus.isFileLoggingEnabled(),
					versionName);
		} else {
			setLoggingInfo(false, false, "");
		}
	}

	private void initNativeLogging() {

		Logger.initLogging();

		BacktraceCore.Init();
	}

	/**
	 * Enables or disables debug and file logging, including native logs and
	 * the crash handler.
	 */
	@Override
	public void setLoggingInfo(boolean isDebugOn, boolean isFileLoggingOn,
			String appVersion) {

		// Native output reaches Logger2 only while debug is on, through the nativeLogger adapter.
		if (isDebugOn) {
			Logger2.enableDebug();
			Logger.addAdapter(nativeLogger);
		} else {
			Logger.removeAdapter(nativeLogger);
			Logger2.disableDebug();
		}

		if (isFileLoggingOn) {
			Logger2.enableFileLogging();
		} else {
			Logger2.disableFileLogging();
		}

		// The crash handler is re-initialised on every call; without file logging it gets an empty
		// directory path.
		NativeCrashHandler
				.initCrashHandler(
						isDebugOn,
						isFileLoggingOn,
						isFileLoggingOn ? Logger2.getLogDirectory()
								.getAbsolutePath() : "", appVersion);
	}

	public Context getContext() {
		return ctx;
	}

	/**
	 * Return SipCallManager instance
	 * 
	 * @return SipCallManager instance
	 */
	public SipCallManager getSipCallManager() {
		return sipCallManager;
	}

	/**
	 * @return the current configuration, or an empty one if none is set
	 */
	public AccountSettings getUCConfiguration() {
		// A new empty AccountSettings is returned each time config is null. Callers never get
		// null, but changes they make to that object are not kept.
		return config == null ? new AccountSettings() : config;
	}

	private CallFragmentLifecycleObserver callFragmentLifecycleObserver;

	public CallFragmentLifecycleObserver getCallFragmentLifecycleObserver() {
		return callFragmentLifecycleObserver;
	}

	@Override
	public boolean onNewPushNotification(HashMap<String, String> pn) {
		return pushNotificationsManager.handlePushNotification(pn);
	}

	public XsiManager getXsiManager() throws Exception {
		// Double-checked locking: once the manager exists the unsynchronised read is enough, and
		// the locked re-check keeps two threads from building two managers.
		if (xsiManager == null) {
			synchronized (CallController.class) {
				if (xsiManager == null) {
					xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
				}
			}
		}

		return xsiManager;
	}

	public void clearXsiManager() {
		synchronized (CallController.class) {
			// The field is cleared before logout. A concurrent getXsiManager therefore builds a
			// fresh manager while the old one logs out and is released in the logout callback.
			if (xsiManager != null) {
				final XsiManager lastInstance = xsiManager;
				xsiManager = null;

				lastInstance.jLogout(new IResultCallback() {

					@Override
					public void onRequestFinished(int arg0, Variant arg1,
							int arg2, Map<String, String> arg3) {
						lastInstance.release();
					}
				});

				
			}
		}
	}

	public void recreateXsiManager() {
		// Clear, then get: the old manager is released asynchronously after logout while the new
		// one is created at once; creation failures are only logged.
		clearXsiManager();
		try {
			getXsiManager();
		} catch (Exception e) {
			Logger2.logException(TAG, "Cannot recreateXsiManager", e);
		}
	}

	private int newMissedCallsCount = 0;

	public void notifyNewMissedCallsResolved() {
		newMissedCallsCount = 0;
	}

	@Override
	public int getNewMissedCallsCount() {
		return newMissedCallsCount;
	}

	@Override
	public int getVMCount() {
		return vmCount;
	}

	public void notifyVoiceMailMessageCountChanged(int vmCount) {
		// A positive count is shown only when a voicemail number is configured and the count
		// differs from the last one shown. For example, 3 then 3 shows once, and 3 then 0 cancels
		// the notification and resets the count to 0.
		if (vmCount > 0
				&& !TextUtils.isEmpty(getUCConfiguration().getVoicemailNumber())) {
			if (this.vmCount != vmCount) {
				this.vmCount = vmCount;
				notificationManager.showVoicemailNotification(vmCount);
			}
		} else {
			this.vmCount = 0;
			notificationManager.cancelVoicemailNotification();
		}
	}

	@Override
	public CallNotificationManager getAppNotificationManager() {
		return notificationManager;
	}

	@Override
	public SipConnectionManager getSipConnectionManager() {
		return sipConnectionManager;
	}

	public void onPNRegisterFailed() {
		sipConnectionManager.handleConnectionLost();
	}

	public void onPNRegisterSuccesfull() {
		sipConnectionManager.notifyCallFunctionalityAvailable();
	}

	/**
	 * Fetches the call settings from the server and stores them.
	 * 
	 * @return the fetched call settings
	 * @throws XsiException
	 */
	@Override
	public CallSettingsData getCallSettingsData() throws XsiException {
		// Blocking network call. The result is cached in callSettingsData and handed to the host
		// for storage; an XsiException propagates before the cache is touched.
		callSettingsData = this.xsiRequestManager.getCallSettingsData();

		callCallbacks.storeCallSettings(callSettingsData);

		return callSettingsData;
	}

	@Override
	public CallSettingsData getCachedCallSettingsData() {
		return callSettingsData;
	}

	public CallSettingsData getLastCallSettingsData() throws XsiException {
		// Fetches only when nothing is cached; a cached value is never refreshed here.
		return callSettingsData == null ? getCallSettingsData()
				: callSettingsData;
	}

	public boolean arePNConnected() {
		return getUCConfiguration().isNatTraversal()
				&& sipConnectionManager.isPushNotificationEnabled();
	}

	public XsiClient getXsiRequestManager() {
		return xsiRequestManager;
	}

	private boolean showCallTerminatedToast = true;

	/**
	 * Checks if there is a phone call in progress, i.e. phone is off hook
	 * 
	 * @return true if phone is off hook, false - otherwise
	 */
	@Override
	public boolean isNativeCallInProgress() {
		return phoneCallStateHandler.isPhoneCallInProgress();
	}

	public boolean hasXsiCall() {
		return xsiCallManager != null && xsiCallManager.hasCall();
	}

	@Override
	public void addNativeCallListener(TelephonyStateListener listener) {
		phoneCallStateHandler.addListener(listener);
	}

	@Override
	public void setRejectOnNativeCallAnswered() {
		sipCallManager.markReleased();
	}

	public boolean canCallEmergencyNumbers() {
		return phoneCallStateHandler.canCallEmergencyNumbers();
	}

	public void removePhoneStateListener(TelephonyStateListener listener) {
		phoneCallStateHandler.removeListener(listener);
	}

	public CallIntentHelper getCallIntentHelper() {
		return callIntentHelper;
	}
	
	public XsiCallManager getXsiCallManager() {
		return xsiCallManager;
	}

	@Override
	public void recreateXsiManagers(@NonNull XsiClient newRequestManager) {
		this.xsiRequestManager = newRequestManager;

		// Locks on the XsiCallManager class while the old manager's call logic is cleared and
		// replaced.
		synchronized (XsiCallManager.class) {
			if (xsiCallManager != null) {
				xsiCallManager.clearXsiCallLogic();
			}

			xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
		}
	}

	public @Nullable String getFacPNRetrieve() {
		return voipManager.getFacPNRetrieve();
	}

	public @Nullable String getFacCallPull() {
		return voipManager.getFacCallPull();
	}

	public @Nullable String getFacCallPark() {
		return voipManager.getFacCallPark();
	}

	public @Nullable String getFacCallRetrieve() {
		return voipManager.getFacCallRetrieve();
	}

	public String getCurrentUsername() {
		// These credential accessors fall back to an empty string, or to -1 for the token type,
		// when no XSI client is set.
		return xsiRequestManager != null ? xsiRequestManager.getUsername()
				: "";
	}

	public String getCurrentPassword() {
		return xsiRequestManager != null ? xsiRequestManager.getPassword()
				: "";
	}

	public int getTokenType() {
		return xsiRequestManager != null ? xsiRequestManager.getTokenType()
				: -1;
	}

	public String getCurrentDomain() {
		return xsiRequestManager != null ? xsiRequestManager.getDomain()
				: "";
	}

	public String getCurrentActionsPath() {
		return xsiRequestManager != null ? xsiRequestManager.getActionsPath()
				: "";
	}

	public boolean ignoreRemoteOffice() {
		return ignoreRemoteOffice;
	}

	@Override
	public boolean isTablet() {
		return isTablet;
	}

	/**
	 * @return true on tablets that do not use the full screen call layout
	 */
	private boolean isTabletSpecific() {
		return isTablet && !isFullScreenMode;
	}

	public boolean isConferenceEnabled() {
		// Requires the flag from updateConfiguration plus either a UVS conference configuration or
		// three-way or N-way calling in the cached call settings.
		return isConferenceEnabled
				&& (config.isUvsConference()
						|| callSettingsData != null && (callSettingsData.hasThreeWayCall() || callSettingsData
						.hasNWayCall()));
	}

	@Override
	public boolean canAddParticipants() {
		// Adding participants needs N-way calling unless the conference is UVS; three-way calling
		// alone allows a conference but not more participants.
		return isConferenceEnabled()
				&& (config.isUvsConference() || callSettingsData.hasNWayCall());
	}


	@Override
	public boolean isCallParkEnabled() {
		// Park requires the SRTP setting and both the park and the retrieve feature access codes
		// from VoIPManager.
		return config.isSrtpEnabled()
				&& !TextUtils.isEmpty(getFacCallPark())
				&& !TextUtils.isEmpty(getFacCallRetrieve());
	}

	@Override
	public boolean isCallPullEnabled() {
		return config.isPresenceEnabled()
				&& !TextUtils.isEmpty(getFacCallPull());
	}

	/**
	 * Derived from config in updateConfiguration; left unchanged when no configuration is present.
	 */
	private boolean isConferenceEnabled,
			isTransferEnabled, isTestCallsAddRemoveVideoEnabled;

	public void requestNewSipCall() {
		// The values set here are read back in onNumberChosen. There, request type 1 starts a new
		// call, 2 a transfer and 3 a conference, while call type 2 takes the SIP path and 1 the
		// XSI path; the host's number picker gets the same request number.
		mode.setModeChooser(2, 1);
		callCallbacks.requestNumber(1);
	}

	public void requestSipTransfer() {
		Call currentCall = getCurrentCall();

		// Without a current call no mode is set and no picker opens; otherwise the current call id
		// is kept with the mode.
		if (currentCall != null) {
			mode.setModeChooser(2, 2,
					currentCall.getId());
			callCallbacks.requestNumber(2);
		}
	}

	public void requestSipConference() {
		Call currentCall = getCurrentCall();

		if (currentCall != null) {
			mode.setModeChooser(2, 3,
					currentCall.getId());
			callCallbacks.requestNumber(3);
		}
	}

	public void requestXsiTransfer() {
		// XSI requests carry no call id.
		mode.setModeChooser(1, 2);
		callCallbacks.requestNumber(2);
	}

	public void requestXsiConference() {
		mode.setModeChooser(1, 3);
		callCallbacks.requestNumber(3);
	}

	public void onNewCallPushNotification() {
		callCallbacks.onNewCallPushNotification();
	}

	public void checkVoiceMail() {
		// Runs on a new thread because the XSI voicemail query blocks.
		new Thread() {
			@Override
			public void run() {

				// Skipped when SIP audio is enabled without NAT traversal, when the presence flag
				// is off, or when the call settings lack voice messaging. Otherwise the XSI count
				// updates the voicemail notification.
				if (!getUCConfiguration().isNatTraversal()
						&& isAudioEnabled()) {
					return;
				}

				if (!getUCConfiguration().isPresenceFlag()) {
					return;
				}

				if (callSettingsData == null
						|| !callSettingsData.hasVoiceMessaging()) {
					return;
				}

				try {
					HashMap<String, String> vmMsgData = getXsiRequestManager()
							.getVoiceMailMessages();
					MwiEvent mwiEvent = new MwiEvent();
					mwiEvent.parseParams(vmMsgData);
					notifyVoiceMailMessageCountChanged(mwiEvent
							.getNewVoiceMailCount());

				} catch (XsiException xe) {
					Logger2.logException(TAG,
							"Error while fetching VMs via XSI", xe);
				}
			}
		}.start();
	}

	@Override
	public boolean isBluetoothDeviceAvailable() {
		return this.audioController.isBluetoothDeviceAvailable();
	}

	@Override
	public boolean isWaitingForAudioRouteChange() {
		return this.audioController.isWaitingForAudioRouteChange();
	}

	@Override
	public boolean isAudioThroughBluetooth() {
		return this.audioController.isAudioThroughBluetooth();
	}

	@Override
	public boolean getSpeakerOn() {
		// Handset-disabled models always report the speaker as on.
		return this.audioController.getSpeakerOn()
				|| isHandsetDisabledModel();
	}

	@Override
	public void audioThroughSpeaker() {
		Logger2.logDebug(TAG, SUB_TAG + "audioThroughSpeaker()");
		Call currentCall = getCurrentCall();
		// The desired route is stored on the call, so tuneDesiredAudio can restore it after swaps,
		// answers and terminations.
		if (currentCall != null) {
			currentCall.setSpeakerDesired();
		}
		this.audioController.audioThroughSpeaker();
	}

	@Override
	public void audioThroughHandset() {
		Logger2.logDebug(TAG, SUB_TAG + "audioThroughHandset()");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.setHandsetDesired();
		}
		this.audioController.audioThroughHandset();
	}

	@Override
	public void audioThroughBluetooth() {
		Logger2.logDebug(TAG, SUB_TAG + "audioThroughBluetooth()");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.setBTDesired();
		}
		this.audioController.audioThroughBluetooth();
	}

	private void switchSpeakerphone(boolean enable) {
		Logger2.logDebug(TAG, SUB_TAG + "switchSpeakerphone()");
		// Handset-disabled models cannot route to the earpiece, so a request to turn the speaker
		// off becomes a request to turn it on.
		if (!enable && audioController.isHandsetDisabledModel()) {
			enable = true;
		}

		this.audioController.switchSpeakerphone(enable);

	}

	public void switchSpeakerphone() {
		Logger2.logDebug(TAG, SUB_TAG + "switchSpeakerphone()");
		// Toggles based on getSpeakerOn. On handset-disabled models enable is therefore false and
		// the call is marked handset-desired, yet the private switch still keeps the speaker on.
		boolean enable = !getSpeakerOn();

		Call currentCall = getCurrentCall();

		if (currentCall != null) {
			if (enable) {
				currentCall.setSpeakerDesired();
			} else {
				currentCall.setHandsetDesired();
			}
		}

		// getSpeakerOn is read again rather than reusing enable; both hold the same value unless
		// the route changes in between.
		switchSpeakerphone(!getSpeakerOn());
	}

	public boolean isHandsetDisabledModel() {
		return audioController.isHandsetDisabledModel();
	}

	@Override
	public void onSpeakerPhoneSwitched(boolean enabled) {
		Logger2.logDebug(TAG, "[proximity] CallController::updateSpeaker::handleProximity()");
		// A route change can move audio to or from the earpiece, which decides whether the
		// proximity lock is wanted.
		handleProximity();
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	/**
	 * called from broadcast receiver
	 * 
	 * @param isPluggedIn
	 */
	@Override
	public void onHeadSetStateChange(boolean isPluggedIn) {
		if (isPluggedIn) {
			// we have plugged headset.
			// This is a good chance to switch to wired headset.
			if (sipCallManager.hasCalls()) {
				// force update audio device and switch to wired headset
				switchSpeakerphone(false);
			}
		} else {
			// we have unplugged device - need to do something if this is last
			// device, i.e. no headset neither bluetooth.
			if (sipCallManager.hasCalls() && !(isBluetoothDeviceAvailable() && audioController.isAudioThroughBluetooth())) {
				// After unplugging, video calls and handset-disabled models go to the speaker and
				// other audio calls go back to the earpiece. Nothing changes while audio runs over
				// Bluetooth.
				boolean huaweiFix = sipCallManager.isCurrentCallVideo() || audioController.isHandsetDisabledModel();
				
				// force update audio device
				switchSpeakerphone(huaweiFix);
			}
		}
	}

	/**
	 * Silences the ringtone and vibration while there is an incoming call.
	 * 
	 * @return true if the button press was handled, false - otherwise
	 */
	public boolean handleVolumeUpDownButtons() {
		// Only an incoming call is silenced; with a waiting call or no call the press is reported
		// as not handled.
		if (sipCallManager.hasIncomingCall()) {
			stopRingtone();
			vibration.cancelVibrate();
			return true;
		}
		return false;
	}

	public void showDialpadTab() {
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.showDialpadTab();
		}
	}

	public void showRoomParticipants() {
		// Sets conference mode for the current call, so a number chosen from the participants view
		// is added to it.
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			mode.setModeChooser(2, 3,
					currentCall.getId());
		}
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.showRoomParticipants( getCurrentCall());
		}
	}

	public String getDisplayName(Call call) {
		if (call != null) {
			String roomCallName = call.getRoomCallName();
			// A room name from the host overrides the call's own display name; a null call gives
			// null.
			return TextUtils.isEmpty(roomCallName) ? call.getDisplayName() : roomCallName;
		}
		return null;
	}

	@Override
	public ArrayList<Call> getAllCalls() {
		return sipCallManager.getCallsList();
	}

	// UI update subscription methods
	private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();

	/**
	 * Sets listener for UI update while call is active. Such listener receives
	 * info about any update in Sip call events. such updates may be: user
	 * hangup, call hold, call resume and other. listener may update its state
	 * and UI based on such event.
	 * 
	 * @param fragmentListener
	 *            - listener
	 */
	@Override
	public void setFragmentListener(CallEventsListener fragmentListener) {
		Logger2.logDebug(TAG,
				SUB_TAG + "setFragmentListener: " + fragmentListener);
		this.fragmentListener = fragmentListener;
	}

	@Override
	public void removeFragmentListener(CallEventsListener listener) {
		Logger2.logDebug(TAG,
				SUB_TAG + "removeFragmentListener: " + listener);
		// Only clears when the same listener asks, so a fragment that detaches late cannot remove
		// a newer fragment's listener.
		if (this.fragmentListener == listener) {
			this.fragmentListener = null;
		}
	}

	public void addActiveCallsUpdateListener(
			ActiveCallsUpdateListener activeCallsUpdateListener) {
		Logger2.logDebug(TAG, SUB_TAG
				+ "setActiveCallsUpdateListener: " + activeCallsUpdateListener);
		// The listener list is copy-on-write, so the notification loops can run while listeners
		// are added or removed on other threads; duplicates are ignored, so each listener is
		// notified once.
		if (!activeCallsUpdateListeners.contains(activeCallsUpdateListener)) {
			activeCallsUpdateListeners.add(activeCallsUpdateListener);
		}
	}

	public void removeActiveCallsUpdateListener(
			ActiveCallsUpdateListener activeCallsUpdateListener) {
		Logger2.logDebug(TAG, SUB_TAG + "removeActiveCallsUpdateListener: "
				+ activeCallsUpdateListener);
		activeCallsUpdateListeners.remove(activeCallsUpdateListener);
	}

	// End call listener subscription methods
	private EndCallListener endCallListener;

	/**
	 * Sets the listener that is notified when the current call ends.
	 * 
	 * @param endCallListener
	 *            - listener
	 */
	@Override
	public void setEndCallListener(EndCallListener endCallListener) {
		Logger2.logDebug(TAG, SUB_TAG + "setEndCallListener: "
				+ endCallListener);
		// The listener is told when a call ends, both in handleLastCallTerminated and when another
		// call survives in handleCallTerminated. It is also passed to XsiCallManager, which must
		// be non-null here.
		this.endCallListener = endCallListener;
		xsiCallManager.setEndCallListener(endCallListener);
	}

	@Override
	public void removeEndCallListener(EndCallListener endCallListener) {
		Logger2.logDebug(TAG, SUB_TAG + "removeEndCallListener: "
				+ endCallListener);
		if (this.endCallListener == endCallListener) {
			this.endCallListener = null;
		}
		xsiCallManager.removeEndCallListener(endCallListener);
	}

	@Override
	public void updateConfiguration(String configuration,
			boolean isVideoLicensed, boolean isUvsVideoLicensed,
			boolean isAudioLicensed, boolean isUvsAudioLicensed) {

		Logger2.logDebug(TAG, SUB_TAG + "updateConfiguration()");

		// An empty string or a parse error leaves config null; hasUCConfiguration then reports
		// false and getUCConfiguration returns empty settings.
		if (TextUtils.isEmpty(configuration)) {
			this.config = null;
		} else {
			try {
				this.config = ConfigParser.parseConfig(configuration);
			} catch (IOException e) {
				Logger2.logException(TAG, "config can't be parsed", e);
				this.config = null;
			}
		}

		// The licence flags are stored even when the configuration failed to parse.
		this.isAudioLicensed = isAudioLicensed;
		this.isVideoLicensed = isVideoLicensed;
		this.isUvsVideoLicensed = isUvsVideoLicensed;
		this.isUvsAudioLicensed = isUvsAudioLicensed;

		// The feature flags are recomputed only when a configuration exists, so without one they
		// keep their previous values.
		if (hasUCConfiguration()) {
			isConferenceEnabled = this.config.isSipUriValid();
			isTransferEnabled = this.config.isMediaEnabled();
			isTestCallsAddRemoveVideoEnabled = this.config.isEnabled();
		}

	}

	/**
	 * Runs on the Timer thread every second. The fragment is not updated while the current call is
	 * still calling, but the host callback always gets the value.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {

		@Override
		public void onTimeChanged(String timerValue) {
			Call currentCall = getCurrentCall();
			if (currentCall != null && fragmentListener != null) {
				if (!currentCall.isCalling()) {
					fragmentListener.updateTimer(timerValue);
				}
			}

			if (currentCall != null && callCallbacks != null) {
				callCallbacks.onCurrentCallDurationChanged(currentCall, timerValue);
			}

		}
	};

	/**
	 * start/update call timer
	 * 
	 * @param callData
	 */
	private void initCallTimer(Call callData) {
		// callTimer is null after cancelCallTimer, so a fresh Timer is made for the next call.
		if (callTimer == null) {
			callTimer = new Timer();
		}

		// The first call schedules a task that runs at once and then every 1000 ms; later calls
		// only realign the count with the call's start time.
		if (callTimerTask == null) {
			callTimerTask = new CallTimerTask(callClockListener);
			callTimer.schedule(callTimerTask, 0, 1000);

		} else {
			Date now = new Date();
			Date startTime = callData.getStartTime();

			if (startTime != null) {
				// The millisecond difference is cast to int before dividing. For example, a call
				// started 90,500 ms ago resets the counter to 90 seconds.
				int currentTime = (int) (now.getTime() - startTime.getTime()) / 1000;
				callTimerTask.resetCurrentCount(currentTime);
			}
		}
	}

	/**
	 * stop call timer
	 */
	private void cancelCallTimer() {
		// Exceptions from cancelling are swallowed; each field is nulled only after its cancel
		// returns.
		if (callTimer != null) {
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception e) {
			}
		}

		if (callTimerTask != null) {
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception e) {
			}
		}
	}

	private void handleWakeLock() {
		// The wake lock is held while any SIP call exists and released once the last one is gone.
		if (sipCallManager.hasCalls()) {
			wakeLockManager.acquire();
		} else {
			wakeLockManager.release();
		}
	}

	/**
	 * Re-evaluates the proximity lock when the app moves between foreground
	 * and background.
	 */
	class AppLifecycleObserver implements LifecycleObserver {
		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		public void onMoveToForeground() {
			// Starting and stopping both schedule the same one-second delayed check;
			// handleProximity reads the resulting visibility through isAppVisible.
			notifyApplicationOnBackground();
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void onMoveToBackground() {
			notifyApplicationOnBackground();
		}
	}

	/**
	 * Tracks visibility of the call fragment for the proximity lock.
	 */
	public class CallFragmentLifecycleObserver implements LifecycleObserver {
		@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
		public void resume() {
			// Resume and pause of the call fragment set isFragmentVisible and re-evaluate the
			// proximity lock at once.
			handleProximityFragmentVisibilityChange(true);
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		public void pause() {
			handleProximityFragmentVisibilityChange(false);
		}
	}

	private void notifyApplicationOnBackground() {
		// Any earlier pending check is cancelled so only the newest one runs.
		cancelProximityThread();

		proximityThread = new ProximityThread();

		proximityThread.start();
	}

	/**
	 * Re-evaluates the proximity lock after one second unless cancelled.
	 */
	private class ProximityThread extends Thread {

		private boolean isCanceled = false;

		@Override
		public void run() {
			try {
				// After a one-second sleep the check runs unless cancel was called meanwhile; an
				// interrupt cuts the sleep short but does not skip the check.
				sleep(1000);
			} catch (InterruptedException e) {
			}

			if (!isCanceled) {
				handleProximity();
			}
		}

		public void cancel() {
			// Cancelling only sets the flag; the thread keeps sleeping and then exits without
			// checking.
			isCanceled = true;
		}
	}

	private void cancelProximityThread() {
		if (proximityThread != null) {
			proximityThread.cancel();
			proximityThread = null;
		}
	}

	private void handleProximityFragmentVisibilityChange(boolean isFragmentVisible) {
		this.isFragmentVisible = isFragmentVisible;
		handleProximity();
	}

	private void handleProximity() {
		// With the screen off nothing changes, and a pending delayed check is left in place.
		if (isScreenOff()) {
			return;
		}

		cancelProximityThread();

		// Audio counts as going through the earpiece only when neither the speaker, Bluetooth nor
		// a wired headset is in use.
		boolean isAudioThroughCell = !getSpeakerOn()
				&& !isAudioThroughBluetooth() && !audioManager.isWiredHeadsetOn();

		boolean isVisible = this.isAppVisible();
		// Despite its name, this local is true when the tablet-specific layout is not used, that
		// is on phones or on full-screen tablets.
		boolean isTablet = !isTabletSpecific();
		// All five conditions must hold for the proximity lock. For example, a call on the speaker
		// or a hidden call fragment releases it.
		boolean res = sipCallManager.hasCalls() && isVisible && isTablet
				&& isAudioThroughCell && isFragmentVisible;



		if (res) {
			wakeLockManager.acquireProximityLock();
		} else {
			wakeLockManager.releaseProximityLock();
		}

	}

	public void startCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			// Recording actions apply to the current call only and are ignored without one; state
			// changes come back through onRecordingStateChanged.
			voipManager.startCallRecording(currentCall.getId());
		}
	}

	public void stopCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.stopCallRecording(currentCall.getId());
		}
	}

	public void pauseCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.pauseCallRecording(currentCall.getId());
		}
	}

	public void resumeCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.resumeCallRecording(currentCall.getId());
		}
	}

	public void notifyRingSplash(@NonNull final RingSplashEvent ringSplashPushNotification){

		// The notification is shown on the calling thread; the host callback runs on a new thread.
		notificationManager.showRingSplashNotification();
		new Thread(){
			@Override
			public void run() {
				callCallbacks.notifyRingSplash(ringSplashPushNotification);
			}
		}.start();
	}

	 public void onCallHandoverStarted(){
		isHandoverInProgress = true;
		 getSipCallManager().startHandover();
	 }

	 public void onCallHandoverCompleted(boolean success){
		isHandoverInProgress = false;
	    getSipCallManager().onHandoverResult(success);
	 }

	 public boolean isCallHandoverInProgress(){
		 return isHandoverInProgress;
	 }

	@Override
    public void onRecordingStateChanged() {
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
    }

	@Override
    public boolean isCurrentCall(int id) {
		Call call = getCurrentCall();
		// Compares by identity: the id must resolve to the very object that is current.
		return call!=null && getCall(id)== call;
    }

	@Override
    public boolean isCurrentlyCalling() {
		return sipCallManager.hasCalls();
	}

    public boolean isTestCall(String number) {

		return sipCallManager.isNumberInConfiguration(number);
	}

	public boolean hasTransferTalkFirstCalls() {
		return sipCallManager.hasTransferCandidate();
	}

	@Override
    public boolean hasBackgroundCalls() {
		return sipCallManager.hasMultipleCalls();
	}

	@Override
	public boolean hasBackgroundXsiCalls() {
		return xsiCallManager.hasBackgroundCall();
	}

    public Call getBackgroundCall() {
		// With several calls, the first of the other calls is treated as the background call;
		// otherwise the result is null.
		return sipCallManager.hasMultipleCalls()? sipCallManager.getOtherCalls().get(0):null;
	}

	@Override
	public Call getCurrentCall() {
		return sipCallManager.getCurrentCall();
	}

	@Override
    public Call getCall(int id) {
		return sipCallManager.getCall(id);
	}

	@Override
    public void sendDTMF(char ch) {
		sipCallManager.sendDtmf(ch);
	}

	@Override
	public boolean hasNetworkConnectivity() {
		return getSipConnectionManager().hasNetwork();
	}

	public boolean hasJoinedRoom(Call currentCall){
		return callCallbacks.hasJoinedRoom(currentCall);
	}

	@Override
	public void startVoIPCall(String webSocketURL, String sipUri, String authToken, boolean muteVideo) {
		// The websocket URL is passed as the configuration string, and all four licences are
		// turned on for the live meeting.
		updateConfiguration(webSocketURL, true, true, true, true);

		// Camera and audio are covered by the one video call permission check. Without it, a toast
		// names both permission groups and nothing else happens.
		if (!PermissionChecker.hasVideoCallPermission()) {
			final String NL = ", ";
			final String requestedDangerousPermissions = ctx
					.getString(R.string.permission_group_camera)
					+ NL
					+ ctx.getString(R.string.permission_group_audio);
			ToastUtils
					.showShortToast(
							ctx,
							String.format(
									ctx.getString(R.string.permission_error),
									requestedDangerousPermissions));

			return;
		}

		if (!isSipActive()) {
			ToastUtils.showShortToast(ctx,
					ctx.getString(R.string.voip_over_celluar_disabled));
			return;
		}

		// If SIP is already registered, the token and the initial video mute are set and the call
		// is placed on a new thread, since makeCall blocks.
		if (isSipConnected()) {
			new Thread("VoIPLiveMeetingCallThread") {
				@Override
				public void run() {
					CallController.this.voipManager.setLMAuthToken(authToken);
					CallController.this.voipManager.setInitialMuteVideo(muteVideo);
					getSipCallManager().makeCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
				}
			}.start();
		} else {
			// If SIP is not registered, a one-shot listener removes itself on login completion and
			// sets the token and mute. It places the call only if SIP is connected by then, and
			// shows a connection lost toast otherwise.
			this.sipConnectionManager.addListener(new ConnectionListener() {
				@Override
				public void onSipLogoutCompleted() {
				}

				@Override
				public void onCallFunctionalityUnavailable() {
				}

				@Override
				public void onCallFunctionalityAvailable() {
				}

				@Override
				public void onSipQuickLoginCompleted() {
				}

				@Override
				public void onSipLoginCompleted() {
					CallController.this.sipConnectionManager.removeListener(this);
					CallController.this.voipManager.setLMAuthToken(authToken);
					CallController.this.voipManager.setInitialMuteVideo(muteVideo);
					if (isSipConnected()) {
						new Thread("VoIPLiveMeetingCallThread") {
							@Override
							public void run() {
								getSipCallManager().makeCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
							}
						}.start();
					} else {
						ToastUtils
								.showShortToast(
										ctx,
										ctx.getString(R.string.connectionlost));
					}
				}
			});

			// The URL goes to the connection manager only after the listener is added, so a fast
			// login is not missed.
			this.sipConnectionManager.onMessage(webSocketURL);
		}
	}

	/**
	 * Disconnects the SIP session.
	 */
	@Override
	public void disconnectSip() {
		this.voipManager.disconnectSip();
	}

	@Override
	public void muteVideo(boolean muted) {
		Call currentCall = getCurrentCall();

		if (currentCall != null) {
			voipManager.muteVideo(currentCall.getId(), muted);
		}
	}

	public void acceptIncomingAudioCall() {
		Logger2.logDebug(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
		// Vibration stops even when no incoming call is recorded.
		vibration.cancelVibrate();
		if (incomingCall == null)
			return;

		int callID = incomingCall.getId();

		sipCallManager.acceptIncomingAudioCall(callID);
		// Clearing incomingCall makes the pending two-minute timeout harmless, since
		// declineIncomingCall returns on null.
		incomingCall = null;
		notificationManager.cancelIncomingCallNotification();

		callIntentHelper.sendUpdateCallIntent(callID);
	}

	public void acceptIncomingVideoCall() {
		Logger2.logDebug(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
		vibration.cancelVibrate();

		if (incomingCall == null)
			return;

		int callID = incomingCall.getId();

		sipCallManager.acceptIncomingVideoCall(callID);
		incomingCall = null;
		notificationManager.cancelIncomingCallNotification();

		callIntentHelper.sendUpdateCallIntent(callID);
	}

	public void acceptWaitingCall(boolean withVideo, int callId) {
		Logger2.logDebug(TAG, SUB_TAG + "acceptWaitingCall() "
				+ callId);
		vibration.cancelVibrate();
		sipCallManager.acceptWaitingCall(withVideo, callId);

		// A waiting call is accepted by its id, yet the timeout is still removed and incomingCall
		// cleared.
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);

		incomingCall = null;
	}

	public void declineIncomingCall() {
		Logger2.logDebug(TAG, SUB_TAG + "declineIncomingCall()");
		if (incomingCall == null)
			return;

		sipCallManager.rejectCall(incomingCall.getId());
		vibration.cancelVibrate();

		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);

		// closeCalling uses the id before incomingCall is cleared. It either re-tunes for a
		// remaining call or releases all call resources.
		closeCalling(incomingCall.getId(), false);

		incomingCall = null;

		// The listeners and the incoming notification are updated only after the call is closed.
		onIncomingCallTerminated();
	}

	private void onIncomingCallTerminated() {
		notificationManager.cancelIncomingCallNotification();
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.onIncomingCallTerminated();
		}
	}

	/**
	 * Adds the given calls to the conference call on a background thread and
	 * swaps to the conference call if it is not the current call.
	 * 
	 * @param callIds
	 */
	private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
		Logger2.logDebug(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");
		// Nothing happens without a conference call. After the participants are added, the
		// conference becomes the current call if it is not already.
		final Call confCall = sipCallManager.getConferenceCall();
		if (confCall == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {

				sipCallManager.addParticipantsById(callIds);

				if (!isCurrentCall(confCall.getId())) {
					sipCallManager.swapCall(confCall);
				}
			}
		}.start();
	}

	/**
	 * Creates a conference with the given participant on a background thread.
	 * 
	 * @param callUri
	 */
	private void startConferenceOnBackground(final String callUri) {
		new Thread() {
			@Override
			public void run() {
				sipCallManager
						.addConferenceParticipant(callUri, isUvsAudioEnabled());
			}
		}.start();
	}

	/**
	 * Adds a participant to the conference call, or starts a conference if
	 * there is none yet.
	 * 
	 * @param callUri
	 */
	private void startAddParticipantOnBackground(final Activity activity, final String callUri) {
		// The spinner stays until a conference or participant event dismisses it, or until the
		// 30-second check finds no pending conference.
		showBlockingSpinner(activity, R.string.conferencing);

		final Call confCall = sipCallManager.getConferenceCall();
		if (confCall == null) {
			startConferenceOnBackground(callUri);
		} else {
			new Thread() {
				@Override
				public void run() {
					sipCallManager.addParticipantByUri(callUri);

				}
			}.start();
		}

	}

	private void startTransferTalkFirstOnBackground(final String targetNumber) {
		Logger2.logDebug(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");

		final Call currentCall = getCurrentCall();

		// Without a current call there is nothing to hold, so the spinner check runs and nothing
		// is dialled.
		if (currentCall == null) {
			dismissBlockingSpinner();
			return;
		}

		new Thread() {
			@Override
			public void run() {
				String targetUri = AppUtils.formatForDialing(targetNumber);
				// The new call uses the current call's media type and holds the current call by
				// its id; the number is formatted for dialing on the worker thread.
				sipCallManager.makeCallWithHold(currentCall.isVideo(),
						targetUri, currentCall.getId(), false, null, false, targetNumber);
			}

		}.start();

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	public void swapCalls(){
		if (hasBackgroundCalls()) {
			swapCalls(getBackgroundCall());
		}
	}

	private void swapCalls(final Call call) {
		Logger2.logDebug(TAG, SUB_TAG + "swapCalls() ");

		// Swapping requires a current call. The blocking swap runs on its own thread, and results
		// come back through onSwapSuccess or onSwapFailed.
		if (getCurrentCall() == null) {

			dismissBlockingSpinner();

			return;
		}

		new Thread("swapCallThread") {
			@Override
			public void run() {
				sipCallManager.swapCall(call);
			}
		}.start();
	}

	@Override
	public void swapCamera() {
		Logger2.logDebug(TAG, SUB_TAG + "swapCamera() ");
		Call currentCall = getCurrentCall();
		// Any exception here, including one raised when there is no current call, is logged and
		// swallowed.
		try {
			voipManager.swapCamera(currentCall.getId());
		} catch (Exception e) {
			Logger2.logError(TAG,
					SUB_TAG + "Exception in swapCamera: " + e.getMessage());
		}
	}

	public void executeRemoveVideo() {
		Logger2.logDebug(TAG, SUB_TAG + "executeRemoveVideo()");
		if (getCurrentCall() == null) {
			dismissBlockingSpinner();
			return;
		}

		// onDowngradedToAudio is called directly, so the speaker and proximity lock are reset
		// without waiting for a SIP event.
		sipCallManager.disableVideo();
		onDowngradedToAudio();
	}

	public void fragmentViewsReady(final int callId) {

		Logger2.logDebug(TAG, SUB_TAG + "fragmentViewsReady()");

		// On a worker thread this falls back to the call with the given id when there is no
		// current call. It then restores the desired audio route and starts the timer if the call
		// has a start time.
		new Thread() {

			@Override
			public void run() {

				Call currentCall = getCurrentCall();

				if (currentCall == null) {
					currentCall = sipCallManager.getCall(callId);
				}

				if (currentCall == null) {
					dismissBlockingSpinner();
					return;
				}

				tuneDesiredAudio();
                if (currentCall.getStartTime() != null) {
					initCallTimer(currentCall);
                }

			}
		}.start();
	}

	/**
	 * Handles a number chosen for the current chooser mode.
	 * 
	 * @param dialedNumber
	 */
	@Override
	public void onNumberChosen(Activity activity, String dialedNumber, String displayName){
		if (!TextUtils.isEmpty(dialedNumber)) {

			// Request type 1 asks for voice or video when video is licensed, 2 picks a transfer
			// kind, and 3 adds to a conference.
			switch (mode.getRequestType()) {
			case 1:
				if (isVideoLicensed) {
					showNewCallDialog(activity, dialedNumber);
				} else {
					onNumberChosenNewVoiceCall(activity, dialedNumber);
				}
				break;
			case 2:

				boolean hasCalls = false;

				// hasCalls means a second call already exists: on the SIP side for call type 2, or
				// as a background XSI call for call type 1.
				if (mode.getCallType() == 2) {
					hasCalls = hasBackgroundCalls();
				} else if (mode.getCallType() == 1) {
					hasCalls = getXsiCallManager().hasBackgroundCall();
				}

				AccountSettings settings = getUCConfiguration();

				// Mind the mapping: "unattended" holds whether talk-first is allowed, and
				// "attended" whether blind transfer is allowed.
				boolean unattended = settings.isTalkFirstAllowed();
				boolean attended = settings.isBlindTransferAllowed();

				// Direct transfer runs when blind transfer is allowed and either a call already
				// exists or talk-first is not allowed. Talk-first runs when only talk-first is
				// allowed and no call exists; every other case opens the dialog. Example: both
				// allowed with no background call gives the dialog with both choices.
				if ((hasCalls && attended) || (attended && !unattended)) {
					onNumberChosenTransferDirect(activity, dialedNumber);
				} else if (!attended && unattended) {

					if (!hasCalls) {
						onNumberChosenTransferTalkFirst(activity, dialedNumber);
					} else {
						Logger2.logDebug(TAG, "should not be here");
					}

				} else {
					showTransferTypeDialog(activity, dialedNumber, displayName, hasCalls);
				}

				break;
			case 3:
				// Falls through to default, which only breaks.
				onNumberChosenConference(activity, dialedNumber);
			default:
				break;
			}

		} else {
			ToastUtils.showShortToast(activity, activity.getString(R.string.selection_text));
		}
	}

	private ButtonAlertDialog transferDialog;


	private void showTransferTypeDialog(final Activity activity, final String choosenNumber, String choosenDisplayName, boolean hasCalls){

		ArrayList<ListItem> items = new ArrayList<ListItem>();

		AccountSettings settings = getUCConfiguration();

		boolean unattended = settings.isTalkFirstAllowed();
		boolean attended = settings.isBlindTransferAllowed();

		final String unattendedLabel;
		String ua = null;

		// Each label takes the display name as a format argument; if that lookup throws, the plain
		// string is used instead.
		try {
			ua = (activity.getString(R.string.transfer_to_user, choosenDisplayName));
		} catch(Exception e) {
			ua = (activity.getString(R.string.transfer_to_user));
		}
		unattendedLabel = ua;

		final String attendedLabel;
		String at = null;

		try {
			at = (activity.getString(R.string.transfer_call_user_first, choosenDisplayName));
		} catch(Exception e) {
			at = (activity.getString(R.string.transfer_call_user_first));
		}
		attendedLabel = at;

		// With a call in place only the direct-transfer item is offered, and no dialog is shown at
		// all if blind transfer is not allowed.
		if(hasCalls){

			if(!attended){
				return;
			} else {
				items.add(new ListItem(unattendedLabel, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			}

		} else {

			// Without a call, each allowed transfer type adds its item; the talk-first item
			// carries CALLOPTION_ITEM_TRANSFER_ATTENDED.
			if (unattended) {
				items.add(new ListItem(attendedLabel, CALLOPTION_ITEM_TRANSFER_ATTENDED));

			}

			if (attended) {

				items.add(new ListItem(unattendedLabel, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			}
		}


		// Each item's value is stored in the slot ListItem uses for an icon id, and the click
		// listener reads it back with getIconResId.
		final ListItemAdapter itemsAdapter = new ListItemAdapter(activity, items );

		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
		listView.setAdapter(itemsAdapter);

		ButtonAlertDialog.Builder alertDialogBuilder = new ButtonAlertDialog.Builder(activity);
		alertDialogBuilder.setTitleResId(R.string.transfer).setCustomView(listView)
				.setCancelable(true).setCanceledOnTouchOutside(true);

		transferDialog = alertDialogBuilder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The dialog is dismissed first, which also marks the fragment visible again for
				// the proximity lock.
				dismissTransferDialog();

				int requestCallType = itemsAdapter.getListItem(position)
						.getIconResId();

				switch (requestCallType) {

				case CALLOPTION_ITEM_TRANSFER_ATTENDED:
					onNumberChosenTransferTalkFirst(activity, choosenNumber);
					break;

				case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
					onNumberChosenTransferDirect(activity, choosenNumber);
					break;

				default:
					break;
				}
			}
		});

		transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissTransferDialog();

			}
		});

		showDialogWithProximityChange(transferDialog);

	}

	private void dismissTransferDialog() {
		if (transferDialog != null) {
			dismissDialogWithProximityChange(transferDialog);
			transferDialog = null;
		}
	}

	@Override
	public void onNumberChosenConference(Activity activity, String dialedNumber) {
		// A SIP conference adds the participant, while an XSI conference only places an XSI call
		// to the number; the mode is reset in both cases.
		if (mode.getCallType() == 2) {
			startAddParticipantOnBackground(activity, dialedNumber);
		} else if (mode.getCallType() == 1) {
			makeXsiCall(activity, dialedNumber);
		}
		mode.resetModeChooser();
	}

	@Override
	public void onNumberChosenTransferDirect(Activity activity, String dialedNumber) {
		if (mode.getCallType() == 2) {
			startDirectTransfer(activity, dialedNumber);
		} else if (mode.getCallType() == 1) {
			// The XSI transfer uses the normalized number with separators stripped, while the SIP
			// path formats the raw number for dialing.
			String normalizedNumber = AppUtils.normalizeNumber(dialedNumber);
			normalizedNumber = PhoneNumberUtils.stripSeparators(normalizedNumber);
			getXsiCallManager().startDirectTransfer(activity, normalizedNumber);
		}
		mode.resetModeChooser();
	}

	@Override
	public void onNumberChosenTransferTalkFirst(Activity activity, String dialedNumber) {
		if (mode.getCallType() == 2) {
			startTransferTalkFirstOnBackground(dialedNumber);
		} else if (mode.getCallType() == 1) {
			makeXsiCall(activity, dialedNumber);
		}
		mode.resetModeChooser();
	}

	private void makeXsiCall(Activity activity, String dialedNumber){
		String normalizedNumber = AppUtils.normalizeNumber(dialedNumber);
		normalizedNumber = PhoneNumberUtils.stripSeparators(normalizedNumber);

		// Outgoing options 0 to 2 use XSI call control when it is available; any other option lets
		// CallHelper ask the user.
		switch(CallSettings.getInstance().getOutgoingCallOption()) {
		case 0:
		case 1:
		case 2:
			// With call control, isCallBackEnabled true goes through startNewCall and false
			// through a callback call. Without call control the raw number is dialled normally.
			if(getXsiCallManager().isCallControlEnabled()) {
				if(config.isCallBackEnabled()) {
					Logger2.logDebug(TAG, "makeXsiCall through startNewCall");
					getXsiCallManager().startNewCall(activity, normalizedNumber);
				} else {
					Logger2.logDebug(TAG, "makeXsiCall through makeCallbackCall");
					CallHelper callHelper = new CallHelper(activity);
					callHelper.makeCallbackCall(normalizedNumber);
				}
			} else {
				Logger2.logDebug(TAG, "makeXsiCall through default dialing option");
				// call control is not available, use default dialing instead
				CallHelper callHelper = new CallHelper(activity);
				callHelper.makeVoiceCall(dialedNumber);
			}
			break;
		default:
			Logger2.logDebug(TAG, "makeXsiCall through ask");

			CallHelper callHelper = new CallHelper(activity);
			callHelper.makeVoiceCallAsk(dialedNumber);
			break;
		}
	}

	private void showNewCallDialog(final Activity activity, final String dialedNumber){
		ArrayList<ListItem> requestCallItems = new ArrayList<ListItem>();
		// The values 1000 and 1012 only identify the voice and video rows for the click listener.
		requestCallItems.add(new ListItem(activity
				.getString(R.string.contextmenu_voicecall),
				1000));
		if (isVideoLicensed) {
			requestCallItems.add(new ListItem(activity
					.getString(R.string.contextmenu_videocall),
					1012, true));
		}

		final ListItemAdapter itemsAdapter = new ListItemAdapter(activity, requestCallItems);

		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
		listView.setAdapter(itemsAdapter);

		ButtonAlertDialog.Builder alertDialogBuilder = new ButtonAlertDialog.Builder(activity);
		alertDialogBuilder.setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside(true);

		final ButtonAlertDialog dialog = alertDialogBuilder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				dismissDialogWithProximityChange(dialog);

				int requestCallType = itemsAdapter.getListItem(position).getIconResId();

				switch (requestCallType) {

				case 1000:
					onNumberChosenNewVoiceCall(activity, dialedNumber);
					break;

				case 1012:
					onNumberChosenNewVideoCall(activity, dialedNumber);
					break;

				default:
					break;
				}
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialogWithProximityChange(dialog);
			}
		});

		showDialogWithProximityChange(dialog);

	}

	/**
	 * Shows a dialog and marks the call fragment as hidden, so that the
	 * proximity lock is re-evaluated while the dialog is shown.
	 * @param dialog The dialog.
	 */
	public void showDialogWithProximityChange(Dialog dialog) {
		// force occurrence of proximity change.
		handleProximityFragmentVisibilityChange(false);
		dialog.show();
	}

	/**
	 * Counterpart operation of {@link #showDialogWithProximityChange}: marks the
	 * call fragment as visible again and dismisses the dialog.
	 * @param dialog
	 */
	public void dismissDialogWithProximityChange(DialogInterface dialog) {
		// Marking the fragment visible before dismissing lets the proximity lock come back if
		// conditions allow; this pairs with showDialogWithProximityChange.
		handleProximityFragmentVisibilityChange(true);
		dialog.dismiss();
	}


	@Override
	public void onNumberChosenNewVoiceCall(Activity activity, String dialedNumber) {
		if (mode.getCallType() == 2) {
			// A new SIP call is placed only when no second call exists, and it starts on the
			// earpiece. The XSI branch does nothing, but the mode is still reset.
			if (!hasBackgroundCalls()) {
				switchSpeakerphone(false);
				CallHelper callHelper = new CallHelper(activity);
				callHelper.makeVoiceCall(dialedNumber);
			}
		} else if (mode.getCallType() == 1) {
		}
		mode.resetModeChooser();
	}

	@Override
	public void onNumberChosenNewVideoCall(Activity activity, String dialedNumber) {
		if (mode.getCallType() == 2) {
			if (!hasBackgroundCalls()) {
				CallHelper callHelper = new CallHelper(activity);
				callHelper.makeVideoCall(dialedNumber);
			}
		} else if (mode.getCallType() == 1) {
			Logger2.logDebug(TAG, "New Video Call is not supported for XSI call");
		}
		mode.resetModeChooser();
	}

	public void showBlockingSpinner(Activity activity, int text) {

		SpinnerUtils.showSpinner(activity, text, false);
		// Message 0 is checked after 30 seconds, so a stuck operation cannot keep the UI blocked;
		// each show posts another delayed message.
		callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
	}

	public void hideBlockingSpinner(){
		Logger2.logDebug(TAG, "dismissCallOperationSpinner()");
		// Removing message 0 keeps a pending timeout from running the check again.
		callOperationSpinnerHandler.removeMessages(0);
		SpinnerUtils.hideSpinner();
	}

	/**
	 * Hides the blocking spinner, unless a conference is still pending.
	 */
	private Handler callOperationSpinnerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Logger2.logDebug(TAG, "callOperationSpinnerHandler Message arrived.");

			Call confCall = getConfCall();
			Call call = getCurrentCall();

			// The spinner is hidden unless a conference call exists and the current call is
			// pending a conference; in that case it is checked again every 10 seconds.
			if(confCall == null || call == null || !call.isPendingConference()) {
				hideBlockingSpinner();
			} else {
				// put the message back
				callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000);
			}
		}
	};

	private void dismissBlockingSpinner() {
		// Runs the check on the handler's thread right away, so worker threads can call it; a
		// pending conference still keeps the spinner.
		callOperationSpinnerHandler.sendEmptyMessage(0);
	}

	private void startOutgoingCall(Call callData) {
		Logger2.logDebug(TAG,
				SUB_TAG + "startOutgoingCall() " + callData.getId());

		tuneDesiredAudio();

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	public void startDirectTransfer(Activity activity, final String targetNumber) {
		// The spinner is shown on the calling thread, and the blocking transfer runs on a worker;
		// a failure comes back as onTransferFailed.
		showBlockingSpinner(activity, R.string.transferring);

		new Thread() {
			@Override
			public void run() {
				String targetUri = AppUtils.formatForDialing(targetNumber);
				Logger2.logDebug(TAG,
						SUB_TAG + "startDirectTransfer() to "
								+ targetUri);
				sipCallManager.transferCall(targetUri);
			}
		}.start();
	}

	public void startTransferToBackgroundCall(Activity activity) {
		Logger2.logDebug(TAG,
				SUB_TAG + "startTransferToBackgroundCall()");

		showBlockingSpinner(activity, R.string.transferring);

		new Thread() {
			@Override
			public void run() {
				sipCallManager.completeTransfer();
			}
		}.start();
	}

	public void finalizeTransferTalkFirst(Activity activity) {
		Logger2.logDebug(TAG,
				SUB_TAG + "finalizeTransferTalkFirst()");
		showBlockingSpinner(activity, R.string.transferring);

		new Thread() {
			@Override
			public void run() {
				// Completing a talk-first transfer blocks, so it runs on a worker thread after the
				// spinner is shown.
				sipCallManager.completeTalkFirstTransfer();
			}
		}.start();
	}

	/**
	 * Merges the current and the background call into a conference.
	 */
	public void mergeCalls(Activity activity) {

		Logger2.logDebug(TAG, SUB_TAG + "mergeCalls()");

		final Call currentCall = getCurrentCall();
		final Call bkgCall = getBackgroundCall();

		if (currentCall == null || bkgCall == null) {
			return;
		}

		showBlockingSpinner(activity, R.string.dialing);

		new Thread() {

			@Override
			public void run() {

				// Video is disabled on the current call before the merge when only the current
				// call has video.
				if (currentCall.isVideo() && !bkgCall.isVideo()) {
					sipCallManager.disableVideo();
				}

				sipCallManager.mergeCallsIntoConference(isUvsAudioEnabled());
			}
		}.start();
	}

	/**
	 * Toggles mute of the current call.
	 */
	@Override
	public void executeMute() {
		Logger2.logDebug(TAG, SUB_TAG + "executeMute()");
		Call currentCall = getCurrentCall();

		if (currentCall == null) {

			dismissBlockingSpinner();
			return;
		}

		// Toggles based on the call's own mute flag and refreshes the UI right after the request.
		if (currentCall.isMuted()) {
			sipCallManager.unmuteCurrentCall();
		} else {
			sipCallManager.muteCurrentCall();
		}

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	public void acceptVideoUpgrade(){
		tuneForVideo();
	}

	/**
	 * Sets audio to desired in current call
	 * 
	 */
	private void tuneDesiredAudio() {
		Call call = getCurrentCall();

		if (call == null) {
			dismissBlockingSpinner();
			return;
		}

		// Video calls use the video audio profile. For audio calls with Bluetooth available the
		// first matching desire wins: Bluetooth unless already on it, then speaker, then handset.
		// Without Bluetooth only the speaker or the earpiece is chosen.
		if (call.isVideo()) {
			tuneForVideo();
		} else {
			if (isBluetoothDeviceAvailable()) {
				if (call.isBTDesired() && !isAudioThroughBluetooth()) {
					audioThroughBluetooth();
				} else if (call.isSpeakerDesired()) {
					audioThroughSpeaker();
				} else if (call.isHandsetDesired()) {
					audioThroughHandset();
				}
			} else {
                switchSpeakerphone(call.isSpeakerDesired());
			}
		}
	}

	private void tuneForVideo() {
		Logger2.logDebug(TAG, SUB_TAG + "tuneForVideo()");

		if (getCurrentCall() == null) {
			dismissBlockingSpinner();
			return;
		}

		// Audio is tuned for video, then the proximity lock is re-evaluated because the route may
		// have changed.
		audioController.tuneAudioForVideoCall();
		handleProximity();
	}

	private void sendCallIntent(int callId) {

		callIntentHelper.sendCallIntent(callId);

	}

	private void sendIncomingCallIntent(Call call) {
		// Up to API 28, or while the app is resumed, the call screen is opened directly. Otherwise
		// a notification is shown, since from API 29 background apps generally cannot start
		// activities.
		if(isAppVisible() || Build.VERSION.SDK_INT <= 28){
			sendCallIntent(call.getId());
		} else {
			notificationManager.showIncomingCallNotification(call);
		}
	}

	private boolean isAppVisible(){
		// Only RESUMED counts as visible; STARTED does not.
		final Lifecycle.State mCurrentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
		Logger2.logDebug(TAG, "app is in state: " + mCurrentState);
		return mCurrentState ==  Lifecycle.State.RESUMED;
	}


    @Override
    public void onNewIncomingCall(Call callData) {
		Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onNewIncomingCall() " + callData.getId());

		// Audio is prepared with a Bluetooth button listener before the call is stored.
		prepareAudioControllerForCall();

		this.incomingCall = callData;

		// 2 * 60 * 1000 = 120,000 ms. If incomingCall is still set when the timeout fires,
		// declineIncomingCall rejects the call.
		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 2 * 60 * 1000);

		if (callTonePlayer != null) {
			// stopTone(-1) is the same value onNewOutgoingCall passes before a new call starts.
			callTonePlayer.stopTone(-1);
		}

		handleWakeLock();

		sendIncomingCallIntent(callData);
	}

    public void stopRingtone() {

		Logger2.logDebug(TAG, "[videocall] stopRingtone");

		ringtoneLock.lock();
		try {
			if (isRingtonePlaying()) {
				try {
					Logger2.logDebug(TAG,
							SUB_TAG + "[ringtone] stopRingtone() speaker state "
									+ audioController.getSpeakerOn()
									+ " set to false");
					// The speaker turned on for the ringtone is switched off again, except on
					// handset-disabled models, which keep it.
					if (!audioController.isHandsetDisabledModel()) {
						switchSpeakerphone(false);
					}
					// Player errors are logged and swallowed; the player is nulled only after stop
					// and release succeed.
					ringtoneMediaPlayer.stop();
					ringtoneMediaPlayer.release();
					ringtoneMediaPlayer = null;
				} catch (Exception e) {
					Logger2.logException(
							TAG,
							"Exception in ringtone stop - should not cause harm",
							e);
				}
				
				audioController.notifyBluetoothRingtoneStopped();
			}
			// The tone player is stopped for three tone codes, including 2, which stopRingBack
			// also uses.
			if(callTonePlayer != null){
				callTonePlayer.stopTone(3);
				callTonePlayer.stopTone(2);
				callTonePlayer.stopTone(0);
			}
		} catch (Exception e) {
			Logger2.logException(TAG,
					"stopRingtone - unexpected Exception", e);
		} finally {
			ringtoneLock.unlock();
		}
	}

	private boolean isRingtonePlaying() {
		// isPlaying may throw on a released MediaPlayer or one in a bad state; that counts as not
		// playing.
		try {
			return (this.ringtoneMediaPlayer != null && this.ringtoneMediaPlayer
					.isPlaying());
		} catch (Exception e) {
			Logger2.logException(TAG,
					"Exception when checking ringtone state isPlaying()", e);
			return false;
		}
	}

	public void startRingtoneAndVibration() {

		// No SIP ringing happens while a native or XSI call is active.
		if(isNativeCallInProgress() || hasXsiCall()) return;

		if (sipCallManager.hasWaitingCall()
				|| sipCallManager.hasIncomingCall()) {
			// Vibration starts outside the lock and before the one-second wait.
			vibration.initVibration();
		}

		ringtoneLock.lock();
		try {
			audioController.initBluetooth();

			try {
				// The calling thread sleeps one second while holding ringtoneLock, so a concurrent
				// stopRingtone waits until the ringtone decision is made.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			Logger2.logDebug(TAG,
					"[bluetoothDevice] startRingtone");
			
			// A waiting call gets only the waiting tone, even if an incoming call also exists.
			if(sipCallManager.hasWaitingCall() ){
				if(callTonePlayer == null ){
					callTonePlayer = new CallTonePlayer(ctx);
				}
				callTonePlayer.playWaitingTone();
			} else if (sipCallManager.hasIncomingCall() ) {
					if(!isRingtonePlaying()){
					   // The ringtone plays only in RINGER_MODE_NORMAL; in silent and vibrate
					   // modes only the vibration started above is used.
					   boolean ringerEnabled = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;

						if(ringerEnabled){
							// When audio is on Bluetooth or a route change is pending, the
							// ringtone goes to the voice call stream in communication mode.
							// Otherwise it goes to the ring stream with the speaker turned on.
							boolean isBTRingtone = isAudioThroughBluetooth()
									|| isWaitingForAudioRouteChange();

							ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);

							if (isBTRingtone) {
								audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

								try {
									ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
									ringtoneMediaPlayer.prepare();
									ringtoneMediaPlayer.start();
								} catch (Exception e) {
									Logger2.logException(TAG,
											"Cannot play ringtone", e);
								}

							} else {
								Logger2.logDebug(
										TAG,
										"[bluetoothDevice] startRingtone play STREAM_RING");
								
								audioController.notifyBluetoothRingtoneStarted();
							

								try {
									ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
									ringtoneMediaPlayer.prepare();
									Logger2.logDebug(
											TAG,
											"[call-business-logic] [ringtone] startRingtoneAndVibration() speaker state "
													+ audioController.getSpeakerOn()
													+ " set to true");
									// The speaker is turned on after prepare and before start;
									// stopRingtone turns it off again.
									switchSpeakerphone(true);
									ringtoneMediaPlayer.start();
								} catch (Exception e) {
									Logger2.logException(TAG,
											"Cannot play ringtone", e);
								}
							}

						}
					}

			}

		} catch (Exception e) {
			Logger2.logException(TAG,
					"startRingtoneAndVibration:: unexpected exception", e);
		} finally {
			ringtoneLock.unlock();
		}

	}


	public void startRingBack(){
		// The tone player is created on demand if it is missing.
		if(callTonePlayer == null){
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.playOutgoingTone();
	}

	public void stopRingBack(){
		if(callTonePlayer == null){
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.stopTone(2);
	}

    /**
     * Prepares audio, acquires the wake lock and opens the call screen for a
     * new outgoing call.
     */
    @Override
    public void onNewOutgoingCall(Call callData) {
        Logger2.logDebug(TAG,
                SUB_TAG + "[SipEvent] onNewOutgoingCall() " + callData.getId());
		// Order: audio prepared, room name applied, tones stopped, wake lock taken, call screen
		// opened, and finally the earpiece selected.
		prepareAudioControllerForCall();
		updateRoomInfo(callData);

        if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
        }

        handleWakeLock();

        sendCallIntent(callData.getId());


		switchSpeakerphone(false);
    }

	private void prepareAudioControllerForCall() {
		// Each call preparation hands the audio controller a new Bluetooth button listener bound
		// to this controller.
		audioController.prepareForCall(new BluetoothUiListener());
	}

	@Override
	public void onCallEstablished(Call callData) {
		// While a native call is in progress, the established event is ignored entirely.
		if(isNativeCallInProgress()) return;
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onCallEstablished() "
						+ callData.getId());

		handleProximity();
        tuneDesiredAudio();
		refreshChatInfoForCall(callData);
		updateCurrentCallInfo(callData);

		notificationManager.startCallingNotificationService(callData);		
	}

	private void updateRoomInfo(Call callData){
		// The host's room name is stored on the call only when it is non-empty, so otherwise
		// getDisplayName falls back to the call's own name.
		String callName = getRoomCallName(callData);
		if (!TextUtils.isEmpty(callName)) {
			callData.setRoomCall(callName);
		}
	}

    @Override
    public void onVideoInviteAnswered(Call callData, boolean answered) {
        Logger2.logDebug(TAG,
                SUB_TAG + "[SipEvent] onVideoInviteAnswered() "
						+ callData.getId() + " " + answered);

        if (answered) {
			tuneForVideo();

			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
        } else {

			if (fragmentListener != null) {
				fragmentListener.removeVideoAcceptDialog();
				fragmentListener.updateUI();
            }
        }

        handleProximity();
    }

	@Override
	public void onCallTerminated(boolean isRejected, Call callData) {
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onCallTerminated() "
						+ callData.getId() + " isRejected: " + isRejected);
		// State 2 is handled as an ended incoming call. State 4 is handled as an ended waiting
		// call, which also stops vibration.
		if (callData.getState() == 2) {

			onIncomingCallTerminated();

		} else if (callData.getState() == 4) {

			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
            }

			vibration.cancelVibrate();
        }

		dismissBlockingSpinner();

		boolean isCompletedElsewhere = callData.isCompletedElsewhere();
		boolean isTransferCompletedWithBackgroundCall = callData.isTransferCompleted();

		// An incoming call that was never accepted, like one completed elsewhere, only has its
		// timeout removed and shows no toast.
		boolean isIncomingUnanswered = !callData.isOutgoing() && !callData.isAccepted();

		boolean stayTuned = callData.isPendingConference() || callData.isPendingParticipant();

		// the call was answered elsewhere
		if (isCompletedElsewhere) {
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
			}
			onIncomingCallTerminated();
			vibration.cancelVibrate();
		}

		if (isCompletedElsewhere || isIncomingUnanswered) {
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		} else {

			// The toast is suppressed for pending conference or participant calls, rejected calls,
			// live meetings, handover and completed transfers.
			if (!stayTuned && !isRejected && showCallTerminatedToast
					&& !isHandover && !isTransferCompletedWithBackgroundCall) {
				ToastUtils.showShortToast( ctx,
						ctx.getString(R.string.call_terminated));
			}
		}

		// closeCalling chooses between re-tuning for a remaining call and a full release; the wake
		// lock then follows the remaining calls.
		closeCalling(callData.getId(), isRejected);

		handleWakeLock();
	}

    /**
     * Called when early media is received; refreshes the call screen if this
     * is the current call.
     */
    @Override
    public void onEarlyMediaReceived(Call callData) {
        Logger2.logDebug(TAG,
                SUB_TAG + "[SipEvent] onEarlyMediaReceived() "
						+ callData.getId());

        Call currentCall = getCurrentCall();
        // Only early media for the current call refreshes the UI; calls are compared by identity.
        if (currentCall == callData) {
			if (fragmentListener != null) {
				fragmentListener.updateUI();
            }
        }
    }

	@Override
	public void onCallUpdated(Call callData) {
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onCallUpdated() "
						+ callData.getId());

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
		Logger2.logDebug(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
		handleProximity();

	}

    @Override
    public void onExecuteCurrentCallHold() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onExecuteCurrentCallHold()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }
    }

    @Override
    public void onExecuteCurrentCallResume() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onExecuteCurrentCallResume()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }
    }

	@Override
	public void onCallRinging() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onCallRinging()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}

	}

	@Override
	public void askForVideoUpgrade(Call callData, VideoUpgradeChoice choice) {
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] askForVideoUpgrade() "
						+ callData.getId());
		
		if(fragmentListener != null){
			fragmentListener.createVideoAcceptDialog(callData, choice);
		}

	}

	@Override
	public void onDowngradedToAudio(){
		Logger2.logDebug(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");

		// Bluetooth routing is left alone; otherwise a downgraded call goes back to the earpiece.
		if (!isAudioThroughBluetooth()) {
        	switchSpeakerphone(false);
		}

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}

        handleProximity();
	}

    @Override
    public void onRemoteHold() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onRemoteHold()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }
    }

    @Override
    public void onRemoteResume() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onRemoteResume()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }
    }

	@Override
	public void onCallInfoGathered(Call callData) {

		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onCallInfoGathered() "
						+ callData.getId());

		refreshChatInfoForCall(callData);

		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }

		// Gathered info also refreshes the ongoing notification and every active call listener,
		// after the chat info and the fragment.
		notificationManager.startCallingNotificationService(callData);
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.onCallInfoUpdated(callData);
		}
	}

	@Override
	public void onAcceptWaitingCallSuccess(Call bkgCall, Call currentCall) {
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() "
						+ "backgroundCall: " + bkgCall.getId()
						+ " foregroundCall: " + currentCall.getId());

		// An audio call taken from waiting goes to the earpiece; a video call keeps its route.
		if (!currentCall.isVideo()) {

			switchSpeakerphone(false);

		}

		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }
	}

	@Override
	public void onAcceptWaitingCallFailed() {
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");

	}

	@Override
	public void onMobileCallEnded() {
		audioController.onMobileCallEnded();
	}

	/**
	 * Called when a background call becomes the foreground call.
	 */
	@Override
	public void onCallAdded(Call bkgCall, Call currentCall) {
		Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onCallAdded() "
						+ "backgroundCall: " + bkgCall.getId()
						+ " foregroundCall: " + currentCall.getId());

		// Reopens the call screen for the new foreground call.
		sendCallIntent(currentCall.getId());
		if (fragmentListener != null) {
			fragmentListener.updateUI();
        }
	}

    @Override
    public void onSwapFailed() {
        Logger2.logDebug(TAG,
                SUB_TAG + "[SipEvent] onSwapFailed()");
    }

    @Override
    public void onSwapSuccess(Call bkgCall, Call currentCall) {
        Logger2.logDebug(TAG,
				SUB_TAG + "[SipEvent] onSwapSuccess() "
						+ "backgroundCall: " + bkgCall.getId()
						+ " foregroundCall: " + currentCall.getId());

        tuneDesiredAudio();

        notificationManager.startCallingNotificationService(currentCall);

        updateCurrentCallInfo(currentCall);
	}

    @Override
    public void onTransferFailed() {
        Logger2.logDebug(TAG, SUB_TAG
                + "[SipEvent] onTransferFailed()");

        dismissBlockingSpinner();

		ToastUtils.showShortToast(ctx,
                ctx.getString(R.string.operation_failed));
    }

    @Override
    public void onCreateConferenceSuccess() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onConferenceCreateSuccess()");

		Call callData = getCurrentCall();

        if (callData == null) {
			dismissBlockingSpinner();
            return;
        }

        if (callData.isVideo()) {
			tuneForVideo();
        }

		// On success the conference call's chat info and timer are refreshed before the spinner
		// check and the ongoing notification.
		refreshChatInfoForCall(callData);

		updateCurrentCallInfo(callData);

        dismissBlockingSpinner();

		notificationManager.startCallingNotificationService(callData);

    }

    @Override
    public void onCreateConferenceFailed() {
        Logger2.logDebug(TAG, SUB_TAG
                + "[SipEvent] onCreateConferenceFailed()");
		ToastUtils
				.showShortToast(
						ctx,
						ctx.getString(R.string.cannot_connect_to_conference_bridge));
        dismissBlockingSpinner();
    }

    @Override
    public void onAddConferenceParticipantSuccess() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onAddConferenceParticipantSuccess()");
        dismissBlockingSpinner();
    }

    @Override
    public void onAddConferenceParticipantFailed() {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onAddConferenceParticipantFailed()");
		ToastUtils
				.showShortToast(
						ctx,
						ctx.getString(R.string.cannot_add_participant_to_the_conference));
        dismissBlockingSpinner();
    }

    /**
	 * Forwards the call quality level of the current call to the call screen.
     */
    @Override
	public void onCallQualityChanged(int quanta) {
        Logger2.logDebug(TAG, SUB_TAG
				+ "[SipEvent] onCallQualityChanged() level:" + quanta);

		// Without a current call the spinner check runs and the quality level is dropped.
		Call currentCall = getCurrentCall();

		if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

		if (fragmentListener != null) {
			fragmentListener.updateCallQuality(quanta);
        }
    }

	@Override
	public void onStartHandover() {
		// isHandover suppresses the call-terminated toast and blocks canAddVideo until
		// onHandoverCompleted.
		isHandover = true;

		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}

		callTonePlayer.playHandoverTone();

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onHandoverCompleted() {
		isHandover = false;

		if (callTonePlayer != null) {
			// Tone 4 is stopped only if a player exists; onStartHandover creates one when it is
			// missing.
			callTonePlayer.stopTone(4);
		}
	}

	private boolean isHandover;

	public boolean isDefaultOrientationLandscape() {
		Configuration config = ctx.getResources().getConfiguration();
		int rotation = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		// True when the display's natural orientation is landscape: unrotated while in landscape,
		// or turned a quarter while in portrait. For example, ROTATION_0 in landscape gives true,
		// and ROTATION_90 in landscape gives false.
		return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT);

	}

	public boolean isInHandover() {
		return isHandover;
	}

	private void closeCalling(int callId, boolean isRejected) {
		Logger2.logDebug(TAG, SUB_TAG + "closeCalling() callId= " + callId
				+ " isRejected =" + isRejected);

		// sipCallManager.hasCalls decides whether any call is left after this one ended.
		if (sipCallManager.hasCalls()) {

			handleCallTerminated(callId);
                        
		} else {
			handleLastCallTerminated(isRejected);
		}

	}

	private class BluetoothUiListener implements CallAudioListener {
		@Override
		public void onBluetoothCallButtonPressed() {
			try {
				// A short press with a ringing call stops the timeout and asks the listeners to
				// answer, without clearing incomingCall here. With no ringing call, it hangs up
				// the current call.
				if (incomingCall != null) {
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onAnswerCallViaBluetooth();
					}
				} else {
					endCall();
				}
			} catch (Exception e) {
				Logger2.logException(TAG,
						SUB_TAG + "BT", e);
			}
		}

		@Override
		public void onBluetoothCallButtonLongPressed() {
			try {
				// A long press declines a ringing call through the listeners, or toggles hold on
				// the current call.
				if (incomingCall != null) {
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onDeclineCallViaBluetooth();
					}
				} else {
					toggleHold();
				}
			} catch (Exception e) {
				Logger2.logException(TAG,
						SUB_TAG + "BT", e);
			}
		}

		@Override
		public void onBluetoothHeadsetConnected() {
			Call call = getCurrentCall();
			if (call != null) {
				// A newly connected headset becomes the desired route of the current call.
				call.setBTDesired();
			}

			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
		}

		@Override
		public void onBluetoothHeadsetDisconnected() {
			Call call = getCurrentCall();
			if (call != null) {
				// Video calls and handset-disabled models fall back to the speaker unless a wired
				// headset is plugged in; other calls keep the audio controller's choice.
				if ((call.isVideo() || audioController.isHandsetDisabledModel())
						&& !audioManager.isWiredHeadsetOn()) {
					switchSpeakerphone(true);
				}
			}
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}

		}

		@Override
		public void onAudioStateChanged(int state) {
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}

		}
	}

	@Override
	public boolean hasUCConfiguration() {
		return config != null;
	}

	@Override
	public void setMediaListener(VideoViewsAspectRatioListener videoViewListener) {
		sipCallManager.setVideoListener(videoViewListener);
	}

	@Override
	public ICallRequestMode getChooserMode() {
		// Returns a copy, so callers cannot change the controller's mode.
		return new ChooserMode(mode);
	}

	public String getApplicationName() {
		return callCallbacks.getApplicationName();
	}

	public void displayImage(String uri, String altUri, ImageView view) {
		callCallbacks.displayImage(uri, altUri, view);
	}

	public void displayRoomImage(Call call, ImageView view) {
		callCallbacks.displayRoomImage(call, view);
	}

	public void displayDefaultImage(ImageView view) {
		callCallbacks.displayDefaultImage(view);
	}

	public Bitmap getCallNotificationDisplayImage(Call call) {
		return callCallbacks.getCallNotificationDisplayImage(call);
	}

	public void notifyInCall(){
		callCallbacks.notifyInCall();
	}

	public void notifyNoCall(){
		callCallbacks.notifyNoCall();
	}

	public ConferenceInfo getConferenceData(String roomId, String pin, String myRoomId) {
		return callCallbacks.getConferenceData(roomId, pin, myRoomId);
	}

	@Nullable private String getRoomCallName(Call call) {
		return callCallbacks.getRoomCallName(call);
	}

	public int getMessageCount(){
		return callCallbacks.getMessageCount();
	}

	private ConferenceInfo getMyRoomInfoData(){
		return callCallbacks.getMyRoomInfoData();
	}

	public void onForceLogout(){
		callCallbacks.onForceLogout();
	}

	public void onPNForceLogout() {
		callCallbacks.onPNForceLogout();
	}

	private void refreshChatInfoForCall(Call call){
		callCallbacks.refreshChatInfoForCall(call);
	}


	public boolean isOldLoginProcedure() {
		return callCallbacks.isOldLoginProcedure();
	}

	public boolean hasFunctionChat(){
		return callCallbacks.hasFunctionChat();
	}

	public String getCallPushToken(){
		return callCallbacks.getCallPushToken();
	}

	public String getBusinessPhoneNumber(){
		return callCallbacks.getBusinessPhoneNumber();
	}

	public boolean hasXSIRequestManager(){
		return xsiRequestManager != null;
	}

	public boolean areAllHTTPCertificatesAllowed() {
		return callCallbacks.areAllHTTPCertificatesAllowed();
	}

	public boolean toShowNumberOnLogin() {
		return callCallbacks.toShowNumberOnLogin();
	}

	public void clearRestoreInfo() {
		callCallbacks.clearRestoreInfo();
	}

	public void storeRestoreInfo(String info){
		// Restore info is stored with the cached call settings, which are null if they were never
		// fetched.
		callCallbacks.storeRestoreInfo(info, getCachedCallSettingsData());
	}

	public List<String> getScaIncomingLinePort() {
		return callCallbacks.getScaIncomingLinePort();
	}

	public List<String> getScaOutgoingLinePort() {
		return callCallbacks.getScaOutgoingLinePort();
	}

	public String getOwnLinePort(){
		return callCallbacks.getOwnLinePort();
	}

	public String getShortNameOrder() {
		return callCallbacks.getShortNameOrder();
	}

	public String getNameDisplayOrder(){
		return callCallbacks.getNameDisplayOrder();
	}

	public ColorProvider getColorProvider() {
		if (colorProvider == null) {
			colorProvider = new ColorProvider();
		}
		return colorProvider;
	}

	@Override
	public void setColorProvider(ColorProvider colorProvider) {
		this.colorProvider = colorProvider;
	}

	public boolean isVideoRemoteViewZoomEnabled() {
		// Zoom follows the configuration's isVideoEnabled, not this class's licence-based
		// isVideoEnabled.
		return getUCConfiguration().isVideoEnabled();
	}

	public void showMissedCallsNotification(IUri uri) {
		showMissedCallsNotification(uri.getUserName(), uri.getDisplayName());
	}

	public void showMissedCallsNotification(String userName, final String uriDisplayName) {
		// The first missed call shows a "from" notification and then looks up a better name; later
		// ones only update a count. For example, the third missed call shows a count of 3, and
		// notifyNewMissedCallsResolved restarts the count at 0.
		newMissedCallsCount++;
		if (newMissedCallsCount > 1) {
			getAppNotificationManager().showMissedCallsCountNotification(newMissedCallsCount);
			return;
		}

		getAppNotificationManager().showMissedCallsFromNotification(uriDisplayName);

		if (!TextUtils.isEmpty(userName)) {
			String normalizedNumber = AppUtils.normalizeNumber(userName);
			// The lookup listener is registered under the normalized number and may refresh the
			// notification once a name is known.
			callInfoLoader.registerCallInfoListener(normalizedNumber, new CallInfoUpdateListener() {
				@Override
				public void onCallInfoUpdated(String displayName, String firstName, String lastName) {
					// fall back to first/last name, then to the uri display name
					if (TextUtils.isEmpty(displayName)) {
						if (!TextUtils.isEmpty(firstName)) {
							if (!TextUtils.isEmpty(lastName)) {
								displayName = firstName + " " + lastName;
							} else {
								displayName = firstName;
							}
						} else if (!TextUtils.isEmpty(lastName)) {
							displayName = lastName;
						} else {
							displayName = uriDisplayName;
						}
					}

					if (!TextUtils.isEmpty(displayName)) {
						getAppNotificationManager().showMissedCallsFromNotification(displayName);
					}
				}
			});
		}
	}

	public void notifyEmergencyNumberDial(String number) {
		callCallbacks.notifyEmergencyNumberDial(number);
	}

	private void handleLastCallTerminated(boolean isRejected) {
		Logger2.logDebug(TAG,
				SUB_TAG + "handleLastCallTerminated() isRejected ="
						+ isRejected);

		// Order: timer stopped, busy tone on rejection, dialogs and spinner closed, end listener
		// told, notification removed, host told there is no call, then audio, vibration and wake
		// lock released.
		cancelCallTimer();

		if (isRejected) {
			if(callTonePlayer == null ){
				callTonePlayer =  new CallTonePlayer(ctx);
			}
			callTonePlayer.playBusyTone();
		}
		
		dismissTransferDialog();

		dismissBlockingSpinner();

		if (endCallListener != null ) {
			endCallListener.onCallEnded();
		}

		getAppNotificationManager().cancelCallingNotification();
		notifyNoCall();
		releaseResources();
	}

	private void releaseResources() {
		// Resetting fragment visibility keeps the proximity lock off until a call fragment resumes
		// again.
		isFragmentVisible = false;
		audioController.release();
		vibration.cancelVibrate();
		wakeLockManager.release();
	}

	private void handleCallTerminated(int callId) {
		Call currentCall = getCurrentCall();
		
		if(currentCall == null){
			dismissBlockingSpinner();
			return;
		}
		// a waiting call is left, treat it as the incoming call
		if (currentCall.getState() == 4) {

			// The waiting call becomes an incoming call and goes through onNewIncomingCall, which
			// restarts the two-minute timeout and opens the incoming call screen or notification.
			currentCall.updateIncoming();

			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
			}
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
			updateCurrentCallInfo(currentCall);
			onNewIncomingCall(currentCall);
		
		} else {

			// If the ended call was this call's talk-first consultation, this call becomes a
			// normal call again.
			if(currentCall.isTransferTalkFirst() && currentCall.getTransferTalkFirstId() == callId){
				currentCall.transformToNormalCall();
			}
			
			// The surviving call gets its desired audio route and its timer, followed by the end
			// listener and the ongoing notification.
			tuneDesiredAudio();
			updateCurrentCallInfo(currentCall);
			
			if(endCallListener != null){
				endCallListener.onCallEnded();
			}
			
			notificationManager.startCallingNotificationService(currentCall);
		}

	}

	private void updateCurrentCallInfo(Call call) {
		if (call == null)
			return;

		Logger2.logDebug(TAG,
				SUB_TAG + "updateCurrentCallInfo() callId= "
						+ call.getId() + " isConference=" + call.isConference());

		 // Only calls with a start time get the timer started or realigned.
		 if(call.getStartTime() != null){
			 initCallTimer(call);
		 }

		// Update active call section
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}


	public boolean canAddVideo() {
		// getMyRoomInfoData comes from the host; its SIP URI identifies the user's own room.
		String ownRoomId = getMyRoomInfoData()
				.getSipUri();

		Call call = getCurrentCall();

		if (call == null) {
			return false;
		}

		// Video is allowed by isVideoAvailable, but outgoing UVS conferences and calls to the own
		// room also need UVS video. For example, an outgoing call to the own room with UVS video
		// off gives false.
		boolean isOutgoingConference = call.isOutgoing()
				&& call.isConference() && isUvsAudioEnabled();

		boolean isOutgoingMyRoom = call.isOutgoing()
				&& call.getOriginalDialedNumber().equals(ownRoomId);

		boolean isVideoAvailable = isVideoAvailable()
				&& (!isOutgoingConference && !isOutgoingMyRoom || isUvsVideoEnabled());

		boolean isTestCall = call.isTestCall();

		// Test calls additionally need the test-call add/remove video flag; handover always blocks
		// adding video.
		if (isTestCall) {
			return isVideoAvailable && !isHandover
					&& isTestCallsAddRemoveVideoEnabled;
		}

		return isVideoAvailable && !isHandover;
	}

	
    /**
     * Performs hangup on current call.
     */
    @Override
    public void endCall() {

        Logger2.logDebug(TAG, SUB_TAG + "endCall()");

        sipCallManager.hangupCurrentCall();

    }

    /**
     * Performs hangup on specific call.
     *
     * @param callId chosen call
     */
    @Override
    public void endCall(int callId) {

        Logger2.logDebug(TAG, SUB_TAG + "endCall() "
				+ callId);

        Call currentCall = getCurrentCall();

        // The current call goes through hangupCurrentCall; any other id is hung up directly.
        if(currentCall != null && currentCall.getId() == callId){
            endCall();
        } else {
            sipCallManager.hangupCall(callId);
        }

    }

	/**
	 * Putting call on hold and resume.
	 */
	public void toggleHold() {

		Logger2.logDebug(TAG, SUB_TAG + "toggleHold()");

		sipCallManager.toggleHold();

	}

	/**
	 * Requests an upgrade of the current call from audio to video.
	 */
	public void addVideo() {
		Logger2.logDebug(TAG, SUB_TAG + "addVideo()");

		// The upgrade request is sent, the UI refreshed and the proximity lock re-evaluated; the
		// answer comes back through onVideoInviteAnswered.
		sipCallManager.enableVideo();

		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}

        handleProximity();
	}

    public Call getConfCall() {
		return sipCallManager.getConferenceCall();
	}

	public boolean isTransferEnabled() {
		return isTransferEnabled;
	}
}
