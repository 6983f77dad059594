/*
 * Keeps one shared hub client that holds the configuration bean, gets a hub login token in
 * exchange for an XSP token, and posts at most one heartbeat per calendar day. loadConfig stores
 * the bean through setConfigDetails and then calls checkAndRequestHeartbeat. If no token is held
 * or the stored one has expired, authenticateHubUser calls retrieveHubToken and storeToken before
 * sendHeartbeat runs. Both network calls first rebuild the shared restInterface through
 * setupRetrofit and run on a two-thread executor. The token result is handed back on the main
 * thread. The class also keeps a one-entry WebView cache, builds metrics query strings and reports
 * the app's branding to the hub.
 */
package org.belrito.iris.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.collection.LruCache;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.http.DigestAuthenticator;
import com.belrito.android.umslibrary.http.UserAgentInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.google.gson.GsonBuilder;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.Branding;
import org.belrito.iris.datamodel.HubLogin;
import org.belrito.iris.datamodel.LoginConfig;
import org.belrito.iris.datamodel.SessionToken;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HubManager {
    private static final String TAG = "HubManager";
    /**
     * Lazily created by getInstance and dropped by reset, so every field below lives only as long
     * as this one object.
     */
    private static HubManager instance;
    private ConfigDetailsBean configDetails;
    private ConfigDetailsBean.HubConfigDetail hubConfigDetail;
    /**
     * Last token received, kept in memory even when its max age is -1 and it is not persisted;
     * getToken falls back to it only when nothing is stored in preferences.
     */
    private SessionToken hubToken;
    /**
     * String form of the login token that mirrors the HUB_TOKEN preference, filled from
     * preferences when empty and cleared by storeToken when max age is -1.
     */
    private String token;
    /**
     * WebView cache keyed by URL
     */
    private LruCache<String, WebView> webViewCache;
    /**
     * Replaced by every setupRetrofit call, so the token request and the heartbeat share this
     * field and each call points it at its own base URL just before use.
     */
    protected HubRestInterface restInterface;
    private ExecutorService executor;
    /**
     * Set before a heartbeat is queued and cleared in both the response and failure callbacks, so
     * at most one heartbeat request is outstanding at a time.
     */
    private boolean heartbeatInProgress;

    private HubManager() {}

    /**
     * Creates the two-thread pool on first use; the request runnables and the response-handling
     * runnables they queue both run on this same pool.
     */
    protected void ensureExecutor() {
        if (null == executor) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * Builds and sets up the retrofit object.
     */
    public void setupRetrofit(XsiCredentials request,String url) {
        // Retrofit rejects a base URL whose path does not end in a slash, so for example
        // ".../hub/login" becomes ".../hub/login/"; an empty or null URL is left unchanged.
        if(!TextUtils.isEmpty(url) && !url.endsWith("/")){
            url = url + "/";
        }

        // Setup the home URL as the base URL
        final DigestAuthenticator authenticator =
                new DigestAuthenticator(request.getUserId(), request.getPassword()); // UserId and Password
        // Builds from the shared client's builder, so the digest authenticator and user-agent
        // interceptor added here apply to hub calls as well as to that client's existing settings.
        OkHttpClient.Builder okBuilder = AppUtils.createHttpClientBuilder(HttpManager.getInstance().getHttpClient());
        okBuilder.authenticator(authenticator);

        okBuilder.interceptors().add(new UserAgentInterceptor(AppUtils.getUserAgent()));

        final OkHttpClient okClient = okBuilder.build();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .build();

        // Overwrites the previous interface; callers must call this before each request because
        // the base URL differs between the login and heartbeat endpoints.
        restInterface = retrofit.create(HubRestInterface.class);
    }

    /**
     * Lazy creation without locking; reset sets the instance back to null so that the next call
     * builds a fresh one with no config, token or cache.
     */
    public static HubManager getInstance() {
        if (instance == null) {
            instance = new HubManager();
        }

        return instance;
    }

    /**
     * Authenticate hub user
     */
    public void authenticateHubUser(final DisposableObserver<? super SessionToken> listener) {

        // Proceeds only when setConfigDetails has accepted an enabled config with a login URL;
        // otherwise the listener is never called.
        if (hubConfigDetail != null) {

            final Observable<SessionToken> hubTokenObservable =
                    XsiSessionManager.getInstance().observeHubToken()
                            .flatMap(
                                    new Function<String, Observable<SessionToken>>() {
                                        @Override
                                        public Observable<SessionToken> apply(final String xspToken) throws Exception {
                                            return fetchTokenObservable(xspToken);
                                        }

                                        private Observable<SessionToken> fetchTokenObservable(final String xspLoginToken) {

                                            Observable<SessionToken> tokenObservable = null;
                                            // An XSP token is only exchanged when it is non-empty,
                                            // and each emitted XSP token starts a new hub login
                                            // request through retrieveHubToken.
                                            if (!TextUtils.isEmpty(xspLoginToken)) {
                                                Logger2.logDebug(TAG, "Hub::log authenticateHubUser token received");
                                                tokenObservable = Observable
                                                        .create(
                                                                new ObservableOnSubscribe<SessionToken>() {
                                                                    @Override
                                                                    public void subscribe(ObservableEmitter<SessionToken> emitter)
                                                                            throws Exception {
                                                                        emitHubToken(xspLoginToken, emitter);
                                                                    }
                                                                });
                                            }

                                            return tokenObservable;
                                        }

                                        private void emitHubToken(final String xspLoginToken, ObservableEmitter<SessionToken> emitter)
                                                throws Exception {
                                            // Reads the login URL from configDetails, the first
                                            // bean stored, rather than from hubConfigDetail, which
                                            // later setConfigDetails calls may replace.
                                            retrieveHubToken(emitter, configDetails.getHubConfigDetail()
                                                            .getLoginUrl(),
                                                    xspLoginToken);
                                        }
                                    });

            // The HTTP work starts off the main thread, and both the success and error consumers
            // run on the main thread, so listener callbacks may touch UI state.
            hubTokenObservable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                    new Consumer<SessionToken>() {
                        @Override
                        public void accept(SessionToken sessionToken) throws Exception {
                            // Stores the token before notifying the listener, so code in onNext
                            // that calls getToken already sees the new value; the listener then
                            // gets onNext followed by onComplete.
                            storeToken(sessionToken);
                            if (listener != null) {
                                listener.onNext(sessionToken);
                                listener.onComplete();
                            }
                        }

                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // an unknown host means the hub could not be reached
                            throwable.printStackTrace();
                            String errorMessage;
                            // retrieveHubToken emits UnknownHostException for any non-2xx status,
                            // so a status of 500 produces the "not reachable" message, while a
                            // network failure or an empty token produces the "authentication
                            // failed" message.
                            if (throwable instanceof java.net.UnknownHostException) {
                                errorMessage = String.format(AppUtils.getAppContext()
                                                .getString(R.string.hub_not_reachable_error),
                                        AppUtils.getAppContext()
                                                .getString(R.string.UC_One_Hub));
                            } else {
                                errorMessage = String.format(AppUtils.getAppContext()
                                                .getString(R.string.hub_authentication_failed),
                                        AppUtils.getAppContext()
                                                .getString(R.string.UC_One_Hub));
                            }
                            if (listener != null) {
                                listener.onError(new Exception(errorMessage));
                            }
                            Logger2.logDebug(TAG, "Hub::log Error getting Hub Token : " + errorMessage);
                        }
                    });
        }else {
            Logger2.logDebug(TAG, "Not Authenticating User with XSP since hubConfigDetail null");

        }
    }

    public void setConfigDetails(final ConfigDetailsBean bean) {
        Logger2.logDebug(TAG,"set config details");
        // configDetails is only set while it is still null, so the first bean passed (even a null
        // one) stays; a later bean does not replace it.
        if (configDetails == null)
            configDetails = bean;
        // hubConfigDetail is replaced on each call whose bean is enabled and has a login URL; a
        // disabled bean leaves any earlier value in place.
        if ((bean != null) && (bean.getHubConfigDetail().isEnabled() && !TextUtils.isEmpty(bean.getHubConfigDetail().getLoginUrl())))
            hubConfigDetail = bean.getHubConfigDetail();
    }

    public void loadConfig(final ConfigDetailsBean bean) {
        Logger2.logDebug(TAG, "Hub::log Loading configDetail and Hub Configuration");
        setConfigDetails(bean);
        // Uses the same enabled-plus-login-URL test as setConfigDetails, so a heartbeat check
        // starts only when a usable hub config has just been supplied.
        if (bean != null && bean.getHubConfigDetail().isEnabled() && !TextUtils.isEmpty(bean.getHubConfigDetail().getLoginUrl())) {
            checkAndRequestHeartbeat();
        }
    }

    public boolean isHubEnabled(){
        // Requires a contextual gadget URL in the config; when one is present, the user's
        // HUB_ENABLED preference decides, and it defaults to true when never set.
        if (getInstance().getHubConfigDetail() == null || TextUtils.isEmpty(getInstance().getHubConfigDetail().getContextualGadgetUrl())) {
            return false;
        }
        return PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
    }

    /**
     * Determine whether UC-One hub settings is enabled.
     *
     * @return true if configuration contains the UC-One hub settings URL
     */
    public boolean isHubSettingsEnabled() {
        try {
            // Any exception thrown while reading the config is logged and treated as "not
            // enabled", so callers always get a boolean.
            if (isConfigUCOneHubEnabled() && !TextUtils.isEmpty(configDetails.getHubConfigDetail().getSettingsUrl())) {
                Logger2.logDebug(TAG,"isHubSettingsEnabled returning true");
                return true;
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        Logger2.logDebug(TAG,"isHubSettingsEnabled returning false");
        return false;
    }

    /**
     * Determines whether UC-One hub is enabled based on configuration page
     */
    public boolean isConfigUCOneHubEnabled() {
        // Checks the stored configDetails bean, not hubConfigDetail, so this can be true even when
        // the login URL is empty.
        boolean result = (configDetails != null) && (configDetails.getHubConfigDetail().isEnabled());
        Logger2.logDebug(TAG,"isConfigUCOneHubEnabled returning "+result);
        return result;
    }

    private void setCookie(final String url, final String cookie) {

        // Stores the cookie in the WebView cookie store and then syncs it, so WebViews that load
        // hub pages later send the session cookie.
        final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(AppUtils.getAppContext());
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        cookieSyncManager.sync();
    }

    private void retrieveHubToken(final Emitter<? super SessionToken> emitter, final String hubUrl, final String xspLoginToken) {
        Logger2.logDebug(TAG, "Hub::log Getting Hub Token from hub server : " + hubUrl);

        // Points restInterface at the login URL using the current XSI credentials for digest
        // authentication.
        setupRetrofit(XsiSessionManager.getInstance().getCredentialsRequest(),hubUrl);

        if ( restInterface == null ) return;

        ensureExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {

                final Callback<SessionToken> callback = new Callback<SessionToken>() {
                    @Override
                    public void onResponse(Call<SessionToken> call, final Response<SessionToken> response) {

                        // The response is handled on the executor rather than on the thread
                        // Retrofit used for the callback, so emitting the token and writing
                        // cookies happen on the pool.
                        executor.execute( new Runnable() {
                            public void run() {

                                // Only statuses 200 to 299 count as success; 199 and 300 both take
                                // the error branch.
                                if ((response.code() >= 200) && (response.code() < 300)) {

                                    final String cookieKey = "set-cookie";
                                    // The cookie is stored under the host alone, taken from the
                                    // login URL, together with the raw value of the set-cookie
                                    // header.
                                    setCookie(Uri.parse(hubUrl).getHost(), response.headers().get(cookieKey));
                                    final SessionToken sessionToken = response.body();
                                    if ((sessionToken != null) && !TextUtils.isEmpty(sessionToken.getHubLoginToken())) {
                                        Logger2.logDebug(TAG, "Hub Login Token recevied successfully");
                                        emitter.onNext(sessionToken);
                                        emitter.onComplete();
                                    } else {
                                        Logger2.logDebug(TAG, "Hub Login Token recevied is empty");
                                        emitter.onError(new java.lang.Exception("HubToken is empty"));
                                    }
                                } else {
                                    Logger2.logDebug(TAG, "Hub Login Token response error : " + response.code());
                                    // Any non-2xx status is reported as UnknownHostException,
                                    // which the subscriber in authenticateHubUser maps to the "hub
                                    // not reachable" message.
                                    emitter.onError(new java.net.UnknownHostException("not reachable"));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<SessionToken> call, Throwable t) {
                        Logger2.logException(TAG, "Hub::log retrieveHubToken Failed ", t);
                        // A transport failure is reported as a plain Exception, so it reaches the
                        // listener with the "authentication failed" message.
                        emitter.onError(new java.lang.Exception( "HubToken is empty"));
                    }
                };

                final LoginConfig loginConfig = new LoginConfig();
                loginConfig.setXsp(XsiSessionManager.getInstance().getCredentialsRequest().getXsp());
                loginConfig.setUserId(XsiSessionManager.getInstance().getCredentialsRequest().getUserId());
                loginConfig.setXspLoginToken(xspLoginToken);
                // Reuses a previously stored hub token when one exists, sending it along with the
                // XSP login token in the login request.
                if (TextUtils.isEmpty(token))
                    token = PreferenceUtil.getUserString("HUB_TOKEN", null);
                if (!TextUtils.isEmpty(token))
                    loginConfig.setHubLoginToken(token);

                // Attaches font sizes, font family and colors from the app theme to the login
                // request.
                loginConfig.setBranding(buildClientInfo());

                restInterface.getToken(loginConfig).enqueue(callback);
            }
        });
    }

    public void storeToken(SessionToken sessionToken) {

        // Kept in memory whatever the max age is, so getToken can still return a token that is not
        // persisted.
        hubToken = sessionToken; // temporarily store hubtoken in memory
        String stToken = sessionToken.getHubLoginToken();

        // A max age of -1 means the token is not persisted: the stored HUB_TOKEN is removed and
        // the in-memory string is cleared.
        if (sessionToken.getMaxAge() != -1) {
            Logger2.logDebug(TAG, "Hub::log Updating the hubtoken");
            token = stToken;
            PreferenceUtil.setUserString("HUB_TOKEN", stToken);
        } else {
            Logger2.logDebug(TAG, "Hub::log Removed the stored hubtoken");
            token = null;
            PreferenceUtil.removeUserKey("HUB_TOKEN");
        }

        // The expiry is saved only for a non-empty token with a max age other than -1; otherwise
        // any old expiry is removed so isTokenExpired returns false.
        if (!TextUtils.isEmpty(stToken)) {
            if (sessionToken.getMaxAge() != -1) {
                Logger2.logDebug(TAG, "Hub::log Updating the token expiry time");
                // Max age is in seconds and the expiry is an absolute time in milliseconds; a max
                // age of 3600 stores now plus 3,600,000 ms.
                PreferenceUtil.setUserLong("HUB_TOKEN_MAX_AGE", System.currentTimeMillis() + (sessionToken.getMaxAge() * 1000L));
            } else {
                Logger2.logDebug(TAG, "Hub::log Removed the token expiry element");
                PreferenceUtil.removeUserKey("HUB_TOKEN_MAX_AGE");
            }
        } else {
            Logger2.logDebug(TAG, "Hub::log Removed the token expiry element");
            PreferenceUtil.removeUserKey("HUB_TOKEN_MAX_AGE");
        }
    }

    public ConfigDetailsBean.HubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }

    public String getToken(boolean isHubSettingsExists) {
        // A value of 0 means no expiry has been stored, either because none was ever saved or
        // because storeToken removed it.
        long maxAge = PreferenceUtil.getUserLong("HUB_TOKEN_MAX_AGE", 0);

        if (TextUtils.isEmpty(this.token))
            this.token = PreferenceUtil.getUserString("HUB_TOKEN", null);

        // The in-memory token is used only when preferences hold neither a token nor an expiry,
        // which is the max-age -1 case set up by storeToken.
        if (maxAge == 0 && token == null) {
            if (hubToken != null) {
                Logger2.logDebug(TAG, "Hub::log Getting the temporarily stored token.");
                this.token = hubToken.getHubLoginToken();
            }
        }

        if (token != null) {
            Logger2.logDebug(TAG, "Hub::log HubToken Before Encoding");
            // When true, the token is UTF-8 encoded before it is returned; otherwise the raw token
            // is returned, and null is returned when no token is found.
            if (isHubSettingsExists) {
                String hubToken = AppUtils.encodeUtf8(token);
                Logger2.logDebug(TAG, "Hub::log HubToken After Encoded ");
                return hubToken;
            } else {
                return token;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a query fragment that starts with "&" so it can be appended to a URL that already
     * has parameters, for example "&app_name=...&mode=2&lang=en_US&nohubmetrics=yes".
     */
    public String buildMetricsParams(final int mode) {
        final StringBuilder paramBuilder = new StringBuilder();
        final boolean isEnabled = Analytics.getInstance().isEnabled();
        paramBuilder.append("&app_name=").append(AppUtils.urlEncode(AppUtils.getAppContext().getString(com.karumi.dexter.R.string.app_name)));
        paramBuilder.append("&mode=").append(mode);
        paramBuilder.append("&lang=").append(java.util.Locale.getDefault().toString());

        // Reads hubConfigDetail only when analytics is enabled; the three ID parameters are always
        // written, with an empty value when an ID is null.
        if (isEnabled && hubConfigDetail.isMetricsEnabled()) {
            final String serviceProviderId = hubConfigDetail.getServiceProviderId();
            paramBuilder.append("&serviceproviderid=").append((null == serviceProviderId) ? "" : AppUtils.urlEncode(serviceProviderId));
            final String resellerId = hubConfigDetail.getResellerId();
            paramBuilder.append("&resellerid=").append( (null == resellerId) ? "" : AppUtils.urlEncode(resellerId));
            final String companyId = hubConfigDetail.getCompanyId();
            paramBuilder.append("&companyid=").append((null == companyId) ? "" : AppUtils.urlEncode(companyId));
        } else {
            // Added when analytics is off or metrics are disabled in the hub config, in place of
            // the three ID parameters.
            paramBuilder.append("&nohubmetrics=yes");
        }

        return paramBuilder.toString();
    }

    public boolean isTokenExpired() {

        // The stored value is an absolute expiry time in milliseconds written by storeToken, not a
        // duration.
        final long maxAge = PreferenceUtil.getUserLong("HUB_TOKEN_MAX_AGE", 0);
        final long currentTime = System.currentTimeMillis();
        // A missing expiry (0) is never treated as expired; an expiry of 1000 ms checked at 2000
        // ms is expired.
        if ((maxAge > 0) && (maxAge < currentTime)) {
            Logger2.logDebug(TAG, "isTokenExpired - true");
            return true;
        } else {
            Logger2.logDebug(TAG, "isTokenExpired - false");
            return false;
        }
    }

    /**
     * @param webView view to cache, or null to remove the cached entry
     * @param url cache-key
     */
    public void cacheWebView(WebView webView, String url) {
        Logger2.logDebug(TAG, "Hub::log Storing the webview in the cache");
        // The cache holds a single entry, so caching a WebView for a second URL evicts the one
        // cached for the first.
        if (webViewCache == null)
            webViewCache = new LruCache<>(1);
        // A null view removes the entry for that URL; an empty or null URL is ignored in both
        // cases.
        if (webView == null && !TextUtils.isEmpty(url))
            webViewCache.remove(url);
        else if (!TextUtils.isEmpty(url))
            webViewCache.put(url, webView);
    }

    public WebView getCachedWebView(String url) {
        // Returns null for an unknown URL, and also before anything has been cached or when the
        // URL is null.
        if (webViewCache != null && url != null) {
            Logger2.logDebug(TAG, "Webview Found in cache");
            return webViewCache.get(url);
        } else {
            Logger2.logDebug(TAG, "Webview NOT Found in cache");
            return null;
        }
    }

    private boolean isHubAvailable() {
        boolean hubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
        // Needs the stored config, an enabled hub config with a heartbeat URL, and the user's
        // HUB_ENABLED preference, which defaults to true.
        if (configDetails != null && hubConfigDetail != null && hubConfigDetail.isEnabled() && hubEnabled && !TextUtils.isEmpty(hubConfigDetail.getHeartbeatUrl()))
            return true;
        else
            return false;
    }

    private boolean shouldSendHeartbeat() {
        long lastRequestMillis = PreferenceUtil.getUserLong("KEY_LAST_HUB_HEARTBEAT_REQUEST", 0);
        Calendar now = Calendar.getInstance();

        // Requests made more than 24 hours apart always pass. Within 24 hours, only the day of the
        // month is compared, so a request at 23:00 followed by one at 01:00 the next day passes.
        if (lastRequestMillis != 0 && (now.getTimeInMillis() - lastRequestMillis) <= (24 * 60 * 60 * 1000)) {
            Calendar lastRequestTime = Calendar.getInstance();
            lastRequestTime.setTimeInMillis(lastRequestMillis);
            // Within the same calendar day, for example 09:00 and 17:00, the second request is
            // blocked.
            if (now.get(Calendar.DAY_OF_MONTH) != lastRequestTime.get(Calendar.DAY_OF_MONTH)) {
                return true;
            } else {
                Logger2.logDebug(TAG, "Hub::log Heartbeat already requested today");
                return false;
            }
        } else {
            return true;
        }
    }

    public void checkAndRequestHeartbeat() {

        // Exits first when there is no network, so no token or heartbeat request is attempted
        // offline.
        if (!ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext())) {
            Logger2.logDebug(TAG, "Hub::log Network unavailable");
            return;
        }

        if (hubConfigDetail == null) {
            Logger2.logDebug(TAG, "Hub::log Either hub is not configured or loading hub service");
            return;
        }

        // The heartbeat is sent only when the once-per-day check passes and the hub is available;
        // this runs before the token check, so no token request is made on days when no heartbeat
        // is due.
        if (shouldSendHeartbeat() && isHubAvailable()) {
            // A missing or expired token is refreshed first, and sendHeartbeat then runs from the
            // observer once the new token has been stored.
            if (TextUtils.isEmpty(getToken(false)) || getInstance().isTokenExpired()) {
                Logger2.logDebug(TAG, "Hub::log Getting the new hub token if existing token is expired");
                // The observer sends the heartbeat only after onNext; an authentication error is
                // just logged, so no heartbeat is sent that time.
                authenticateHubUser(new DisposableObserver() {
                    @Override
                    public void onNext(final Object o) {
                        onTokenReceived((SessionToken) o);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Logger2.logDebug(TAG, "Hub::log error in getting hub login token");
                        Logger2.logException(TAG, e.getMessage(), e);
                    }

                    public void onTokenReceived(final SessionToken sessionToken) {
                        Logger2.logDebug(TAG, "Hub::log hub login token successfully received");
                        sendHeartbeat();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                sendHeartbeat();
            }
        } else {
            Logger2.logDebug(TAG, "Hub::log can't request postHubHeartbeat");
        }
    }


    private void sendHeartbeat() {

        // A second call while one heartbeat request is still pending returns at once and sends
        // nothing.
        if (heartbeatInProgress) {
            Logger2.logDebug(TAG, "Hub::log Heartbeat request inProgress");
            return;
        }

        final String token = getToken(false);

        if (TextUtils.isEmpty(token)) {
            Logger2.logDebug(TAG, "Hub::log token is empty");
            return;
        }

        Logger2.logDebug(TAG, "Hub::log request postHubHeartbeat");

        // The heartbeat URL comes from hubConfigDetail, so this runs only after
        // checkAndRequestHeartbeat has found that value non-null.
        final String heartbeatUrl = getInstance().getHubConfigDetail().getHeartbeatUrl();

        setupRetrofit(XsiSessionManager.getInstance().getCredentialsRequest(), heartbeatUrl );

        if ( restInterface == null ) return;

        ensureExecutor();

        // Set on the calling thread before queuing, so a call made before the runnable starts is
        // already blocked.
        heartbeatInProgress = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        executor.execute( new Runnable() {
                            public void run() {
                                // Cleared before the status is checked, so a later call can send
                                // again whether this request succeeded or not.
                                heartbeatInProgress = false;

                                if ( (response.code() >= 200) && (response.code() < 300) ) {

                                    final ResponseBody bodyToBeProcessed = response.body();
                                    // The day stamp is saved only on a 2xx response, so a failed
                                    // heartbeat is tried again on the next check the same day.
                                    PreferenceUtil.setUserLong("KEY_LAST_HUB_HEARTBEAT_REQUEST",System.currentTimeMillis());
                                    
                                    Logger2.logDebug(TAG, "Hub::log postHubHeartbeat response : "+String.valueOf(bodyToBeProcessed));

                                } else {
                                    Logger2.logDebug(TAG, "Hub::log postHubHeartbeat response error : " + response.code() );
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Clearing the flag on failure is what allows the next check to retry; the
                        // last-request stamp is left unchanged.
                        heartbeatInProgress = false;
                        Logger2.logException(TAG, "Hub::log postHubHeartbeat request failed ", t);

                    }
                };

                // The token read when sendHeartbeat was called is sent, even if storeToken changes
                // it before the request runs.
                final HubLogin hubLogin = new HubLogin();
                hubLogin.setHubLoginToken(token);

                restInterface.postHubHeartbeat( hubLogin ).enqueue( callback );
            }
        });
    }


    public static void reset() {
        // Only the static reference is dropped; an executor, cached WebView or pending callback
        // already held by the old object is not shut down here.
        instance = null;

    }

    //client capability related methods

    private Branding buildClientInfo(){
        Context context = AppUtils.getAppContext();
        Branding clientInfo = new Branding();

        //fontsize
        Branding.FontSize fontSize = new Branding.FontSize();
        // Dividing pixel dimensions by scaledDensity turns them back into sp, so a 32 px value at
        // a scaled density of 2.0 is sent as 16.
        fontSize.setRestrictiveButtonStyle(context.getResources().getDimension(R.dimen.RestrictiveButtonStyle) / context.getResources().getDisplayMetrics().scaledDensity);
        fontSize.setRestrictiveLabelStyle(context.getResources().getDimension(R.dimen.RestrictiveLabelStyle) / context.getResources().getDisplayMetrics().scaledDensity);
        fontSize.setRestrictiveSmallLabelStyle(context.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / context.getResources().getDisplayMetrics().scaledDensity);
        clientInfo.setFontSize(fontSize);

        // font family
        TypedArray a = context.obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
        // Index 0 is the single fontFamily attribute requested from the app theme; it may be null
        // when the theme does not set it.
        clientInfo.setFontStyle(a.getString(0));

        // colors
        Branding.Colors colors = new Branding.Colors();
        colors.setPrimaryButton(AppUtils.getHexColor(R.color.PrimaryButton));
        colors.setContentBackground(AppUtils.getHexColor(R.color.ContentBackground));
        colors.setControlBackground(AppUtils.getHexColor(R.color.ControlBackground));
        colors.setPrimaryBackground(AppUtils.getHexColor(R.color.PrimaryBackground));
        colors.setPrimaryText(AppUtils.getHexColor(R.color.PrimaryText));
        colors.setPrimaryContentText(AppUtils.getHexColor(R.color.PrimaryContentText));
        colors.setSecondaryContentText(AppUtils.getHexColor(R.color.SecondaryContentText));
        colors.setTertiaryContentText(AppUtils.getHexColor(R.color.TertiaryContentText));
        colors.setDimmedText(AppUtils.getHexColor(R.color.DimmedText));
        colors.setSeparators(AppUtils.getHexColor(R.color.Separators));
        colors.setSymbolicGreen(AppUtils.getHexColor(R.color.SymbolicGreen));
        colors.setSymbolicRed(AppUtils.getHexColor(R.color.SymbolicRed));
        clientInfo.setColor(colors);

        // The TypedArray is recycled only after the font family has been read from it.
        if (a != null)
            a.recycle();
        return clientInfo;
    }


}
