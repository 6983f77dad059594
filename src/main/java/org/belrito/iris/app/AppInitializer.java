/*
 * Runs the app's start-up, login, configuration and launch routing as RxJava chains spread over a
 * two-thread pool, the computation scheduler and the Android main thread. A credential login goes
 * from performLogin to loginWithCredentials, which fetches version, profile, account info and
 * device list; resolveDeviceLogin then picks a device-profile login, a gateway config load, a
 * switch to ML mode or a MissingDeviceProfileException. The login() path first restores cached
 * config and makes a similar choice in routeAfterLogin. Config from any source meets in
 * onConfigLoaded, and cancelLogin, used by the login() path, the ML switch and openLoginScreen,
 * marks auto-login, loads feature values and hands over to LoginHelper. The fields configDetails,
 * ucaasConfigDetails, token and xsiSession cache parsed config and saved credentials between calls
 * until clearSession, and disposables holds the latest performLogin subscription for
 * cancelLoginTask.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.push.PushCallSettingsSync;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.http.DigestAuthenticator;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VersionInfo2;
import com.belrito.android.xsilibrary.exception.AccountDisabledXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.voicemanagercloud.app.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.ActivationManager;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.exception.MissingDeviceProfileException;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SavedContactsSyncer;
import org.reactivestreams.Publisher;
import org.simpleframework.xml.core.Persister;

public class AppInitializer {

	private static final String TAG = "AppInitializer";

	/**
	 * switchToMlMode casts this context itself to IrisApp, while other methods go through
	 * getApplicationContext(), so that path needs the application instance to be passed in.
	 */
	private Context context;
	private ExecutorService executor;
	/**
	 * Stays null until the first performLogin; each performLogin replaces the reference, so
	 * cancelLoginTask can only dispose the subscription of the latest login.
	 */
	private CompositeDisposable disposables;

	public AppInitializer(Context context) {
		this.context = context;
		// threadFactory is a static field declared further down, but static initialisation
		// completes before any constructor runs, so it is already set here.
		this.executor = Executors.newFixedThreadPool(2, threadFactory);
	}

	/**
	 * Each call wraps the same executor in a new Scheduler, so work scheduled through scheduler()
	 * and backgroundScheduler() shares the same two threads.
	 */
	public Scheduler scheduler() {
		return Schedulers.from(executor);
	}

	public Scheduler backgroundScheduler() {
		return Schedulers.from(executor);
	}

	public void initialize() {
		// Flowable.just evaluates isUcaasMode() eagerly on the calling thread; only the branding
		// work inside flatMap runs on the pool.
		Flowable.just(AppUtils.isUcaasMode()).flatMap(this::initializeIfNeeded).subscribeOn(scheduler()).subscribe();
	}

	private Publisher initializeIfNeeded(Boolean udmEnabled) throws Exception {
		// Branding is loaded only while no branding response is held, so repeated calls after a
		// successful load skip it; if the response is still null afterwards, a later call tries
		// again.
		if (DynamicBranding.getBrandingResponse() == null) {
			try {
				AppUtils.loadDynamicBranding();
				DynamicBranding.applyBranding(context);
			} catch (Exception e) {
				Logger2.logException(TAG, e.getMessage(), e);
			}
		}
		return Flowable.just(true);
	}

	public void reinitialize() {
		// Unlike initialize, the branding is applied again whether or not a response is already
		// held; the call returns at once and the work runs on the pool.
		Flowable.just(AppUtils.isUcaasMode()).flatMap(this::reloadFramework).subscribeOn(scheduler()).subscribe();
	}

	private Publisher reloadFramework(Boolean udmEnabled) throws Exception {
		try {
			DynamicBranding.applyBranding(context);
		} catch (Exception e) {
			Logger2.logException(TAG, e.getMessage(), e);
		}
		return Flowable.just(true);
	}

	/**
	 * Maps a login failure to a status code and a user message, then tears down the session and
	 * closes the activity. Status starts at -2: disabled accounts get -5, unauthorized and missing
	 * credentials keep -2 (these three also clear stored credentials),
	 * MissingDeviceProfileException supplies its own code, and every other throwable gets -3.
	 */
	private void handleLoginError(Activity activity, Throwable throwable) {
		String errorMessage = null;
		int statusCode = -2;

		if (throwable instanceof AccountDisabledXsiException) {
			errorMessage = throwable.getMessage();
			statusCode = -5;
			PreferenceUtil.getInstance().clearCredentials();
		} else if (throwable instanceof UnauthorizedXsiException) {
			errorMessage = throwable.getMessage();
			PreferenceUtil.getInstance().clearCredentials();
		} else if (throwable instanceof MissingCredentialsException) {
			errorMessage = throwable.getMessage();
			PreferenceUtil.getInstance().clearCredentials();
		} else if (throwable instanceof MissingDeviceProfileException) {
			MissingDeviceProfileException missingException = (MissingDeviceProfileException) throwable;
			statusCode = missingException.getStatusCode();
		} else if (throwable instanceof XsiException) {
			errorMessage = throwable.getMessage();
			statusCode = -3;
		} else {
			errorMessage = throwable.getMessage();
			statusCode = -3;
		}

		// A status of 0 can come only from a MissingDeviceProfileException carrying 0, and leaves
		// the message untouched; -3 keeps the raw text for the log only, and other codes are
		// turned into text by XsiSessionManager.getErrorMessage.
		if (statusCode != 0) {
			if (statusCode == -3) {
				if (errorMessage != null) {
					Logger2.logError(TAG, errorMessage);
				}
				// The licence message is the only -3 text passed through to the user; for example,
				// the login_failed error raised by loadUserProfile is logged and then shown as the
				// generic login_failed string.
				if (!TextUtils.equals(context.getString(R.string.license_not_available), errorMessage)) {
					errorMessage = context.getString(R.string.login_failed);
				}
			} else {
				errorMessage = XsiSessionManager.getErrorMessage(errorMessage, statusCode);
			}
		}

		// The session is reset before the failure screen is started, so stored credentials and
		// auto-login are already cleared when it appears.
		resetLoginPage();
		SessionManager.getInstance().startLoginFailed(errorMessage);
		activity.finish();
	}

	/**
	 * Turns off auto-login and clears credentials, then tears down the XSI session: an
	 * asynchronous disconnect when version info was fetched, otherwise a plain reset.
	 */
	public void resetLoginPage() {
		Logger2.logVerbose(TAG, "resetLoginPage");
		PreferenceUtil.setGlobalBoolean("autoLogin", false);
		PreferenceUtil.getInstance().clearCredentials();
		if (XsiSessionManager.getInstance().getVersionInfo() != null) {
			XsiSessionManager.getInstance().disconnectAsync(true);
		} else {
			XsiSessionManager.getInstance().reset(true);
		}

		// The calling module is reset only when it was initialised, which is checked without
		// calling getInstance().
		if (CallingModuleManager.isCallManagerInitialized()) {
			CallingModuleManager.getInstance().resetCallingModule(true);
		}
	}

	// ==========================
	// Login Flow
	// ==========================

	public Flowable<Boolean> login(final BaseActivity activity, XsiCredentials credentials) {

		// This class sets connection state 3 when performLogin starts, 4 here, 7 on success and 8
		// on failure.
		XsiSessionManager.getInstance().setConnectionState(4);
		Analytics.getInstance().onLoginStarted();

		// Two passes: version and profile are first fetched with true, cached config is restored
		// and the home screen refreshed, then the credentials are installed and version and
		// profile are fetched again with false before account info. A null version or profile
		// along the way ends the chain with a login_failed error.
		return XsiSessionManager.getInstance().observeVersion(true)
				.subscribeOn(Schedulers.computation())
				.flatMap(result -> fetchUserData(result))
				.flatMap(result -> loadUserProfile(result))
				.flatMap(result -> refreshHomeScreen(activity, result))
				.flatMap(result -> applyCredentials(credentials, result))
				.flatMap(result -> applySession(credentials, activity, result))
				.flatMap(result -> loadProfileSession(result))
				.flatMap(result -> onSessionReady(activity, result))
				.flatMap(result -> routeAfterLogin(activity, result));
	}

	/**
	 * The version result is not inspected here; any emission moves on to the first profile fetch.
	 */
	private static Publisher<? extends AppUtils.OptionalValue> fetchUserData(AppUtils.OptionalValue optional) throws Exception {
		return XsiSessionManager.getInstance().observeProfile(true);
	}

	/**
	 * A profile is required to go on; its presence also triggers loadConfigStream, which restores
	 * the config saved by an earlier login.
	 */
	private Publisher<? extends AppUtils.OptionalValue> loadUserProfile(AppUtils.OptionalValue optional) throws Exception {
		UserProfileData profileData = (UserProfileData) optional.getValue();
		if (profileData != null) {
			XsiSessionManager.getInstance().setUserProfile(profileData);
			return loadConfigStream();
		}
		return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
	}

	/**
	 * The restored config value is not used; the home screen is refreshed only when account info
	 * is already cached and the caller is HomeScreenActivity, and true is emitted in every case so
	 * the chain continues.
	 */
	private static Publisher<Boolean> refreshHomeScreen(BaseActivity activity, AppUtils.OptionalValue optional) throws Exception {
		CallSettingsData serviceSetting = XsiSessionManager.getInstance().getAccountInfo();
		if (serviceSetting != null && activity instanceof HomeScreenActivity) {
			HomeScreenActivity homeScreen = (HomeScreenActivity) activity;
			homeScreen.refreshData();
			homeScreen.onConfigDownloaded();
			homeScreen.postShowTask();
			homeScreen.scheduleLaunchHandling();
			CallingModuleManager.getInstance().refreshHomeScreenFragments();
		}
		return Flowable.just(true);
	}

	/**
	 * getRequestManager is called for its effect with the new credentials and its return value is
	 * dropped; the version is then fetched again with false.
	 */
	private static Publisher<? extends AppUtils.OptionalValue> applyCredentials(XsiCredentials credentials, Boolean honestyEnabled) throws Exception {
		XsiSessionManager.getInstance().getRequestManager(credentials);
		return XsiSessionManager.getInstance().observeVersion(false);
	}

	/**
	 * The credentials are committed to the session manager only after a version came back with
	 * them, and saved contacts start syncing when the caller is the home screen.
	 */
	private Publisher<? extends AppUtils.OptionalValue> applySession(XsiCredentials credentials, BaseActivity activity, AppUtils.OptionalValue optional) throws Exception {
		VersionInfo2 versionInfo = (VersionInfo2) optional.getValue();
		if (versionInfo != null) {
			XsiSessionManager.getInstance().setCredentials(credentials);
			if (activity instanceof HomeScreenActivity) {
				SavedContactsSyncer contactsSyncer = new SavedContactsSyncer((HomeScreenActivity) activity);
				contactsSyncer.startSync();
			}
			return XsiSessionManager.getInstance().observeProfile(false);
		} else {
			return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
		}
	}

	/**
	 * Same check as loadDeviceProfile(OptionalValue): a null profile fails the login, otherwise it
	 * is stored and account info is fetched next.
	 */
	private Publisher<CallSettingsData> loadProfileSession(AppUtils.OptionalValue optional) throws Exception {
		UserProfileData profileData = (UserProfileData) optional.getValue();
		if (profileData != null) {
			XsiSessionManager.getInstance().setUserProfile(profileData);
			return XsiSessionManager.getInstance().observeAccountInfo();
		}
		return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
	}

	/**
	 * Features are cleared first and rebuilt only when account info arrived. Outside ML mode the
	 * device profile saved by storeIhsDevice is emitted, possibly with all fields null; in ML mode
	 * a plain Object is emitted, so routeAfterLogin skips the device-profile branch.
	 */
	private Publisher<Object> onSessionReady(BaseActivity activity, CallSettingsData callSettings) throws Exception {
		CallSettingsManager.getInstance().clearFeatures();
		if (callSettings != null) {
			CallSettingsManager.getInstance().initFeatures();
		}
		if (activity instanceof HomeScreenActivity) {
			HomeScreenActivity homeScreen = (HomeScreenActivity) activity;
			homeScreen.postShowTask();
		}

		if (!AppUtils.isMlMode()) {
			ServiceSetting local = loadDeviceProfileFromPrefs();
			return Flowable.just(local);
		}
		return Flowable.just(new Object());
	}

	/**
	 * Chooses the finishing path: a saved device whose mode (the stored device URL) is non-empty
	 * logs in with that device profile using status 1 and the emergency-location check; otherwise
	 * UCaaS mode loads the gateway config, and any other case disconnects XSI, starts the calling
	 * module from XSI settings and finishes through cancelLogin.
	 */
	private Publisher<Boolean> routeAfterLogin(BaseActivity activity, Object result) throws Exception {
		if (result instanceof ServiceSetting) {
			ServiceSetting deviceSetting = (ServiceSetting) result;
			if (!TextUtils.isEmpty(deviceSetting.getMode())) {
				return loginWithDeviceProfile(1, deviceSetting, activity, true)
						.flatMap(r -> continueLogin(activity, r));
			}
		}

		if (AppUtils.isUcaasMode()) {
			return loadConfigFromGateway(1, activity, true)
					.flatMap(r -> continueLoginWithoutSession(activity, r));
		} else {
			XsiSessionManager.getInstance().disconnect();
			CallingModuleManager.getInstance().loadXsiSettings();
			HttpManager.getInstance().registerPushToken();
			CallingModuleManager.getInstance().initialize();
			CallSettingsData serviceSetting = XsiSessionManager.getInstance().getAccountInfo();
			// The account info is saved as restore info with no config, matching what
			// switchToMlMode stores.
			AppPreferences.storeRestoreInfo(null, serviceSetting);
			return cancelLogin(activity);
		}
	}

	/**
	 * The Boolean from the device-profile login is ignored; the successful finish is the same as
	 * for the other branches.
	 */
	private Publisher<Boolean> continueLogin(BaseActivity activity, Boolean aBoolean) throws Exception {
		return cancelLogin(activity);
	}

	private Publisher<Boolean> continueLoginWithoutSession(BaseActivity activity, Boolean aBoolean) throws Exception {
		return cancelLogin(activity);
	}

	/**
	 * Starts a credential login from the login screen and keeps the subscription in a fresh
	 * CompositeDisposable so cancelLoginTask can dispose it. The calling module is reset first so
	 * that no previous session's module is still in use.
	 */
	public void performLogin(final BaseActivity activity, final LoginActivity.LoginParams loginParams) {
		if (CallingModuleManager.isCallManagerInitialized()) {
			CallingModuleManager.getInstance().resetCallingModule(true);
		}

		disposables = new CompositeDisposable();
		XsiSessionManager.getInstance().setConnectionState(3);

		// UCaaS mode first refreshes reseller branding when asked, rewrites the server address and
		// action path from the branding, then runs loginWithCredentials; success and failure are
		// handled on the main thread.
		if (AppUtils.isUcaasMode()) {
			UCaaSManager.getInstance().fetchApiVersion();
			IrisApp irisApp = (IrisApp) activity.getApplicationContext();
			// An unset app mode defaults to FULL_MODE before the login starts; applyModeFromConfig
			// may change it once config arrives.
			if (irisApp.getAppMode() == null) {
				irisApp.setAppMode(IrisApp.AppMode.FULL_MODE);
			}

			Disposable subscription = Flowable.just(loginParams.isRefreshBranding())
					.flatMap(AppInitializer::fetchServiceProvider)
					.flatMap(result -> syncCredentials(loginParams, result))
					.flatMap(result -> saveCredentialsAndLogin(activity, result))
					.subscribeOn(scheduler())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe((Consumer<Boolean>) AppInitializer::setLoginStateSeven, e -> handleLoginFailure(activity, e));

			disposables.add(subscription);

		} else {
			// Outside UCaaS the credentials are built from the entered parameters as they are, and
			// results and errors are delivered on the pool rather than the main thread.
			Disposable subscription = Flowable.just(loginParams.buildXsiConfig())
					.flatMap(result -> saveCredentialsAndLoginAlt(result, activity))
					.subscribeOn(Schedulers.from(executor))
					.observeOn(scheduler())
					.subscribe((Consumer<Boolean>) AppInitializer::setLoginStateSevenAlt, e -> handleLoginFailureAlt(activity, e));

			disposables.add(subscription);
		}
	}

	/**
	 * With refreshBranding set, the reseller details are requested for the stored SP_CODE and the
	 * Observable is turned into a Flowable that keeps only the latest value; otherwise false is
	 * emitted and branding is left alone.
	 */
	private static Publisher<Boolean> fetchServiceProvider(Boolean refreshBranding) throws Exception {
		if (refreshBranding) {
			String spCode = PreferenceUtil.getGlobalString("SP_CODE", null);
			return UCaaSManager.getInstance().getResellerDetailsForUser(spCode)
					.toFlowable(BackpressureStrategy.LATEST);
		}
		return Flowable.just(false);
	}

	/**
	 * When reseller details came back, branding is re-applied through reinitialize, which only
	 * schedules the work on the pool and returns, so the comparisons below do not wait for it.
	 */
	private Publisher<XsiCredentials> syncCredentials(LoginActivity.LoginParams loginParams, Boolean hasServiceProvider) throws Exception {
		if (hasServiceProvider) {
			reinitialize();
		}

		// getServerAddress() and getActionPath() must be non-null here; values that differ from
		// the branding only in letter case are kept, anything else is replaced by the branding
		// value.
		if (!loginParams.getServerAddress().equalsIgnoreCase(DynamicBranding.getServerUrl())) {
			loginParams.setServerAddress(DynamicBranding.getServerUrl());
		}

		if (!loginParams.getActionPath().equalsIgnoreCase(DynamicBranding.getActionsPath())) {
			loginParams.setActionPath(DynamicBranding.getActionsPath());
		}

		XsiCredentials credentials = loginParams.buildXsiConfig();
		return Flowable.just(credentials);
	}

	private Publisher<Boolean> saveCredentialsAndLogin(BaseActivity activity, XsiCredentials credentials) throws Exception {
		// The request manager is set up with the final credentials before loginWithCredentials
		// commits them to the session.
		XsiSessionManager.getInstance().getRequestManager(credentials);
		return loginWithCredentials(credentials, activity);
	}

	/**
	 * Called on the main thread once the whole login chain has emitted.
	 */
	private static void setLoginStateSeven(Boolean loginSuccess) throws Exception {
		XsiSessionManager.getInstance().setConnectionState(7);
	}

	private void handleLoginFailure(BaseActivity activity, Throwable throwable) throws Exception {
		// The failure state is set before handleLoginError resets the session and closes the
		// activity.
		XsiSessionManager.getInstance().setConnectionState(8);
		handleLoginError(activity, throwable);
	}

	private Publisher<Boolean> saveCredentialsAndLoginAlt(XsiCredentials credentials, BaseActivity activity) throws Exception {
		// Same steps as saveCredentialsAndLogin, with the arguments in the order the non-UCaaS
		// chain supplies them.
		XsiSessionManager.getInstance().getRequestManager(credentials);
		return loginWithCredentials(credentials, activity);
	}

	private static void setLoginStateSevenAlt(Boolean loginSuccess) throws Exception {
		XsiSessionManager.getInstance().setConnectionState(7);
	}

	private void handleLoginFailureAlt(BaseActivity activity, Throwable throwable) throws Exception {
		XsiSessionManager.getInstance().setConnectionState(8);
		handleLoginError(activity, throwable);
	}

	/**
	 * Discovers the BAM for the account, then fetches reseller branding by the user's email; the
	 * result or error reaches the caller's observer on the main thread, and this subscription is
	 * not added to disposables.
	 */
	public void discover(String email, String password, boolean requiresUdm, io.reactivex.observers.DisposableObserver<Boolean> callback) {
		UCaaSManager.getInstance().discoverBam(email, password)
				.flatMap(bamUrl -> requestBamUrl(email, requiresUdm, bamUrl))
				.subscribeOn(scheduler())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(callback);
	}

	private static ObservableSource requestBamUrl(String email, boolean requiresUdm, String bamUrl) throws Exception {
		// An empty or null BAM URL ends the stream with a RuntimeException, which the callback
		// receives through onError.
		if (TextUtils.isEmpty(bamUrl)) {
			throw new RuntimeException("empty bamurl");
		}
		return UCaaSManager.getInstance().getResellerBrandingBySpCode(email, requiresUdm);
	}

	/**
	 * Commits the credentials, then fetches version, profile, account info and device list;
	 * everything after the version fetch continues on the computation scheduler.
	 */
	public Flowable<Boolean> loginWithCredentials(XsiCredentials credentials, BaseActivity activity) {
		XsiSessionManager.getInstance().setCredentials(credentials);

		return XsiSessionManager.getInstance().observeVersion(false)
				.observeOn(Schedulers.computation())
				.flatMap(result -> checkHasSession(result))
				.flatMap(result -> loadDeviceProfile(result))
				.flatMap(result -> finishSessionSetup(result))
				.flatMap(result -> resolveDeviceLogin(activity, result));
	}

	/**
	 * A missing version means the server did not accept the session, so the chain fails with the
	 * login_failed text.
	 */
	private Publisher<? extends AppUtils.OptionalValue> checkHasSession(AppUtils.OptionalValue optional) throws Exception {
		VersionInfo2 versionInfo = (VersionInfo2) optional.getValue();
		if (versionInfo != null) {
			return XsiSessionManager.getInstance().observeProfile(false);
		}
		return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
	}

	private Publisher<CallSettingsData> loadDeviceProfile(AppUtils.OptionalValue optional) throws Exception {
		UserProfileData profileData = (UserProfileData) optional.getValue();
		if (profileData != null) {
			XsiSessionManager.getInstance().setUserProfile(profileData);
			return XsiSessionManager.getInstance().observeAccountInfo();
		}
		return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
	}

	/**
	 * The device profile is prepared before the device list is requested; account info that came
	 * back null leaves the feature list empty.
	 */
	private static Publisher<? extends AppUtils.OptionalValue> finishSessionSetup(CallSettingsData callSettings) throws Exception {
		CallSettingsManager.getInstance().clearFeatures();
		if (callSettings != null) {
			CallSettingsManager.getInstance().initFeatures();
		}
		XsiSessionManager.getInstance().prepareDeviceProfile();
		return XsiSessionManager.getInstance().observeDeviceList();
	}

	/**
	 * Decision order: a found device logs in with its profile as status 2 without the emergency
	 * check; UCaaS mode loads gateway config; a server supporting feature 210 switches to ML mode,
	 * or shows the password dialog when the password is expired; anything else fails with status
	 * -4, which handleLoginError turns into the message for that code.
	 */
	private Publisher<Boolean> resolveDeviceLogin(BaseActivity activity, AppUtils.OptionalValue optional) throws Exception {
		ServiceSetting deviceSetting = (ServiceSetting) optional.getValue();
		if (deviceSetting != null) {
			storeIhsDevice(deviceSetting);
			return loginWithDeviceProfile(2, deviceSetting, activity, false);
		}

		if (AppUtils.isUcaasMode()) {
			return loadConfigFromGateway(2, activity, false);
		}

		if (XsiSessionManager.getInstance().isFeature210Supported()) {
			Logger2.logDebug(TAG, "Device profile not available, ML enabled");
			if (!isPasswordExpired()) {
				XsiSessionManager.getInstance().disconnect();
				switchToMlMode();
				return cancelLogin(activity);
			} else {
				return handlePasswordExpired(activity);
			}
		}
		return Flowable.error(new MissingDeviceProfileException(-4, null));
	}

	/**
	 * Stored user name uName must be set before this runs, because the last user defaults to it
	 * and is compared with equalsIgnoreCase. The first login therefore counts as the same user; a
	 * change of user removes key_voip_mode_active from the default shared preferences before the
	 * new name is recorded.
	 */
	private void saveLastLoggedInUser() {
		String id = PreferenceUtil.getGlobalString("uName", null);
		String lastUser = PreferenceUtil.getGlobalString("lastLoggedInUserName", id);
		if (!lastUser.equalsIgnoreCase(id)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			preferences.edit().remove("key_voip_mode_active").apply();
		}
		PreferenceUtil.setGlobalString("lastLoggedInUserName", id);
	}

	/**
	 * The mode is set to ML before the landing page is resolved, because resolveLandingPage
	 * branches on AppUtils.isMlMode(); with null config it then picks the dial pad or recent calls
	 * from resources. The URL scheme activity is also disabled in this mode.
	 */
	private void switchToMlMode() {
		((IrisApp) context).setAppMode(IrisApp.AppMode.ML_MODE);
		XsiSessionManager.getInstance().setConfigDetails((ConfigDetailsBean) null);
		resolveLandingPage((ConfigDetailsBean) null);
		CallingModuleManager.getInstance().loadXsiSettings();
		HttpManager.getInstance().registerPushToken();
		CallingModuleManager.getInstance().initialize();
		CallSettingsData serviceSetting = XsiSessionManager.getInstance().getAccountInfo();
		AppPreferences.storeRestoreInfo(null, serviceSetting);
		disableUrlSchemeActivity(context);
	}

	// ==========================
	// Config Handling
	// ==========================

	public Flowable<Boolean> onConfigLoaded(ConfigDetailsBean configDetails, BaseActivity activity, boolean checkEmergencyLocation, int loginStatus) {
		// Applies a loaded config, records the user for status 2, then fetches services. Errors
		// from those steps become an empty value, so the flow still reaches the password check;
		// errors after that point propagate. The Boolean reaching navigateToHome is the
		// password-expiry result from checkDeploymentState.
		return Flowable.just(configDetails)
				.flatMap(config -> applyConfig(configDetails, checkEmergencyLocation, config))
				.<AppUtils.OptionalValue>flatMap(result -> finishLoginStep(loginStatus, result))
				.onErrorResumeNext(AppInitializer::recoverFromError)
				.flatMap(this::checkDeploymentState)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(has911Location -> navigateToHome(activity, has911Location));
	}

	/**
	 * configDetails and config are the same object here. Order matters: the app mode is set before
	 * resolveLandingPage reads it, and DnsResolver gets the config before its base URL is checked
	 * below.
	 */
	private Publisher<Boolean> applyConfig(ConfigDetailsBean configDetails,
									boolean checkEmergencyLocation,
									ConfigDetailsBean config) throws Exception {
		HttpManager.getInstance().setConfigDetails(config);
		XsiSessionManager.getInstance().disconnect();
		applyModeFromConfig(config);
		resolveLandingPage(config);
		PreferenceUtil.setUserString("CONFIG_DATA", new Gson().toJson(config));
		XsiSessionManager.getInstance().setConfigDetails(config);
		HubManager.getInstance().loadConfig(config);
		HttpManager.getInstance().initCredentials(config);
		DnsResolver.setConfig(config);

		// Three exclusive cases: ML mode without UMS only registers push; a missing base URL or
		// invalid message-gateway parameters raises a notification with code 1011 and registers
		// push; otherwise the HTTP login runs only when the emergency-location check was
		// requested.
		if (AppUtils.isUmsDisabledInMlMode()) {
			Logger2.logDebug(TAG, "Mobile Link Mode UMS Is Disabled");
			HttpManager.getInstance().registerPushToken();
			AppUtils.hideProgressDialog();
		} else if (DnsResolver.getBaseUrl() == null || !configDetails.validateMessageGatewayParam()) {
			SystemNotificationManager.getInstance().raiseNotification(
					new HistoryEntry(1011,
							context.getResources().getString(R.string.error_message_gateway),
							System.currentTimeMillis()));
			Logger2.logDebug(TAG, "Generating token for Voip push registration");
			HttpManager.getInstance().registerPushToken();
		} else if (checkEmergencyLocation) {
			HttpManager.getInstance().ensureGsonFactory();
			HttpManager.getInstance().login(config.getUsername(), config.getPassword(), checkEmergencyLocation);
		}

		// These refreshes run after every branch above, including the ones that skip the HTTP
		// login.
		HttpManager.getInstance().refreshLocalState();
		CallSettingsManager.getInstance().refreshFeatureStates();
		return Flowable.just(true);
	}

	private Publisher<? extends AppUtils.OptionalValue> finishLoginStep(int loginStatus, Boolean applied) throws Exception {
		// Status 2 comes from the credential login through resolveDeviceLogin; the login() path
		// passes 1 and leaves the last user unchanged.
		if (loginStatus == 2) {
			saveLastLoggedInUser();
		}
		return XsiSessionManager.getInstance().observeServices().map(AppUtils.OptionalValue::of);
	}

	private static Publisher<? extends AppUtils.OptionalValue> recoverFromError(Throwable throwable) throws Exception {
		// Any error from config application or the services fetch is replaced by an empty value,
		// so the flow continues without services.
		return Flowable.just(AppUtils.OptionalValue.empty());
	}

	private Publisher<Boolean> checkDeploymentState(AppUtils.OptionalValue optional) throws Exception {
		ContactList services = (ContactList) optional.getValue();
		// The presence refresh is marked pending only when services arrived; after an earlier
		// failure this gets false.
		PresenceManager2.getInstance().setRefreshPending(services != null);
		if (isPasswordExpired()) {
			return Flowable.just(true);
		}
		return Flowable.just(false);
	}

	private static Publisher<Boolean> navigateToHome(BaseActivity activity, Boolean has911Location) throws Exception {
		// An expired password opens the update-password dialog; otherwise only LoginActivity goes
		// on to update the emergency location, and other activities do nothing here.
		if (has911Location) {
			LoginHelper.showUpdatePasswordDialog(activity);
		} else if (activity instanceof LoginActivity) {
			((LoginActivity) activity).updateEmergencyLocation();
		}
		return Flowable.just(true);
	}

	public Flowable<Boolean> loadConfigFromGateway(int loginStatus, BaseActivity activity, boolean checkEmergencyLocation) {
		// The gateway config arrives as a single value converted to a Flowable keeping the latest,
		// then takes the same path as device config through onConfigLoaded.
		return UCaaSManager.getInstance().fetchUcaasConfig()
				.toFlowable(BackpressureStrategy.LATEST)
				.flatMap(config -> applyGatewayConfig(activity, checkEmergencyLocation, loginStatus, config));
	}

	private Publisher<Boolean> applyGatewayConfig(BaseActivity activity,
												boolean checkEmergencyLocation,
												int loginStatus,
												ConfigDetailsBean config) throws Exception {
		CallingModuleManager.getInstance().setConfigBean(config);
		// The raw gateway config text is read from user preferences, with an empty string when
		// none is stored.
		CallingModuleManager.getInstance().updateConfig(PreferenceUtil.getUserString("RAW_UCAAS_CONFIG_DATA", ""));
		// The ActivationManager instance is obtained before the static setConfig call.
		ActivationManager.getInstance();
		ActivationManager.setConfig(config);
		return onConfigLoaded(config, activity, checkEmergencyLocation, loginStatus);
	}

	public Flowable<Boolean> loginWithDeviceProfile(int loginStatus, ServiceSetting deviceSetting,
											   BaseActivity activity, boolean checkEmergencyLocation) {
		// The login result is ignored and replaced by the given device; the config is then fetched
		// for that device, merged with the gateway config in UCaaS mode, and applied. The lambda
		// calls the ServiceSetting overload of loadDeviceProfile, selected by argument type.
		return XsiSessionManager.getInstance().observeLogin()
				.flatMap(result -> passDeviceProfile(deviceSetting, result))
				.flatMap(result -> loadDeviceProfile(result))
				.flatMap(result -> resolveConfigBean(result))
				.flatMap(result -> applyRawConfig(activity, checkEmergencyLocation, loginStatus, result));
	}

	private static Publisher<ServiceSetting> passDeviceProfile(ServiceSetting deviceSetting, AppUtils.OptionalValue optional) throws Exception {
		return Flowable.just(deviceSetting);
	}

	private Publisher<ConfigDetailsBean> loadDeviceProfile(ServiceSetting serviceSetting) throws Exception {
		return loadConfigForDevice(serviceSetting);
	}

	private Publisher<ConfigDetailsBean> resolveConfigBean(ConfigDetailsBean configDetails) throws Exception {
		if (AppUtils.isUcaasMode()) {
			// In UCaaS mode the gateway config is fetched and the device config merged into it.
			return fetchMergedConfig(configDetails).toFlowable(BackpressureStrategy.LATEST);
		}
		return Flowable.just(configDetails);
	}

	private Publisher<Boolean> applyRawConfig(BaseActivity activity,
										   boolean checkEmergencyLocation,
										   int loginStatus,
										   ConfigDetailsBean configBean) throws Exception {
		CallingModuleManager.getInstance().setConfigBean(configBean);
		// RAW_CONFIG_DATA was stored by parseConfigData just before in this chain, so the module
		// receives the text that produced configBean.
		CallingModuleManager.getInstance().updateConfig(PreferenceUtil.getUserString("RAW_CONFIG_DATA", ""));
		ActivationManager.getInstance();
		ActivationManager.setConfig(configBean);
		return onConfigLoaded(configBean, activity, checkEmergencyLocation, loginStatus);
	}

	public void openLoginScreen(final BaseActivity activity) {
		// Runs the finishing chain with no result or error handler.
		cancelLogin(activity).subscribeOn(scheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe();
	}

	/**
	 * Finishes a successful login in three hops: auto-login is marked on the main thread, the
	 * session is connected and feature values loaded on the computation scheduler, and the
	 * LoginHelper hand-off runs on the main thread.
	 */
	private Flowable<Boolean> cancelLogin(final BaseActivity activity) {
		return Flowable.just("loggedInSuccessfully")
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(result -> markAutoLoginSuccess(result))
				.observeOn(Schedulers.computation())
				.flatMap(result -> logoutCleanup(activity, result))
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(result -> completeLoginFlow(activity, result));
	}

	/**
	 * Auto-login is set so the next start can reuse the saved credentials; the XSI manager is
	 * recreated only when the calling module exists.
	 */
	private static Publisher<Boolean> markAutoLoginSuccess(String tag) throws Exception {
		PreferenceUtil.setGlobalBoolean("autoLogin", true);
		PreferenceUtil.getUserBoolean("specific_encryption", true);
		if (CallingModuleManager.isCallManagerInitialized()) {
			CallingModuleManager.getInstance().recreateXsiManager(true);
		}
		return Flowable.just(true);
	}

	/**
	 * The home screen gets a resume call on the calling module before the HTTP connection starts;
	 * the feature chain returned here runs next on the same thread.
	 */
	private Publisher<Boolean> logoutCleanup(BaseActivity activity, Boolean success) throws Exception {
		if (activity instanceof HomeScreenActivity) {
			CallingModuleManager.getInstance().onActivityResumed(activity);
		}
		HttpManager.getInstance().connect();
		CallingModuleManager.getInstance().saveMeetMeSettings();
		return buildLoginChain();
	}

	/**
	 * Feature results are published and logged; when the caller is not the home screen, persona
	 * settings are applied and LoginHelper takes over, with a null prompt when a phone number is
	 * required, otherwise the prompt from resolveNumberPrompt.
	 */
	private Publisher<Boolean> completeLoginFlow(BaseActivity activity, Boolean v) throws Exception {
		CallSettingsManager.getInstance().refreshIfNeeded();
		CallSettingsManager.getInstance().notifyCallSettingsCompleted();
		CallingModuleManager.getInstance().refreshHomeScreenFragments();
		logRoomSettings();
		if (!(activity instanceof HomeScreenActivity)) {
			applyPersonaConfig();
			if (isPhoneNumberRequired()) {
				LoginHelper.login(activity, null);
			} else {
				LoginHelper.login(activity, resolveNumberPrompt());
			}
		}
		return Flowable.just(true);
	}

	/**
	 * Loads features 208, 207 and 200 in turn. Each supported feature is first marked with 1L, its
	 * data fetched, and the next stage stores the data with 2L when it has the expected type. Each
	 * error fallback covers the steps back to the previous one, so a failed fetch yields an empty
	 * value and leaves only the 1L mark. Account info must be non-null, because isFeatureSupported
	 * is evaluated eagerly here.
	 */
	private Flowable<Boolean> buildLoginChain() {
		final CallSettingsData serviceSetting = XsiSessionManager.getInstance().getAccountInfo();
		return Flowable.just(serviceSetting.isFeatureSupported(208))
				.<Object>flatMap(AppInitializer::checkLoginSuccess)
				.onErrorResumeNext(AppInitializer::handleChainError)
				.flatMap(result -> checkSessionState(serviceSetting, result))
				.<Object>flatMap(AppInitializer::checkLogoutState)
				.onErrorResumeNext(AppInitializer::handleLogoutError)
				.flatMap(result -> checkAuthState(serviceSetting, result))
				.<Object>flatMap(AppInitializer::checkAuthSuccess)
				.onErrorResumeNext(AppInitializer::handleAuthError)
				.flatMap(AppInitializer::finishAuthChain)
				;
	}

	/**
	 * For example, when 208 is supported it is marked 1L and the call settings are fetched; a
	 * CallPreferences result is stored as 2L by checkSessionState.
	 */
	private static Publisher<?> checkLoginSuccess(Boolean isEnabled) throws Exception {
		if (isEnabled) {
			CallSettingsManager.getInstance().updateFeatureValue(208, null, 1L);
			return XsiSessionManager.getInstance().observeCallSettings();
		} else {
			return Flowable.just(AppUtils.OptionalValue.empty());
		}
	}

	private static Publisher<? extends AppUtils.OptionalValue> handleChainError(Throwable throwable) throws Exception {
		return Flowable.just(AppUtils.OptionalValue.empty());
	}

	/**
	 * Any result other than CallPreferences, including the empty fallback, leaves the 1L mark in
	 * place.
	 */
	private static Publisher<Boolean> checkSessionState(CallSettingsData serviceSetting, Object result) throws Exception {
		if (result instanceof CallPreferences) {
			CallSettingsManager.getInstance().updateFeatureValue(208, result, 2L);
		}
		return Flowable.just(serviceSetting.isFeatureSupported(207));
	}

	/**
	 * Feature 207 data comes from the services fetch, and checkAuthState expects it as a
	 * ContactList.
	 */
	private static Publisher<?> checkLogoutState(Boolean isEnabled) throws Exception {
		if (isEnabled) {
			CallSettingsManager.getInstance().updateFeatureValue(207, null, 1L);
			return XsiSessionManager.getInstance().observeServices();
		} else {
			return Flowable.just(AppUtils.OptionalValue.empty());
		}
	}

	private static Publisher<? extends AppUtils.OptionalValue> handleLogoutError(Throwable throwable) throws Exception {
		return Flowable.just(AppUtils.OptionalValue.empty());
	}

	/**
	 * The ContactList stored here is what resolveNumberPrompt later reads through
	 * getFeatureValue(207).
	 */
	private static Publisher<Boolean> checkAuthState(CallSettingsData serviceSetting, Object result) throws Exception {
		if (result instanceof ContactList) {
			CallSettingsManager.getInstance().updateFeatureValue(207, result, 2L);
		}
		return Flowable.just(serviceSetting.isFeatureSupported(200));
	}

	/**
	 * Feature 200 data comes from the capabilities fetch, and finishAuthChain expects it as
	 * RemoteOfficeData.
	 */
	private static Publisher<?> checkAuthSuccess(Boolean isEnabled) throws Exception {
		if (isEnabled) {
			CallSettingsManager.getInstance().updateFeatureValue(200, null, 1L);
			return XsiSessionManager.getInstance().observeCapabilities();
		} else {
			return Flowable.just(AppUtils.OptionalValue.empty());
		}
	}

	private static Publisher<? extends AppUtils.OptionalValue> handleAuthError(Throwable throwable) throws Exception {
		return Flowable.just(AppUtils.OptionalValue.empty());
	}

	/**
	 * The chain ends with true whether or not feature 200 data arrived.
	 */
	private static Publisher<Boolean> finishAuthChain(Object result) throws Exception {
		if (result instanceof RemoteOfficeData) {
			CallSettingsManager.getInstance().updateFeatureValue(200, result, 2L);
		}
		return Flowable.just(true);
	}

	/**
	 * Disables the URL scheme activity without killing the app; enableUrlScheme can turn it back
	 * on. A failure is logged and ignored.
	 */
	private void disableUrlSchemeActivity(Context context) {
		try {
			PackageManager pkgManager = context.getApplicationContext().getPackageManager();
			String packageName = context.getPackageName();
			pkgManager.setComponentEnabledSetting(new ComponentName(packageName, "com.belrito.android.common.activity.UrlSchemeActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Logger2.logException(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Persona management stays on unless config exists, its deployment type starts with "mno" in
	 * any case, feature 208 is enabled with a CallPreferences value, a phone number is stored, and
	 * that number neither matches the mailbox nor parses (NO_MATCH or NOT_A_NUMBER). Then the
	 * account is forced to "ott" with persona off; otherwise both override keys are removed.
	 */
	public void applyPersonaConfig() {
		final ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
		boolean personaEnabled = true;

		if (configDetails != null) {
			String deploymentType = configDetails.getDeploymentType();
			if (deploymentType != null && deploymentType.toLowerCase().startsWith("mno")) {
				CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(208);

				if (feature != null && feature.isEnabled()) {
					String userPhoneNumber = PreferenceUtil.getUserPhoneNumber(null);
					CallPreferences value = (CallPreferences) feature.getValue();
					if (value != null && !TextUtils.isEmpty(userPhoneNumber)) {
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						PhoneNumberUtil.MatchType matchType = phoneUtil.isNumberMatch(userPhoneNumber, value.getMailbox());
						// libphonenumber also returns EXACT_MATCH, NSN_MATCH or SHORT_NSN_MATCH;
						// for example, the same national number written with and without its
						// country code does not count as a mismatch.
						personaEnabled = !PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType)
								&& !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType);
					}
				}
			}
		}

		if (!personaEnabled) {
			AccountSettings configuration = CallController.getInstance().getUCConfiguration();
			PreferenceUtil.setUserBoolean("config_persona_enabled", false);
			PreferenceUtil.setUserString("config_deploymenttype", "ott");
			configuration.setAccountType("ott");
			configuration.setMobilityPersonaManagementEnabled(false);
		} else {
			PreferenceUtil.removeUserKey("config_persona_enabled");
			PreferenceUtil.removeUserKey("config_deploymenttype");
		}
	}

	public Observable<ConfigDetailsBean> fetchMergedConfig(final ConfigDetailsBean configDetails) {
		return UCaaSManager.getInstance().fetchUcaasConfig()
				.flatMap(config -> mergeConfigBeans(configDetails, config));
	}

	/**
	 * The gateway config is the base and the local config is merged into it in place; with only
	 * one present that one is returned unchanged.
	 */
	private static ObservableSource mergeConfigBeans(final ConfigDetailsBean localConfig, ConfigDetailsBean gatewayConfig) throws Exception {
		ConfigDetailsBean configBean = localConfig;
		if (gatewayConfig != null && configBean != null) {
			gatewayConfig.mergeConfigDetailBeans(configBean);
			configBean = gatewayConfig;
		} else if (gatewayConfig != null && configBean == null) {
			configBean = gatewayConfig;
		}

		return Observable.just(configBean);
	}

	/**
	 * Null config means ML mode. Otherwise messaging counts as supported when no deployment model
	 * exists, and full mode needs both messaging and the message gateway; for example, a model
	 * without the messaging component gives SOFT_PHONE_MODE even when the gateway is enabled.
	 */
	public void applyModeFromConfig(ConfigDetailsBean config) {
		if (config == null) {
			((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.ML_MODE);
		} else {
			boolean messagingSupported = true;
			if (config.getDeploymentModel() != null) {
				messagingSupported = config.getDeploymentModel().isComponentPresent("messaging", true);
			}

			if (messagingSupported && config.isMessageGatewayEnabled()) {
				((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
			} else {
				((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.SOFT_PHONE_MODE);
			}
		}
	}

	/**
	 * Takes the target from the deployment model, downgrading MESSAGING to RECENT_CALLS outside
	 * full mode; ML mode always uses the dialpadAsHomescreen resource, and a missing target falls
	 * back to RECENT_CALLS or, in full mode, MESSAGING. Every branch leaves a non-null target.
	 */
	public DeploymentModel.TargetType resolveLandingPage(ConfigDetailsBean config) {
		DeploymentModel.TargetType targetType = null;
		if (config != null && config.getDeploymentModel() != null) {
			targetType = config.getDeploymentModel().getTargetType();
			if (targetType != null && !AppUtils.isFullMode()) {
				if (targetType == DeploymentModel.TargetType.MESSAGING) {
					targetType = DeploymentModel.TargetType.RECENT_CALLS;
				}
			}
		}

		if (AppUtils.isMlMode()) {
			boolean dialPadHome = context.getResources().getBoolean(R.bool.dialpadAsHomescreen);
			if (dialPadHome) {
				targetType = DeploymentModel.TargetType.DIAL_PAD;
			} else {
				targetType = DeploymentModel.TargetType.RECENT_CALLS;
			}
		} else if (targetType == null) {
			if (!AppUtils.isFullMode()) {
				targetType = DeploymentModel.TargetType.RECENT_CALLS;
			} else {
				targetType = DeploymentModel.TargetType.MESSAGING;
			}
		}

		// The page is stored as the enum ordinal, so reordering TargetType changes the meaning of
		// values already saved.
		PreferenceUtil.setUserInt("landing_page", targetType.ordinal());
		Logger2.logDebug(TAG, "DeploymentModel Landing Page" + targetType.name());
		return targetType;
	}

	// ==========================
	// Config Data Loading
	// ==========================

	public Flowable<AppUtils.OptionalValue<ConfigDetailsBean>> loadConfigStream() {
		// The work runs on the subscribing thread when subscribed, and only the latest value is
		// kept under backpressure.
		return Flowable.create(emitter -> fetchConfigData(emitter), BackpressureStrategy.LATEST);
	}

	/**
	 * Restores config saved by an earlier login. The regular raw XML is parsed once into the
	 * cached field until clearSession, so a later change to the stored text is not re-read; the
	 * UCaaS text is parsed on each call and is pushed to the calling module only when no regular
	 * config is stored.
	 */
	private void fetchConfigData(FlowableEmitter emitter) throws Exception {
		XsiSessionManager.getInstance().loadAccountInfo();
		String rawConfig = PreferenceUtil.getUserString("RAW_CONFIG_DATA", null);

		if (!TextUtils.isEmpty(rawConfig) && configDetails == null) {
			// Simple XML's Persister is called with strict set to false, so elements the bean does
			// not declare are ignored instead of failing the read.
			configDetails = new Persister().read(ConfigDetailsBean.class, new StringReader(rawConfig), false);
		}

		if (!TextUtils.isEmpty(rawConfig)) {
			CallingModuleManager.getInstance().setConfigBean(configDetails);
			CallingModuleManager.getInstance().updateConfigWithRestart(rawConfig, true);
		}

		if (AppUtils.isUcaasMode()) {
			String ucaasRawConfig = PreferenceUtil.getUserString("RAW_UCAAS_CONFIG_DATA", null);
			if (!TextUtils.isEmpty(ucaasRawConfig)) {
				// When the UCaaS text is now empty, a value parsed by an earlier call stays in the
				// field and is still merged below.
				ucaasConfigDetails = new Persister().read(ConfigDetailsBean.class, new StringReader(ucaasRawConfig), false);
				if (TextUtils.isEmpty(rawConfig)) {
					CallingModuleManager.getInstance().setConfigBean(ucaasConfigDetails);
					CallingModuleManager.getInstance().updateConfigWithRestart(ucaasRawConfig, true);
				}
			}
		}

		ConfigDetailsBean config = configDetails;
		// Merging mutates ucaasConfigDetails and uses it as the result; with only one config
		// present, that one is used as is.
		if (ucaasConfigDetails != null && configDetails != null) {
			ucaasConfigDetails.mergeConfigDetailBeans(configDetails);
			config = ucaasConfigDetails;
		} else if (configDetails == null && ucaasConfigDetails != null) {
			config = ucaasConfigDetails;
		}

		// An empty value is emitted when neither source had config, and login() passes it on
		// without failing.
		if (config != null) {
			HttpManager.getInstance().setConfigDetails(config);
			HubManager.getInstance().setConfigDetails(config);
			HttpManager.getInstance().fastLogin();
			applyModeFromConfig(config);
			emitter.onNext(AppUtils.OptionalValue.of(config));
		} else {
			emitter.onNext(AppUtils.OptionalValue.empty());
		}

		emitter.onComplete();
	}

	/**
	 * The directory lookup yields a String that is passed to the phone-number lookup, whose String
	 * result is the device's config XML.
	 */
	public Flowable<ConfigDetailsBean> loadConfigForDevice(final ServiceSetting serviceSetting) {
		return XsiSessionManager.getInstance().observeDirectoryLookup(serviceSetting)
				.flatMap(result -> loadDeviceConfig(serviceSetting, result))
				.flatMap(result -> parseConfigData(result));
	}

	private static Publisher<? extends AppUtils.OptionalValue> loadDeviceConfig(ServiceSetting serviceSetting, AppUtils.OptionalValue optional) throws Exception {
		return XsiSessionManager.getInstance().observePhoneNumberLookup(serviceSetting, (String) optional.getValue());
	}

	/**
	 * Null config text fails the login with the config_file_error text formatted with the app
	 * name.
	 */
	private Publisher<ConfigDetailsBean> parseConfigData(AppUtils.OptionalValue optional) throws Exception {
		String serializedConfig = (String) optional.getValue();
		if (serializedConfig == null) {
			throw new RuntimeException(String.format(context.getResources().getString(R.string.config_file_error),
					context.getResources().getString(com.karumi.dexter.R.string.app_name)));
		}

		// The raw text is stored before parsing, so it stays saved even if the parse throws, and
		// applyRawConfig reads it back from here.
		PreferenceUtil.setUserString("RAW_CONFIG_DATA", serializedConfig);
		ConfigDetailsBean configDetails = new Persister().read(ConfigDetailsBean.class, new StringReader(serializedConfig), false);
		return Flowable.just(configDetails);
	}

	// ==========================
	// Credentials & Session
	// ==========================

	public void refreshXsiCredentials() {
		// The user name comes from cached credentials when present, otherwise from the session
		// manager; the root URL and action path prefer the KEY_CONFIG_XSI keys and fall back to
		// uServerAdd and uAction.
		final XsiCredentials savedCredentials = xsiSession != null ? xsiSession : XsiSessionManager.getInstance().getCredentialsRequest();
		if (savedCredentials != null) {
			String rootUrl = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT",
					PreferenceUtil.getGlobalString("uServerAdd", null));
			String actionPath = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH",
					PreferenceUtil.getGlobalString("uAction", null));
			int oAuthEnabled = PreferenceUtil.getGlobalInt("uTokenType", -1);
			String password = PreferenceUtil.getPassword();

			XsiCredentials credentials = new XsiCredentials(savedCredentials.getUserName(), password,
					oAuthEnabled, rootUrl, actionPath, false);

			XsiSessionManager.getInstance().setCredentials(credentials);
			// The cache is updated only when it already held credentials, so nothing is cached
			// from here when it was empty.
			if (xsiSession != null) {
				xsiSession = credentials;
			}
		}
	}

	public Observable<XsiCredentials> getXsiSessionStream() {
		Log.d("333333", "======" + " " + Thread.currentThread().getName());
		// Cached credentials are returned at once; otherwise the saved preferences are read when
		// the stream is subscribed.
		if (xsiSession != null) {
			return Observable.just(xsiSession);
		}
		return Observable.create(emitter -> loadSavedCredentials(emitter));
	}

	/**
	 * Needs a saved password, autoLogin set and a user name. The password goes into token before
	 * buildSavedCredentials is called, because that method reads the field rather than the
	 * preference.
	 */
	private void loadSavedCredentials(final ObservableEmitter emitter) throws Exception {
		final String userName = PreferenceUtil.getGlobalString("uName", null);
		token = PreferenceUtil.getPassword();
		if (!TextUtils.isEmpty(token) && PreferenceUtil.getGlobalBoolean("autoLogin", false) && !TextUtils.isEmpty(userName)) {
			xsiSession = buildSavedCredentials();
			emitter.onNext(xsiSession);
			emitter.onComplete();
		} else {
			// token is cleared so a later buildSavedCredentials call cannot reuse a stale
			// password.
			token = null;
			emitter.onError(new Exception("credentials not available"));
		}
	}

	/**
	 * Returns null when no user name is stored; the password comes from the token field, so it is
	 * null unless loadSavedCredentials ran since the last clearSession.
	 */
	public XsiCredentials buildSavedCredentials() {
		final String userName = PreferenceUtil.getGlobalString("uName", null);
		if (!TextUtils.isEmpty(userName)) {
			int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);
			String rootUrl = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT",
					PreferenceUtil.getGlobalString("uServerAdd", null));
			String actionPath = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH",
					PreferenceUtil.getGlobalString("uAction", null));
			return new XsiCredentials(userName, token, tokenType, rootUrl, actionPath, false);
		}
		return null;
	}

	/**
	 * After this, loadConfigStream parses stored config again and getXsiSessionStream re-reads
	 * preferences; disposables are left as they are.
	 */
	public void clearSession() {
		xsiSession = null;
		token = null;
		configDetails = null;
		ucaasConfigDetails = null;
	}

	// ==========================
	// Device Profile & IHS
	// ==========================

	private void storeIhsDevice(ServiceSetting device) {
		String ihsUrl = device.getMode();
		if (URLUtil.isValidUrl(ihsUrl)) {
			PreferenceUtil.setUserString("IHS_DEVICE_URL", ihsUrl.trim());
			PreferenceUtil.setUserString("IHS_DEVICE_USERNAME", device.getTarget());
			PreferenceUtil.setUserString("IHS_DEVICE_PASSWORD", device.getOption());
			PreferenceUtil.setUserString("KEY_IHS_DEVICE_NAME", device.getNumber());
			PreferenceUtil.setUserString("KEY_IHS_DEVICE_LEVEL", device.getLabel());
		}
	}

	/**
	 * Keys not saved come back as null, so routeAfterLogin sees an empty mode and skips the
	 * device-profile path.
	 */
	private ServiceSetting loadDeviceProfileFromPrefs() {
		ServiceSetting device = new ServiceSetting();
		String ihsUrl = PreferenceUtil.getUserString("IHS_DEVICE_URL", null);
		String ihsUsername = PreferenceUtil.getUserString("IHS_DEVICE_USERNAME", null);
		String ihsPassword = PreferenceUtil.getUserString("IHS_DEVICE_PASSWORD", null);
		String deviceName = PreferenceUtil.getUserString("KEY_IHS_DEVICE_NAME", null);
		String deviceLevel = PreferenceUtil.getUserString("KEY_IHS_DEVICE_LEVEL", null);
		device.setMode(ihsUrl);
		device.setTarget(ihsUsername);
		device.setOption(ihsPassword);
		device.setNumber(deviceName);
		device.setLabel(deviceLevel);
		return device;
	}

	// ==========================
	// Initialization
	// ==========================

	public void initFirebase() {
		FirebaseOptions options = new FirebaseOptions.Builder().setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
				.setApplicationId(context.getPackageName())
				.build();
		FirebaseApp.initializeApp(context, options);
	}

	public void initAsync() {
		// Runs on the computation scheduler; Firebase is set up before the preference and
		// analytics singletons are created.
		Maybe.fromAction(this::initServices).subscribeOn(Schedulers.computation()).subscribe();
	}

	private void initServices() {
		initFirebase();
		PreferenceUtil.getInstance();
		Analytics.getInstance();
	}

	// ==========================
	// Navigation
	// ==========================

	public <T extends Activity> void openFirstScreen(T activity) {
		boolean eula = PreferenceUtil.getGlobalBoolean("EULA", true);
		String disclaimerText = context.getString(R.string.login_footer_text);
		if (eula) {
			Class<?> intentClass;
			if (TextUtils.isEmpty(disclaimerText)) {
				Logger2.logVerbose(TAG, "No Disclaimer text, Launching Eula screen");
				intentClass = EulaActivity.class;
			} else {
				Logger2.logVerbose(TAG, "Since disclaimer text is there, directly showing welcome screens");
				PreferenceUtil.setGlobalBoolean("EULA", false);
				intentClass = IrisTourActivity.class;
			}
			Intent intent = new Intent(activity, intentClass);
			activity.startActivity(intent);
		} else if (PreferenceUtil.getGlobalBoolean("key_welcome_screen", true)
				&& !activity.getResources().getBoolean(R.bool.disableWelcomeScreen)) {
			activity.startActivity(new Intent(activity, IrisTourActivity.class));
		} else {
			Logger2.logVerbose(TAG, "Launching Login screen");
			if (AppUtils.isUcaasMode() && AppUtils.isUcaasSelfActivationEnabled()
					&& !PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)) {
				LoginHelper.startWithAccessCode(activity);
			} else {
				LoginHelper.startLoginFlow(activity);
			}
		}
		// Every branch ends with a fade transition and finishes the calling activity.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		activity.finish();
	}

	/**
	 * Handles VIEW, DIAL and CALL intents whose scheme is the configured app scheme or "tel", and
	 * returns false for anything it does not launch so dispatchIntent can open the home screen
	 * instead.
	 */
	public <T extends Activity> boolean handleDeepLink(T activity, Intent intent) {
		if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())
				|| Intent.ACTION_DIAL.equalsIgnoreCase(intent.getAction())
				|| Intent.ACTION_CALL.equalsIgnoreCase(intent.getAction())) {
			Uri data = intent.getData();
			String scheme = (data != null) ? data.getScheme() : null;
			if (activity.getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(scheme)
					|| "tel".equalsIgnoreCase(scheme)) {
				String processedData = data.toString();
				Logger2.logDebug(TAG, "Before replace " + processedData);
				processedData = processedData.replaceFirst(scheme + ":[//]?[/]?", scheme + "://");
				Logger2.logDebug(TAG, "After replace " + processedData);
				data = Uri.parse(processedData);
				String action = data.getHost();
				List<String> segments = data.getPathSegments();

				// A link with no path is a call to the authority, sent with action "call" and type
				// "number".
				if (segments.size() == 0) {
					String host = data.getAuthority();
					if (!TextUtils.isEmpty(host)) {
						List<String> recipients = new ArrayList<>();
						recipients.add(host);
						launchDeepLink(activity, "call", "number", recipients);
						return true;
					}
				}

				int segmentCount = segments.size();
				if (segmentCount > 0) {
					String type = segments.get(0);
					if (activity.getResources().getBoolean(R.bool.disableBroadcast) && "broadcast".equals(type)) {
						return false;
					}
					String phone;
					List<String> recipients;
					if (segmentCount > 1) {
						recipients = new ArrayList<>();
						phone = segments.get(1);
						recipients.add(phone);
					} else {
						// With a single segment, recipients come from repeated to[] query
						// parameters, for example "?to[]=u1&to[]=u2" gives [u1, u2].
						recipients = parseQueryParameter("to[]", intent.getDataString());
					}

					if (recipients.size() > 0) {
						String origin = data.toString();
						int queryStart = origin.indexOf('?');
						if (queryStart != -1) {
							// The query is cut from the URI before it is sent to analytics.
							origin = origin.substring(0, queryStart);
						}
						Analytics.getInstance().trackEvent("InterApp", "Handle", origin);
						launchDeepLink(activity, action, type, recipients);
						return true;
					} else if ("callvoip".equalsIgnoreCase(action)
							|| "callvoipvideo".equalsIgnoreCase(action)) {
						Analytics.getInstance().trackEvent("InterApp", "Handle", data.toString());
						recipients = new ArrayList<>();
						recipients.add(segments.get(0));
						launchDeepLink(activity, action, null, recipients);
						return true;
					} else {
						Logger2.logDebug(TAG, "Deep Link Launch Failed. Action :" + action
								+ ", Type :" + type + ", Recipient :" + recipients);
					}
				}
			}
		}
		return false;
	}

	/**
	 * The whole URI is URL-decoded as UTF-8 and "&amp;" turned into "&" before the query is split;
	 * a decoding error is logged and the raw string parsed instead. Key matching ignores case, and
	 * repeated keys keep their order.
	 */
	private List<String> parseQueryParameter(String key, String data) {
		try {
			data = URLDecoder.decode(data, "UTF-8");
			data = data.replaceAll("&amp;", "&");
		} catch (Exception e) {
			Logger2.logException(TAG, e.getMessage(), e);
		}

		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(data);
		List<UrlQuerySanitizer.ParameterValuePair> pairList = sanitizer.getParameterList();
		List<String> values = new ArrayList<>();

		for (UrlQuerySanitizer.ParameterValuePair pair : pairList) {
			if (key.equalsIgnoreCase(pair.mParameter)) {
				values.add(pair.mValue);
			}
		}
		return values;
	}

	/**
	 * For message links the thread ID is built before the recipients extra is copied, and
	 * buildThreadId sorts the list in place, so the extra carries the sorted order.
	 */
	private <T extends Activity> void launchDeepLink(T activity, String action, String type,
													 List<String> recipients) {
		Logger2.logVerbose(TAG, "Deep Link Parameters Action=" + action
				+ ", Type=" + type + ", recipients=" + recipients);
		Intent homeIntent = new Intent(activity, HomeScreenActivity.class);

		if ("message".equalsIgnoreCase(action)) {
			String threadId = buildThreadId(type, recipients);
			if (!TextUtils.isEmpty(threadId)) {
				homeIntent.putExtra("threadId", threadId);
			}
		}

		homeIntent.putExtra("launch-action", action);
		homeIntent.putExtra("launch-type", type);
		homeIntent.putStringArrayListExtra("recipients", new ArrayList<>(recipients));

		// From any other activity the FAC code is cleared, the home screen started and the caller
		// finished; an open home screen receives the intent directly.
		if (!(activity instanceof HomeScreenActivity)) {
			XsiSessionManager.getInstance().clearFacCode();
			activity.startActivity(homeIntent);
			activity.finish();
		} else {
			HomeScreenActivity homeScreen = (HomeScreenActivity) activity;
			homeScreen.handleDeepLink(homeIntent);
		}
	}

	/**
	 * Picks which notification bundle to forward by launch type, ignoring case: for MucInvite and
	 * GcJoin an accept bundle wins over a reject bundle, which wins over the plain invite;
	 * MUC_JOIN_* types forward the access request; any other type forwards msgId and threadId, and
	 * a threadId also sets the launch action to message.
	 */
	public <T extends Activity> void launchHomeWithIntent(T activity, Intent intent) {
		Logger2.logDebug(TAG, "User is logged in, Profile Data : " + XsiSessionManager.getInstance().getUserProfile());
		Intent dashboard = new Intent(context, HomeScreenActivity.class);

		String launchType = intent.getStringExtra("launch-type");
		if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")
				&& intent.hasExtra("mucAcceptInviteNotification")) {
			dashboard.putExtra("mucAcceptInviteNotification", intent.getBundleExtra("mucAcceptInviteNotification"));
		} else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")
				&& intent.hasExtra("mucRejectInviteNotification")) {
			dashboard.putExtra("mucRejectInviteNotification", intent.getBundleExtra("mucRejectInviteNotification"));
		} else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")) {
			dashboard.putExtra("mucinvite", intent.getBundleExtra("mucinvite"));
		} else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")
				&& intent.hasExtra("mucAcceptGcJoinInviteNotification")) {
			dashboard.putExtra("mucAcceptGcJoinInviteNotification", intent.getBundleExtra("mucAcceptGcJoinInviteNotification"));
		} else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")
				&& intent.hasExtra("mucRejectGcJoinInviteNotification")) {
			dashboard.putExtra("mucRejectGcJoinInviteNotification", intent.getBundleExtra("mucRejectGcJoinInviteNotification"));
		} else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")) {
			dashboard.putExtra("mucgcjoin", intent.getBundleExtra("mucgcjoin"));
		} else if (!TextUtils.isEmpty(launchType) && (launchType.equalsIgnoreCase("MUC_JOIN_REQUEST")
				|| launchType.equalsIgnoreCase("MUC_JOIN_ACCEPTED")
				|| launchType.equalsIgnoreCase("MUC_JOIN_REJECTED"))) {
			dashboard.putExtra("mucAccessRequest", intent.getBundleExtra("mucAccessRequest"));
		} else {
			String msgId = intent.getStringExtra("msgId");
			if (!TextUtils.isEmpty(msgId)) {
				Logger2.logVerbose(TAG, "Launching Homescreen with msgId");
				dashboard.putExtra("msgId", msgId);
			}
			String threadId = intent.getStringExtra("threadId");
			if (!TextUtils.isEmpty(threadId)) {
				Logger2.logVerbose(TAG, "Launching Homescreen with threadId");
				dashboard.putExtra("threadId", threadId);
				dashboard.putExtra("launch-action", "message");
			}
		}

		// The launch type is copied unchanged in every case, and REORDER_TO_FRONT brings an
		// existing home screen forward instead of stacking a new one.
		dashboard.putExtra("launch-type", intent.getStringExtra("launch-type"));
		dashboard.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Log.d(TAG, "=============== Starting Homescreen activity " + System.currentTimeMillis());

		if (!(activity instanceof HomeScreenActivity)) {
			XsiSessionManager.getInstance().clearFacCode();
			activity.startActivity(dashboard);
			activity.finish();
		} else {
			HomeScreenActivity homeScreen = (HomeScreenActivity) activity;
			homeScreen.handleDeepLink(dashboard);
		}
		Logger2.logVerbose(TAG, "Launching Homescreen since user is already logged in");
	}

	/**
	 * A one-person chat uses the recipient itself as the ID. Otherwise the current user is added,
	 * the list sorted, and the MD5 of the lowercased alias plus recipients becomes the ID. For
	 * example, chat with [u2, u1] and user u0 hashes "groupaliasu0u1u2"; broadcast appends
	 * "-groupalert". The caller's list is left sorted with the user removed.
	 */
	public static String buildThreadId(String type, List<String> recipients) {
		boolean isGroupAlert = false;
		String alias;

		if ("chat".equalsIgnoreCase(type)) {
			if (recipients.size() == 1) {
				return recipients.get(0);
			}
			isGroupAlert = false;
			alias = "groupalias";
		} else if ("broadcast".equalsIgnoreCase(type)) {
			isGroupAlert = true;
			alias = "groupalert";
		} else {
			// Other types use the type itself as the prefix; a null type is appended by
			// StringBuilder as the text "null".
			alias = type;
		}

		String currentUser = HttpManager.getInstance().getUsername();
		if (!TextUtils.isEmpty(currentUser)) {
			recipients.add(currentUser);
		}

		Collections.sort(recipients);
		StringBuilder builder = new StringBuilder();
		builder.append(alias);
		for (String recipient : recipients) {
			builder.append(recipient);
		}

		String id = DigestAuthenticator.md5(builder.toString().toLowerCase());
		if (isGroupAlert) {
			id += "-" + alias;
		}

		if (!TextUtils.isEmpty(currentUser)) {
			// remove drops one occurrence, so a user already listed by the caller stays in the
			// list once.
			recipients.remove(currentUser);
		}

		return id;
	}

	/**
	 * The scheme activity is disabled only when the resource is non-empty and Boolean.parseBoolean
	 * gives false; for example "false" or "no" disables it, while "" or "TRUE" enables it.
	 */
	private void enableUrlScheme() {
		try {
			PackageManager pkgManager = context.getPackageManager();
			String packageName = context.getPackageName();
			String enableBundleUrlScheme = context.getString(R.string.EnableBundleURLSchemeHandling);
			int state = (!TextUtils.isEmpty(enableBundleUrlScheme) && !Boolean.parseBoolean(enableBundleUrlScheme))
					? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					: PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			pkgManager.setComponentEnabledSetting(new ComponentName(packageName, "com.belrito.android.common.activity.UrlSchemeActivity"), state, PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Logger2.logException(TAG, e.getMessage(), e);
		}
	}

	// ==========================
	// App Lifecycle Handling
	// ==========================

	public <T extends Activity> boolean checkLoginRedirect(T activity, Intent intent) {
		if (hasAutoLoginCredentials() && isSelfActivationRequired()) {
			return true;
		}

		openFirstScreen(activity);
		enableUrlScheme();
		return false;
	}

	public <T extends Activity> void dispatchIntent(T activity, Intent intent) {
		if (!handleDeepLink(activity, intent)) {
			launchHomeWithIntent(activity, intent);
		}
	}

	private boolean hasAutoLoginCredentials() {
		return !TextUtils.isEmpty(PreferenceUtil.getPassword())
				&& PreferenceUtil.getGlobalBoolean("autoLogin", false);
	}

	/**
	 * Returns false only in UCaaS mode with self-activation enabled and no stored BAM_URL; it then
	 * clears SELF_ACTIVATION, so openFirstScreen takes the access-code path.
	 */
	private boolean isSelfActivationRequired() {
		if (!AppUtils.isUcaasMode() || !AppUtils.isUcaasSelfActivationEnabled()
				|| !TextUtils.isEmpty(PreferenceUtil.getGlobalString("BAM_URL", null))) {
			return true;
		}
		Logger2.logDebug(TAG, "BAM url is empty");
		PreferenceUtil.setGlobalBoolean("SELF_ACTIVATION", false);
		return false;
	}

	/**
	 * The running login subscription is disposed before the session is reset, so its callbacks
	 * cannot act on the reset state; UCaaS returns to the login flow and other modes report an
	 * empty login failure.
	 */
	public <T extends Activity> void cancelLoginTask(T activity) {
		if (disposables != null) {
			disposables.dispose();
			disposables.clear();
		}

		Logger2.logVerbose(TAG, "LoginTask onCancelled");
		resetLoginPage();
		PreferenceUtil.setGlobalBoolean("autoLogin", false);

		if (AppUtils.isUcaasMode()) {
			LoginHelper.startLoginFlow(activity);
		} else {
			SessionManager.getInstance().startLoginFailed("");
		}

		activity.finish();
	}

	public Flowable<Boolean> checkActivationStatus(Activity activity) {
		ActivationManager manager = ActivationManager.getInstance();
		return manager.checkActivation(activity)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(result -> handleActivationResult(activity, result));
	}

	private static Publisher<Boolean> handleActivationResult(Activity activity, Integer result) throws Exception {
		// A result of 1001 starts the activation flow and emits true; 1002 reports failure, and
		// this and any other code emit false.
		if (result == 1001) {
			ActivationManager.getInstance().onActivationRequired(activity);
			return Flowable.just(true);
		} else if (result == 1002) {
			ActivationManager.getInstance().onActivationFailed(activity);
		}
		return Flowable.just(false);
	}

	/**
	 * Shows the dialog on the main thread and emits true, so resolveDeviceLogin's chain completes
	 * and performLogin sets state 7.
	 */
	private Flowable<Boolean> handlePasswordExpired(final BaseActivity activity) {
		return Flowable.just("onPasswordExpired")
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(result -> showPasswordExpiredScreen(activity, result));
	}

	private static Publisher<Boolean> showPasswordExpiredScreen(BaseActivity activity, String result) throws Exception {
		LoginHelper.showUpdatePasswordDialog(activity);
		return Flowable.just(true);
	}

	// The expired password was not updated: the session can't go on, so sign out to the login screen
	public void handleExpiredPassword(Activity activity) {
		Logger2.logInfo(TAG, "Expired password not updated, logging out");
		// Logout is requested by starting the home screen with action_logout; the calling activity
		// is not finished here.
		Intent intent = new Intent(activity, HomeScreenActivity.class);
		intent.setAction("action_logout");
		activity.startActivity(intent);
	}

	// ==========================
	// Helper Methods
	// ==========================

	private void logRoomSettings() {
		ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
		if (details != null) {
			Logger2.logDebug(TAG, "Room Enabled:" + details.isRoomsEnabled());
			Logger2.logDebug(TAG, "MyRoom Enabled:" + details.isMyRoomEnabled());
			Logger2.logDebug(TAG, "MyRoom Show Enabled:" + details.isMyRoomShowEnabled());
			Logger2.logDebug(TAG, "GuestLink Supported:" + details.isGuestClientEnabled());
			Logger2.logDebug(TAG, "GuestLink URL:" + details.getGuestClientUrl());
			Logger2.logDebug(TAG, "Search Sources-->[EnterpriseSource:" + details.getEnterpriseSourceEnabled()
					+ "],[EnterpriseCommonSource:" + details.getEnterpriseCommonSourceEnabled()
					+ "],[PersonalSource:" + details.getPersonalSourceEnabled()
					+ "][GroupCommonSource:" + details.getGroupCommonSourceEnabled()
					+ "]");
		}
	}

	/**
	 * Applies only when password update is enabled and a profile with an expiry value exists; a
	 * day count of 0 or below counts as expired, for example "0" or "-3", while "7" does not.
	 */
	public boolean isPasswordExpired() {
		if (AppUtils.isUpdatePasswordEnabled()) {
			UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
			if (profileData != null) {
				String daysStr = profileData.getPasswordExpiresDays();
				if (!TextUtils.isEmpty(daysStr)) {
					long daysUntilExpiry = AppUtils.parseLongOrMaxValue(daysStr);
					if (daysUntilExpiry <= 0) {
						Logger2.logInfo(TAG, "Login password was expired");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Phone-only tablets always require it; otherwise it is required when config disables the
	 * phone number, and it is not required when no config is loaded.
	 */
	public boolean isPhoneNumberRequired() {
		boolean required = AppUtils.isPhoneOnlyTablet();
		if (!required) {
			ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
			if (details != null) {
				required = !details.isPhoneNumberEnabled();
			}
		}
		return required;
	}

	/**
	 * Gives "phone_number" when no number is stored. In ML mode, or auto-configure-anywhere with
	 * OTT, a stored number other than the bare country code gives "auto_config_bwks_number" when
	 * feature 207 data exists and no anywhere location matches; otherwise the result is null.
	 */
	public String resolveNumberPrompt() {
		String countryCallingCode = AppUtils.getCountryCallingCode(context);
		String prompt = null;
		String userPhone = PreferenceUtil.getUserPhoneNumber(null);
		if (TextUtils.isEmpty(userPhone)) {
			prompt = "phone_number";
		}

		if ((AppUtils.isMlMode() || (AppUtils.isAutoConfigureAnywhere() && AppUtils.isOttDeployment()))
				&& !TextUtils.isEmpty(userPhone) && !userPhone.equals(countryCallingCode)) {
			try {
				ContactList anywhereConfig = (ContactList) CallSettingsManager.getInstance()
						.getFeatureValue(207);
				if (anywhereConfig != null && PushCallSettingsSync.getMatchingAnywhereLocation(userPhone) == null) {
					prompt = "auto_config_bwks_number";
				}
			} catch (XsiException e) {
				e.printStackTrace();
			}
		}

		return prompt;
	}

	// ==========================
	// Thread Factory
	// ==========================

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AppInitializer #" + counter.getAndIncrement());
		}
	};

	// ==========================
	// Fields
	// ==========================

	private ConfigDetailsBean configDetails;
	/**
	 * Parsed RAW_UCAAS_CONFIG_DATA; fetchConfigData merges into it, so it can hold merged config.
	 */
	private ConfigDetailsBean ucaasConfigDetails;
	/**
	 * Saved password read by loadSavedCredentials and consumed by buildSavedCredentials.
	 */
	private String token;
	/**
	 * Credentials cached by loadSavedCredentials and returned by getXsiSessionStream until
	 * clearSession.
	 */
	private XsiCredentials xsiSession;
}
