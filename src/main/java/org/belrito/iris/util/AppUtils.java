package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.service.ForegroundNotificationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The app's shared helpers: application context and configuration, feature switches, name and number
 * formatting, progress and alert dialogs, intents and URLs, drawables, notifications and widgets, files.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    public static final ReentrantReadWriteLock databaseLock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    public static final Map<String, String> mediaTypeByFile = new ConcurrentHashMap<>();
    public static String WIDGET_PERMISSION;
    public static String widgetPermission;

    public static boolean displayFirstNameFirst = true;
    public static boolean sortByFirstName = true;
    /** Incoming-message sound on: switched off once played until the chat resumes. */
    public static boolean enabled = true;
    /** Secondary (enterprise) directory search on. */
    public static boolean secondaryEnabled;

    private static Context appContext;
    private static ProgressDialog progressDialog;
    private static HandlerThread backgroundThread;
    private static final Executor executor = Executors.newCachedThreadPool();
    private static final AtomicLong uniqueId = new AtomicLong(System.currentTimeMillis());
    private static DirectoryEntry currentEntry;
    private static WebView secondaryWebView;
    private static String secondaryWebViewUrl;

    /** A value that may be absent, passed through Rx chains (which take no null). */
    public static class OptionalValue<T> {
        private final T value;

        protected OptionalValue(T value) {
            this.value = value;
        }

        public static <T> OptionalValue<T> of(T value) {
            return new OptionalValue<>(value);
        }

        public static <T> OptionalValue<T> empty() {
            return new OptionalValue<>(null);
        }

        public T getValue() {
            return value;
        }
    }

    /** The final value of a chain: what follows takes it as it is. */
    public static class Halt<T> extends OptionalValue<T> {
        private Halt(T value) {
            super(value);
        }

        public static <T> Halt<T> of(T value) {
            return new Halt<>(value);
        }
    }

    /** Copies a collection or array into a typed array. */
    public static class ArrayConverter<T> {
        private final Collection<T> items;

        public ArrayConverter(Collection<T> items) {
            this.items = items;
        }

        public ArrayConverter(T[] items) {
            this.items = Arrays.asList(items);
        }

        @SuppressWarnings("unchecked")
        public Object[] toArray(Class<?> type) {
            Object[] result = (Object[]) Array.newInstance(type, items == null ? 0 : items.size());
            return items == null ? result : items.toArray(result);
        }
    }

    // ---- context and state

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        widgetPermission = appContext.getPackageName() + ".permission.WIDGET";
        WIDGET_PERMISSION = widgetPermission;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    private static IrisApp getApp() {
        return (IrisApp) appContext;
    }

    public static ConfigDetailsBean getConfigDetails() {
        return HttpManager.getInstance().getConfigDetails();
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static synchronized Looper getBackgroundLooper() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("AppUtilsBackground");
            backgroundThread.start();
        }
        return backgroundThread.getLooper();
    }

    public static void resetState() {
        displayFirstNameFirst = true;
        sortByFirstName = true;
        enabled = true;
        secondaryEnabled = false;
        currentEntry = null;
        secondaryWebView = null;
        secondaryWebViewUrl = null;
        mediaTypeByFile.clear();
    }

    public static void clearData(IrisApp app) {
        deleteRecursively(new File(app.getCacheDir(), "voicemail"));
        deleteRecursively(new File(app.getFilesDir(), "contact_storage.xml"));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void setSessionToken(String token) {
        PreferenceUtil.setUserString("SESSION_TOKEN", token);
    }

    public static void saveUsername(String userId) {
        PreferenceUtil.setUserString("SCF_USER_ID", userId);
    }

    public static String getStoredValue() {
        return PreferenceUtil.getUserString("SCF_USER_ID", null);
    }

    public static void onAppBackground() {
        PreferenceUtil.setUserLong("BACKGROUND_TS", System.currentTimeMillis());
    }

    /** True when the app stayed in the background longer than the refresh period (30 minutes). */
    public static boolean isBackgroundTimeout() {
        long ts = PreferenceUtil.getUserLong("BACKGROUND_TS", 0);
        return ts > 0 && System.currentTimeMillis() - ts > 30 * DateUtils.MINUTE_IN_MILLIS;
    }

    // ---- modes and feature switches

    public static boolean isMlMode() {
        return getApp().getAppMode() == IrisApp.AppMode.ML_MODE;
    }

    public static boolean isNotMlMode() {
        return !isMlMode();
    }

    public static boolean isFullMode() {
        return getApp().getAppMode() == IrisApp.AppMode.FULL_MODE;
    }

    public static boolean isSoftPhoneMode() {
        return getApp().getAppMode() == IrisApp.AppMode.SOFT_PHONE_MODE;
    }

    /** Limited mode: not the full UC client (messaging-less or soft phone). */
    public static boolean isLimitedMode() {
        return !isFullMode();
    }

    /** UCaaS mode: the user came in through a UCaaS activation server (set at pre-login). */
    public static boolean isUcaasMode() {
        return !TextUtils.isEmpty(PreferenceUtil.getGlobalString("UCAAS_URL", null));
    }

    public static boolean isUcaas() {
        return isUcaasMode();
    }

    public static boolean isUCaaS() {
        return isUcaasMode();
    }

    public static boolean isUcaasEnabled() {
        return isUcaasMode();
    }

    public static boolean isUCaaSEnabled() {
        return isUcaasMode();
    }

    public static boolean isOttDeployment() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.getDeploymentType() != null
                && config.getDeploymentType().toLowerCase(Locale.US).startsWith("ott");
    }

    public static boolean isUcaasSelfActivationEnabled() {
        return PreferenceUtil.getGlobalBoolean("UCAAS_SELF_ACTIVATION_ENABLED", isUcaasMode());
    }

    public static boolean isSelfActivationEnabled() {
        return isUcaasSelfActivationEnabled();
    }

    public static boolean isSelfActivationSupported() {
        return isUcaasMode();
    }

    public static boolean isUmsDisabledInMlMode() {
        return isMlMode() && !isMessageGatewayValid();
    }

    public static boolean isMessageGatewayValid() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isMessageGatewayEnabled() && config.getMessageGateway() != null;
    }

    public static boolean isPresenceEnabled() {
        return PreferenceUtil.getUserBoolean("PRESENCE_ENABLED", true) && isMessageGatewayValid();
    }

    public static void setPresenceEnabled(boolean enabled) {
        PreferenceUtil.setUserBoolean("PRESENCE_ENABLED", enabled);
    }

    public static boolean isPresenceComponentPresent() {
        return isFullMode() && isMessageGatewayValid();
    }

    public static boolean isPresenceAvailable() {
        return isScfEnabled() && PreferenceUtil.getUserBoolean("PRESENCE_ENABLED", true);
    }

    public static boolean isPresenceFeatureEnabled() {
        return isPresenceEnabled() && isPresenceComponentPresent();
    }

    public static boolean isPresenceHidden() {
        return !isPresenceAvailable();
    }

    public static boolean useScfPresence() {
        ConfigDetailsBean config = getConfigDetails();
        return isScfEnabled() && config != null && config.isScfPresenceEnabled();
    }

    public static boolean isScfEnabled() {
        return PreferenceUtil.getInstance().isScfConfigured();
    }

    public static boolean isScfSessionActive() {
        return isScfEnabled() && !TextUtils.isEmpty(getStoredValue());
    }

    public static boolean isAlertMeFirstAvailable() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && Boolean.TRUE.equals(config.isAlertMeFirstEnabled());
    }

    public static boolean isAlertingEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isSingleAlertEnabled();
    }

    public static boolean isPersonalAssistantEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isPersonalAssistantEnabled();
    }

    public static boolean isAutoConfigureAnywhere() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isAutoConfigureAnywhereEnabled();
    }

    public static boolean isVoipOptionsEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallVoipEnabled() && !config.isOnlyVoIPCallingModeSupported();
    }

    public static boolean isVoipEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallVoipEnabled();
    }

    public static boolean isDualPersonaEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && Boolean.TRUE.equals(config.isDualPersonaEnabled());
    }

    public static boolean isCallOptionAvailable() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && (config.isCallBackEnabled() || config.isCallThroughEnabled()
                || config.isCallVoipEnabled());
    }

    public static boolean isCallingAvailable(Context context) {
        return isCallOptionAvailable() && !isNativeCallingUnavailable();
    }

    public static boolean isNativeCallingUnavailable() {
        return !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isRoomsEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isRoomsEnabled();
    }

    public static boolean isMeetingsEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isMyRoomEnabled();
    }

    public static boolean isRoomJoinOnly() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isMyRoomEnabled() && !config.isMyRoomShowEnabled();
    }

    public static boolean isCallRoomRestricted() {
        return !isMeetingsEnabled();
    }

    public static boolean canJoinRoom(String jid) {
        return isPresenceHidden() || TextUtils.equals(jid, HttpManager.getInstance().getUsername());
    }

    public static boolean isChatEnabled() {
        return isMessageGatewayValid() && !isMlMode();
    }

    public static boolean isMessagingEnabled() {
        return isChatEnabled();
    }

    public static boolean isSmsSupported() {
        return hasSmsDomain();
    }

    public static boolean hasSmsDomain() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && !TextUtils.isEmpty(config.getSmsDomain());
    }

    public static String getSmsDomainWithAt() {
        ConfigDetailsBean config = getConfigDetails();
        return config == null || TextUtils.isEmpty(config.getSmsDomain()) ? "" : "@" + config.getSmsDomain();
    }

    public static boolean isPersonalContactsEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && Boolean.TRUE.equals(config.getPersonalSourceEnabled());
    }

    public static boolean isRestrictedUser() {
        return isLimitedMode() && !isMessageGatewayValid();
    }

    public static boolean isGroupManagementEnabled() {
        return isFullMode();
    }

    public static boolean isHubSupported() {
        return HubManager.getInstance().isConfigUCOneHubEnabled();
    }

    public static boolean isUpdatePasswordEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isUpdatePasswordEnabled();
    }

    public static boolean isBasicCallHistory() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && Boolean.TRUE.equals(config.isBasicCallHistoryEnabled());
    }

    public static boolean isEnhancedCallHistory() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && Boolean.TRUE.equals(config.isEnhancedCallHistoryEnabled());
    }

    public static boolean isCallHistoryEnabled() {
        return isBasicCallHistory() || isEnhancedCallHistory();
    }

    public static boolean isCallHistoryAvailable() {
        return isCallHistoryEnabled() && LicenseFeatures.getInstance().hasBasicCallLogs();
    }

    public static boolean isAdvancedCallLayout() {
        return isEnhancedCallHistory();
    }

    public static boolean isVoiceMailDisabled() {
        return !LicenseFeatures.getInstance().hasVoiceMessaging();
    }

    public static boolean isVoicemailCallAvailable() {
        return !isVoiceMailDisabled() && isCallOptionAvailable();
    }

    public static boolean isCallFromEnabled() {
        return PreferenceUtil.getUserBoolean("CALL_FROM_ENABLED", false);
    }

    public static boolean isCallFromRequired() {
        return isDualPersonaEnabled();
    }

    public static boolean isLaunchCallFrom() {
        return isCallFromEnabled() || isCallFromRequired();
    }

    public static boolean isXsiSignedIn() {
        return PreferenceUtil.getUserInt("LOGIN_STATUS", -1) == 100;
    }

    public static boolean isCallControlNotificationEnabled() {
        return PreferenceUtil.getUserBoolean("call_control_notification", false);
    }

    public static boolean isCallControlWidgetEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isXSIWidgetEnabled();
    }

    public static boolean isCallNotificationShown() {
        return isCallControlNotificationEnabled();
    }

    public static boolean isPersonaNotificationShown() {
        return isDualPersonaEnabled() && isCallControlNotificationEnabled();
    }

    public static boolean isCallBarEnabled() {
        return !isTabletLandscape();
    }

    public static boolean isSliderMenuEnabled() {
        return !isTwoPaneLayout();
    }

    public static boolean isExtendedLoginEnabled() {
        return PreferenceUtil.getGlobalBoolean("EXTENDED_LOGIN", false);
    }

    public static boolean isAutoLoginEnabled() {
        return PreferenceUtil.getGlobalBoolean("autoLogin", false);
    }

    public static boolean isServiceAvailable(String userId) {
        return !TextUtils.isEmpty(userId) && isMeetingsEnabled();
    }

    public static boolean isApiLevelAtLeast11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isArcDevice() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    public static boolean isVideoClientInstalled() {
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage("com.cisco.webex.meetings");
        return intent != null;
    }

    public static boolean isUpdateRequired() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && compareVersions(getAppVersion(), config.getMandatoryAppVersion()) < 0;
    }

    public static boolean hasPendingUpdate() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isAutomaticUpdateEnabled()
                && compareVersions(getAppVersion(), config.getRecommendedAppVersion()) < 0;
    }

    private static int compareVersions(String current, String required) {
        if (TextUtils.isEmpty(current) || TextUtils.isEmpty(required)) {
            return 0;
        }
        String[] a = current.split("\\.");
        String[] b = required.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseIntOrDefault(a[i].replaceAll("\\D", ""), 0) : 0;
            int y = i < b.length ? parseIntOrDefault(b[i].replaceAll("\\D", ""), 0) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean isAlwaysFinishActivitiesEnabled(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isNetworkConnected() {
        return ConnectivityHelper.getInstance().isNetworkConnected(appContext);
    }

    // ---- layout

    public static boolean isTabletLayout() {
        return appContext.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isTabletLandscape() {
        return isTabletLayout() && appContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTwoPaneLayout() {
        return isTabletLandscape();
    }

    public static boolean isPhoneOnlyTablet() {
        return isTabletLayout() && !appContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean useDefaultNavIcon() {
        return !isTwoPaneLayout();
    }

    public static boolean toggleDarkMode() {
        int mode = appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkModeMismatch() {
        return toggleDarkMode() != PreferenceUtil.getGlobalBoolean("DARK_MODE", false);
    }

    // ---- configuration values

    public static String getDomain() {
        ConfigDetailsBean config = getConfigDetails();
        if (config != null && !TextUtils.isEmpty(config.getDomainName())) {
            return config.getDomainName();
        }
        String user = HttpManager.getInstance().getUsername();
        return user != null && user.contains("@") ? user.substring(user.indexOf('@') + 1) : user;
    }

    public static boolean isCurrentDomain(String address) {
        String domain = getDomain();
        return address != null && domain != null && address.toLowerCase(Locale.US).endsWith("@" + domain.toLowerCase(Locale.US));
    }

    public static boolean isCompanyAddress(String address) {
        return isCurrentDomain(address);
    }

    public static int getMinSize() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.getMinSize() > 0 ? config.getMinSize() : 2;
    }

    public static String getConferencePauseString() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.getConferencePause() != null ? config.getConferencePause() : ",";
    }

    public static String getAnywherePortalNumber() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null ? config.getBroadWorksAnywherePortalPhoneNumber() : null;
    }

    public static String getVoipLabel() {
        return appContext.getString(R.string.use_voip);
    }

    public static String getOutgoingCallOptionLabel() {
        int option = EmergencyLocationPrefs.getOutgoingCallOption();
        return option == 4 ? getVoipLabel() : option == 1 || option == 2 ? appContext.getString(R.string.call_back) : null;
    }

    public static void setOutgoingCallOption2(int callingMode) {
        CallSettings.getInstance().setOutgoingCallOption(callingMode);
    }

    public static void setDialingOption(int dialingOption) {
        PreferenceUtil.setUserInt("DIALING_OPTION", dialingOption);
    }

    public static String getCountryCallingCode(Context context) {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())
                ? tm.getSimCountryIso().toUpperCase(Locale.US) : Locale.getDefault().getCountry();
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
        return code > 0 ? "+" + code : "";
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguage() {
        return getCurrentLanguage();
    }

    public static String getAppVersion() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName() {
        return appContext.getString(R.string.app_name);
    }

    public static String getUserAgent() {
        return getAppName() + "/" + getAppVersion() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static String getClientInfo() {
        return getAppName() + " " + getAppVersion() + ", Android " + Build.VERSION.RELEASE + ", "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getConfigFileName() {
        return "config.xml";
    }

    public static String getLookupPath() {
        return "/directories/Enterprise";
    }

    public static String formatXsiRoot(String xsiRoot) {
        if (TextUtils.isEmpty(xsiRoot)) {
            return xsiRoot;
        }
        return xsiRoot.endsWith("/") ? xsiRoot : xsiRoot + "/";
    }

    public static String formatXsiActionPath(String actionPath) {
        if (TextUtils.isEmpty(actionPath)) {
            return actionPath;
        }
        String path = actionPath.startsWith("/") ? actionPath.substring(1) : actionPath;
        return path.endsWith("/") ? path : path + "/";
    }

    /** The XSI actions path without its version ("/com.belrito.xsi-actions/"), which its caller follows with "v2.0/user/…". */
    public static String getXspVersion(String actionPath) {
        if (actionPath == null) {
            return null;
        }
        String path = actionPath.replaceFirst("v\\d+(\\.\\d+)*/?$", "");
        return (path.startsWith("/") ? "" : "/") + path + (path.endsWith("/") ? "" : "/");
    }

    public static HttpLoggingInterceptor.Level getHttpLogLevel() {
        return PreferenceUtil.getGlobalBoolean("DEBUG_LOGGING", false) ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.BASIC;
    }

    public static OkHttpClient.Builder createHttpClientBuilder(HttpLoggingInterceptor logging) {
        return new OkHttpClient.Builder()
                .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .addInterceptor(logging);
    }

    public static OkHttpClient.Builder newHttpClientBuilder(HttpLoggingInterceptor logging) {
        return createHttpClientBuilder(logging);
    }

    public static boolean getBooleanResource(Context context, int resId, boolean defaultValue) {
        try {
            return context.getResources().getBoolean(resId);
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    public static String getStringResource(Context context, int resId, String defaultValue) {
        try {
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    public static void loadDynamicBranding() {
        DynamicBranding.applyBranding(appContext);
    }

    public static void applyBranding(DynamicBrandingResponse response) {
        DynamicBranding.setBrandingResponse(response);
        DynamicBranding.applyBranding(appContext);
    }

    public static void applyContactSortSettings() {
        PreferenceUtil.setUserBoolean("displayFirstNameFirst", displayFirstNameFirst);
        PreferenceUtil.setUserBoolean("sortByFirstName", sortByFirstName);
    }

    public static List<LoginInfo> loadPreLoginMenu(PreLoginActivity activity) {
        // the UCaaS regions the build offers, one "name|UCaaS server|domain" an item; the manual one takes the typed server
        List<LoginInfo> items = new ArrayList<>();
        for (String entry : activity.getResources().getStringArray(R.array.preLoginMenu)) {
            String[] parts = (entry + "||").split("\\|", -1);
            LoginInfo info = new LoginInfo();
            info.setUser(parts[0]);
            info.setPassword(parts[1]);
            info.setDomain(parts[2]);
            info.setSaved(parts[0].equalsIgnoreCase(activity.getString(R.string.region_manual)));
            items.add(info);
        }
        return items;
    }

    // ---- numbers and parsing

    public static boolean isPhoneNumber(String value) {
        if (TextUtils.isEmpty(value) || value.contains("@")) {
            return false;
        }
        return stripPhoneSeparators(value).matches("\\+?[0-9*#,;pPwW]+");
    }

    public static String stripPhoneSeparators(String number) {
        return number == null ? null : number.replaceAll("[\\s\\-().]", "");
    }

    public static String formatSearchNumber(String number) {
        String stripped = stripPhoneSeparators(number);
        return stripped != null && stripped.startsWith("+") ? stripped.substring(1) : stripped;
    }

    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String formatted = android.telephony.PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        return parseIntOrDefault(value, defaultValue);
    }

    public static long parseLongOrMaxValue(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    public static long parseDays(String days) {
        return parseLongOrMaxValue(days);
    }

    public static long generateUniqueId() {
        return uniqueId.incrementAndGet();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String encodeUtf8(String value) {
        return urlEncode(value);
    }

    public static String unescapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String readLicenseText() {
        try (InputStream in = appContext.getResources().openRawResource(R.raw.license)) {
            return new String(readAllBytes(in), "UTF-8");
        } catch (IOException | Resources.NotFoundException e) {
            Logger2.logException(TAG, "readLicenseText", e);
            return "";
        }
    }

    // ---- dates

    public static CharSequence formatDateTime(Long time) {
        return formatDateTime(time == null ? 0 : time.longValue());
    }

    public static CharSequence formatDateTime(long time) {
        if (DateUtils.isToday(time)) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
        }
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
    }

    public static String formatCallDetailDate(Long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(time == null ? 0 : time));
    }

    // ---- names

    public static String joinName(String first, String last) {
        return combineNames(first, last);
    }

    public static String combineNames(String first, String last) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            sb.append(first.trim());
        }
        if (!TextUtils.isEmpty(last)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(last.trim());
        }
        return sb.toString();
    }

    public static String buildFullName(String first, String last) {
        return displayFirstNameFirst ? combineNames(first, last) : combineNames(last, first);
    }

    /** Full name in the user's order; the nickname stands in when no name is known. */
    public static String formatFullName(String displayName, String first, String last, String nickname,
                                        boolean lastFirst) {
        String name = lastFirst || !displayFirstNameFirst ? combineNames(last, first) : combineNames(first, last);
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(displayName) ? displayName : nickname;
        }
        return name;
    }

    public static boolean isNonLatinName(String first, String last) {
        String name = combineNames(first, last);
        for (int i = 0; i < name.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(name.charAt(i));
            if (Character.isLetter(name.charAt(i)) && block != Character.UnicodeBlock.BASIC_LATIN
                    && block != Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                    && block != Character.UnicodeBlock.LATIN_EXTENDED_A
                    && block != Character.UnicodeBlock.LATIN_EXTENDED_B) {
                return true;
            }
        }
        return false;
    }

    public static String getInitialsForNames(String first, String last) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            sb.appendCodePoint(first.trim().codePointAt(0));
        }
        if (!TextUtils.isEmpty(last)) {
            sb.appendCodePoint(last.trim().codePointAt(0));
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    /** Initials of a name: of its first and last words; a short text (already initials) stays as it is. */
    public static String getInitials(String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        if (words.length == 1 && words[0].length() <= 2) {
            return words[0].toUpperCase(Locale.getDefault());
        }
        return getInitialsForNames(words[0], words.length > 1 ? words[words.length - 1] : null);
    }

    public static String getAlphabetSection(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        char c = Character.toUpperCase(name.trim().charAt(0));
        return Character.isLetter(c) ? String.valueOf(c) : "#";
    }

    public static String getDisplayName(Contact2 contact) {
        return getDisplayName(contact, false);
    }

    public static String getDisplayName(Contact2 contact, boolean lastFirst) {
        if (contact == null) {
            return null;
        }
        String name = formatFullName(contact.getDisplayName(), contact.getFirstname(), contact.getLastname(),
                null, lastFirst);
        return TextUtils.isEmpty(name) ? contact.getPrimaryNumber() : name;
    }

    public static String formatDbContactName(Contact2 contact, boolean lastFirst) {
        return getDisplayName(contact, lastFirst);
    }

    public static String getDbDefaultDisplayName(Contact2 contact) {
        String name = getDisplayName(contact, false);
        return TextUtils.isEmpty(name) ? contact.getUserId() : name;
    }

    public static String getDbContactDisplayName(Contact2 contact) {
        return getDbDefaultDisplayName(contact);
    }

    public static String getFullName(Contact2 contact) {
        return combineNames(contact.getFirstname(), contact.getLastname());
    }

    public static String getLowercaseName(Contact2 contact) {
        String name = sortByFirstName ? combineNames(contact.getFirstname(), contact.getLastname())
                : combineNames(contact.getLastname(), contact.getFirstname());
        if (TextUtils.isEmpty(name)) {
            name = contact.getDisplayName();
        }
        return name == null ? "" : name.toLowerCase(Locale.getDefault());
    }

    public static String getParticipantName(com.belrito.android.umslibrary.model.MUCParticipant participant) {
        String name = combineNames(participant.getFirstName(), participant.getLastName());
        return (TextUtils.isEmpty(name) ? participant.getNickname() : name).toLowerCase(Locale.getDefault());
    }

    public static String getContactLabel(Contact2 contact, boolean withNumber) {
        String name = getDbDefaultDisplayName(contact);
        String number = getPrimaryValue(contact);
        return withNumber && !TextUtils.isEmpty(number) && !number.equals(name) ? name + " (" + number + ")" : name;
    }

    public static String getDefaultDisplayName(DirectoryEntry entry) {
        if (entry == null) {
            return "";
        }
        String name = formatFullName(entry.getDisplayName(), entry.getFirstName(), entry.getLastName(), null, false);
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(entry.getNumber()) ? entry.getNumber() : entry.getImpId();
        }
        return name;
    }

    public static String getDisplayNameOrUnknown(DirectoryEntry entry) {
        String name = getDefaultDisplayName(entry);
        return TextUtils.isEmpty(name) ? appContext.getString(R.string.unknown_caller) : name;
    }

    public static String getCallerDisplayName(String name) {
        return TextUtils.isEmpty(name) ? appContext.getString(R.string.unknown_caller) : name;
    }

    public static String getNameForNumber(String number) {
        Contact2 contact = findContactByNumber(number);
        return contact != null ? getDbDefaultDisplayName(contact) : number;
    }

    public static String getPhoneDisplayValue(DirectoryEntry entry) {
        if (!TextUtils.isEmpty(entry.getNumber())) {
            return entry.getNumber();
        }
        if (!TextUtils.isEmpty(entry.getMobile())) {
            return entry.getMobile();
        }
        return !TextUtils.isEmpty(entry.getExtension()) ? entry.getExtension() : entry.getPersonalNumber();
    }

    // ---- contacts

    private static DatabaseManager getDatabase() {
        return getApp().getDatabase();
    }

    /** The number of the given type (2 work, 8 mobile, 0 any), the default one first if asked. */
    public static String findNumber(Contact2 contact, int type, boolean preferDefault) {
        List<ContactNumber> numbers = contact.getContactNumberList();
        if (numbers == null) {
            return null;
        }
        String found = null;
        for (ContactNumber number : numbers) {
            if (type == 0 || (number.getType() != null && number.getType() == type)) {
                if (preferDefault && Boolean.TRUE.equals(number.getIsDefault())) {
                    return number.getAddress();
                }
                if (found == null) {
                    found = number.getAddress();
                }
            }
        }
        return found;
    }

    public static String getValueByType(Contact2 contact, int type, boolean preferDefault) {
        return findNumber(contact, type, preferDefault);
    }

    public static String getPrimaryValue(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        if (!TextUtils.isEmpty(contact.getPrimaryNumber())) {
            return contact.getPrimaryNumber();
        }
        String number = findNumber(contact, 0, true);
        return number != null ? number : contact.getResolvedImpId();
    }

    public static String getPreferredAddress(Contact2 contact) {
        String number = findNumber(contact, 2, true);
        if (number == null) {
            number = findNumber(contact, 8, true);
        }
        return number != null ? number : contact.getResolvedImpId();
    }

    public static SubscriberDetails findContact(String userId, String email) {
        DatabaseManager db = getDatabase();
        if (db == null) {
            return null;
        }
        SubscriberDetails details = userId != null ? db.findSubscriberByUserId(userId) : null;
        return details != null || email == null ? details : db.findSubscriber(email);
    }

    public static SubscriberDetails findSubscriberDetails(String impId, String userId) {
        DatabaseManager db = getDatabase();
        return db == null ? null : db.findSubscriberByImpOrUser(impId, userId);
    }

    public static SubscriberDetails findContactByIdentifier(String impId, String userId) {
        return findSubscriberDetails(impId, userId);
    }

    private static Contact2 findContactByNumber(String number) {
        DatabaseManager db = getDatabase();
        return db == null || number == null ? null : db.findContactByNumber(number);
    }

    /** Fills the name and IM address of a directory entry from the stored contact. */
    public static void fillMissingContactInfo(DirectoryEntry entry) {
        if (entry == null) {
            return;
        }
        Contact2 contact = ContactsManager.getInstance().findContactById(entry.getImpId());
        if (contact == null) {
            contact = findContactByNumber(getPhoneDisplayValue(entry));
        }
        if (contact == null) {
            return;
        }
        if (TextUtils.isEmpty(entry.getFirstName()) && TextUtils.isEmpty(entry.getLastName())) {
            entry.setFirstName(contact.getFirstname());
            entry.setLastName(contact.getLastname());
        }
        if (TextUtils.isEmpty(entry.getDisplayName())) {
            entry.setDisplayName(getDbDefaultDisplayName(contact));
        }
        if (TextUtils.isEmpty(entry.getImpId())) {
            entry.setImpId(contact.getResolvedImpId());
        }
    }

    public static void setCurrentEntry(DirectoryEntry entry) {
        currentEntry = entry;
    }

    public static String getPresenceText(DirectoryEntry entry) {
        PresenceBean presence = PresenceManager2.getInstance().getPresenceByJid(entry.getImpId());
        return presence != null ? getPresenceText(presence.getShowValue()) : "";
    }

    public static String getPresenceText(String show) {
        return capitalize(show);
    }

    public static PresenceBean createOfflinePresence(PresenceBean presence) {
        return new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
    }

    public static Bitmap loadContactPhoto(String userId) {
        File file = new File(StoragePaths.getStorageDirectory(appContext), "avatars/" + userId);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    // ---- messages

    public static boolean isOwnMessage(MessageBean message) {
        String self = HttpManager.getInstance().getUsername();
        return self != null && message.getFrom() != null
                && message.getFrom().toLowerCase(Locale.US).startsWith(self.toLowerCase(Locale.US));
    }

    public static boolean isOutgoing(MessageBean message) {
        return isOwnMessage(message);
    }

    public static MessageBean createMessageBean(String address, String name) {
        long now = System.currentTimeMillis();
        String self = HttpManager.getInstance().getUsername();
        return new MessageBean(UUID.randomUUID().toString(), self, address, address, "", null, null, "chat",
                0, true, name, address, now, now);
    }

    // ---- progress and alert dialogs

    public static void showProgressDialog(Context context, String message) {
        hideProgressDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Logger2.logException(TAG, "hideProgressDialog", e);
            }
        }
    }

    public static void dismissProgressDialog() {
        hideProgressDialog();
    }

    public static void showProgress(Context context, String message) {
        showProgressDialog(context, message);
    }

    public static void hideProgress() {
        hideProgressDialog();
    }

    public static Dialog showAlertDialog(Activity activity, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener listener) {
        return showAlertDialogWithNeutral(activity, title, message, positive, negative, null, listener);
    }

    public static Dialog showAlertDialog(Activity activity, String title, String message, String positive,
                                         String negative) {
        return showAlertDialog(activity, title, message, positive, negative, null);
    }

    public static Dialog showAlertDialogWithNeutral(Activity activity, String title, String message,
                                                    String positive, String negative, String neutral,
                                                    DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, listener);
        }
        AlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void showPasswordExpiryMessage(Activity activity, long days) {
        String format = activity.getString(days == 1 ? R.string.password_expires_in_day : R.string.password_expires_in_days);
        showAlertDialog(activity, activity.getString(R.string.update_password), String.format(format, days),
                activity.getString(R.string.ok), null, null);
    }

    public static void showTokenExpiryMessage(Activity activity, int messageIndex) {
        // the index is the whole days left before the sign-in token expires
        int days = Math.max(messageIndex, 0) + 1;
        String format = activity.getString(days == 1 ? R.string.error_password_expired_in_day
                : R.string.error_password_expired_in_days);
        showAlertDialog(activity, activity.getString(R.string.error), Html.fromHtml(String.format(format, days),
                Html.FROM_HTML_MODE_LEGACY).toString(), activity.getString(R.string.ok), null, null);
    }

    // ---- menus and input

    public static void registerContextMenu(Fragment fragment, View view) {
        fragment.registerForContextMenu(view);
        view.showContextMenu();
    }

    public static TextView.OnEditorActionListener createSendOnEnterListener(EditText editText) {
        return (v, actionId, event) -> {
            boolean enter = actionId == EditorInfo.IME_ACTION_SEND || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
            if (enter) {
                View send = editText.getRootView().findViewById(R.id.sendMessage);
                if (send != null) {
                    send.performClick();
                }
            }
            return enter;
        };
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getAppName(), text));
        Toast.makeText(context, R.string.content_copied, Toast.LENGTH_SHORT).show();
    }

    public static void setupDialPad(FragmentActivity activity, View view) {
        if (view == null) {
            return;
        }
        View dialpad = view.findViewById(R.id.dialPad);
        if (dialpad != null) {
            dialpad.setVisibility(getConfigDetails() != null && !getConfigDetails().isDialpadDisplayEnabled()
                    ? View.GONE : View.VISIBLE);
        }
    }

    /** Opens the fragment's context menu of the ways to call (its onCreateContextMenu fills it). */
    public static void showCallOptions(Fragment fragment, View anchor) {
        registerContextMenu(fragment, anchor);
    }

    /** The dialing context menu; the view carries the dialing details (R.id.data) to the picked item. */
    public static void showDialingMenu(Fragment fragment, View anchor, Bundle dialingInfo) {
        anchor.setTag(R.id.data, dialingInfo);
        registerContextMenu(fragment, anchor);
    }

    public static void showMediaMenu(Fragment fragment, View anchor) {
        registerContextMenu(fragment, anchor);
    }

    // ---- intents and URLs

    public static boolean startActivitySafely(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger2.logException(TAG, "startActivitySafely", e);
            return false;
        }
    }

    public static void startActivityOrToast(Intent intent, Context context) {
        if (!startActivitySafely(intent)) {
            Logger2.logError(TAG, "No activity for " + intent);
        }
    }

    public static void launchIntent(Intent intent) {
        startActivityOrToast(intent, appContext);
    }

    public static void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            url = "https://" + url;
        }
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openMeetingLink(Uri uri) {
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void openHelpUrl() {
        openUrl(appContext.getString(R.string.helpURL));
    }

    /** The help page the operator's config names, else the app's own. */
    public static String getHelpUrl() {
        CallController calls = CallController.getInstance();
        String configured = calls == null ? null : calls.getUCConfiguration().getHelpUrl();
        return TextUtils.isEmpty(configured) ? appContext.getString(R.string.helpURL) : configured;
    }

    public static void openHelpPage() {
        openUrl(getHelpUrl());
    }

    public static void sendEmail(Context context, String address) {
        sendEmail(context, null, null, address, null);
    }

    public static void sendEmail(Context context, String subject, String body, String address, File attachment) {
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:" + (address == null ? "" : address)));
        } else {
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", attachment));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (address != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            }
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startActivityOrToast(Intent.createChooser(intent, subject), context);
    }

    /** Mails the app's logs zipped (to the address given, or the user's pick). */
    public static void sendZipEmail(Context context, String subject, String body, String address, File zip) {
        if (zip == null) {
            zip = new File(context.getCacheDir(), "logs.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                File[] logs = new File(getLogsDirectory()).listFiles();
                for (File log : logs == null ? new File[0] : logs) {
                    out.putNextEntry(new ZipEntry(log.getName()));
                    try (InputStream in = new FileInputStream(log)) {
                        out.write(readAllBytes(in));
                    }
                    out.closeEntry();
                }
            } catch (IOException e) {
                Logger2.logException(TAG, "sendZipEmail", e);
                zip = null;
            }
        }
        sendEmail(context, subject, body, address, zip);
    }

    public static Observable<String> fetchHubLoginToken(Fragment fragment, Context context, LinkBean.Link link,
                                                        WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Observable.fromCallable(() -> {
            String token = HubManager.getInstance().getToken(true);
            Request request = new Request.Builder().url(url)
                    .header("User-Agent", getUserAgent())
                    .header("Authorization", "Bearer " + (token == null ? "" : token)).build();
            try (Response response = createHttpClientBuilder(HttpManager.getInstance().getHttpClient()).build()
                    .newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP " + response.code());
                }
                return response.body().string();
            }
        });
    }

    public static void cacheWebView(WebView webView, String url) {
        HubManager.getInstance().cacheWebView(webView, url);
    }

    public static WebView getCachedWebView(String url) {
        return HubManager.getInstance().getCachedWebView(url);
    }

    public static void cacheSecondaryWebView(WebView webView, String url) {
        secondaryWebView = webView;
        secondaryWebViewUrl = url;
    }

    public static WebView getSecondaryCachedWebView(String url) {
        return url != null && url.equals(secondaryWebViewUrl) ? secondaryWebView : null;
    }

    public static void setLaunchActivityEnabled(Context context, boolean enabled) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null || launcher.getComponent() == null) {
            return;
        }
        context.getPackageManager().setComponentEnabledSetting(launcher.getComponent(),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void updateSchemaLaunch(Context context, boolean enabled) {
        ComponentName schema = new ComponentName(context, context.getPackageName() + ".SchemaLaunchActivity");
        try {
            context.getPackageManager().setComponentEnabledSetting(schema,
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            Logger2.logException(TAG, "updateSchemaLaunch", e);
        }
    }

    // ---- notifications and widgets

    public static void startNotificationService(Context context, String action) {
        Intent intent = new Intent(context, ForegroundNotificationService.class);
        intent.setAction(action);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void sendNotificationAction(Context context, String action) {
        if (isCallControlNotificationEnabled() || "notification_signout".equals(action)) {
            startNotificationService(context, action);
        }
    }

    public static void updateNotification(Context context, String action) {
        sendNotificationAction(context, action);
    }

    public static void updateCallControlNotification(Context context, String action) {
        sendNotificationAction(context, action);
    }

    /** Sends the widgets of the given provider the request type (1 sign in, 2 sign out) to redraw. */
    public static void updateWidgets(int requestType, Class<?> provider) {
        Intent intent = new Intent(appContext, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(appContext)
                .getAppWidgetIds(new ComponentName(appContext, provider)));
        intent.putExtra("connect.app_id", appContext.getPackageName());
        intent.putExtra("connect.widget.REQUEST_TYPE", requestType);
        appContext.sendBroadcast(intent, widgetPermission);
    }

    public static void updateWidget(int requestType, Class<?> provider) {
        updateWidgets(requestType, provider);
    }

    public static void playNotificationSound(int rawRes) {
        playSound(rawRes);
    }

    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(appContext, rawRes);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    // ---- drawables and colours

    public static String getHexColor(int colorRes) {
        return String.format("#%06X", 0xFFFFFF & DynamicBranding.getColor(appContext, colorRes));
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableRes);
        if (drawable != null) {
            drawable = drawable.mutate();
            tintDrawable(drawable, colorRes);
        }
        return drawable;
    }

    public static Drawable getWrappedTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, DynamicBranding.getColor(appContext, colorRes));
        return drawable;
    }

    public static void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable != null) {
            drawable.setColorFilter(DynamicBranding.getColor(appContext, colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    /** Tints the drawable resource itself (its shared state: every later use of it is tinted). */
    public static void tintDrawable(int drawableRes, int colorRes) {
        tintDrawable(ContextCompat.getDrawable(appContext, drawableRes), colorRes);
    }

    public static void tintImage(ImageView imageView, int colorRes) {
        if (imageView != null) {
            imageView.setColorFilter(DynamicBranding.getColor(appContext, colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setImageTint(ImageView imageView, int colorRes) {
        tintImage(imageView, colorRes);
    }

    public static StateListDrawable createPressedStateDrawable(Resources resources, int drawableRes, int color,
                                                               int pressedColor) {
        Drawable normal = ResourcesCompatHolder.get(resources, drawableRes);
        Drawable pressed = ResourcesCompatHolder.get(resources, drawableRes);
        normal.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pressed.setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    private static class ResourcesCompatHolder {
        static Drawable get(Resources resources, int id) {
            return androidx.core.content.res.ResourcesCompat.getDrawable(resources, id, null).mutate();
        }
    }

    public static Bitmap resourceToBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return drawable == null ? null : drawableToBitmapFallback(context, drawable);
    }

    public static Bitmap drawableToBitmapFallback(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap makeCircular(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    // ---- files

    public static void createDirectory(String parent, String child) {
        File dir = new File(parent, child);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger2.logError(TAG, "Unable to create " + dir);
        }
    }

    public static String getLogsDirectory() {
        File dir = new File(appContext.getFilesDir(), "logs");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static File getVoicemailDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "voicemail");
        dir.mkdirs();
        return dir;
    }

    /** Cache file of a voicemail; the media type picks the extension (1 video, else audio). */
    public static String getVoicemailFilePath(Context context, String voicemailId, int mediaType) {
        String mime = mediaTypeByFile.get(voicemailId);
        String ext = mime != null && mime.contains("/") ? mime.substring(mime.indexOf('/') + 1)
                : (mediaType == 1 ? "mp4" : "wav");
        return new File(getVoicemailDirectory(context), voicemailId + "." + ext).getAbsolutePath();
    }

    public static void deleteVoicemail(Context context, String voicemailId) {
        File[] files = getVoicemailDirectory(context).listFiles((dir, name) -> name.startsWith(voicemailId + "."));
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        mediaTypeByFile.remove(voicemailId);
    }

    public static void clearVoicemailCache(Context context) {
        deleteRecursively(getVoicemailDirectory(context));
        mediaTypeByFile.clear();
    }

    private static File contactStorageFile() {
        return new File(appContext.getFilesDir(), "contact_storage.xml");
    }

    public static void saveContactStorage(byte[] xml) {
        try (FileOutputStream out = new FileOutputStream(contactStorageFile())) {
            out.write(xml);
        } catch (IOException e) {
            Logger2.logException(TAG, "saveContactStorage", e);
        }
    }

    public static byte[] loadContactStorage() {
        File file = contactStorageFile();
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAllBytes(in);
        } catch (IOException e) {
            Logger2.logException(TAG, "loadContactStorage", e);
            return null;
        }
    }

    public static void finishLogout(Context context, boolean showLogin) {
        hideProgressDialog();
        if (showLogin) {
            Intent intent = new Intent(context, PreLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
