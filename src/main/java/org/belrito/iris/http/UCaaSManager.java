/*
 * Wraps a Retrofit client for the BAM service in a singleton and uses it to discover the BAM base
 * URL, get and cache the UCaaS bearer token, download the client config XML, look up subscriber
 * details, start a user's room, search the enterprise directory and apply reseller branding.
 * discoverBam writes the base URL to the global preference BAM_URL, and ensureRestInterface builds
 * restInterface from it, so discovery has to succeed before the other requests can reach a server.
 * The token is held in authToken and userId and saved as JSON under UCAAS_TOKEN. getStoredToken
 * reloads it lazily, and several requests that find no token or get a 401 fetch a new one from the
 * hub token and retry once. Reactive methods return RxJava Observables, while directory searches
 * run blocking calls either on the caller's thread or on a four-thread pool and report through a
 * DirectoryListener. Subscriber details fetched from the server are written to the app database,
 * so later lookups can be answered locally.
 */
package org.belrito.iris.http;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.chat2.SessionCredentials;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.http.UCAASRestInterface;
import com.belrito.android.umslibrary.http.UserAgentInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.umslibrary.serialization.AnnotationExclusionStrategy;
import com.belrito.android.umslibrary.serialization.ConfigAwareConverterFactory;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.client.XsiUrlBuilder;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.PstnAccessNumber;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DirectoryResponseParser;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UCaaSManager {

    private static final String TAG = "UCaaSManager";
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static UCaaSManager instance;
    /**
     * Set through setContext and read for resources and strings throughout, so it must be set
     * before token handling, config download, room start or branding runs.
     */
    protected static Context context;

    /**
     * Logging interceptor whose level is read once in the constructor; it goes into every OkHttp
     * client built here, including the one used for BAM discovery.
     */
    private okhttp3.logging.HttpLoggingInterceptor httpClientSettings;

    /**
     * Interface bound to a BAM URL; each createRestInterface call replaces it, and discoverBam
     * clears it so the next refresh binds to the newly discovered URL.
     */
    private UCAASRestInterface restInterface = null;
    /**
     * Cached Authorization header value, already prefixed with "Bearer "; null means it must be
     * reloaded from preferences or fetched again.
     */
    private String authToken = null;
    /**
     * UCaaS user id from the last token response or session; startMyRoomForSubscriber sends it in
     * the room profile.
     */
    private String userId = null;

    /**
     * Pool for asynchronous directory searches and their response handling; ensureSearchExecutor
     * recreates it after stopSearchExecutor has shut it down.
     */
    protected ExecutorService searchExecutor;

    /**
     * Filled on the main thread when fetchApiVersion's request succeeds; it stays null before that
     * and after a failure.
     */
    private BAMAPIVersion apiVersion;

    /**
     * Private, so instances come only from getInstance; because the log level is read here once,
     * later changes to that setting do not reach this singleton's clients.
     */
    private UCaaSManager() {
        httpClientSettings = new okhttp3.logging.HttpLoggingInterceptor();
        httpClientSettings.setLevel(AppUtils.getHttpLogLevel());
    }

    /**
     * Creates the instance on first use; every later call returns the same object.
     */
    public static UCaaSManager getInstance() {
        if (instance == null) {
            instance = new UCaaSManager();
        }
        return instance;
    }

    /**
     * Held statically, so one context serves the singleton for the life of the process.
     */
    public static void setContext(Context context) {
        UCaaSManager.context = context;
    }

    /**
     * Builds an interface only when none exists; an existing one is kept even if BAM_URL has since
     * changed, which is why discoverBam clears restInterface before calling this.
     */
    public void refreshRestInterface() {
        ensureRestInterface(false);
    }

    /**
     * With newInstance true the interface is rebuilt from BAM_URL even when one exists. With no
     * URL stored, getBamUrl gives null and Retrofit's baseUrl rejects it, so fetchApiVersion
     * checks for a URL before getting here.
     */
    public void ensureRestInterface(boolean newInstance) {
        if (restInterface == null || newInstance) {
            String bamUrl = getBamUrl();
            restInterface = createRestInterface(bamUrl, false);
        }
    }

    /**
     * Creates a fixed pool of four threads when there is none or the previous one was shut down;
     * the asynchronous search path calls this before it submits work.
     */
    protected void ensureSearchExecutor() {
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            Logger2.logDebug(TAG, "Create search executor");
            searchExecutor = Executors.newFixedThreadPool(4);
        }
    }

    /**
     * shutdownNow interrupts running searches and drops queued ones; response handlers check
     * isShutdown and post nothing afterwards, and the next asynchronous search builds a new pool.
     */
    public void stopSearchExecutor() {
        if (searchExecutor != null) {
            Logger2.logDebug(TAG, "Stop search executor");
            searchExecutor.shutdownNow();
        }
    }

    /**
     * Null until discoverBam has stored a redirect URL.
     */
    private String getBamUrl() {
        return PreferenceUtil.getGlobalString("BAM_URL", null);
    }

    /**
     * Builds a new OkHttp client and Retrofit interface for url on every call and also stores the
     * result in restInterface, so an interface made for a single request replaces the shared one
     * as well. Retrofit asks converter factories in the order they are added, so
     * ConfigAwareConverterFactory is tried first for each type and the plain Gson factory handles
     * the rest.
     */
    public UCAASRestInterface createRestInterface(String url, boolean newInstance) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson applies this strategy to both serialization and deserialization of request and
        // response bodies.
        gsonBuilder.setExclusionStrategies(new AnnotationExclusionStrategy());

        Gson gson = gsonBuilder.create();

        OkHttpClient.Builder builder = AppUtils.createHttpClientBuilder(httpClientSettings);

        // Added after any interceptors createHttpClientBuilder configured, so they run in that
        // order on every request sent through this client.
        builder.interceptors().add(new UserAgentInterceptor(AppUtils.getUserAgent()));

        builder.interceptors().add(new ConnectHttpInterceptor());

        // Only the connect timeout is set here; read and write timeouts are whatever
        // createHttpClientBuilder set.
        builder.connectTimeout(60, TimeUnit.SECONDS);

        OkHttpClient okHttpClient = builder.build();

        // RxJava2CallAdapterFactory lets interface methods return Observable or Flowable besides
        // Call.
        restInterface = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url)
                .client(okHttpClient)
                .addConverterFactory(ConfigAwareConverterFactory.create(gson))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(UCAASRestInterface.class);

        return restInterface;
    }

    /**
     * Returns at once and stores the version in apiVersion when the reply arrives; the Disposable
     * from subscribe is not kept, so the request cannot be cancelled from here. Does nothing while
     * BAM_URL is empty.
     */
    public void fetchApiVersion() {
        Logger2.logDebug(TAG, "call for UCaaS Api Version");
        if (TextUtils.isEmpty(getBamUrl())) {
            return;
        }
        // Binds an interface only when none exists yet; one built earlier for another URL is
        // reused.
        refreshRestInterface();
        io.reactivex.observers.DisposableObserver<BAMAPIVersion> apiObserver = new io.reactivex.observers.DisposableObserver<BAMAPIVersion>() {
            @Override
            public void onNext(BAMAPIVersion value) {
                storeVersion(value);
            }

            @Override
            public void onComplete() {
                Logger2.logDebug(TAG, "onCompleted UCaaS API Version Call");
            }

            @Override
            public void onError(Throwable e) {
                Logger2.logException(TAG, "Failed to get UCaaS API Version", e);
            }

            // Runs on the Android main thread because of observeOn below, so apiVersion is written
            // there.
            private void storeVersion(BAMAPIVersion version) {
                apiVersion = version;
            }
        };

        // The request is subscribed on the computation scheduler and its result delivered on the
        // main thread.
        restInterface.getUCaaSAPIversion()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apiObserver);
    }

    /**
     * The cached token is dropped when this method is called, not when the Observable is
     * subscribed, so the returned flow asks the server for a new one and a failed fetch leaves no
     * token stored.
     */
    public Observable<String> fetchUcaasToken() {
        clearToken();
        return fetchAuthTokenFlow();
    }

    /**
     * Returns the cached header, or rebuilds it from the UCAAS_TOKEN JSON when the field is null,
     * which also restores userId; for example a stored token abc gives "Bearer abc". Returns null
     * when nothing is stored, and malformed JSON removes the stored entry so the next caller
     * fetches a new token.
     */
    private String getStoredToken() {
        if (authToken == null) {
            String jsonString = PreferenceUtil.getUserString("UCAAS_TOKEN", null);
            if (jsonString != null) {
                try {
                    Gson gson = new Gson();
                    AuthenticateSubscriberResponse subscriberResponse = gson.fromJson(jsonString, AuthenticateSubscriberResponse.class);
                    authToken = "Bearer " + subscriberResponse.getUcaas_auth_token();
                    userId = subscriberResponse.getUcaas_userid();
                } catch (JsonSyntaxException e) {
                    // Handle it gracefully by clearing the token
                    clearToken();
                    Logger2.logException(TAG, "Error while get ucaas token", e);
                }
            }
        }
        return authToken;
    }

    /**
     * Removes both the saved entry and the cached header; userId keeps its last value.
     */
    public void clearToken() {
        PreferenceUtil.removeUserValue("UCAAS_TOKEN");
        authToken = null;
    }

    /**
     * Emits the stored token or fails without contacting the server; fetchUcaasConfig's retryWhen
     * is what fetches a token when none is stored.
     */
    private Observable<String> fetchTokenObservable() {
        return Observable.create(this::emitToken);
    }

    /**
     * Checks the preference, not authToken, so a token held only in memory does not count. After
     * onError the emitter ignores the onComplete call that follows.
     */
    private void emitToken(io.reactivex.ObservableEmitter<? super String> emitter) throws Exception {
        String authData = PreferenceUtil.getUserString("UCAAS_TOKEN", null);
        if (authData == null) {
            Logger2.logDebug(TAG, "getUCaaSConfig, no UCaaS token found");
            emitter.onError(new Exception("getUCaaSConfig, no UCaaS token found"));
        } else {
            // getStoredToken returns null if the stored JSON fails to parse; RxJava 2 does not
            // allow null values and signals a NullPointerException to the subscriber instead.
            emitter.onNext(getStoredToken());
        }
        emitter.onComplete();
    }


    /**
     * The request starts on subscription, and Retrofit delivers the callback on its default
     * callback executor, which on Android is the main thread.
     */
    private Observable<ConfigDetailsBean> fetchClientConfig(String token) {
        return Observable.create(p -> emitClientConfig(token, p));
    }

    /**
     * Picks the login type from the isTablet resource and builds a fresh interface for this
     * request through createRestInterface, which also replaces restInterface.
     */
    private void emitClientConfig(String token, io.reactivex.ObservableEmitter<? super ConfigDetailsBean> emitter) throws Exception {
        String loginType = context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "mobile";
        UCAASRestInterface nonCachingRestInterface = createRestInterface(getBamUrl(), true);

        Call<ResponseBody> ucaasConfigXmlCall = nonCachingRestInterface.getClientConfig(loginType, token);

        ucaasConfigXmlCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Any unsuccessful status, 401 included, fails the stream with the response's
                    // reason phrase; fetchUcaasConfig's retryWhen then fetches a new token and
                    // repeats once.
                    if (!response.isSuccessful()) {
                        Logger2.logDebug(TAG, "Auth error Fetching UCaaS Config");
                        if (response.code() == 401) {
                            emitter.onError(new Exception(response.message()));
                        } else {
                            emitter.onError(new Exception(response.message()));
                        }
                    } else {
                        // The raw XML and a download timestamp are saved before parsing, so a
                        // parse failure still leaves the new text and time stored while the catch
                        // below reports the error.
                        String xmlString = response.body().string();
                        if (xmlString != null) {
                            PreferenceUtil.setUserString("RAW_UCAAS_CONFIG_DATA", xmlString);
                            PreferenceUtil.setUserLong("AUTOMATIC_UPDATE_UCAAS_CONFIG_DOWNLOADED_TIMESTAMP", System.currentTimeMillis());
                            // Simple XML read with strict set to false, so elements and attributes
                            // that have no matching field in ConfigDetailsBean are skipped instead
                            // of failing the read.
                            ConfigDetailsBean resaleConfigData = new Persister().read(ConfigDetailsBean.class, new StringReader(xmlString), false);
                            emitter.onNext(resaleConfigData);
                            emitter.onComplete();
                        } else {
                            Logger2.logDebug(TAG, "UCaaS Config download failed " + response.message());
                            emitter.onError(new Exception(String.format(
                                    context.getResources().getString(R.string.config_file_error),
                                    context.getResources().getString(com.karumi.dexter.R.string.app_name))));
                        }
                    }
                } catch (Exception e) {
                    Logger2.logException(TAG, "Error while parsing UCaaS config xml", e);
                    emitter.onError(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures such as a lost connection or a timeout end the stream with
                // the original throwable.
                emitter.onError(t);
            }
        });
    }


    /**
     * Takes the stored token, downloads the config, moves to the computation scheduler, refreshes
     * the signed-in user's subscriber details and profile, then emits the config. Any error, not
     * only an authentication one, triggers one token fetch and a resubscription of the whole
     * chain; a second error reaches the subscriber.
     */
    public Observable<ConfigDetailsBean> fetchUcaasConfig() {
        return fetchTokenObservable()
                .flatMap(this::fetchConfigFlow)
                .observeOn(Schedulers.computation())
                .flatMap(this::fetchSubscriberForConfig)
                .retryWhen(this::retryAfterTokenError);
    }

    private ObservableSource<ConfigDetailsBean> fetchConfigFlow(String token) throws Exception {
        return fetchClientConfig(token);
    }

    /**
     * The config is only passed through; the lookup is for the signed-in user's id, its result
     * updates the vCard and profile before the config is emitted, and a failed lookup fails the
     * chain.
     */
    private ObservableSource<ConfigDetailsBean> fetchSubscriberForConfig(ConfigDetailsBean config) throws Exception {
        Set<String> ids = new ArraySet<>();
        ids.add(XsiSessionManager.getInstance().getUserIdentity());
        return updateProfilesThen(ids, config);
    }

    /**
     * retryWhen calls this once per subscription, so each fetchUcaasConfig subscription gets a
     * fresh retried flag; each value the token fetch emits resubscribes the upstream chain.
     */
    private ObservableSource<String> retryAfterTokenError(Observable<Throwable> t) {
        // Fetch a new token and retry once; a second failure is passed on.
        boolean[] retried = {false};
        return t.flatMap(throwable -> {
            if (retried[0]) {
                return Observable.<String>error(throwable);
            }
            retried[0] = true;
            return fallbackToToken(throwable);
        });
    }

    /**
     * The throwable is not inspected, so every first error leads to a token fetch; if that fetch
     * fails, its error ends fetchUcaasConfig.
     */
    private ObservableSource<String> fallbackToToken(Throwable throwable) throws Exception {
        return fetchUcaasToken();
    }


    /**
     * Waits for the hub token from XsiSessionManager, exchanges it with BAM via
     * authenticateSubscriber and turns the reply into the bearer header; each hub token
     * observeHubToken emits produces one authentication request.
     */
    private Observable<String> fetchAuthTokenFlow() {

        Logger2.logDebug(TAG, "Fetching UCaaS Token");


        return XsiSessionManager.getInstance()
                .observeHubToken()
                .flatMap(this::fetchAuthTokenPublisher)
                .flatMap(this::handleTokenResponse);
    }


    /**
     * Bridges the Flowable from Retrofit into the Observable chain.
     */
    private ObservableSource<AuthenticateSubscriberResponse> fetchAuthTokenPublisher(String token) throws Exception {
        return Observable.fromPublisher(authenticateSubscriber(token));
    }

    /**
     * On success caches the header and user id and saves the whole response as JSON, so
     * getStoredToken can restore both after a restart. A null response, or one carrying an error,
     * ends in an Authentication Error.
     */
    private ObservableSource<String> handleTokenResponse(AuthenticateSubscriberResponse subscriberResponse) throws Exception {
        if (subscriberResponse != null) {
            Logger2.logDebug(TAG, "Successfully fetched UCaaS Token");
            if (checkAuthResponse(subscriberResponse)) {
                authToken = "Bearer " + subscriberResponse.getUcaas_auth_token();
                userId = subscriberResponse.getUcaas_userid();
                PreferenceUtil.setUserString("UCAAS_TOKEN",
                        new Gson().toJson(subscriberResponse, AuthenticateSubscriberResponse.class));

                return Observable.just(authToken);
            }
        }
        return Observable.error(new Exception("Authentication Error"));
    }


    /**
     * Builds the request from the cached SP code when one is stored, plus the user identity and
     * hub token; nothing is sent until the returned Flowable is subscribed.
     */
    public Flowable<AuthenticateSubscriberResponse> authenticateSubscriber(String hubToken) {
        Logger2.logDebug(TAG, "get authenticate subscriber observable");
        refreshRestInterface();

        String spCode = PreferenceUtil.getGlobalString("SP_CODE", null);
        AuthenticateSubscriberRequest authenticateSubscriberBody;
        // TextUtils.isEmpty treats null and the empty string alike, so both pick the constructor
        // without an SP code.
        if (!TextUtils.isEmpty(spCode)) {
            authenticateSubscriberBody = new AuthenticateSubscriberRequest(spCode);
        } else {
            authenticateSubscriberBody = new AuthenticateSubscriberRequest();
        }
        authenticateSubscriberBody.setBwuserid(XsiSessionManager.getInstance().getUserIdentity());
        authenticateSubscriberBody.setBwauthtoken(hubToken);

        return restInterface.authenticateSubscriber(authenticateSubscriberBody);
    }


    /**
     * Saves the credentials in the same JSON form handleTokenResponse writes, refresh token
     * included, so getStoredToken can restore them after a restart.
     */
    public void storeSession(SessionCredentials credentials) {
        authToken = "Bearer " + credentials.getUcaasauthtoken();
        userId = credentials.getUcaasid();
        AuthenticateSubscriberResponse subscriberResponse = new AuthenticateSubscriberResponse();
        subscriberResponse.setUcaas_auth_token(credentials.getUcaasauthtoken());
        subscriberResponse.setUcaas_refresh_token(credentials.getUcaasrefreshtoken());
        subscriberResponse.setUcaas_userid(credentials.getUcaasid());
        PreferenceUtil.setUserString("UCAAS_TOKEN",
                new Gson().toJson(subscriberResponse, AuthenticateSubscriberResponse.class));
    }


    /**
     * A non-null error field marks the response as failed. The message is the branding override
     * for that error when one exists, else the server's error description, and it is broadcast
     * locally under the ucaas_error action.
     */
    private boolean checkAuthResponse(AuthenticateSubscriberResponse subscriberResponse) {
        if (subscriberResponse.getError() != null) {
            String textOverride = DynamicBranding.getTextOverride(context, subscriberResponse.getError());
            String errorMessage = TextUtils.isEmpty(textOverride) ? subscriberResponse.getError_description() : textOverride;

            Intent ucaasErrorIntent = new Intent();
            ucaasErrorIntent.setAction(context.getString(R.string.ucaas_error));
            ucaasErrorIntent.putExtra("error_message", errorMessage);
            LocalBroadcastManager.getInstance(AppUtils.getAppContext()).sendBroadcast(ucaasErrorIntent);
            return false;
        }

        return true;
    }


    //Get URL from subscriber details' responses
    public Observable<AppUtils.Halt<String>> startMyRoom(String bw_userid) {

        // Loads the subscriber's details, from the database first and the server otherwise, starts
        // a room from the first entry and maps the reply to its URL; a reply that needs
        // re-authorization becomes an error instead of a URL.
        Logger2.logDebug(TAG, "Calling startMyRoom");

        return fetchSubscriberDetailsObservable(bw_userid, true)
                .flatMap(this::startRoomFromDetails)
                .flatMap(UCaaSManager::toRoomUrl);

    }

    /**
     * Only the first entry is used; a null or empty list fails with the unable_to_start_call
     * message.
     */
    private ObservableSource<StartMyRoomResponse> startRoomFromDetails(List<SubscriberDetailsResponse> subscriberDetailsResponses) throws Exception {
        if (subscriberDetailsResponses != null && subscriberDetailsResponses.size() > 0) {
            SubscriberDetailsResponse subscriberDetailsResponse = subscriberDetailsResponses.get(0);
            return startMyRoomForSubscriber(subscriberDetailsResponse);
        }

        return Observable.error(new Exception(UCaaSManager.context.getString(R.string.unable_to_start_call)));
    }

    /**
     * Wraps the reply's LMS URL in AppUtils.Halt; status 401, which startMyRoomForSubscriber also
     * sets for a 400 without a user id, and a null reply both become errors.
     */
    private static ObservableSource<AppUtils.Halt<String>> toRoomUrl(StartMyRoomResponse startMyRoomResponse) throws Exception {
        if (startMyRoomResponse != null) {
            if (startMyRoomResponse.getStatusCode() == 401) {
                // Re-authorization required.
                return Observable.error(new Exception(UCaaSManager.context.getString(R.string.unable_to_start_call)));
            }

            return Observable.just(AppUtils.Halt.of(startMyRoomResponse.getLmsUrl()));
        }
        return Observable.error(new Exception(UCaaSManager.context.getString(R.string.unable_to_start_call)));
    }

    /**
     * Blocking: the Retrofit call runs on the calling thread before this returns, so it cannot run
     * on the Android main thread, and the Observable only carries the result already obtained.
     * Requires an IMP id and a room JID on the subscriber and a current user in ContactsManager.
     */
    public Observable<StartMyRoomResponse> startMyRoomForSubscriber(SubscriberDetailsResponse subscriberDetails) {
        if (subscriberDetails != null && subscriberDetails.getImpid() != null && subscriberDetails.getMyroom().getMucroomJID() != null) {
            DirectoryEntry contact = ContactsManager.getInstance().getCurrentUser();
            if (contact != null) {
                // Whether the requested subscriber is the signed-in user, compared ignoring case;
                // the flag goes into the room profile.
                boolean isSelfDetails = contact.getId().equalsIgnoreCase(subscriberDetails.getBwuserid());
                // The cached row is looked up by the signed-in user's id, not by the subscriber
                // passed in.
                SubscriberDetails subDetails = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase().findSubscriber(contact.getId());

                String imp_id;

                // The IMP id comes from the cached subscriber row when there is one, otherwise
                // from the current user's directory entry.
                if (subDetails == null) {
                    imp_id = contact.getImpId();
                } else {
                    imp_id = subDetails.getImpid();
                }
                // Null when no token has been loaded yet, which the 400 case below treats as
                // needing re-authorization.
                String bwuserId = this.userId;

                StartMyRoomRequest.Profile profile = new StartMyRoomRequest.Profile(AppUtils.getDefaultDisplayName(contact), bwuserId, imp_id, isSelfDetails, AppUtils.getCurrentLanguage());
                StartMyRoomRequest request = new StartMyRoomRequest(subscriberDetails.getMyroom().getConferenceId(), profile);

                Call<StartMyRoomResponse> call = restInterface.startMyRoom(request, getStoredToken());
                try {
                    Response<StartMyRoomResponse> response = call.execute();
                    StartMyRoomResponse startMyRoomResponse;
                    if (response.isSuccessful()) {
                        startMyRoomResponse = response.body();
                        startMyRoomResponse.setStatusCode(response.code());
                    } else {
                        // Maps 401, and 400 when no user id was available, to a reply with status
                        // 401 so toRoomUrl reports re-authorization; any other failure status ends
                        // in an error.
                        if (response.code() == 401 || (response.code() == 400 && TextUtils.isEmpty(bwuserId))) {
                            startMyRoomResponse = new StartMyRoomResponse();
                            // Re-authorization required.
                            startMyRoomResponse.setStatusCode(401);
                        } else {
                            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                        }

                    }
                    return Observable.just(startMyRoomResponse);
                } catch (IOException e) {
                    // An IO failure is logged and falls through to the generic error at the end.
                    Logger2.logException(TAG, e.getMessage(), e);
                }
            } else {
                Logger2.logDebug(TAG, "startMyRoom: Contact Info is null");
            }
        } else {
            Logger2.logDebug(TAG, "startMyRoom: Subscriber details missing impid or muc " + subscriberDetails);
        }

        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
    }

    //Search start
    public void searchEnterprise(final boolean asyncSearch, final int start, final String keyword, final String options, final DirectoryListener listener, final boolean isPaged, final boolean forAutoCompleteSearch) {
        // Free-text search entry point: starts with an empty accumulator and one retry allowed;
        // results reach listener, on a pool thread when asyncSearch is true.
        ArrayList<DirectoryEntry> resultsAccumulator = new ArrayList<DirectoryEntry>();
        searchEnterpriseBySearchString(asyncSearch, keyword, options, start, listener, true, resultsAccumulator, isPaged, forAutoCompleteSearch);
    }

    /**
     * Blocking lookup by number: builds the XSI directory URL for keyword and reuses only its
     * query parameters. Returns null only when building the URL throws, since
     * searchEnterpriseByQuery catches its own errors and returns the list.
     */
    public List<DirectoryEntry> searchEnterpriseByUri(String keyword) {
        try {
            ArrayList<DirectoryEntry> resultsAccumulator = new ArrayList<DirectoryEntry>();
            // parseQueryParams discards the built URL's scheme, host and path, so the server
            // arguments here are empty strings.
            XsiUrlBuilder xsiUrlBuilder = new XsiUrlBuilder(context, "", "", "");
            boolean isSDK = true;
            String q = xsiUrlBuilder.directoryNumberUrl(keyword, DirectoryType.ENTERPRISE, isSDK).toString();

            Map<String, String> queryMap = parseQueryParams(q);
            return searchEnterpriseByQuery(queryMap, true, resultsAccumulator);
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Takes the text after the first ? and splits it into name=value pairs without URL-decoding. A
     * pair with no value is dropped, text after a second = is lost and a repeated name keeps its
     * last value; for example a/b?x=1&y=&z=2=3 gives x=1 and z=2.
     */
    private Map<String, String> parseQueryParams(String q) {
        Map<String, String> queryMap = new HashMap<>();

        int p = q.indexOf("?");
        if (p != -1) {
            q = q.substring(p + 1);
        }

        String[] params = q.split("&");
        for (String s : params) {
            String[] p1 = s.split("=");
            if (p1.length > 1) {
                queryMap.put(p1[0], p1[1]);
            }
        }
        return queryMap;
    }

    /**
     * Sends the encoded email as both impId and emailAddress in one request, each with /i
     * appended.
     */
    public List<DirectoryEntry> searchEnterpriseByEmail(String email) {
        try {
            ArrayList<DirectoryEntry> resultsAccumulator = new ArrayList<DirectoryEntry>();
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("impId", AppUtils.urlEncode(email) + "/i");
            queryMap.put("emailAddress", AppUtils.urlEncode(email) + "/i");
            return searchEnterpriseByQuery(queryMap, true, resultsAccumulator);
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same pattern as the email lookup, keyed on userId.
     */
    public List<DirectoryEntry> searchEnterpriseByUserId(String id) {
        try {
            ArrayList<DirectoryEntry> resultsAccumulator = new ArrayList<DirectoryEntry>();
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("userId", AppUtils.urlEncode(id) + "/i");
            return searchEnterpriseByQuery(queryMap, true, resultsAccumulator);
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Blocks the calling thread until a fresh token fetch succeeds, fails or completes, since each
     * of the three callbacks counts the latch down and extra counts at zero do nothing. There is
     * no timeout, the stored token is cleared first, and callers read getStoredToken afterwards to
     * see the outcome.
     */
    private void waitForToken() {
        CountDownLatch latch = new CountDownLatch(1);
        fetchUcaasToken().subscribeOn(Schedulers.newThread())
                .subscribe(s -> latch.countDown(), t -> latch.countDown(), latch::countDown);

        try {
            // An interrupt, such as from stopSearchExecutor's shutdownNow, ends the wait early and
            // is only logged.
            latch.await();
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Wakes one thread waiting on this instance's monitor; the emitted value is ignored.
     */
    private void notifyWaiter(String s) throws Exception {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Error-path counterpart of notifyWaiter; the throwable is ignored and one waiter is woken.
     */
    private void notifyWaiterOnError(Throwable t) throws Exception {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Blocking search with explicit query parameters that appends hits to resultsAccumulator and
     * returns that same list. On a 401 while a token is stored it waits for a new token and
     * repeats once with retry false; the repeat fills the same list, so its return value is not
     * needed.
     */
    private List<DirectoryEntry> searchEnterpriseByQuery(Map<String, String> queryMap, boolean retry, List<DirectoryEntry> resultsAccumulator) {
        try {
            ContactsManager contactsManager = ContactsManager.getInstance();

            List<DirectoryType> defaultSources = contactsManager.getDefaultSources();

            //Setting enterprise UcaaS by default.
            if (!defaultSources.contains(DirectoryType.ENTERPRISE)) {
                // Callers get their accumulator back unchanged.
                return resultsAccumulator;
            }

            Logger2.logDebug(TAG, "check and create UCaaSHttpService for enterprise search by queryMap");

            refreshRestInterface();

            String authToken = getStoredToken();
            // With no token, block for a fresh one and read it again; still null means the search
            // ends with the list as it is.
            if (authToken == null) {
                Logger2.logDebug(TAG, "searchEnterpriseDirectorySearch. Token is null");
                waitForToken();
                authToken = getStoredToken();
            }

            if (authToken == null) {
                return resultsAccumulator;
            }

            // The stored password goes in a BWKS_AUTHENTICATION header only for token types 1 and
            // 2; every request carries the bearer token as Authorization.
            int uType = PreferenceUtil.getGlobalInt("uTokenType", -1);

            HashMap<String, String> headerMap = new HashMap<>();
            if (uType == 2 || uType == 1) {
                headerMap.put("BWKS_AUTHENTICATION", PreferenceUtil.getPassword());
            }
            headerMap.put("Authorization", authToken);

            Call<ResponseBody> call = restInterface.searchEnterpriseDirectory(XsiSessionManager.getInstance().getUserIdentity(), queryMap, headerMap);

            // Synchronous execute, so the caller's thread waits on the network.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                try {

                    String responseBody = response.body().string();
                    List<SubscriberDetails> subDetails = new ArrayList<>();
                    // The parser appends directory entries to the accumulator and fills subDetails
                    // with subscriber rows from the same response; those are cached so later
                    // subscriber lookups can use the database.
                    DirectoryResponseParser.getInstance().parse(new StringReader(responseBody), resultsAccumulator, subDetails);
                    DatabaseManager dbManager = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
                    if (subDetails.size() > 0) {
                        dbManager.saveUcaasSubscribers(subDetails);
                    }

                    return resultsAccumulator;
                } catch (Exception e) {
                    Logger2.logException(TAG, e.getMessage(), e);
                }

            } else {
                // The inner call passes retry false, which stops the recursion after one extra
                // attempt.
                if (response.code() == 401 && getStoredToken() != null && retry) {
                    Logger2.logDebug(TAG, "searchEnterpriseDirectorySearch. 401, retrying");
                    waitForToken();
                    if (getStoredToken() != null) {
                        searchEnterpriseByQuery(queryMap, false, resultsAccumulator);
                    }
                    return resultsAccumulator;
                }
                Logger2.logDebug(TAG, "searchEnterpriseDirectorySearch " + response);
            }

        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }

        return resultsAccumulator;
    }

    /**
     * Builds the query from the search string, sends it with the bearer token and reports through
     * callback. With async true both the setup and the response handling run on the search pool;
     * otherwise setup runs on the caller's thread and handling runs where Retrofit delivers the
     * response. Paged mode reports each non-empty page with onResultPage, requests the next from
     * start plus that page's size, and closes with onResult.
     */
    private void searchEnterpriseBySearchString(final boolean async, final String searchString, final String options, final int start, final DirectoryListener callback, final boolean retry, ArrayList<DirectoryEntry> resultsAccumulator, boolean isPaged, boolean forAutoCompleteSearch) {
        ContactsManager contactsManager = ContactsManager.getInstance();

        List<DirectoryType> defaultSources = contactsManager.getDefaultSources();

        //Setting enterprise UcaaS by default.
        if (!defaultSources.contains(DirectoryType.ENTERPRISE)) {
            // A disabled enterprise source is reported as an error at once on the caller's thread.
            callback.onError2(new XsiException());
            return;
        }

        final Runnable searchTask = new Runnable() {

            @Override
            public void run() {
                Map<String, String> query = null;
                try {
                    Logger2.logDebug(TAG, "check and create UCaaSHttpService for enterprise search by searchString");

                    refreshRestInterface();
                    XsiUrlBuilder xsiUrlBuilder = new XsiUrlBuilder(context, "", "", "");
                    boolean isSDK = true;
                    String uriString = xsiUrlBuilder.directorySearchUrl(searchString, options, XsiClient.isNumberQuery(searchString), DirectoryType.ENTERPRISE, isSDK, forAutoCompleteSearch).toString();
                    // Appends the page offset with & when the URL already has a query, so ?q=x
                    // with start 50 becomes ?q=x&start=50; if the builder already set start, this
                    // value wins because parseQueryParams keeps the last one.
                    uriString += (uriString.contains("?") ? '&' : '?') + "start" + '=' + start;
                    query = parseQueryParams(uriString);
                } catch (Exception e) {
                    Logger2.logException(TAG, e.getMessage(), e);
                    callback.onError2(new XsiException());
                }

                String authToken = getStoredToken();
                // Unlike the query-map search, a missing token is fetched only when
                // XsiSessionManager holds a credentials request; otherwise the search fails here.
                if (authToken == null && XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                    Logger2.logDebug(TAG, "searchEnterpriseDirectorySearch. Token is null");
                    waitForToken();
                    authToken = getStoredToken();
                }

                if (query == null || authToken == null) {
                    callback.onError2(new XsiException());
                    return;
                }

                try {
                    int uType = PreferenceUtil.getGlobalInt("uTokenType", -1);
                    HashMap<String, String> headerMap = new HashMap<>();
                    if (uType == 2 || uType == 1) {
                        headerMap.put("BWKS_AUTHENTICATION", PreferenceUtil.getPassword());
                    }
                    headerMap.put("Authorization", authToken);
                    Call<ResponseBody> call = restInterface.searchEnterpriseDirectory(XsiSessionManager.getInstance().getUserIdentity(), query, headerMap);

                    // enqueue returns at once; the handler below runs later on Retrofit's callback
                    // executor and moves to the search pool when async is set.
                    call.enqueue(new Callback<ResponseBody>() {
                        public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                            final Runnable respRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (!response.isSuccessful()) {
                                        // One retry after a 401: block for a new token and rerun
                                        // the whole search with retry false and the same
                                        // accumulator; with no token afterwards the 401 is
                                        // reported.
                                        if (response.code() == 401 && retry) {
                                            Logger2.logDebug(TAG, "searchUCaaSEnterpriseDirectory. 401, retrying");

                                            waitForToken();
                                            if (getStoredToken() != null) {
                                                searchEnterpriseBySearchString(async, searchString, options, start, callback, false, resultsAccumulator, isPaged, forAutoCompleteSearch);
                                                return;
                                            }
                                        }

                                        reportError("searchUCaaSEnterpriseDirectory Response Code " + response.code());
                                        return;
                                    }

                                    try {
                                        String response1 = response.body().string();
                                        List<SubscriberDetails> subDetails = new ArrayList<>();
                                        // The parser's return value serves as the overall result
                                        // count that start is compared with below.
                                        int totalResults = DirectoryResponseParser.getInstance().parse(new StringReader(response1), resultsAccumulator, subDetails);

                                        DatabaseManager dbManager = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
                                        if (subDetails.size() > 0) {
                                            dbManager.saveUcaasSubscribers(subDetails);
                                        }

                                        if (isPaged) {
                                            // Report this page and request the next one while results remain.
                                            int resultsInPage = resultsAccumulator.size();
                                            // Example with 120 results and pages of 50 starting at
                                            // 0: starts 0 and 50 each report 50 entries, start 100
                                            // reports 20, and start 120 gets no entries, so
                                            // onResult is called with that empty last batch.
                                            if (resultsInPage > 0 && start < totalResults) {
                                                callback.onResultPage(resultsAccumulator, searchString, DirectoryType.ENTERPRISE, totalResults);
                                                // Each further page starts with an empty list and
                                                // retry set again, so a 401 on a later page gets its
                                                // own retry.
                                                searchEnterpriseBySearchString(async, searchString, options, start + resultsInPage, callback, true, new ArrayList<>(), isPaged, forAutoCompleteSearch);
                                            } else {
                                                callback.onResult(resultsAccumulator, searchString);
                                            }
                                        } else {
                                            // Without paging only this batch is reported, through
                                            // onResultPage, and onResult is not called.
                                            callback.onResultPage(resultsAccumulator, searchString, DirectoryType.ENTERPRISE, totalResults);
                                        }
                                    } catch (Exception e) {
                                        reportError(e.getMessage());
                                    }
                                }
                            };
                            if (async) {
                                // A cancelled call or a shut-down pool drops the response, so no
                                // callback fires after stopSearchExecutor.
                                if (!call.isCanceled() && !searchExecutor.isShutdown()) {
                                    searchExecutor.execute(respRunnable);
                                }
                            } else {
                                respRunnable.run();
                            }
                        }

                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            reportError(t.getMessage());
                        }

                        private void reportError(String msg) {
                            Logger2.logDebug(TAG, "searchUCaaSEnterpriseDirectory. error message: " + msg);
                            callback.onError2(new XsiException(msg));
                        }
                    });
                } catch (Exception e) {
                    Logger2.logException(TAG, e.getMessage(), e);
                    callback.onError2(new XsiException());
                }
            }
        };

        // Asynchronous searches make sure a live pool exists first; synchronous ones run the setup
        // on the calling thread, which then blocks if a token has to be fetched.
        if (async) {
            ensureSearchExecutor();
            searchExecutor.execute(searchTask);
        } else {
            searchTask.run();
        }
    }


    /**
     * Builds the details from the database row when there is one, so no network call is made. When
     * the row is missing, checkDB true asks the server by user id and false gives an error; the
     * database lookup runs when this method is called, not on subscription.
     */
    public Observable<List<SubscriberDetailsResponse>> fetchSubscriberDetailsObservable(String contactId, boolean checkDB) {
        SubscriberDetailsResponse subscriberDetailsResponse = null;
        DatabaseManager database = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
        //If database is not null then set the subscriber details from database.
        if (database != null) {
            SubscriberDetails subscriber = database.findSubscriber(contactId);
            if (subscriber != null) {
                subscriberDetailsResponse = new SubscriberDetailsResponse();
                subscriberDetailsResponse.setBwuserid(contactId);
                subscriberDetailsResponse.setImpid(subscriber.getImpid());
                SubscriberDetailsResponse.GetRoomResponse myroom = new SubscriberDetailsResponse.GetRoomResponse();
                myroom.setJoinUrl(subscriber.getJoinUrl());
                myroom.setConferenceId(subscriber.getConferenceId());
                myroom.setName(subscriber.getName());
                myroom.setOwnerJID(subscriber.getOwnerJid());
                myroom.setMucroomJID(subscriber.getMucroomJid());
                subscriberDetailsResponse.setMyroom(myroom);

                List<PstnAccessNumber> ownAccessNumbers = subscriber.getPstnAccessNumbers();
                if (ownAccessNumbers != null) {
                    List<SubscriberDetailsResponse.AccessNumber> accessNumbers = new ArrayList<>();
                    for (PstnAccessNumber ownAccessNumber : ownAccessNumbers) {
                        SubscriberDetailsResponse.AccessNumber accessNumber = new SubscriberDetailsResponse.AccessNumber();
                        // The mapping reverses the one in fetchSubscriberDetailsWithRetry:
                        // description comes from getAccessNumber, number from getCountryCode and
                        // locale from getCity.
                        accessNumber.setDescription(ownAccessNumber.getAccessNumber());
                        accessNumber.setNumber(ownAccessNumber.getCountryCode());
                        accessNumber.setLocale(ownAccessNumber.getCity());
                        accessNumbers.add(accessNumber);
                    }
                    myroom.setPstnAccessNumbers(accessNumbers);
                }
            }
        }
        if (subscriberDetailsResponse == null && checkDB) {
            Logger2.logDebug(TAG, "getSubscriberDetailsObservable, not found in DB");
            Set<String> userIDs = new ArraySet<>();
            userIDs.add(contactId);
            return getSubscriberDetails(userIDs, SubscriberDetailsRequest.SearchType.USERID);
        }

        if (subscriberDetailsResponse == null) {
            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
        }

        return Observable.just(Arrays.asList(subscriberDetailsResponse));
    }

    /**
     * Splits the ids into batches of 50, runs one IMP-id lookup per batch and emits one entry list
     * per batch; for example 120 ids give lookups of 50, 50 and 20. A failed batch ends the whole
     * stream.
     */
    public Observable<List<DirectoryEntry>> fetchContactsByIds(List<String> contactIds) {
        Logger2.logDebug(TAG, "fetchSubscriberDetails size" + contactIds.size());
        return Observable.fromIterable(contactIds)
                .map(UCaaSManager::passThroughString)
                .buffer(50)
                .flatMap(this::fetchSubscriberDetailsByImpIds)
                .flatMap(this::buildContactList);
    }

    private ObservableSource<List<SubscriberDetailsResponse>> fetchSubscriberDetailsByImpIds(List<String> subContactIds) throws Exception {
        Logger2.logDebug(TAG, "subContactIds size " + subContactIds.size());


        // Copied into a HashSet because the lookup removes matched ids from the set it is given;
        // duplicate ids collapse to one.
        return getSubscriberDetails(new HashSet<>(subContactIds), SubscriberDetailsRequest.SearchType.IMP);
    }

    /**
     * Maps each subscriber reply to a directory entry and emits a single list, empty for empty
     * input, then completes.
     */
    public Observable<List<DirectoryEntry>> buildContactList(List<SubscriberDetailsResponse> subscriberDetailsResponses) {
        return Observable.create(p -> emitContacts(subscriberDetailsResponses, p));
    }

    /**
     * CI email and id are copied only when the reply has CI details.
     */
    private static void emitContacts(List<SubscriberDetailsResponse> subscriberDetailsResponses, ObservableEmitter<? super List<DirectoryEntry>> p) throws Exception {
        List<DirectoryEntry> contacts = new ArrayList<>();
        for (SubscriberDetailsResponse detailsResponse : subscriberDetailsResponses) {

            DirectoryEntry directoryEntry = new DirectoryEntry();
            directoryEntry.setImpId(detailsResponse.getImpid());
            directoryEntry.setId(detailsResponse.getBwuserid());
            directoryEntry.setFirstName(detailsResponse.getFirstname());
            directoryEntry.setLastName(detailsResponse.getLastname());
            directoryEntry.setEmailAddress(detailsResponse.getEmailAddress());
            directoryEntry.setExtension(detailsResponse.getExtension());
            directoryEntry.setNumber(detailsResponse.getPrimaryphonenumber());
            SubscriberDetailsResponse.CIDetails ciDetails = detailsResponse.getCiDetails();
            if (ciDetails != null) {
                directoryEntry.setCiDetailEmail(ciDetails.getEmail());
                directoryEntry.setCiDetailId(ciDetails.getId());
            }

            contacts.add(directoryEntry);
        }
        p.onNext(contacts);
        p.onComplete();
    }

    /**
     * Looks up the given ids, updates the signed-in user's vCard room and profile from the first
     * reply, then emits t unchanged; lookup errors reach the subscriber.
     */
    private <T> Observable<T> updateProfilesThen(Set<String> contactIds, T t) {
        return getSubscriberDetails(contactIds, SubscriberDetailsRequest.SearchType.USERID)
                .flatMap(res -> updateProfilesAndEmit(t, res));
    }

    /**
     * A null or empty reply list skips the updates but t is still emitted.
     */
    private <T> ObservableSource<T> updateProfilesAndEmit(T t, List<SubscriberDetailsResponse> res) throws Exception {
        if (res != null && res.size() > 0) {
            updateVCard(res);
            updateUserProfile(res);
        }
        return Observable.just(t);
    }

    /**
     * Acts only in UCaaS mode, when the first reply has an IMP id and a session profile exists:
     * copies the IMP id and any CI details into the profile and saves it as JSON under
     * PROFILE_DATA. Exceptions are logged, so the surrounding chain still emits.
     */
    private void updateUserProfile(List<SubscriberDetailsResponse> res) {
        try {
            Logger2.logDebug(TAG, "Update user profile details from subscriber details");
            SubscriberDetailsResponse subscriberDetailsResponse = res.get(0);
            UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
            if (subscriberDetailsResponse != null && userProfileData != null && AppUtils.isUcaas() && !TextUtils.isEmpty(subscriberDetailsResponse.getImpid())) {
                userProfileData.setImpId(subscriberDetailsResponse.getImpid());
                SubscriberDetailsResponse.CIDetails ciDetails = subscriberDetailsResponse.getCiDetails();
                if (ciDetails != null) {
                    userProfileData.setCiId(ciDetails.getId());
                    userProfileData.setCiEmail(ciDetails.getEmail());
                }
                PreferenceUtil.setUserString("PROFILE_DATA", new Gson().toJson(userProfileData));
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Error while updating user profile data from subscriber details", e);
        }
    }

    /**
     * Acts only when the first reply is the signed-in user and a vCard for its IMP id is cached.
     * When the vCard's chat field differs from the room JID it is replaced, saved and republished
     * through HttpManager; a vCard with no chat value is left alone.
     */
    private void updateVCard(List<SubscriberDetailsResponse> res) {
        try {
            SubscriberDetailsResponse subscriberDetailsResponse = res.get(0);
            if (subscriberDetailsResponse.getBwuserid().equals(XsiSessionManager.getInstance().getUserIdentity())) {
                DatabaseManager database = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
                VCardBean vCardBean = database.findVCard(subscriberDetailsResponse.getImpid());
                if (vCardBean == null) {
                    return;
                }
                String chatIdInVCard = vCardBean.getChat();
                SubscriberDetailsResponse.GetRoomResponse myroom = subscriberDetailsResponse.getMyroom();
                if (chatIdInVCard != null && myroom != null && !chatIdInVCard.equals(myroom.getMucroomJID())) {
                    vCardBean.setChat(subscriberDetailsResponse.getMyroom().getMucroomJID());
                    database.saveVCard(vCardBean);
                    HttpManager.getInstance().publishOwnVCard();
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }



    /**
     * Emits true when the branding version matches this build's expected version and the branding
     * was applied, false otherwise, then completes.
     */
    private Observable<Boolean> brandingObservable(String spCode, DynamicBrandingResponse brandingResponse) {
        return Observable.create(p -> applyBrandingAndEmit(brandingResponse, spCode, p));
    }

    private void applyBrandingAndEmit(DynamicBrandingResponse brandingResponse, String spCode, io.reactivex.ObservableEmitter<? super Boolean> emitter) throws Exception {
        if (brandingResponse != null) {
            Logger2.logDebug(TAG, "Dynamic Branding Response is: " + brandingResponse);

            // The expected version is the resellerConfigBrandingVersion string resource; a
            // mismatch leaves every stored setting untouched.
            boolean rv = brandingResponse.validateBrandingVersion(context.getString(R.string.resellerConfigBrandingVersion));

            if (!rv) {
                Logger2.logDebug(TAG, "Dynamic Branding, brandingVersion & branded version not matched so not applying branding changes");
            } else {
                applyBranding(brandingResponse, spCode);
            }

            emitter.onNext(rv);

        } else {

            emitter.onNext(false);

            Logger2.logDebug(TAG, "Dynamic Branding Response is null");
        }
        emitter.onComplete();
    }

    /**
     * Clears cached logos, saves the branding's string form under KEY_DYNAMIC_BRANDING, sets
     * SELF_ACTIVATION and stores the SP code before AppUtils.applyBranding runs; the XSI endpoint
     * and actions path are overwritten only when the response carries them.
     */
    public void applyBranding(DynamicBrandingResponse brandingResponse, String spCode) {

        //Clearing older logos from the app cache
        DynamicBranding.clearLogoCache(AppUtils.getAppContext());

        PreferenceUtil.setGlobalString("KEY_DYNAMIC_BRANDING", brandingResponse.toString());

        PreferenceUtil.setGlobalBoolean("SELF_ACTIVATION", true);

        //If user entered sp code is different then cached then just remove user in preferences.
        String cachedSPCode = PreferenceUtil.getGlobalString("SP_CODE", null);
        // The comparison ignores case, and nothing is removed when no SP code was cached yet.
        if (!TextUtils.isEmpty(cachedSPCode) && !cachedSPCode.equalsIgnoreCase(spCode)) {
            //Clear the cached user name
            PreferenceUtil.removeUserKey("uName");
        }


        // Written whatever spCode holds; applyBrandingIfChanged passes the already cached code
        // back in.
        PreferenceUtil.setGlobalString("SP_CODE", spCode);

        AppUtils.applyBranding(brandingResponse);

        //Apply XSI endpoint and actions path separately when provided.
        if (!TextUtils.isEmpty(brandingResponse.getXsiEndpointUrl())) {
            PreferenceUtil.setGlobalString("uServerAdd", brandingResponse.getXsiEndpointUrl());
        }
        if (!TextUtils.isEmpty(brandingResponse.getXsiActionsPath())) {
            PreferenceUtil.setGlobalString("uAction", brandingResponse.getXsiActionsPath());
        }

    }

    private Observable<Boolean> checkBrandingObservable(DynamicBrandingResponse brandingResponse) {
        return Observable.create(p -> applyBrandingIfChanged(brandingResponse, p));
    }

    /**
     * Emits true only when the version matches and the response's string form differs, ignoring
     * case, from the cached branding; it is then applied under the cached SP code. A matching
     * response emits false and changes no preference.
     */
    private void applyBrandingIfChanged(DynamicBrandingResponse brandingResponse, io.reactivex.ObservableEmitter<? super Boolean> emitter) throws Exception {
        if (brandingResponse != null) {

            String cachedSPCode = PreferenceUtil.getGlobalString("SP_CODE", null);
            Logger2.logDebug(TAG, "Dynamic Branding Response is: " + brandingResponse);

            boolean rv = brandingResponse.validateBrandingVersion(context.getString(R.string.resellerConfigBrandingVersion));
            boolean isConfigChanged = false;

            if (rv) {
                DynamicBrandingResponse cachedDynamicBranding = DynamicBranding.getBrandingResponse();
                if ((cachedDynamicBranding == null) || !brandingResponse.toString().equalsIgnoreCase(cachedDynamicBranding.toString())) {
                    Logger2.logDebug(TAG, "apply branding changes");
                    applyBranding(brandingResponse, cachedSPCode);
                    isConfigChanged = true;
                }
            }
            emitter.onNext(isConfigChanged);
        } else {

            emitter.onNext(false);

            Logger2.logDebug(TAG, "Dynamic Branding Response is null");
        }
        emitter.onComplete();
    }

    /**
     * With onLaunch true the expected branding version is sent with the request, otherwise null is
     * passed; the reply is applied under the given SP code, and request errors reach the
     * subscriber.
     */
    public Observable<Boolean> getResellerBrandingBySpCode(String spCode, boolean onLaunch) {
        Logger2.logDebug(TAG, "Calling getResellerDetailsForSPCode");
        refreshRestInterface();
        String apiVersion = onLaunch ? context.getString(R.string.resellerConfigBrandingVersion) : null;
        return restInterface.getResellerDetailsForSpCode(spCode, apiVersion)
                .flatMap(brandingResponse -> applyResellerBranding(spCode, brandingResponse));
    }

    private ObservableSource<Boolean> applyResellerBranding(String spCode, DynamicBrandingResponse brandingResponse) throws Exception {
        return brandingObservable(spCode, brandingResponse);
    }

    /**
     * Rechecks branding for the given SP code and reports whether anything changed; any error
     * becomes a single false, so a failure looks the same as no change.
     */
    public Observable<Boolean> getResellerDetailsForUser(String spCode) {
        Logger2.logDebug(TAG, "Calling getResellerDetailsForUser");
        refreshRestInterface();
        return restInterface.getResellerDetailsForSpCode(spCode, context.getString(R.string.resellerConfigBrandingVersion))
                .flatMap(this::applyBrandingObservable)
                .onErrorResumeNext(UCaaSManager::emitFalseOnError);
    }

    private ObservableSource<Boolean> applyBrandingObservable(DynamicBrandingResponse brandingResponse) throws Exception {
        return checkBrandingObservable(brandingResponse);
    }

    private static ObservableSource<Boolean> emitFalseOnError(Throwable throwable) throws Exception {
        return Observable.just(false);
    }



    //Code to find BAM above

    public Observable<String> discoverBam(String spCode, String bamEndpoint) {
        // Deferring into flatMap makes the blocking discovery run when and where the Observable is
        // subscribed, not when this method is called.
        return Observable.just(bamEndpoint)
                .flatMap(s -> discoverBamUrlRequest(spCode, s));
    }

    /**
     * Normalises the endpoint, adds spcode when given and sends a blocking GET through a client
     * built without the UserAgentInterceptor and ConnectHttpInterceptor that createRestInterface
     * adds. On code 0 with a redirect URL it stores the URL with a trailing slash as BAM_URL and
     * rebinds restInterface; every other outcome throws.
     */
    private ObservableSource<String> discoverBamUrlRequest(String spCode, String bamEndpoint) throws Exception {
        okhttp3.Response response = null;
        String serverUrl;
        String bamRedirectURL = null;
        String msg = null;

        Logger2.logDebug(TAG, "ThreadInfo::discoverBAM" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

        if (!bamEndpoint.endsWith("/discover")) {
            if (!bamEndpoint.endsWith("/")) {
                bamEndpoint += "/";
            }
            bamEndpoint += "discover";
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed URL; this happens outside
        // the try block, so it reaches the subscriber as the stream error.
        HttpUrl.Builder urlBuilder = HttpUrl.get(bamEndpoint).newBuilder();
        if (!TextUtils.isEmpty(spCode)) {
            urlBuilder.addQueryParameter("spcode", spCode);
        }
        serverUrl = urlBuilder.build().toString();


        Request request = new Request.Builder()
                .url(serverUrl)
                .build();

        try {

            OkHttpClient client = AppUtils.createHttpClientBuilder(httpClientSettings).build();
            response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                String jsonStr = response.body().string();
                Logger2.logDebug(TAG, "Response " + jsonStr);
                Gson gson = new Gson();
                DiscoverBAMResponse discoverBAMResponse = gson.fromJson(jsonStr, DiscoverBAMResponse.class);

                if (discoverBAMResponse != null) {
                    //Codes from BAM: 0 is a success, 404 is an invalid access code
                    int code = discoverBAMResponse.getCode();
                    switch (code) {
                        case 0:
                            bamRedirectURL = discoverBAMResponse.getBamRedirectURL();

                            // An empty redirect with code 0 counts as a failure with a fixed
                            // message.
                            if (!TextUtils.isEmpty(bamRedirectURL)) {
                                if (!bamRedirectURL.endsWith("/")) {
                                    bamRedirectURL = bamRedirectURL + "/";
                                }

                                PreferenceUtil.setGlobalString("BAM_URL", bamRedirectURL);
                                // Clearing first makes refreshRestInterface build a new interface
                                // for the new URL instead of keeping the old one.
                                restInterface = null;
                                Logger2.logDebug(TAG, "create ucaas service :: BAM url " + bamRedirectURL);

                                refreshRestInterface();


                            } else {
                                msg = "BAMURl not found";
                                bamRedirectURL = null;
                            }
                            break;
                        case 404:
                            msg = context.getString(R.string.invalid_access_code);
                            bamRedirectURL = null;
                            break;
                        default:
                            // Other codes use the server's message when it sends one, otherwise
                            // the generic unable_to_process text.
                            if (discoverBAMResponse.getMessage() == null) {
                                msg = context.getString(R.string.unable_to_process);
                                bamRedirectURL = null;
                            } else {
                                msg = discoverBAMResponse.getMessage();
                                bamRedirectURL = null;
                            }
                            break;
                    }
                } else {
                    bamRedirectURL = null;
                    msg = "Discover API returned error ";
                    Logger2.logDebug(TAG, "Discover API returned error " + discoverBAMResponse);
                }
            } else {
                // A non-2xx status leaves msg null, so the exception thrown below has no message.
                bamRedirectURL = null;
            }
        } catch (Exception e) {
            // Network and parse errors are only logged here; the method still ends in the
            // RuntimeException below, without the original exception attached.
            Logger2.logException(TAG, e.getMessage(), e);
        } finally {
            // Closed in finally whenever a response was obtained, including after its body was
            // read.
            if (response != null) {
                response.close();
            }
        }

        if (!TextUtils.isEmpty(bamRedirectURL)) {
            return Observable.just(bamRedirectURL);
        } else {
            // Thrown inside flatMap, so RxJava delivers it to the subscriber's onError.
            throw new RuntimeException(msg);
        }

    }


    //Emits the subscriber details, fetching a token first when none is stored
    private void fetchSubscriberDetailsViaEmitter(Set<String> unknownIds, SubscriberDetailsRequest.SearchType searchType, ObservableEmitter<List<SubscriberDetailsResponse>> emitter) throws Exception {
        // Starts with token fetching allowed, giving one token refresh per subscription.
        fetchSubscriberDetailsWithRetry(emitter, unknownIds, searchType, true);
    }


    /**
     * Nothing happens until subscription; the blocking request then runs on the subscribing
     * thread, or on a computation thread after a token refresh. The given set is changed in place:
     * ids that got a reply are removed from it.
     */
    public Observable<List<SubscriberDetailsResponse>> getSubscriberDetails(Set<String> topUserIds, SubscriberDetailsRequest.SearchType searchType) {
        return Observable.create(emitter -> fetchSubscriberDetailsViaEmitter(topUserIds, searchType, emitter));
    }

    /**
     * tryToFetchUcaasToken allows one token refresh, on a missing token or a 401; the repeat
     * passes false, so a second failure ends in an error.
     */
    private void fetchSubscriberDetailsWithRetry(ObservableEmitter<List<SubscriberDetailsResponse>> emitter, Set<String> topUserIds, SubscriberDetailsRequest.SearchType searchType, boolean tryToFetchUcaasToken) {

        try {
            refreshRestInterface();

            String authToken = getStoredToken();


            Logger2.logDebug(TAG, "getSubscriberDetails");

            if (authToken == null) {
                //No stored token: fetch a new one and retry once
                if (tryToFetchUcaasToken) {
                    Logger2.logDebug(TAG, "Ucaas token is null fetch new token");
                    fetchTokenThenSubscriberDetails(emitter, topUserIds, searchType);
                } else {
                    emitter.onError(new Throwable("Token is empty"));
                }
                return;

            }

            SubscriberDetailsRequest request = new SubscriberDetailsRequest(topUserIds, searchType, true);
            Call<List<SubscriberDetailsResponse>> call = restInterface.getSubscriberDetails(request, authToken);


            Response<List<SubscriberDetailsResponse>> response = call.execute();

            if (response.isSuccessful()) {
                List<SubscriberDetailsResponse> subscriberDetailsResponses = response.body();

                if (subscriberDetailsResponses != null) {
                    List<SubscriberDetails> subscriberDetails = new ArrayList<>();

                    for (SubscriberDetailsResponse res : subscriberDetailsResponses) {
                        //If the subscriberDetailsResponse is empty do not save it to db.
                        if (res != null && (!TextUtils.isEmpty(res.getBwuserid()) || !TextUtils.isEmpty(res.getActivationtype()))) {
                            SubscriberDetails subscriber = new SubscriberDetails();
                            subscriber.setContactId(res.getBwuserid());
                            subscriber.setImpid(res.getImpid());
                            subscriber.setActivationType(res.getActivationtype());
                            subscriber.setStatus(res.getStatus());
                            SubscriberDetailsResponse.GetRoomResponse myroom = res.getMyroom();
                            if (myroom != null) {
                                subscriber.setName(myroom.getName());
                                subscriber.setConferenceId(myroom.getConferenceId());
                                subscriber.setJoinUrl(myroom.getJoinUrl());
                                subscriber.setOwnerJid(myroom.getOwnerJID());
                                subscriber.setMucroomJid(myroom.getMucroomJID());
                                List<SubscriberDetailsResponse.AccessNumber> pstnAccessNumbers = myroom.getPstnAccessNumbers();
                                if (pstnAccessNumbers != null) {
                                    List<PstnAccessNumber> accessNumbers = new ArrayList<>();
                                    for (SubscriberDetailsResponse.AccessNumber pstnAccessNumber : pstnAccessNumbers) {
                                        PstnAccessNumber accessNumber = new PstnAccessNumber();
                                        // Each access number is labelled with its owner's user id.
                                        accessNumber.setLabel(res.getBwuserid());
                                        accessNumber.setCity(pstnAccessNumber.getLocale());
                                        accessNumber.setAccessNumber(pstnAccessNumber.getDescription());
                                        accessNumber.setCountryCode(pstnAccessNumber.getNumber());
                                        accessNumbers.add(accessNumber);
                                    }
                                    subscriber.setPstnAccessNumbers(accessNumbers);
                                }
                            }

                            SubscriberDetailsResponse.CIDetails ciDetails = res.getCiDetails();
                            if (ciDetails != null) {
                                subscriber.setCiDetailId(ciDetails.getId());
                                subscriber.setCiDetailEmail(ciDetails.getEmail());
                            }
                            subscriberDetails.add(subscriber);
                        }
                        if (res != null) {
                            // IMP lookups match on impid, the others on bwuserid; ids left in the
                            // set got no reply.
                            topUserIds.remove(searchType == SubscriberDetailsRequest.SearchType.IMP ? res.getImpid() : res.getBwuserid());
                        }
                    }
                    // For user-id lookups each unmatched id gets a row holding only its contact
                    // id, so fetchSubscriberDetailsObservable later answers it from the database
                    // instead of the server; for example ids a, b and c with replies for a and c
                    // save an empty row for b. IMP lookups add no such rows.
                    if (searchType != SubscriberDetailsRequest.SearchType.IMP) {
                        for (String id : topUserIds) {
                            SubscriberDetails subscriber = new SubscriberDetails();
                            subscriber.setContactId(id);
                            subscriberDetails.add(subscriber);
                        }
                    }

                    if (subscriberDetails.size() > 0) {
                        DatabaseManager database = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
                        if (database != null) {
                            database.saveUcaasSubscribers(subscriberDetails);
                        }
                    }
                    // The full reply list is emitted, including entries that were not cached.
                    emitter.onNext(subscriberDetailsResponses);
                    emitter.onComplete();
                    return;
                }
            }
            // A successful status with a null body also arrives here and ends in the error below,
            // since it is not a 401.
            if (response.code() == 401) {
                //On 401 fetch a new token and retry once
                if (tryToFetchUcaasToken) {
                    Logger2.logDebug(TAG, "getSubscriberDetails. 401, retrying");

                    fetchTokenThenSubscriberDetails(emitter, topUserIds, searchType);
                    return;
                }
            }
            Logger2.logDebug(TAG, "getSubscriberDetails. response code: " + response.code());
            emitter.onError(new Throwable("Unable to fetch subscriber details" + response.code()));

        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
            emitter.onError(e);
        }
    }

    /**
     * Fetches a new token on a computation thread and, when it arrives, repeats the lookup there
     * with retry disabled; a failed token fetch ends the original emitter with a generic error.
     */
    private void fetchTokenThenSubscriberDetails(ObservableEmitter<List<SubscriberDetailsResponse>> emitter, Set<String> topUserIds, SubscriberDetailsRequest.SearchType searchType) {
        fetchUcaasToken()
                .subscribeOn(Schedulers.computation())
                .subscribe(token -> retrySubscriberDetails(emitter, topUserIds, searchType, token), throwable -> emitTokenFetchError(emitter, throwable));
    }

    /**
     * The token value is ignored; the repeat reads it back through getStoredToken.
     */
    private void retrySubscriberDetails(io.reactivex.ObservableEmitter emitter, Set topUserIds, SubscriberDetailsRequest.SearchType searchType, String s) throws Exception {
        Logger2.logDebug(TAG, "Retry subscriber details");
        fetchSubscriberDetailsWithRetry(emitter, topUserIds, searchType, false);
    }

    /**
     * The original throwable is replaced by a fixed message.
     */
    private static void emitTokenFetchError(io.reactivex.ObservableEmitter emitter, Throwable throwable) throws Exception {
        emitter.onError(new Throwable("Unable to fetch ucaas token"));
    }


    /**
     * Identity mapping used in fetchContactsByIds before batching.
     */
    private static String passThroughString(String s) throws Exception {
        return s;
    }


}
