/*
 * Singleton client for the messaging server's REST API. It builds a Retrofit service with digest
 * authentication, registers the device for push, and wraps server calls so most run from a
 * four-thread executor and report through Retrofit callbacks or RxJava observables. Login builds
 * restService, a successful push registration sets pushRegistered, and isConnected needs both, so
 * most calls return silently until then. Registration starts a chain: own presence and vCard, then
 * the message change log since the last sync, then contact storage, then batched vCards for every
 * stored participant. Sync timestamps live in user preferences, and each result is announced by a
 * database change dispatch.
 */
package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.http.DigestAuthenticator;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.http.UserAgentInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.umslibrary.serialization.AnnotationExclusionStrategy;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.call.EndpointRef;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.core.DirectoryInfo;
import com.belrito.android.xsilibrary.core.DirectoryItem;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.GsonBuilder;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.FeatureFlags;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactBundle;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageJsonAdapter;
import org.belrito.iris.push.PushRegistrationThread;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.CacheUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
   /**
    * Created lazily by getInstance and dropped by reset; a fresh instance starts with no service,
    * no executor and pushRegistered false.
    */
   protected static HttpManager instance;
   /**
    * Set through setAppContext. Most methods read strings, resources and the database from it, so
    * it must be set before they run.
    */
   protected static Context appContext;
   /**
    * Server login, set by initCredentials only when the config holds both a username and a
    * password. registerForPushMessage, setVCard, uploadVCard and setContactStorage dereference it,
    * so they need it set.
    */
   protected XsiCredentials userCredentials;
   /**
    * Logging interceptor shared by every HTTP client that login builds; its level comes from
    * AppUtils at construction and again in updateHttpClient.
    */
   private HttpLoggingInterceptor httpClient;
   /**
    * Null until login builds Retrofit. A base-URL change sets it back to null briefly, and reset
    * clears it. Most calls check it or isConnected and return without invoking their callback when
    * it is missing.
    */
   protected UMSRestInterface restService;
   private Retrofit retrofit;
   /**
    * Created on first need by ensureExecutor with four threads. Requests are enqueued from it, and
    * several response handlers also run on it.
    */
   protected ExecutorService executor;
   protected GsonConverterFactory gsonFactory;
   private ConfigDetailsBean configDetails;
   /**
    * Set under this object's lock by syncContactStorage and cleared by its response paths, so a
    * second sync requested while one is running is dropped.
    */
   private boolean contactSyncInProgress = false;
   /**
    * Jids gathered by scheduleVCardFetch for its next delayed batch. It is a set, so a jid
    * scheduled twice is requested once.
    */
   private HashSet<String> pendingJids;
   /**
    * Own-vCard update chain started in getVCards2. A new chain starts only when this is null or
    * disposed, so two chains never run at once.
    */
   private Disposable vCardSubscription;
   /**
    * Set true only when registerPush gets a non-error response; isConnected needs it.
    */
   private boolean pushRegistered;
   /**
    * Participant count at the last vCard sync. runVCardSync refetches only when the count grows.
    * getVCards2 resets it to 0 when the service is missing, so the next sync retries.
    */
   private int lastVCardCount = 0;
   /**
    * Main-looper handler that runs the delayed vCard batch of scheduleVCardFetch.
    */
   private Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Created once, on the first scheduleVCardFetch, together with pendingJids. Reposting the same
    * Runnable is what lets removeCallbacks restart the delay.
    */
   private Runnable pendingVCardFetch = null;

   public ConfigDetailsBean getConfigDetails() {
      return configDetails;
   }

   /**
    * Protected so callers go through getInstance. It only sets up the logging interceptor and
    * leaves the service, credentials and executor to later calls.
    */
   protected HttpManager() {
      Logger2.logDebug("HttpManager", "HttpManager instance created");
      httpClient = new HttpLoggingInterceptor();
      httpClient.setLevel(AppUtils.getHttpLogLevel());
   }

   /**
    * Builds the Gson converter once. login passes gsonFactory to Retrofit, so this method or
    * connect must run before login.
    */
   public void ensureGsonFactory() {
      if (gsonFactory == null) {
         createGsonFactory();
      }

   }

   /**
    * Registers custom adapters so server config details and both message types are parsed by the
    * app's own deserializers. The exclusion strategy skips fields marked by annotation.
    */
   void createGsonFactory() {
      GsonBuilder builder = new GsonBuilder();
      builder.setExclusionStrategies(new AnnotationExclusionStrategy());
      builder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.ConfigDetailsDeserializer());
      builder.registerTypeAdapter(Message.class, new MessageJsonAdapter());
      builder.registerTypeAdapter(MessageBean.class, new MessageJsonAdapter());
      gsonFactory = GsonConverterFactory.create(builder.create());
   }

   /**
    * Lazy creation. Every method that posts to the executor either calls this first or first
    * checks isConnected. isConnected can only be true after registerForPushMessage has called this
    * on the same instance.
    */
   protected void ensureExecutor() {
      if (executor == null) {
         executor = Executors.newFixedThreadPool(4);
      }

   }

   /**
    * Prefers the login credentials and falls back to the XSI session's user name, so it can return
    * a value before initCredentials has run.
    */
   public String getUsername() {
      return userCredentials != null ? userCredentials.getUsername() : XsiSessionManager.getInstance().getCredentialUsername();
   }

   /**
    * Creates the service only when none exists. For that reason the URL-change listener in login
    * nulls restService first, so a new base URL takes effect.
    */
   private void initRestInterface(Retrofit retrofit) {
      if (restService == null) {
         restService = retrofit.create(UMSRestInterface.class);
         updateHttpClient();
      }

   }

   public XsiCredentials getCredentials() {
      return userCredentials;
   }

   /**
    * In UCaaS mode contacts come from UCaaSManager. Otherwise a cold Observable looks each id up
    * in the XSI directory when it is subscribed.
    */
   private Observable<List<DirectoryEntry>> fetchContacts(List<String> personaIds) {
      if (AppUtils.isUcaas()) {
         return UCaaSManager.getInstance().fetchContactsByIds(personaIds);
      }
      return Observable.create(e -> collectContacts(personaIds, e));
   }

   /**
    * Runs synchronously on the subscribing thread and emits exactly one list before completing.
    * Ids without a directory match are skipped, so the list can be shorter than the input.
    * Example: ids [a, b, c] with only b found emits [b].
    */
   private static void collectContacts(List personaIds, ObservableEmitter emitter) throws Exception {
      List contacts = new ArrayList();

      for (String personaId : (List<String>) personaIds) {
         DirectoryEntry contact = XsiSessionManager.getInstance().findDirectoryContact(personaId);
         if (contact != null) {
            contacts.add(contact);
         }
      }

      emitter.onNext(contacts);
      emitter.onComplete();
   }

   /**
    * Looks up the ids off the main thread, flattens the list into single entries converted and
    * saved by toDbContact, and observes on the main thread. The observer does nothing per contact.
    * Once all are saved it dispatches the messages-refresh URI so database observers reload. An
    * error is only logged.
    */
   private void fetchEnterpriseContacts(List<String> entIds) {
      fetchContacts(entIds).flatMap((r) -> {
         return toContactsObservable(r);
      }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.ResourceObserver() {
         public void onNext(Object value) {
            onContact((Contact2)value);
         }

         public void onError(Throwable e) {
            Logger2.logException("HttpManager", "Error while fetch enterprise search", e);
         }

         public void onComplete() {
            Logger2.logDebug("HttpManager", "Fetched all the enterprise contacts");
            Uri uri = Uri.parse(HttpManager.appContext.getString(R.string.messagesrefresh));
            DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
            if (dbManager != null) {
               dbManager.dispatchChange(false, uri);
            }

         }

         public void onContact(Contact2 contact2) {
         }
      });
   }

   /**
    * Turns one emitted list into a stream of entries, each mapped through toDbContact.
    */
   private static ObservableSource toContactsObservable(List res) throws Exception {
      return Observable.fromIterable((List<DirectoryEntry>) res).map(HttpManager::toDbContact);
   }

   /**
    * Converts the directory entry, saves it and updates the contacts cache, in that order, before
    * returning it. A null entry returns null and nothing is saved.
    */
   private static Contact2 toDbContact(DirectoryEntry element) throws Exception {
      Contact2 contact2 = null;
      if (element != null) {
         contact2 = ContactsManager.getInstance().toDbContact(element);
         ContactsManager.getInstance().saveContact(contact2);
         ContactsManager.getInstance().updateCacheAfterEdit(contact2);
      }

      return contact2;
   }

   /**
    * In limited mode it only hides the progress dialog. Otherwise it logs in only when no service
    * exists yet and credentials are known. The Gson factory is created first because login hands
    * it to Retrofit.
    */
   public void connect() {
      if (AppUtils.isLimitedMode()) {
         Logger2.logDebug("HttpManager", "Mobile Link Mode UMS Is Disabled");
         AppUtils.hideProgressDialog();
      } else {
         if (restService == null && userCredentials != null) {
            if (gsonFactory == null) {
               createGsonFactory();
            }

            this.login(userCredentials.getUsername(), userCredentials.getPassword(), false);
         }

      }
   }

   /**
    * Pulls messages changed since the last stored message sync time; fetchMessages then chains the
    * contact and vCard syncs. The room queue is fetched only when the user's room is available.
    */
   public void refreshSession() {
      long time = PreferenceUtil.getLastMhSyncTime();
      fetchMessagesSince(time);
      if (RoomManager.getInstance().isMyRoomAvailable()) {
         MucManager.getInstance().fetchMucQueue((Bundle)null, true);
      }

   }

   /**
    * Builds a fresh OkHttp client for these credentials. Digest authentication answers server
    * challenges, a user-agent interceptor tags each request, and ConnectHttpInterceptor watches
    * the resolved host. Retrofit is then built on the resolved base URL and push-token
    * registration starts. An empty URL instead raises notification 1005 and hides the progress
    * dialog, leaving restService null so isConnected stays false.
    */
   public void login(String username, String password, boolean overrideUrl) {
      String url = DnsResolver.getBaseUrl();
      OkHttpClient.Builder builder = AppUtils.createHttpClientBuilder(httpClient);
      builder.authenticator(new DigestAuthenticator(username, password));
      builder.interceptors().add(new UserAgentInterceptor(AppUtils.getUserAgent()));
      ConnectHttpInterceptor interceptor = new ConnectHttpInterceptor();
      // The interceptor gets the current base URL as its host filter. Its listener below rebuilds
      // the service when the interceptor reports a new URL.
      interceptor.setHostFilter(url);
      builder.interceptors().add(interceptor);
      // Sixty-second connect timeout for every request made by this client.
      builder.connectTimeout(60L, TimeUnit.SECONDS);
      OkHttpClient client = builder.build();
      // Synchronized so two URL reports cannot interleave the rebuild. restService is cleared
      // before initRestInterface because that method only builds a service when none exists;
      // without the clear the old base URL would stay in use. The same client and Gson factory are
      // reused.
      interceptor.setListener(new UrlChangeListener() {
         public synchronized void onUrlChanged(String newUrl) {
            retrofit = (new Retrofit.Builder()).baseUrl(newUrl).client(client).addConverterFactory(gsonFactory).build();
            restService = null;
            initRestInterface(retrofit);
         }
      });
      if (TextUtils.isEmpty(url)) {
         Logger2.logDebug("HttpManager", "DNS Resolved URL is empty: : Push Registration failed");
         HistoryEntry historyEntry = new HistoryEntry(1005, String.format(appContext.getResources().getString(R.string.device_registration_failed), appContext.getString(R.string.unable_to_process)), System.currentTimeMillis());
         SystemNotificationManager.getInstance().raiseNotification(historyEntry);
         AppUtils.hideProgressDialog();
      } else {
         // gsonFactory must already exist here. connect creates it, but a direct caller of login
         // has to call ensureGsonFactory first.
         retrofit = (new Retrofit.Builder()).baseUrl(url).client(client).addConverterFactory(gsonFactory).build();
         this.initRestInterface(retrofit);
         this.registerPushToken();
      }

   }

   /**
    * Obtains the FCM token for the configured sender id and hands it to PushRegistrationThread,
    * which carries on the registration on its own thread. If the token request throws an
    * IOException, it is logged and no registration thread starts.
    */
   public void registerPushToken() {
      try {
         String token = FirebaseInstanceId.getInstance().getToken(appContext.getString(R.string.gcm_defaultSenderId), "FCM");
         PushRegistrationThread pushRegistrationThread = new PushRegistrationThread(token);
         pushRegistrationThread.start();
      } catch (IOException e) {
         Logger2.logException("HttpManager", e.getMessage(), e);
      }

   }

   /**
    * Re-reads the HTTP log level, but only once Retrofit exists. The interceptor is shared, so the
    * change applies to the live client.
    */
   public void updateHttpClient() {
      if (retrofit != null) {
         httpClient.setLevel(AppUtils.getHttpLogLevel());
      }

   }

   /**
    * Replaces the credentials only when both the username and the password are non-empty;
    * otherwise any earlier credentials stay.
    */
   public void initCredentials(ConfigDetailsBean configDetailsBean) {
      if (configDetailsBean != null && !TextUtils.isEmpty(configDetailsBean.getUsername()) && !TextUtils.isEmpty(configDetailsBean.getPassword())) {
         userCredentials = new XsiCredentials(configDetailsBean.getUsername(), configDetailsBean.getPassword(), null, null, false);
      }

   }

   /**
    * Creates the singleton lazily. The lock is an interned string literal, the same object that
    * registerForPushMessage locks, so the two sections exclude each other.
    */
   public static HttpManager getInstance() {
      synchronized("HttpManager") {
         if (instance == null) {
            instance = new HttpManager();
         }

         return instance;
      }
   }

   /**
    * Builds an online presence for this device: the user jid, this device's client id as the
    * resource, priority -10 and the online status string. On a non-error response its callback
    * applies the aggregated presence the server returned. When none came back, it asks for the
    * user presence with a null callback, whose result is broadcast. Errors are only logged.
    */
   public void setPresenceOnline() {
      PresenceBean presence = new PresenceBean();
      presence.setJid(this.getUsername());
      presence.setRes(PreferenceUtil.getInstance().getOrCreateClientId(this.getUsername()));
      presence.setPriority(-10);
      presence.setShow(AppUtils.getAppContext().getString(R.string.internal_status_online));
      Callback<SetPresenceInfoResponse> presenceResponseCallback = new Callback<SetPresenceInfoResponse>() {
         public void onResponse(Call<SetPresenceInfoResponse> call, Response<SetPresenceInfoResponse> response) {
            SetPresenceInfoResponse presenceResponse = (SetPresenceInfoResponse)response.body();
            if (presenceResponse != null && !presenceResponse.isErrorResponse()) {
               Logger2.logDebug("HttpManager", "Presence set to Online during login");
               PresenceBean pBean = presenceResponse.getPresence();
               if (pBean != null) {
                  Logger2.logDebug("HttpManager", "Set Presence API returned aggregated presence.");
                  PresenceManager2.getInstance().setPresence(pBean);
               } else {
                  Logger2.logDebug("HttpManager", "Test-> get Presence HM");
                  HttpManager.this.getUserPresence((Callback)null);
               }
            } else {
               Logger2.logDebug("HttpManager", "Error setting presence during login : " + response.code() + "::" + response.message());
            }

         }

         public void onFailure(Call<SetPresenceInfoResponse> call, Throwable t) {
            Logger2.logException("HttpManager", "Error setting presence during login : ", t);
         }
      };
   }

   public static void setAppContext(Context context) {
      appContext = context;
   }

   /**
    * Used by refreshSession. With a null callback only the built-in processing runs.
    */
   public void fetchMessagesSince(long time) {
      this.fetchMessages(time, (Callback)null);
   }

   /**
    * Runs only when the XSI session is not busy and the client is connected; otherwise it returns
    * without invoking callBackV2. The change-log request for this device since the given time is
    * enqueued from the executor. A successful response is processed on a new thread rather than on
    * the callback thread, and an unsuccessful one is turned into onFailure.
    */
   public void fetchMessages(long time, Callback<MessageResponse> callBackV2) {
      if (!XsiSessionManager.getInstance().isBusy() && this.isConnected()) {
         this.ensureExecutor();
         Logger2.logVerbose("HttpManager", "Getting updated messages with arguments" + time);
         if (restService == null) {
            return;
         }

         Runnable runnable = new Runnable() {
            public void run() {
               try {
                  String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
                  HttpManager.this.restService.getChangeLog(clientId, time).enqueue(new Callback<MessageResponse>() {
                     public void onResponse(Call<MessageResponse> call, final Response<MessageResponse> response) {
                        String errorMessage;
                        // If the session became busy by the time the response arrives, the result
                        // is dropped without any callback.
                        if ((response == null || response.isSuccessful()) && !XsiSessionManager.getInstance().isBusy()) {
                           if (XsiSessionManager.getInstance().isBusy()) {
                              return;
                           }

                           final Callback responseCallback = callBackV2;
                           new Thread(() -> {
                              this.processMessageResponse(response, responseCallback, call);
                           }).start();
                        } else {
                           Logger2.logDebug("HttpManager", "Error while fetching messages");
                           // The failure text is the error body's toString when a body is present,
                           // otherwise the HTTP status code. Example: no error body on status 503
                           // gives "503".
                           ResponseBody errorBody = response.errorBody();
                           errorMessage = "";
                           if (errorBody != null) {
                              errorMessage = errorBody.toString();
                           } else {
                              errorMessage = errorMessage + "" + response.code();
                           }

                           this.onFailure(call, new Exception(errorMessage));
                        }
                     }

                     // Hands a non-empty message list to MessageHistoryManager, and only then
                     // advances KEY_LAST_MH_SYNC to the server's latest time, so an empty response
                     // keeps the old sync point. Any non-null body then triggers a contact storage
                     // sync and dispatches the message-update URI with a /server suffix. It also
                     // clears notification 1006 and tells the caller's callback. A null body does
                     // none of this, and the callback is not invoked.
                     private void processMessageResponse(Response<MessageResponse> response, Callback callBackV2, Call<MessageResponse> call) {
                        MessageResponse messageResponse = (MessageResponse)response.body();
                        if (messageResponse != null) {
                           List messageList = messageResponse.getMessages();
                           if (messageList != null && messageList.size() > 0) {
                              Logger2.logDebug("HttpManager", "Completed getAllMessages, fetched # messages : " + messageList.size());
                              MessageHistoryManager.getInstance().processMessages(messageList);
                              PreferenceUtil.setUserLong("KEY_LAST_MH_SYNC", ((MessageResponse)response.body()).getStatus().getLatestTime());
                           } else {
                              Logger2.logDebug("HttpManager", "getAllMessages -> No new messages from the server");
                           }

                           long lastContactSyncTime = PreferenceUtil.getLastContactSyncTime();
                           Logger2.logDebug("HttpManager", "SyncIssue::getContactStorage after message sync completed");
                           HttpManager.this.syncContactStorage(lastContactSyncTime);
                           DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
                           if (dbManager != null) {
                              Uri updateUri = Uri.parse(HttpManager.appContext.getString(R.string.messageupdate) + "/server");
                              Logger2.logDebug("HttpManager", "getAllMessages->dispatch for message update");
                              dbManager.dispatchChange(false, updateUri);
                           }

                           SystemNotificationManager.getInstance().clearNotification(1006, true);
                           if (callBackV2 != null) {
                              callBackV2.onResponse(call, response);
                           }
                        }

                     }

                     // Dispatches the plain message-update URI so observers learn the fetch ended.
                     // Notification 1006 is raised only while the network is up, so an offline
                     // device is not flagged. The failure is then forwarded to the caller.
                     public void onFailure(Call<MessageResponse> call, Throwable t) {
                        Logger2.logException("HttpManager", "getAllMessages Failed", t);
                        DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
                        if (dbManager != null) {
                           dbManager.dispatchChange(false, Uri.parse(HttpManager.appContext.getString(R.string.messageupdate)));
                        }

                        if (ConnectivityHelper.getInstance().isNetworkConnected(HttpManager.appContext)) {
                           HistoryEntry notifyEntry = new HistoryEntry(1006, HttpManager.appContext.getResources().getString(R.string.message_retrieval_failed), System.currentTimeMillis());
                           SystemNotificationManager.getInstance().raiseNotification(notifyEntry);
                        }

                        if (callBackV2 != null) {
                           callBackV2.onFailure(call, t);
                        }

                     }
                  });
               } catch (Exception e) {
                  // An exception while building or enqueuing the request follows the same
                  // notification rule, but callBackV2 is not told.
                  Logger2.logException("HttpManager", "getAllMessages Failed", e);
                  if (ConnectivityHelper.getInstance().isNetworkConnected(HttpManager.appContext)) {
                     HistoryEntry notifyEntry = new HistoryEntry(1006, HttpManager.appContext.getResources().getString(R.string.message_retrieval_failed), System.currentTimeMillis());
                     SystemNotificationManager.getInstance().raiseNotification(notifyEntry);
                  }
               }

            }
         };
         this.executor.execute(runnable);
      }
   }

   /**
    * Marks the outgoing message as sent by this device and records it locally before the network
    * call. It then sends it from the executor and records it again with the final status. It runs
    * only when connected; otherwise nothing is recorded or sent.
    */
   public void sendMessage(SendMessageRequest request) {
      this.ensureExecutor();
      Logger2.logVerbose("HttpManager", "Sending New Message");
      if (this.isConnected()) {
         Runnable runnable = new Runnable() {
            public void run() {
               try {
                  final Message message = request.getMessage();
                  message.setBody(message.getBody());
                  String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
                  final String origFrom = message.getFrom();
                  // The sender sent to the server gets this device's client id as a resource:
                  // "user@host" becomes "user@host/<clientId>". origFrom keeps the bare value for
                  // local storage, and both callbacks restore it.
                  message.setFrom(message.getFrom() + "/" + clientId);
                  // Status 16 while in flight. The callbacks set 2 on a non-error response, and 8
                  // on a failure or an error response.
                  message.setMsgStatus(16);
                  message.setIsSender(true);
                  if (!TextUtils.isEmpty(message.getTo())) {
                     message.setTo(message.getTo().toLowerCase());
                  }

                  boolean isSmsMessage = false;
                  // An SMS is sent as a chat message tagged with custom type SMS. Its recipient
                  // gets the SMS domain appended after the local record is written. Both callbacks
                  // undo this by checking the custom type, restoring type SMS and stripping the
                  // domain.
                  if (message.getType().equalsIgnoreCase("SMS")) {
                     isSmsMessage = true;
                     message.setType("chat");
                     message.setCustomType("SMS");
                  }

                  // First local record, written before the window id and recipient are rewritten
                  // for the server, so history stores the values the user sees.
                  MessageHistoryManager.getInstance().sendMessage(message, origFrom);
                  // The window id goes to the server without its type part, and origWindow
                  // restores it once the server replies.
                  final String origWindow = message.getWindowId();
                  String windowWithoutType = message.getWindowWithoutType();
                  message.setWindowId(windowWithoutType);
                  if (isSmsMessage) {
                     message.setTo(message.getTo() + AppUtils.getSmsDomainWithAt());
                  }

                  // The send sound plays when the request is enqueued, before the server confirms.
                  AppUtils.playNotificationSound(R.raw.send_sound);
                  HttpManager.this.restService.sendNewMessage(clientId, request).enqueue(new Callback<SendMessageResponse>() {
                     public void onResponse(Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                        Logger2.logVerbose("HttpManager", "Send New MessageBean Successful");
                        SendMessageResponse sendMessageResponse = (SendMessageResponse)response.body();
                        if (sendMessageResponse != null && !sendMessageResponse.isErrorResponse()) {
                           message.setMsgStatus(2);
                        } else {
                           message.setMsgStatus(8);
                        }

                        message.setWindowId(origWindow);
                        message.setFrom(origFrom);
                        if (message.getCustomType() != null && message.getCustomType().equalsIgnoreCase("SMS")) {
                           message.setType("SMS");
                           message.setTo(message.getTo().replace(AppUtils.getSmsDomainWithAt(), ""));
                        }

                        // The second local record carries the final status and the restored
                        // user-facing fields.
                        MessageHistoryManager.getInstance().sendMessage(message, origFrom);
                     }

                     public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                        Logger2.logVerbose("HttpManager", "Send New MessageBean Failed");
                        message.setWindowId(origWindow);
                        message.setMsgStatus(8);
                        message.setFrom(origFrom);
                        if (message.getCustomType() != null && message.getCustomType().equalsIgnoreCase("SMS")) {
                           message.setType("SMS");
                           message.setTo(message.getTo().replace(AppUtils.getSmsDomainWithAt(), ""));
                        }
                        MessageHistoryManager.getInstance().sendMessage(message, origFrom);
                        // Notification 1004 is raised only on a transport failure; an error
                        // response just records status 8.
                        HistoryEntry historyEntry = new HistoryEntry(1004, HttpManager.appContext.getResources().getString(R.string.message_delivery_failed), System.currentTimeMillis());
                        SystemNotificationManager.getInstance().raiseNotification(historyEntry);
                     }
                  });
               } catch (Exception e) {
                  Logger2.logException("HttpManager", e.getMessage(), e);
                  // An exception before the request is enqueued raises the same notification, but
                  // no failed status is recorded.
                  HistoryEntry historyEntry = new HistoryEntry(1004, HttpManager.appContext.getResources().getString(R.string.message_delivery_failed), System.currentTimeMillis());
                  SystemNotificationManager.getInstance().raiseNotification(historyEntry);
               }

            }
         };
         this.executor.execute(runnable);
      }
   }

   /**
    * Fetches the server version from the executor. A non-error answer clears notification 1009 and
    * applies its feature flags, then registers for push. With a caller callback it goes through
    * registerForPushMessage; with a null callback it goes through registerPush, which adds the
    * post-registration steps. An error response raises notification 1009, while a transport
    * failure is only logged. Without a service the method returns before any request, and the
    * callback is never invoked.
    */
   public void checkVersion(final String token, final Callback callback) {
      Logger2.logVerbose("HttpManager", "Checking UMS version");
      final Callback<VersionResponse> versionCallback = new Callback<VersionResponse>() {
         public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
            VersionResponse versionResponse = (VersionResponse)response.body();
            if (versionResponse != null && !versionResponse.isErrorResponse()) {
               SystemNotificationManager.getInstance().clearNotification(1009, true);
               // Feature flags are applied before registering because registerForPushMessage reads
               // them for the moderated-room and enhanced-registration choices.
               FeatureFlags.getInstance().applyFeatures(versionResponse);
               if (callback != null) {
                  Logger2.logVerbose("HttpManager", "UMS version is compatible");
                  HttpManager.this.registerForPushMessage(token, callback);
               } else {
                  Logger2.logDebug("HttpManager", "Token is set in getConfig, doing token registration");
                  HttpManager.this.registerPush(token);
               }
            } else {
               String appName = AppUtils.getAppContext().getString(com.karumi.dexter.R.string.app_name);
               this.notifyVersionError(String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), appName));
            }

         }

         public void onFailure(Call<VersionResponse> call, Throwable t) {
            Logger2.logException("HttpManager", t.getMessage(), t);
         }

         // Without integrated IMP, the passed text is replaced by the generic gateway message. The
         // message-update URI is dispatched so observers see the failure state.
         private void notifyVersionError(String errorMessage) {
            if (!LicenseFeatures.getInstance().hasIntegratedImp()) {
               errorMessage = HttpManager.appContext.getResources().getString(R.string.error_message_gateway);
            }

            HistoryEntry historyEntry = new HistoryEntry(1009, errorMessage, System.currentTimeMillis());
            SystemNotificationManager.getInstance().raiseNotification(historyEntry);
            DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
            if (dbManager != null) {
               dbManager.dispatchChange(false, Uri.parse(HttpManager.appContext.getString(R.string.messageupdate)));
            }

         }
      };
      if (restService == null) {
         return;
      }

      this.ensureExecutor();
      Runnable checkVersionTask = new Runnable() {
         public void run() {
            HttpManager.this.restService.getVersion().enqueue(versionCallback);
         }
      };
      this.executor.execute(checkVersionTask);
   }

   /**
    * On a non-error response the callback marks the client registered, then sets presence,
    * refreshes messages, asks for the own vCard and clears notification 1005. The order matters:
    * refreshSession goes through fetchMessages, which needs isConnected and so needs
    * pushRegistered set first. An error response or a failure raises notification 1005 with the
    * status or exception text.
    */
   public void registerPush(final String token) {
      Logger2.logVerbose("HttpManager", "Registering for GCM Push Message");
      Callback callback = new Callback<RegistrationResponse>() {
         public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
            RegistrationResponse registrationResponse = (RegistrationResponse)response.body();
            if (registrationResponse != null && !registrationResponse.isErrorResponse()) {
               Logger2.logVerbose("HttpManager", "Push Registration Successful");
               HttpManager.this.pushRegistered = true;
               HttpManager.this.setPresenceOnline();
               HttpManager.this.refreshSession();
               HttpManager.this.requestOwnVCard();
               SystemNotificationManager.getInstance().clearNotification(1005, false);
            } else {
               Logger2.logVerbose("HttpManager", "Push Registration Failed::" + response.code() + "::" + response.message());
               AppUtils.hideProgressDialog();
               this.notifyRegistrationError(response.code() + "::" + response.message());
            }

         }

         public void onFailure(Call<RegistrationResponse> call, Throwable t) {
            Logger2.logException("HttpManager", "Push Registration Failed", t);
            this.notifyRegistrationError(t.getMessage());
         }

         private void notifyRegistrationError(String reason) {
            HistoryEntry historyEntry = new HistoryEntry(1005, String.format(HttpManager.appContext.getResources().getString(R.string.device_registration_failed), reason), System.currentTimeMillis());
            SystemNotificationManager.getInstance().raiseNotification(historyEntry);
            DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
            if (dbManager != null) {
               dbManager.dispatchChange(false, Uri.parse(HttpManager.appContext.getString(R.string.messageupdate)));
            }

         }
      };
      this.registerForPushMessage(token, callback);
   }

   /**
    * Builds the device registration request and enqueues it from the executor against the v3 or v2
    * endpoint, chosen by the enhanced-registration feature flag. It returns silently when no
    * service exists, so the callback never fires and pushRegistered stays false.
    */
   public void registerForPushMessage(final String token, final Callback<RegistrationResponse> callback) {
      synchronized("HttpManager") {
         if (this.restService == null) {
            Logger2.logDebug("HttpManager", "UMS Http service is null in registerForPushMessage, so ignoring the call");
            return;
         }
      }

      final String packageName = appContext.getPackageName();
      // Defaults used when no config details exist: rooms off, messaging on, unmoderated.
      boolean roomEnabled = false;
      boolean messagingEnabled = true;
      boolean moderatedRoom = false;
      ConfigDetailsBean configDetailsBean = getInstance().getConfigDetails();
      if (configDetailsBean != null) {
         if (RoomManager.getInstance().isMyRoomAvailable()) {
            Logger2.logDebug("HttpManager", "Push registrar for chat room");
            roomEnabled = true;
            moderatedRoom = FeatureFlags.getInstance().getModeratedMyRoom();
         }

         // Messaging is off when a deployment model exists without the messaging component;
         // otherwise it follows the message-gateway setting. Example: a null model with the
         // gateway enabled gives true, while a model without messaging gives false whatever the
         // gateway says.
         messagingEnabled = configDetailsBean.getDeploymentModel() != null && !configDetailsBean.getDeploymentModel().isComponentPresent("messaging", true) ? false : true;
         if (messagingEnabled) {
            messagingEnabled = configDetailsBean.isMessageGatewayEnabled();
         }
      }

      final DeviceRegistrationRequest request = new DeviceRegistrationRequest(roomEnabled, messagingEnabled, moderatedRoom);
      request.setToken(token);
      request.setAppId(packageName);
      request.setDeviceType(appContext.getString(R.string.gcm_device_Type));
      request.setClientVersion(AppUtils.getAppVersion());
      request.setDeviceVersion(Build.VERSION.RELEASE);
      final String clientID = PreferenceUtil.getInstance().getOrCreateClientId(this.getUsername());
      // Needs userCredentials to be set. The jid is lower-cased for the URL, while the client id
      // is keyed by getUsername.
      final String userJid = userCredentials.getUsername().toLowerCase();
      request.setClientVersion(AppUtils.getAppVersion());
      this.ensureExecutor();
      Runnable registerTask = new Runnable() {
         public void run() {
            Call<RegistrationResponse> call;
            if (FeatureFlags.getInstance().getEnhancedPushRegistration()) {
               call = HttpManager.this.restService.register("v3", userJid, clientID, request);
            } else {
               call = HttpManager.this.restService.register("v2", userJid, clientID, request);
            }

            call.enqueue(callback);
         }
      };
      this.executor.execute(registerTask);
   }

   /**
    * Asks for the presence of the own jid only, and returns silently when the presence component
    * is absent. A non-error response with at least one user makes the first entry the own presence
    * and marks a refresh pending. The caller's callback is then told, or, when there is none, a
    * self-presence broadcast goes out. An error, an empty user list or a null first entry all fall
    * through to onFailure with the response message.
    */
   public void getUserPresence(final Callback<PresenceInfoResponse> callback) {
      if (!AppUtils.isPresenceComponentPresent()) {
         return;
      }
      Logger2.logDebug("HttpManager", "Calling getUserPresence");
      List<String> jids = new ArrayList<>();
      jids.add(this.getUsername());
      this.getPresenceInfo(jids, new Callback<PresenceInfoResponse>() {
         final Callback<PresenceInfoResponse> callbackRef = callback;

         public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
            PresenceInfoResponse presenceResponse = (PresenceInfoResponse)response.body();
            if (presenceResponse != null && !presenceResponse.isErrorResponse()) {
               Logger2.logDebug("HttpManager", "Calling getUserPresence successful. " + presenceResponse.toString());
               if (presenceResponse.getUsers() != null && presenceResponse.getUsers().size() > 0) {
                  PresenceBean userpresence = (PresenceBean)presenceResponse.getUsers().get(0);
                  if (userpresence != null) {
                     PresenceManager2.getInstance().setPresence(userpresence);
                     PresenceManager2.getInstance().setRefreshPending(true);
                     if (this.callbackRef != null) {
                        this.callbackRef.onResponse(call, response);
                     } else {
                        HttpManager.this.broadcastSelfPresence();
                     }

                     return;
                  }
               }
            } else {
               Logger2.logDebug("HttpManager", "Error in getUserPresence. " + response.code() + "::" + response.message());
            }

            this.onFailure(call, new Throwable(response.message()));
         }

         public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
            Logger2.logException("HttpManager", t.getMessage(), t);
            if (this.callbackRef != null) {
               this.callbackRef.onFailure(call, t);
            } else {
               HttpManager.this.broadcastSelfPresence();
            }

         }
      });
   }

   /**
    * Local broadcast on the push event action, with a bundle of type SelfPresence under the
    * "message" extra, so listeners can refresh the own presence.
    */
   private void broadcastSelfPresence() {
      Intent intent = new Intent(appContext.getString(R.string.gcm_broadcast_event_name));
      Bundle bundle = new Bundle();
      bundle.putString("type", "SelfPresence");
      intent.putExtra("message", bundle);
      LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
   }

   /**
    * Only one sync runs at a time: the flag is tested and set under this object's lock and cleared
    * by the response paths. The response body is parsed on a new thread, after which the vCard
    * sync starts and contact observers are notified. A transport failure notifies observers,
    * raises notification 1007 and asks only for the own vCard, on a new thread.
    */
   public void syncContactStorage(final long timestamp) {
      synchronized(this) {
         if (this.contactSyncInProgress) {
            Logger2.logDebug("HttpManager", "Contact Storage is in progress, ignoring duplicate request with timestamp " + timestamp);
            return;
         }

         this.contactSyncInProgress = true;

         this.requestContactStorage(timestamp, new Callback<ContactStorageResponse>() {
            public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
               new Thread(() -> {
                  this.processContactResponse(response, timestamp);
               }).start();
            }

            // Parses the contact storage and saves it. KEY_LAST_CONTACT_SYNC advances only when
            // the server sent a non-zero timestamp. A null body on a full sync (timestamp 0)
            // counts as an error and raises notification 1007; on an incremental sync it is only
            // logged. Exceptions are caught, so the flag is still cleared and the vCard sync still
            // starts.
            private void processContactResponse(Response response, long timestamp) {
               ContactsManager contactsManagerV2 = ContactsManager.getInstance();

               try {
                  ContactStorageResponse contactStorageResponse = (ContactStorageResponse)response.body();
                  if (contactStorageResponse != null) {
                     ContactBundle contactBundle = contactsManagerV2.parseContactStorage(contactStorageResponse.getContactStorage());
                     if (contactBundle != null) {
                        contactsManagerV2.saveContactStorage(contactBundle);
                        Logger2.logDebug("HttpManager", "getContactStorage successful. Fetched Contacts");
                        if (contactStorageResponse.getTimestamp() != 0L) {
                           PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC", contactStorageResponse.getTimestamp());
                        }
                     } else {
                        Logger2.logDebug("HttpManager", "getContactStorage successful. No New Contacts  Found");
                     }
                  } else {
                     if (timestamp == 0L) {
                        throw new Exception("Unavailable.");
                     }

                     Logger2.logDebug("HttpManager", "getContactStorage response body is null.");
                  }
               } catch (Exception e) {
                  Logger2.logException("HttpManager", e.getMessage(), e);
                  HistoryEntry historyEntry = new HistoryEntry(1007, HttpManager.appContext.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
                  SystemNotificationManager.getInstance().raiseNotification(historyEntry);
               }

               HttpManager.this.contactSyncInProgress = false;
               HttpManager.this.startVCardSync();
               ContactsManager.getInstance().notifyAllContactsChanged();
            }

            public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
               Logger2.logException("HttpManager", t.getMessage(), t);
               ContactsManager.getInstance().notifyAllContactsChanged();
               HistoryEntry historyEntry = new HistoryEntry(1007, HttpManager.appContext.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
               SystemNotificationManager.getInstance().raiseNotification(historyEntry);
               HttpManager.this.contactSyncInProgress = false;
               (new Thread() {
                  public void run() {
                     super.run();
                     HttpManager.this.requestSelfVCard();
                  }
               }).start();
            }
         });
      }
   }

   /**
    * Enqueues from the executor so the caller's thread is not used. Without a service it returns
    * without invoking the callback.
    */
   public void requestContactStorage(long timestamp, Callback<ContactStorageResponse> callback) {
      if (restService == null) {
         return;
      }
      this.ensureExecutor();
      HttpManager self = this;
      Runnable fetchContactStorageTask = () -> {
         self.enqueueContactStorage(timestamp, callback);
      };
      this.executor.execute(fetchContactStorageTask);
   }

   private void enqueueContactStorage(long timestamp, Callback callback) {
      this.restService.getContactStorage(timestamp).enqueue(callback);
   }

   /**
    * Uses the same storage parse and timestamp rule as syncContactStorage, but without the
    * in-progress flag or the vCard sync. Without a service it returns at once, before any waiting.
    */
   public void refreshContactStorage() {
      Logger2.logVerbose("HttpManager", "Refreshing the contact storage");
      long lastContactSyncTime = PreferenceUtil.getLastContactSyncTime();
      final Object syncObject = new Object();
      // A one-element array, so the anonymous callback can set a flag that the outer method reads.
      final boolean[] done = new boolean[1];
      Callback callback = new Callback<ContactStorageResponse>() {
         public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
            ContactsManager contactsManagerV2 = ContactsManager.getInstance();

            try {
               ContactStorageResponse contactStorageResponse = (ContactStorageResponse)response.body();
               // A null body throws here; the catch logs it and the finally block still wakes the
               // waiter.
               ContactBundle contactBundle = contactsManagerV2.parseContactStorage(contactStorageResponse.getContactStorage());
               if (contactBundle != null) {
                  contactsManagerV2.saveContactStorage(contactBundle);
                  if (contactStorageResponse.getTimestamp() != 0L) {
                     PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC", contactStorageResponse.getTimestamp());
                  }
               }
            } catch (Exception e) {
               Logger2.logException("HttpManager", e.getMessage(), e);
            } finally {
               // Waking in finally means every response, parsed or not, releases the waiting
               // thread.
               this.notifyWaiter();
            }

         }

         public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
            this.notifyWaiter();
         }

         private void notifyWaiter() {
            synchronized(syncObject) {
               done[0] = true;
               syncObject.notify();
            }
         }
      };
      if (this.restService == null) {
         return;
      }
      this.requestContactStorage(lastContactSyncTime, callback);

      // Block the calling thread until the callback reports completion.
      try {
         synchronized(syncObject) {
            // The loop covers the callback finishing before wait is reached (done is already true)
            // and wakeups that come without a notify.
            while (!done[0]) {
               syncObject.wait();
            }
         }
      } catch (Exception e) {
         Logger2.logException("HttpManager", e.getMessage(), e);
      }

   }

   /**
    * Runs the vCard sync on the notification helper's scheduler. runVCardSync catches its own
    * exceptions, so nothing reaches the bare subscribe().
    */
   public void startVCardSync() {
      Observable.create(e -> {
         runVCardSync(e);
      }).subscribeOn(((IrisApp)HttpManager.appContext).getNotificationHelper().scheduler()).subscribe();
   }

   /**
    * Fetches enterprise contacts and vCards for all stored participants, but only when their count
    * exceeds the last synced count. Example: 40 ids after a sync of 40 skips the batch, while 45
    * ids refetch all 45 and record 45. The own vCard is requested separately when the participant
    * list lacks the user's name.
    */
   private void runVCardSync(ObservableEmitter emitter) throws Exception {
      try {
         DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
         if (dbManager == null) {
            return;
         }

         List<String> ids = dbManager.getParticipantIds();
         if (ids != null && ids.size() > this.lastVCardCount) {
            this.lastVCardCount = ids.size();
            this.fetchEnterpriseContacts(ids);
            this.fetchVCardsFrom(ids, 0);
         }

         if (ids != null && !TextUtils.isEmpty(getInstance().getUsername()) && !ids.contains(getInstance().getUsername())) {
            this.requestSelfVCard();
         }
      } catch (Exception e) {
         Logger2.logException("HttpManager", "Error while fetch vCard", e);
      }

   }

   /**
    * A batch of one holding the own jid; its response can start the own-vCard update chain in
    * getVCards2.
    */
   public void requestSelfVCard() {
      List<String> ids = new ArrayList<>();
      ids.add(getInstance().getUsername());
      this.fetchVCardsFrom(ids, 0);
   }

   // Collects jids and requests their vCards together once no new jid arrived for 3 seconds.
   public void scheduleVCardFetch(String jid) {
      if (this.pendingVCardFetch == null) {
         this.pendingJids = new HashSet<>();
         this.pendingVCardFetch = new Runnable() {
            public void run() {
               // Copies the set before requesting, because the batch chain keeps using the list it
               // was given, so clearing the set afterwards does not empty it.
               ArrayList vCardRequestList = new ArrayList(HttpManager.this.pendingJids);
               HttpManager.this.fetchVCardsFrom(vCardRequestList, 0);
               HttpManager.this.pendingJids.clear();
            }
         };
      }

      // Removing and reposting the pending run restarts the 3-second delay. Example: jid A at 0 s
      // and jid B at 2 s give one request for {A, B} at 5 s.
      this.handler.removeCallbacks(this.pendingVCardFetch);
      this.pendingJids.add(jid);
      this.handler.postDelayed(this.pendingVCardFetch, 3000L);
   }

   // Requests vCards in batches of 50, starting at the given index.
   public void fetchVCardsFrom(List<String> jids, int index) {
      // Skipped entirely while the XSI session is busy, which also ends any batch chain in
      // progress.
      if (XsiSessionManager.getInstance().isBusy()) {
         return;
      }
      int lastIndex;
      if (jids != null && jids.size() >= 0) {
         // An index at or past the end stops the chain. After each response or failure, getVCards2
         // calls back here with the next start index.
         if (index < jids.size()) {
            DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
            if (dbManager == null) {
               Logger2.logDebug("HttpManager", "Database Manager instance is null");
               return;
            }

            List<String> vCardIds;
            // Lists shorter than 50 go out whole with lastIndex set to the size, so the follow-up
            // call stops. Example: 120 ids give requests for 0–50, 50–100 and 100–120, then a call
            // with index 120 ends the chain; 30 ids give one request and end at 30.
            if (jids.size() < 50) {
               lastIndex = jids.size();
               vCardIds = jids;
            } else {
               lastIndex = index + 50;
               if (lastIndex > jids.size()) {
                  lastIndex = jids.size();
               }

               vCardIds = jids.subList(index, lastIndex);
            }

            // getVCards2 receives the full list and lastIndex so it can start the next batch.
            VCardsRequest vCardRequest = dbManager.buildVCardsRequest(vCardIds);
            Logger2.logDebug("HttpManager", "Getting VCard for contacts " + index + " to " + lastIndex);
            this.getVCards2(vCardRequest, jids, lastIndex, false);
         }
      }
   }

   /**
    * A single-jid fetch through fetchVCard, which recognises the user's own jid so the room update
    * chain can run.
    */
   public void requestOwnVCard() {
      this.fetchVCard(this.getUsername());
   }

   // Drops the stored own vCard (its avatar changed here), so the next request fetches it whole.
   public void clearOwnVCardCache() {
      DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
      if (dbManager != null) {
         dbManager.deleteVCard(this.getUsername());
      }
   }

   /**
    * Unlike fetchVCard, hands the raw response to the caller's callback, and this method itself
    * writes nothing. It returns without calling the callback when the database or the service is
    * missing.
    */
   public void fetchVCardsWith(String jid, final Callback<VCardResponse> callback) {
      final VCardsRequest vCardsRequest = this.buildVCardsRequest(jid);
      if (vCardsRequest != null) {
         if (this.restService == null) {
            Logger2.logDebug("HttpManager", "UMS Http Service mUMSHttpService is null");
            return;
         }

         this.ensureExecutor();
         this.executor.execute(new Runnable() {
            public void run() {
               HttpManager.this.restService.getVCards(vCardsRequest).enqueue(callback);
            }
         });
      }

   }

   /**
    * Sends a null id list, so no batch continuation follows. It also passes whether the jid is the
    * user's own, compared case-insensitively, so getVCards2 runs the own-vCard update on its
    * response. An empty jid or a missing database is only logged.
    */
   public void fetchVCard(String jid) {
      VCardsRequest vCardsRequest = this.buildVCardsRequest(jid);
      if (vCardsRequest != null && !TextUtils.isEmpty(jid)) {
         boolean isSelfJid = jid.equalsIgnoreCase(this.getUsername());
         this.getVCards2(vCardsRequest, (List)null, 0, isSelfJid);
      } else {
         Logger2.logDebug("HttpManager", "[HttpManagerV2] Vcards Request is null for jid " + jid);
      }
   }

   /**
    * Wraps one chat id in a list for the database's request builder; returns null when the
    * database is unavailable.
    */
   private VCardsRequest buildVCardsRequest(String chatId) {
      DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
      List<String> participantIds = new ArrayList<>();
      participantIds.add(chatId);
      return dbManager != null ? dbManager.buildVCardsRequest(participantIds) : null;
   }

   /**
    * Uploads the stored own vCard, optionally tagged with a room chat jid for the pending-jid
    * handling in setVCard. Does nothing without the database.
    */
   public void publishVCard(String chatJID) {
      DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
      if (dbManager != null) {
         VCardBean selfVCard = dbManager.findVCard(getInstance().getUsername());
         String encodedVCard = ContactsManager.getInstance().encodeVCard(selfVCard);
         this.setVCard(chatJID, encodedVCard, (Callback)null);
      }

   }

   /**
    * A null chat jid means setVCard leaves the pending myroom_chat_jid preference alone.
    */
   public void publishOwnVCard() {
      this.publishVCard((String)null);
   }

   /**
    * Uploads the encoded vCard from the executor for the lower-cased user id. With a chat jid,
    * success removes the pending myroom_chat_jid preference, and an error or failure stores it.
    * The own-vCard chain in getVCards2 then reuses that jid instead of creating a new room. The
    * method does nothing without the service or a vCard, and the callback is then not invoked.
    */
   public void setVCard(final String chatJID, final String encodedVCard, final Callback<SetVCardResponse> callback) {
      if (this.restService != null && encodedVCard != null) {
         this.ensureExecutor();
         this.executor.execute(new Runnable() {
            public void run() {
               SetVCardRequest setVCardRequest = new SetVCardRequest();
               String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
               setVCardRequest.setUdid(clientId);
               setVCardRequest.setVcard(encodedVCard);
               setVCardRequest.setUdid(clientId);
               String userId = HttpManager.this.userCredentials.getUsername().toLowerCase();
               Callback vCardResponseCallback = new Callback<SetVCardResponse>() {
                  public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                     SetVCardResponse vCardResponse = (SetVCardResponse)response.body();
                     if (vCardResponse != null && !vCardResponse.isErrorResponse()) {
                        Logger2.logDebug("HttpManager", "VCard updated successfully");
                        if (!TextUtils.isEmpty(chatJID)) {
                           PreferenceUtil.removeUserKey("myroom_chat_jid");
                        }
                     } else {
                        Logger2.logDebug("HttpManager", "Error while updating VCard" + response.code());
                        if (!TextUtils.isEmpty(chatJID)) {
                           PreferenceUtil.setUserString("myroom_chat_jid", chatJID);
                        }
                     }

                     if (callback != null) {
                        callback.onResponse(call, response);
                     }

                  }

                  public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                     Logger2.logDebug("HttpManager", "Set vCardResponse : " + t);
                     if (callback != null) {
                        callback.onFailure(call, t);
                     }

                     if (!TextUtils.isEmpty(chatJID)) {
                        PreferenceUtil.setUserString("myroom_chat_jid", chatJID);
                     }

                  }
               };
               HttpManager.this.restService.setVCard(userId, setVCardRequest).enqueue(vCardResponseCallback);
            }
         });
      }

   }

   /**
    * Requests one batch of vCards, and processes each response on the executor. The vCards go to
    * ContactsManager and observers of the vCard-update URI are told. For the user's own vCard
    * (isUser, or the first entry's jid matching the user name) one RxJava chain runs room and
    * vCard updates. After processing, or after a transport failure, the next batch starts from
    * lastIndex when contactsIds is given.
    */
   public void getVCards2(final VCardsRequest vCardsRequest, final List<String> contactsIds, final int lastIndex, final boolean isUser) {
      if (this.restService == null) {
         Logger2.logDebug("HttpManager", "In getVCards() mUMSHttpService is null");
         // Resetting the count lets the next runVCardSync retry all participants.
         this.lastVCardCount = 0;
      } else {
         this.ensureExecutor();
         this.executor.execute(new Runnable() {
            public void run() {
               HttpManager.this.restService.getVCards(vCardsRequest).enqueue(new Callback<VCardResponse>() {
                  public void onResponse(Call<VCardResponse> call, final Response<VCardResponse> response) {
                     HttpManager.this.executor.execute(new Runnable() {
                        public void run() {
                           try {
                              VCardResponse vCardResponse = (VCardResponse)response.body();
                              // A null body throws here and is caught below, so the next batch
                              // still starts.
                              ContactsManager.getInstance().initializeVCards(vCardResponse.getVcards(), true);
                              if (vCardResponse.getVcards().size() > 0) {
                                 Uri uri = Uri.parse(HttpManager.appContext.getString(R.string.vcardupdate));
                                 DatabaseManager dbManager = ((IrisApp)HttpManager.appContext.getApplicationContext()).getDatabase();
                                 if (dbManager != null) {
                                    dbManager.dispatchChange(false, uri);
                                 }

                                 // Only the first vCard in the response is checked for being the
                                 // user's own.
                                 VCardBean vCard = (VCardBean)vCardResponse.getVcards().get(0);
                                 // The chain starts only when no earlier chain is still active, so
                                 // repeated own-vCard responses do not overlap room creation or
                                 // uploads.
                                 if (vCard != null && (isUser || vCard.getJid().equalsIgnoreCase(HttpManager.getInstance().getUsername())) && (HttpManager.this.vCardSubscription == null || HttpManager.this.vCardSubscription.isDisposed())) {
                                    // The steps run in order on the io scheduler. resolveChatJid
                                    // emits the chat jid, prepareVCardUpdate saves and uploads the
                                    // vCard or completes empty, and applyRoomChat sets the room
                                    // config. Results and errors arrive on the main thread.
                                    Observable chain = Observable.just(vCard).flatMap((r) -> {
                                       return this.resolveChatJid(dbManager, vCard, r);
                                    }).flatMap((r) -> {
                                       return this.prepareVCardUpdate(dbManager, vCard, r);
                                    }).flatMap((r) -> {
                                       return this.applyRoomChat(r);
                                    });
                                    HttpManager.this.vCardSubscription = chain.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((r) -> {
                                       this.onSyncComplete((Boolean)r);
                                    }, (e) -> {
                                       this.logSyncError((Throwable)e);
                                    });
                                 }
                              } else {
                                 Logger2.logDebug("HttpManager", "In onResponse() of getVCards() Response Code: " + response.code() + " Response Message: " + response.message());
                              }
                           } catch (Exception e) {
                              Logger2.logException("HttpManager", e.getMessage(), e);
                           }

                           if (contactsIds != null) {
                              HttpManager.this.fetchVCardsFrom(contactsIds, lastIndex);
                           }

                        }

                        // Reads the stored vCard, not the fresh one. When the user's room is
                        // available and no chat is stored, it reuses the chat jid left pending by
                        // a failed upload, or asks the server for a new room jid. Otherwise it
                        // emits the stored chat, or an empty string.
                        private ObservableSource<String> resolveChatJid(DatabaseManager dbManager, VCardBean vCard, VCardBean r) throws Exception {
                           VCardBean vCardBean = dbManager.findVCard(vCard.getJid());
                           String myroom_chat_jid = PreferenceUtil.getUserString("myroom_chat_jid", (String)null);
                           if (RoomManager.getInstance().isMyRoomAvailable() && TextUtils.isEmpty(vCardBean.getChat())) {
                              return !TextUtils.isEmpty(myroom_chat_jid) ? Observable.just(myroom_chat_jid) : HttpManager.getInstance().createRoomJid(vCardBean.getJid());
                           } else {
                              return TextUtils.isEmpty(vCardBean.getChat()) ? Observable.just("") : Observable.just(vCardBean.getChat());
                           }
                        }

                        // Works out which fields of the stored own vCard need changing: the
                        // conference call id, the chat jid r and the SIP URI. Outside UCaaS mode
                        // the conference id comes from the calling module's conference info when
                        // conference calling is on, otherwise from the UVS directory. When any
                        // value is set, or UVS clears the conference id, the vCard is saved, the
                        // push timeout is scheduled and the vCard is uploaded. Otherwise the
                        // observable completes empty and the later steps do not run.
                        private ObservableSource<VCardBean> prepareVCardUpdate(DatabaseManager dbManager, VCardBean vCard, String r) throws Exception {
                           VCardBean vCardBeanCurrent = dbManager.findVCard(vCard.getJid());
                           String laichatUrl = vCard.getSipURI();
                           boolean uvsEnabled = false;
                           String chatUrl;
                           String uvsNumber;
                           if (!AppUtils.isUcaasMode()) {
                              EndpointRef endpointRef = CallingModuleManager.getInstance().getConferenceInfo();
                              DirectoryInfo uvsInfo = CallingModuleManager.getInstance().getUvsInfo();
                              if (endpointRef != null && RoomManager.getInstance().isConferenceCallEnabled()) {
                                 chatUrl = endpointRef.getConfCallId();
                                 // The new id is dropped when a stored one exists and the new one
                                 // is empty or equal to it, so only a change or a first value is
                                 // written. Example: stored "A" and new "A" give null; stored
                                 // empty and new "A" give "A"; stored "A" and new "B" give "B".
                                 if (!TextUtils.isEmpty(vCardBeanCurrent.getConfCall()) && (TextUtils.isEmpty(vCardBeanCurrent.getConfCall()) || TextUtils.isEmpty(chatUrl) || chatUrl.equalsIgnoreCase(vCardBeanCurrent.getConfCall()))) {
                                    chatUrl = null;
                                 }
                              } else if (uvsInfo != null && RoomManager.getInstance().isUvsEnabled()) {
                                 StringBuffer buffer = new StringBuffer();
                                 // Prefers the directory URL and falls back to its description;
                                 // with neither, no conference id is set.
                                 String conferenceCallId = uvsInfo.getUrl();
                                 if (TextUtils.isEmpty(conferenceCallId) && !TextUtils.isEmpty(uvsInfo.getDescription())) {
                                    conferenceCallId = uvsInfo.getDescription();
                                 }

                                 if (!TextUtils.isEmpty(conferenceCallId)) {
                                    buffer.append(conferenceCallId);
                                    ArrayList<DirectoryItem> directoryEntries = uvsInfo.getEntries();
                                    if (directoryEntries != null) {
                                       // Each entry named MyRoom, in any case, appends ";" and its
                                       // number. Example: URL "U" with one MyRoom entry numbered
                                       // "N" gives "U;N".
                                       for (DirectoryItem entry : directoryEntries) {
                                          if ("MyRoom".equalsIgnoreCase(entry.getName())) {
                                             buffer.append(";");
                                             buffer.append(entry.getNumber());
                                          }
                                       }
                                    }

                                    chatUrl = buffer.toString();
                                    if (!TextUtils.isEmpty(vCardBeanCurrent.getConfCall()) && (TextUtils.isEmpty(vCardBeanCurrent.getConfCall()) || TextUtils.isEmpty(chatUrl) || chatUrl.equalsIgnoreCase(vCardBeanCurrent.getConfCall()))) {
                                       chatUrl = null;
                                    }
                                 } else {
                                    chatUrl = null;
                                 }
                              } else if (!RoomManager.getInstance().isUvsEnabled() && !RoomManager.getInstance().isConferenceCallEnabled() || !CallingModuleManager.getInstance().hasMeetMeRooms() && TextUtils.isEmpty(vCardBeanCurrent.getConfCall()) && RoomManager.getInstance().isConferenceCallEnabled()) {
                                 uvsEnabled = true;
                                 chatUrl = null;
                              } else {
                                 chatUrl = null;
                              }

                              AccountSettings configuration = CallController.getInstance().getUCConfiguration();
                              // The SIP URI candidate is presenceUri@sipDomain from the UC
                              // configuration. It is dropped when the stored SIP URI is non-empty
                              // and equal to it, so only a change is written.
                              uvsNumber = configuration.getPresenceUri() + "@" + configuration.getSipDomain();
                              if (!TextUtils.isEmpty(laichatUrl) && (TextUtils.isEmpty(laichatUrl) || TextUtils.isEmpty(uvsNumber) || uvsNumber.equalsIgnoreCase(laichatUrl))) {
                                 uvsNumber = null;
                              }
                           } else {
                              chatUrl = null;
                              uvsNumber = null;
                           }

                           String conferenceUrl;
                           // The chat jid from resolveChatJid is written only when the stored
                           // vCard has none, so an existing chat is not overwritten here.
                           if (TextUtils.isEmpty(vCardBeanCurrent.getChat()) && !TextUtils.isEmpty(r)) {
                              conferenceUrl = r;
                           } else {
                              conferenceUrl = null;
                           }

                           if (dbManager != null && (chatUrl != null || conferenceUrl != null || uvsNumber != null || uvsEnabled)) {
                              VCardBean vCardBean = dbManager.findVCard(vCard.getJid());
                              if (vCardBean != null) {
                                 if (TextUtils.isEmpty(vCardBean.getJid())) {
                                    vCardBean.setJid(vCard.getJid());
                                 }

                                 if (!TextUtils.isEmpty(conferenceUrl)) {
                                    vCardBean.setChat(conferenceUrl);
                                 }

                                 if (!TextUtils.isEmpty(chatUrl)) {
                                    vCardBean.setConfCall(chatUrl);
                                 }

                                 if (!TextUtils.isEmpty(uvsNumber)) {
                                    vCardBean.setSipURI(uvsNumber);
                                 }

                                 if (uvsEnabled) {
                                    vCardBean.setConfCall((String)null);
                                 }

                                 // Waits for the save before publishing; publishVCardWithChat then
                                 // encodes this same bean, with r as the chat jid for the
                                 // pending-jid handling.
                                 dbManager.saveVCard(vCardBean).waitForCompletion();
                                 MucManager.getInstance().schedulePushTimeout();
                                 return HttpManager.this.publishVCardWithChat(r, vCardBean);
                              }
                           }

                           return Observable.empty();
                        }

                        // Sets the room config, using this device's client id, only for a vCard
                        // that has a chat jid; otherwise it emits false.
                        private ObservableSource<Boolean> applyRoomChat(VCardBean r) throws Exception {
                           return r != null && !TextUtils.isEmpty(r.getChat()) ? RoomManager.getInstance().setRoomConfig(PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername()), r) : Observable.just(false);
                        }

                        // Any result, true or false, schedules the push timeout.
                        private void onSyncComplete(Boolean r) throws Exception {
                           MucManager.getInstance().schedulePushTimeout();
                        }

                        private void logSyncError(Throwable e) throws Exception {
                           Logger2.logError("HttpManager", e.getMessage());
                        }
                     });
                  }

                  // A transport failure still moves on to the next batch, so one failed batch does
                  // not stop the rest; with a null list, fetchVCardsFrom returns at once.
                  public void onFailure(Call<VCardResponse> call, Throwable t) {
                     Logger2.logDebug("HttpManager", "vCardResponse : " + t);
                     HttpManager.this.fetchVCardsFrom(contactsIds, lastIndex);
                  }
               });
            }
         });
      }
   }

   /**
    * Enqueues from the executor. The service is checked again there because a URL change or reset
    * can null it in between. The v2 endpoint is used when the alert-me-first option is available.
    */
   public void getPresenceInfo(List<String> jids, final Callback<PresenceInfoResponse> callback) {
      if (this.restService == null) {
         return;
      }
      this.ensureExecutor();
      final PresenceInfoRequest request = new PresenceInfoRequest();
      request.setJids(jids);
      Runnable runnable = new Runnable() {
         public void run() {
            if (HttpManager.this.restService != null) {
               Call<PresenceInfoResponse> presenceRequest = AppUtils.isAlertMeFirstAvailable() ? HttpManager.this.restService.getV2PresenceInfo(request) : HttpManager.this.restService.getPresenceInfo(request);
               presenceRequest.enqueue(callback);
            }
         }
      };
      this.executor.execute(runnable);
   }

   /**
    * Returns silently when not connected. Uses the v2 endpoint when the personal-assistant feature
    * flag is set.
    */
   public void getPersonalAssistantData(final Callback<UMSPersonalAssistantData> callback) {
      if (!this.isConnected()) {
         return;
      }
      Runnable presenceRequestThread = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            Call<UMSPersonalAssistantData> request = null;
            if (FeatureFlags.getInstance().getPersonalAssistant()) {
               request = HttpManager.this.restService.getV2PersonalAssistantData(clientId);
            } else {
               request = HttpManager.this.restService.getPersonalAssistantData(clientId);
            }

            if (request != null) {
               request.enqueue(callback);
            }

         }
      };
      this.executor.execute(presenceRequestThread);
   }

   /**
    * One request goes out per call. V4 sends the internal-status show value plus alert-me-first,
    * V3 sends the same fields without it, and the base version sends only show and priority. The
    * V4 check stands apart, but the V3 and base branches cannot match V4. Nothing is sent when not
    * connected.
    */
   public void showSuperPresence(final PresenceVersion version, final PresenceBean presence, final Callback<UMSResponse> callback) {
      if (!this.isConnected()) {
         return;
      }
      Runnable superPresenceRequestThread = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            if (version == HttpManager.PresenceVersion.SuperPresenceV4) {
               ShowPresenceRequestV4 request = new ShowPresenceRequestV4();
               request.setShow(presence.getShowValue(PresenceManager2.getInternalStatus(presence)));
               request.setPriority(presence.getPriority());
               request.setExpirationDate(presence.getExpTime());
               request.setRingsplash(presence.isRingSplash());
               request.setXfernumber(presence.getAttendantNumber());
               request.setAlertMeFirst(presence.getAlertMeFirst());
               HttpManager.this.restService.showSuperPresenceV4(clientId, request).enqueue(callback);
            }

            if (version == HttpManager.PresenceVersion.SuperPresenceV3) {
               ShowPresenceRequestV3 request = new ShowPresenceRequestV3();
               request.setShow(presence.getShowValue(PresenceManager2.getInternalStatus(presence)));
               request.setPriority(presence.getPriority());
               request.setExpirationDate(presence.getExpTime());
               request.setRingsplash(presence.isRingSplash());
               request.setXfernumber(presence.getAttendantNumber());
               HttpManager.this.restService.showSuperPresenceV3(clientId, request).enqueue(callback);
            } else if (version == HttpManager.PresenceVersion.SuperPresence) {
               ShowPresenceRequest request = new ShowPresenceRequest();
               request.setShow(presence.getShowValue());
               request.setPriority(presence.getPriority());
               HttpManager.this.restService.showSuperPresence(clientId, request).enqueue(callback);
            }

         }
      };
      this.executor.execute(superPresenceRequestThread);
   }

   /**
    * On any server reply, error or not, the pending location is restored in PresenceManager2. The
    * caller's callback then gets the response, or a self-presence broadcast goes out when there is
    * no callback. A failure reaches only a non-null callback.
    */
   public void setSuperPresenceLocation(final PresenceBean.Location2 location, final Callback<UMSResponse> callback) {
      if (!this.isConnected()) {
         return;
      }

      Callback<UMSResponse> responseCallback = new Callback<UMSResponse>() {
         public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
            PresenceManager2.getInstance().restorePendingLocation();
            if (callback != null) {
               callback.onResponse(call, response);
            } else {
               HttpManager.this.broadcastSelfPresence();
            }

         }

         public void onFailure(Call<UMSResponse> call, Throwable t) {
            if (callback != null) {
               callback.onFailure(call, t);
            }

         }
      };
      Runnable setLocationTask = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            LocationRequest request = new LocationRequest(location);
            HttpManager.this.restService.setSuperPresenceLocation(clientId, request).enqueue(responseCallback);
         }
      };
      this.executor.execute(setLocationTask);
   }

   /**
    * Sends the caller's request for this device from the executor, and only when connected.
    */
   public void setSuperPresenceLocationText(final LocationTextRequest request, final Callback<UMSResponse> callback) {
      if (!this.isConnected()) {
         return;
      }
      Runnable locationTextRequestThread = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.setSuperPresenceLocationText(clientId, request).enqueue(callback);
         }
      };
      this.executor.execute(locationTextRequestThread);
   }

   /**
    * The context argument is the free text itself, wrapped in a FreeTextRequest.
    */
   public void setSuperPresenceFreeText(final String context, final Callback<UMSResponse> callback) {
      if (!this.isConnected()) {
         return;
      }
      Runnable setFreeText = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            FreeTextRequest request = new FreeTextRequest();
            request.setFreeText(context);
            HttpManager.this.restService.setSuperPresenceFreeText(clientId, request).enqueue(callback);
         }
      };
      this.executor.execute(setFreeText);
   }

   /**
    * Maps each of the five delete types to its own endpoint for this device, sent from the
    * executor when connected.
    */
   public void deleteSuperPresence(final PresenceDeleteType type, final Callback<UMSResponse> callback) {
      if (!this.isConnected()) {
         return;
      }
      Runnable deleteSuperPresenceRequest = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            Call request = null;
            switch(type) {
            case DeletePresence:
               request = HttpManager.this.restService.deleteSuperPresence(clientId);
               break;
            case DeletePresenceV3:
               request = HttpManager.this.restService.deleteSuperPresenceV3(clientId);
               break;
            case DeletePresenceV4:
               request = HttpManager.this.restService.deleteSuperPresenceV4(clientId);
               break;
            case DeleteFreeText:
               request = HttpManager.this.restService.deleteSuperPresenceFreeText(clientId);
               break;
            case DeleteLocation:
               request = HttpManager.this.restService.deleteSuperPresenceLocation(clientId);
            }

            if (request != null) {
               request.enqueue(callback);
            }

         }
      };
      this.executor.execute(deleteSuperPresenceRequest);
   }

   /**
    * Builds the request shape for all messages, from "all" with the single id "0", and sends it
    * through markMessagesRead.
    */
   public void markAllMessagesRead() {
      MessageListRequest request = new MessageListRequest();
      request.setFrom("all");
      List<MessageListRequest.MessageId> messages = new ArrayList<>();
      messages.add(new MessageListRequest.MessageId("0"));
      request.setMessages(messages);
      this.markMessagesRead(request);
   }

   /**
    * Needs isConnected. While the network is down, the request is stored through saveOfflineReads
    * instead of being sent. A non-error reply clears the MessageReadOffline preference; any reply
    * then dispatches the message-status URI. Failures are only logged.
    */
   public void markMessagesRead(final MessageListRequest request) {
      if (!this.isConnected()) {
         return;
      }
      if (!ConnectivityHelper.getInstance().isNetworkConnected(appContext)) {
         Logger2.logDebug("HttpManager", "mark messages read and store offline");
         MessageHistoryManager.getInstance().saveOfflineReads(request);
      } else {
         Logger2.logDebug("HttpManager", "Marking messages as read.");
         this.ensureExecutor();
         Runnable markMessagesAsReadThread = new Runnable() {
            public void run() {
               String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
               Callback callback = new Callback<UMSResponse>() {
                  public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                     UMSResponse umsResponse = (UMSResponse)response.body();
                     if (umsResponse != null && !umsResponse.isErrorResponse()) {
                        Logger2.logDebug("HttpManager", "Successfully marked messages as Read");
                        PreferenceUtil.setUserString("MessageReadOffline", (String)null);
                     } else {
                        Logger2.logDebug("HttpManager", response.code() + "::" + response.message());
                     }

                     DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
                     if (dbManager != null) {
                        dbManager.dispatchChange(false, Uri.parse(appContext.getString(R.string.messagestatusupdate)));
                     }

                  }

                  public void onFailure(Call<UMSResponse> call, Throwable t) {
                     Logger2.logException("HttpManager", t.getMessage(), t);
                  }
               };
               HttpManager.this.restService.markMessagesAsRead(clientId, request).enqueue(callback);
            }
         };
         this.executor.execute(markMessagesAsReadThread);
      }
   }

   /**
    * Enqueues directly from the calling thread, not through the executor, and needs
    * userCredentials. The storage text is Base64 encoded with flag 2 (NO_WRAP, no line breaks).
    * The timestamp is wrapped in an XML element in the bsft-private-storage namespace and encoded
    * the same way. Example: timeStamp "123" becomes <timestamp
    * xmlns="bsft-private-storage">123</timestamp> before encoding.
    */
   public void setContactStorage(String timeStamp, String vcardEncoded, Callback<UMSResponse> callback) {
      if (this.restService == null) {
         return;
      }
      SetContactStorageRequest contactStorageRequest = new SetContactStorageRequest();
      contactStorageRequest.setContactStorage(Base64.encodeToString(vcardEncoded.getBytes(), 2));
      String timeStampBlob = "<timestamp xmlns=\"bsft-private-storage\">" + timeStamp + "</timestamp>";
      contactStorageRequest.setTimestampBlob(new String(Base64.encode(timeStampBlob.getBytes(), 2)));
      String userId = this.userCredentials.getUsername().toLowerCase();
      this.restService.setContactStorage(userId, contactStorageRequest).enqueue(callback);
   }

   /**
    * Sets the XSI connection state to 1, then unregisters the device from the executor.
    */
   public void logout(final HomeScreenActivity caller) {
      XsiSessionManager.getInstance().setConnectionState(1);
      this.ensureExecutor();
      Logger2.logVerbose("HttpManager", "Doing Logout process");
      HttpManager self = this;
      Runnable runnable = () -> {
         self.unregisterDevice(caller);
      };
      this.executor.execute(runnable);
   }

   /**
    * With a service, it unregisters this device. On any outcome it deletes the FCM token on its
    * own thread and clears stored config, then the app restarts when caller is null; otherwise the
    * login flow starts and the activity cleans up and finishes. Without a service it disconnects
    * the XSI session and clears fewer preferences: the UCaaS config, the persona and deployment
    * keys and the UCaaS token stay, and no FCM token is deleted.
    */
   private void unregisterDevice(final HomeScreenActivity caller) {
      String clientId = PreferenceUtil.getInstance().getOrCreateClientId(this.getUsername());
      Callback callback = new Callback<UMSResponse>() {
         public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
            UMSResponse umsResponse = (UMSResponse)response.body();
            Logger2.logDebug("HttpManager", "Device Unregistration Success Status:: " + response.code() + "::" + response.message());
            if (umsResponse != null && !umsResponse.isErrorResponse()) {
               this.deleteFirebaseToken();
            } else {
               Logger2.logDebug("HttpManager", "Error unregistering the device : " + response.code() + "::" + response.message());
               this.deleteFirebaseToken();
            }

            this.clearLocalData();
         }

         public void onFailure(Call<UMSResponse> call, Throwable t) {
            Logger2.logDebug("HttpManager", "Device Unregistration Failed:: " + t.getMessage());
            this.deleteFirebaseToken();
            this.clearLocalData();
         }

         // deleteToken blocks on network I/O, so it runs on its own thread; its exceptions are
         // only logged.
         private void deleteFirebaseToken() {
            (new Thread(new Runnable() {
               public void run() {
                  try {
                     Logger2.logDebug("HttpManager", "Deleting Firebase token");
                     FirebaseInstanceId.getInstance().deleteToken(appContext.getString(R.string.gcm_defaultSenderId), "FCM");
                  } catch (Exception e) {
                     Logger2.logException("HttpManager", e.getMessage(), e);
                  }

               }
            })).start();
         }

         private void clearLocalData() {
            PreferenceUtil.setUserString("RAW_UCAAS_CONFIG_DATA", (String)null);
            PreferenceUtil.setUserString("RAW_CONFIG_DATA", (String)null);
            PreferenceUtil.setUserString("CONFIG_DATA", (String)null);
            PreferenceUtil.setUserString("PROFILE_DATA", (String)null);
            PreferenceUtil.removeUserKey("config_persona_enabled");
            PreferenceUtil.removeUserKey("config_deploymenttype");
            UCaaSManager.getInstance().clearToken();
            CallingModuleManager.logoutVoipIfNeeded();
            if (caller == null) {
               ((IrisApp)AppUtils.getAppContext()).restartApp();
            } else {
               LoginHelper.startLoginFlow((Activity)caller);
               caller.cleanUpData();
               caller.finish();
            }

         }
      };
      if (this.restService == null) {
         XsiSessionManager.getInstance().disconnectAsync(true);
         PreferenceUtil.setUserString("RAW_CONFIG_DATA", (String)null);
         PreferenceUtil.setUserString("CONFIG_DATA", (String)null);
         PreferenceUtil.setUserString("PROFILE_DATA", (String)null);
         CallingModuleManager.logoutVoipIfNeeded();
         if (caller == null) {
            ((IrisApp)AppUtils.getAppContext()).restartApp();
         } else {
            LoginHelper.startLoginFlow((Activity)caller);
            caller.cleanUpData();
            caller.finish();
         }
      } else {
         this.restService.unregisterDevice(this.getUsername().toLowerCase(), clientId).enqueue(callback);
      }

   }

   /**
    * The room calls below share one shape: they return silently when not connected, otherwise they
    * enqueue from the executor with the caller's callback. On the silent return the callback is
    * never invoked.
    */
   public void getActiveRoomList(final Callback<MUCRoomListResponse> callback) {
      if (!this.isConnected()) {
         return;
      }
      Logger2.logDebug("HttpManager", "Calling getActiveRoomList");
      Runnable getActiveRoomsRequest = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.getActiveRoomList(clientId).enqueue(callback);
         }
      };
      this.executor.execute(getActiveRoomsRequest);
   }

   /**
    * When not connected it only logs, and the callback is not invoked. Exceptions while building
    * the call are logged rather than thrown on the executor.
    */
   public void fetchRoomConfiguration(final String roomJid, final String password, final Callback<MUCRoomConfigResponse> callback) {
      if (!this.isConnected()) {
         Logger2.logDebug("HttpManager", "Calling fetchRoomConfiguration. Http Services is null");
      } else {
         Logger2.logDebug("HttpManager", "Calling fetchRoomConfiguration");
         Runnable getRoomConfigTask = new Runnable() {
            public void run() {
               try {
                  HttpManager.this.restService.getRoomConfiguration(roomJid, password).enqueue(callback);
               } catch (Exception e) {
                  Logger2.logException("HttpManager", e.getMessage(), e);
               }

            }
         };
         this.executor.execute(getRoomConfigTask);
      }
   }

   /**
    * Same handling as fetchRoomConfiguration: when not connected it only logs, and build errors
    * are logged on the executor.
    */
   public void authoriseToJoinRoom(final String roomJid, final String peerJid, final AuthoriseMUCJoinRoomRequest request, final Callback<UMSResponse> callback) {
      if (!this.isConnected()) {
         Logger2.logDebug("HttpManager", "Calling authorise to JoinRoom. Http Services is null");
      } else {
         Logger2.logDebug("HttpManager", "Calling authorise to JoinRoom");
         Runnable authoriseMUCJoinRoomTask = new Runnable() {
            public void run() {
               try {
                  HttpManager.this.restService.authoriseToJoinRoom(roomJid, peerJid, request).enqueue(callback);
               } catch (Exception e) {
                  Logger2.logException("HttpManager", e.getMessage(), e);
               }

            }
         };
         this.executor.execute(authoriseMUCJoinRoomTask);
      }
   }

   /**
    * Passes the room, the peer and the jid to add straight to the endpoint. Unlike
    * acceptGuestUser, no client id is sent.
    */
   public void acceptSubscriber(final String roomJid, final String peerJid, final String peerJidToAdd, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Accept subscriber");
      if (!this.isConnected()) {
         return;
      }
      Runnable acceptSubThread = new Runnable() {
         public void run() {
            HttpManager.this.restService.acceptSubscriber(roomJid, peerJid, peerJidToAdd, request).enqueue(callback);
         }
      };
      this.executor.execute(acceptSubThread);
   }

   public void rejectSubscriber(final String roomJid, final String peerJid, final String peerJidToAdd, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Reject subscriber");
      if (!this.isConnected()) {
         return;
      }
      Runnable rejectSubThread = new Runnable() {
         public void run() {
            HttpManager.this.restService.rejectSubscriber(roomJid, peerJid, peerJidToAdd, request).enqueue(callback);
         }
      };
      this.executor.execute(rejectSubThread);
   }

   /**
    * Sends this device's client id with the guest's peer jid and the room jid.
    */
   public void acceptGuestUser(final String peerJid, final String roomJid, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Calling joinRoom");
      if (!this.isConnected()) {
         return;
      }
      Runnable acceptGuestRequest = new Runnable() {
         public void run() {
            String udid = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.acceptGuestUser(udid, peerJid, roomJid, request).enqueue(callback);
         }
      };
      this.executor.execute(acceptGuestRequest);
   }

   public void rejectGuestUser(final String peerJid, final String roomJid, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Calling joinRoom");
      if (!this.isConnected()) {
         return;
      }
      Runnable rejectGuestRequest = new Runnable() {
         public void run() {
            String udid = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.rejectGuestUser(udid, peerJid, roomJid, request).enqueue(callback);
         }
      };
      this.executor.execute(rejectGuestRequest);
   }

   public void joinRoom(final String roomJid, final MUCJoinRoomRequest request, final Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Calling joinRoom");
      if (!this.isConnected()) {
         return;
      }
      Runnable joinRoomThread = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.joinRoom(clientId, roomJid, request).enqueue(callback);
         }
      };
      this.executor.execute(joinRoomThread);
   }

   public void leaveRoom(final String roomJid, final Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Calling leaveRoom");
      if (!this.isConnected()) {
         return;
      }
      Runnable leaveRoomThread = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.leaveRoom(clientId, roomJid).enqueue(callback);
         }
      };
      this.executor.execute(leaveRoomThread);
   }

   public void getParticipantList(final String roomJid, final Callback<MUCParticipantList> callback) {
      Logger2.logDebug("HttpManager", "Calling getParticipantList");
      if (!this.isConnected()) {
         return;
      }
      Runnable leaveRoomThread = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.getParticipantList(clientId, roomJid).enqueue(callback);
         }
      };
      this.executor.execute(leaveRoomThread);
   }

   public void getMUCQueue(final Callback<MUCQueueResponse> callback) {
      Logger2.logDebug("HttpManager", "Calling getMUCQueue");
      if (!this.isConnected()) {
         return;
      }
      Runnable mucQueueTask = new Runnable() {
         public void run() {
            String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.this.getUsername());
            HttpManager.this.restService.getMUCQueue(clientId).enqueue(callback);
         }
      };
      this.ensureExecutor();
      this.executor.execute(mucQueueTask);
   }

   /**
    * Starts the user's room through UCaaSManager on the notification scheduler and handles the
    * result on the main thread. A null contact fails the observer at once. On success the progress
    * dialog is hidden and a non-empty meeting URI is opened, without notifying callback. On error,
    * callback gets a generic unable-to-process exception instead of the original error.
    */
   public void callRoom(DirectoryEntry contactInfo, io.reactivex.observers.DisposableObserver callback) {
      if (contactInfo == null) {
         Logger2.logDebug("HttpManager", "Contact Info is null aborting callRoom");
         callback.onError(new Exception(appContext.getString(R.string.unable_to_process)));
         return;
      }

      UCaaSManager.getInstance().startMyRoom(contactInfo.getId()).subscribeOn(((IrisApp)appContext).getNotificationHelper().scheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe((result) -> {
         onCallRoomUri((AppUtils.OptionalValue)result);
      }, (error) -> {
         onCallRoomError(callback, error);
      });
   }

   private static void onCallRoomUri(AppUtils.OptionalValue uriResult) throws Exception {
      AppUtils.hideProgressDialog();
      if (!TextUtils.isEmpty((CharSequence)uriResult.getValue())) {
         AppUtils.openMeetingLink(Uri.parse((String)uriResult.getValue()));
      }

   }

   private static void onCallRoomError(io.reactivex.observers.DisposableObserver callback, Throwable error) throws Exception {
      callback.onError(new Exception(appContext.getString(R.string.unable_to_process)));
   }

   private void clearRetrofit() {
      if (this.restService != null) {
         this.restService = null;
      }

   }

   /**
    * Drops the service and the singleton. The next getInstance starts with no service, no executor
    * and pushRegistered false, so login must run again.
    */
   public static void reset() {
      if (instance != null) {
         instance.clearRetrofit();
      }

      instance = null;
   }

   public void setConfigDetails(ConfigDetailsBean configDetails) {
      this.configDetails = configDetails;
   }

   /**
    * Runs only when config details exist and no service does. Credentials are taken from the
    * config when missing. The config goes to DnsResolver before connect because login reads the
    * base URL from DnsResolver.
    */
   public void fastLogin() {
      if (this.configDetails != null && this.restService == null) {
         Logger2.logDebug("HttpManager", "FastLogin Initialize UMS");
         if (this.userCredentials == null) {
            this.initCredentials(this.configDetails);
         }

         DnsResolver.setConfig(this.configDetails);
         this.connect();
      }

   }

   /**
    * In limited mode, or without integrated IMP, wipes all stored vCards and the cache. Both steps
    * are skipped when the database is missing.
    */
   public void refreshLocalState() {
      if (AppUtils.isLimitedMode() || !LicenseFeatures.getInstance().hasIntegratedImp()) {
         DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
         if (dbManager != null) {
            dbManager.deleteAllVCards();
            CacheUtil.clearCache();
         }
      }

   }

   public HttpLoggingInterceptor getHttpClient() {
      return this.httpClient;
   }

   /**
    * Returns null outside OTT deployments. Otherwise it reads the portal number from the XSI
    * session and also stores it in a user preference, even when it is null.
    */
   public String getBroadWorksPortalNumber() {
      Logger2.logDebug("HttpManager", "Inside requestBWKSPortalNumber( )");
      String broadworksPortalNumber = null;
      if (!AppUtils.isOttDeployment()) {
         Logger2.logDebug("HttpManager", "Not an OTT Deployment");
         return broadworksPortalNumber;
      } else {
         Logger2.logDebug("HttpManager", "OTT Deployment");
         broadworksPortalNumber = XsiSessionManager.getInstance().getPortalNumber();
         Logger2.logDebug("HttpManager", "BroadWorksPortalNumber is: " + broadworksPortalNumber);
         PreferenceUtil.setUserString("BroadworksPortalNumber", broadworksPortalNumber);
         return broadworksPortalNumber;
      }
   }

   /**
    * Subscribes only for a non-empty user name, and only when the
    * no-sub-with-presence-subscription flag is set. The result is only logged.
    */
   public void addPresenceSubscriptionIfEnabled(String username) {
      if (TextUtils.isEmpty(username)) {
         return;
      }
      if (!FeatureFlags.getInstance().isNoSubWithPresenceSubscription()) {
         Logger2.logDebug("HttpManager", "No Sub not enabled, skipping presence subscription");
         return;
      }

      this.addPresenceSubscription(username, new Callback<UMSResponse>() {
         public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
            Logger2.logDebug("HttpManager", "onResponse addPresenceSubscription successful");
         }

         public void onFailure(Call<UMSResponse> call, Throwable t) {
            Logger2.logError("HttpManager", "onResponse addPresenceSubscription failed");
         }
      });
   }

   /**
    * Returns silently when not connected; the target user name is lower-cased before sending.
    */
   public void addPresenceSubscription(String username, Callback<UMSResponse> callback) {
      Logger2.logDebug("HttpManager", "Calling addPresenceSubscription");
      if (!this.isConnected()) {
         return;
      }

      HttpManager self = this;
      Runnable runnable = () -> {
         self.enqueueAddPresenceSubscription(username, callback);
      };
      this.executor.execute(runnable);
   }

   private void enqueueAddPresenceSubscription(String username, Callback callback) {
      String clientId = PreferenceUtil.getInstance().getOrCreateClientId(this.getUsername());
      this.restService.addPresenceSubscription(clientId, username.toLowerCase()).enqueue(callback);
   }

   /**
    * Needs both a built service and a successful push registration.
    */
   public boolean isConnected() {
      return this.restService != null && this.pushRegistered;
   }

   /**
    * Deferred: the request is made when the observable is subscribed, once per subscription.
    */
   public Observable<String> createRoomJid(String jid) {
      HttpManager self = this;
      return Observable.create(emitter -> {
         self.requestRoomJid(emitter);
      });
   }

   /**
    * Fails at once when not connected. A null body or an error response ends in onError. The code
    * and message come from the status object when it is present, and from the top-level fields
    * otherwise. Success emits the room jid and completes.
    */
   private void requestRoomJid(ObservableEmitter roomJidEmitter) throws Exception {
      this.ensureExecutor();
      Logger2.logDebug("HttpManager", "[CreateRoom]  Create RoomJid");
      if (!this.isConnected()) {
         Logger2.logDebug("HttpManager", "[CreateRoom]  Emptry RoomJid");
         roomJidEmitter.onError(new Exception("[CreateRoom]  Emptry RoomJid"));
      } else {
         Callback callback = new Callback<CreateRoomResponse>() {
            public void onResponse(Call<CreateRoomResponse> call, Response<CreateRoomResponse> response) {
               CreateRoomResponse createRoomResponse = (CreateRoomResponse)response.body();
               if (createRoomResponse == null) {
                  Logger2.logDebug("HttpManager", "Response is null");
                  roomJidEmitter.onError(new Exception("Response is null"));
                  return;
               }
               if (!createRoomResponse.isErrorResponse()) {
                  Logger2.logDebug("HttpManager", "[CreateRoom]  onResponse roomJid created successful");
                  roomJidEmitter.onNext(createRoomResponse.getRoomJid());
                  roomJidEmitter.onComplete();
               } else if (createRoomResponse.getStatus() == null) {
                  Logger2.logError("HttpManager", "[CreateRoom]  Error while create roomJid " + createRoomResponse.getCode() + " :: " + createRoomResponse.getMessage());
                  roomJidEmitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + createRoomResponse.getCode() + " :: " + createRoomResponse.getMessage()));
               } else {
                  Logger2.logError("HttpManager", "[CreateRoom]  Error while create roomJid " + createRoomResponse.getStatus().getCode() + " :: " + createRoomResponse.getStatus().getMessage());
                  roomJidEmitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + createRoomResponse.getStatus().getCode() + " :: " + createRoomResponse.getStatus().getMessage()));
               }
            }

            public void onFailure(Call<CreateRoomResponse> call, Throwable t) {
               Logger2.logError("HttpManager", "[CreateRoom] onResponse roomJid failed");
               roomJidEmitter.onError(new Exception("[CreateRoom] onResponse roomJid failed"));
            }
         };
         HttpManager self = this;
         Runnable runnable = () -> {
            self.enqueueCreateRoom(callback);
         };
         this.executor.execute(runnable);
      }
   }

   /**
    * Sends the request only when the XSI user profile is available. The room is named from the
    * profile's first and last name and is persistent. Its phone id is the own number or, when that
    * is empty, the extension.
    */
   private void enqueueCreateRoom(Callback callback) {
      UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
      Logger2.logDebug("HttpManager", "[CreateRoom]  userProfileData " + (userProfileData != null));
      if (userProfileData != null) {
         String udid = PreferenceUtil.getInstance().getOrCreateClientId(this.getUsername());
         MUCCreateRoom roomRequest = new MUCCreateRoom();
         roomRequest.setFirstName(userProfileData.getFirstName());
         roomRequest.setLastName(userProfileData.getLastName());
         String phoneId = userProfileData.getOwnPhoneNumber();
         if (TextUtils.isEmpty(phoneId)) {
            phoneId = userProfileData.getExtension();
         }

         roomRequest.setPhoneId(phoneId);
         roomRequest.setPersistent(true);
         this.restService.createRoomJid(udid, roomRequest).enqueue(callback);
      }

   }

   /** Publishes the own vCard just saved (not read back: a vCard fetched meanwhile may have replaced the saved row). */
   private Observable<VCardBean> publishVCardWithChat(String chatJID, VCardBean selfVCard) {
      // Encoding happens now, when the chain is assembled; the upload happens when it is
      // subscribed. Without the database the observable completes empty, so applyRoomChat never
      // runs.
      DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
      if (dbManager != null) {
         String encodedVCard = ContactsManager.getInstance().encodeVCard(selfVCard);
         HttpManager self = this;
         return Observable.create(e -> {
            self.uploadVCard(encodedVCard, chatJID, selfVCard, e);
         });
      } else {
         return Observable.empty();
      }
   }

   /**
    * Emits the given bean on success so applyRoomChat receives it, and removes the pending
    * myroom_chat_jid preference. An error response or a failure stores chatId as the pending
    * myroom_chat_jid, so the next chain reuses it, and ends the chain with an error.
    */
   private void uploadVCard(String encodedVCard, String chatId, VCardBean vCardBean, ObservableEmitter vCardEmitter) throws Exception {
      SetVCardRequest setVCardRequest = new SetVCardRequest();
      String udid = PreferenceUtil.getInstance().getOrCreateClientId(this.getUsername());
      setVCardRequest.setUdid(udid);
      setVCardRequest.setVcard(encodedVCard);
      String userId = this.userCredentials.getUsername().toLowerCase();
      Callback vCardResponseCallback = new Callback<SetVCardResponse>() {
         public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
            Logger2.logDebug("HttpManager", "VCard updated successfully");
            SetVCardResponse vCardResponse = (SetVCardResponse)response.body();
            if (vCardResponse != null && !vCardResponse.isErrorResponse()) {
               Logger2.logDebug("HttpManager", "VCard updated successfully");
               if (!TextUtils.isEmpty(chatId)) {
                  PreferenceUtil.removeUserKey("myroom_chat_jid");
               }

               vCardEmitter.onNext(vCardBean);
               vCardEmitter.onComplete();
            } else {
               Logger2.logDebug("HttpManager", "Error while updating VCard" + response.code());
               if (!TextUtils.isEmpty(chatId)) {
                  PreferenceUtil.setUserString("myroom_chat_jid", chatId);
               }

               vCardEmitter.onError(new Throwable("Set vCardResponse Failed"));
            }

         }

         public void onFailure(Call<SetVCardResponse> call, Throwable t) {
            Logger2.logDebug("HttpManager", "Set vCardResponse : " + t);
            if (!TextUtils.isEmpty(chatId)) {
               PreferenceUtil.setUserString("myroom_chat_jid", chatId);
            }

            vCardEmitter.onError(new Throwable("Set vCardResponse Failed"));
         }
      };
      this.restService.setVCard(userId, setVCardRequest).enqueue(vCardResponseCallback);
   }

   /**
    * Wraps the room config upload in an Observable that emits the raw response on success.
    */
   public Observable<Response> setRoomConfig(String userId, String roomJid, MUCRoomSetConfig setConfig) {
      HttpManager self = this;
      return Observable.create(e -> {
         self.uploadRoomConfig(roomJid, userId, setConfig, e);
      });
   }

   /**
    * Success means an HTTP 2xx status, and the emitted item is the whole Response. Any other
    * status, or a transport failure, errors with "Set RoomConfig Failed".
    */
   private void uploadRoomConfig(String userId, String roomJid, MUCRoomSetConfig setConfig, ObservableEmitter roomConfigEmitter) throws Exception {
      Callback setRoomConfigCallback = new Callback<ResponseBody>() {
         public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.isSuccessful()) {
               roomConfigEmitter.onNext(response);
               roomConfigEmitter.onComplete();
            } else {
               roomConfigEmitter.onError(new Throwable("Set RoomConfig Failed"));
            }

         }

         public void onFailure(Call<ResponseBody> call, Throwable t) {
            roomConfigEmitter.onError(new Throwable("Set RoomConfig Failed"));
         }
      };
      this.restService.setRoomConfig(userId, roomJid, setConfig).enqueue(setRoomConfigCallback);
   }

   /**
    * Enqueues directly on the calling thread, unlike requestContactStorage. Without a service the
    * callback is not invoked.
    */
   public void getContactStorage(long lastContactSyncTime, Callback<ContactStorageResponse> callback) {
      if (this.restService == null) {
         return;
      }
      this.restService.getContactStorage(lastContactSyncTime).enqueue(callback);
   }

   /**
    * deleteSuperPresence maps each constant to its own delete endpoint.
    */
   public enum PresenceDeleteType {
      DeletePresence,
      DeletePresenceV3,
      DeletePresenceV4,
      DeleteFreeText,
      DeleteLocation;
   }

   /**
    * Selects the request shape and the endpoint in showSuperPresence.
    */
   public enum PresenceVersion {
      SuperPresence,
      SuperPresenceV3,
      SuperPresenceV4;
   }
}
