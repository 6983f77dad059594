/*
 * Java side of a native client. The constructor sets up native state through init, enables message
 * delegates, registers a connectivity receiver, and hands the multicast delegate to native code.
 * Native code later calls that delegate's methods to fan events out to registered listeners.
 * Connectivity broadcasts are reduced to available and unavailable calls into native code. Push
 * payloads are rebuilt into a JSON string in which raw values replace marker strings before native
 * processing. terminate unregisters the receiver and releases native state through finalize and
 * uninit.
 */
package com.cisco.uc.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.cisco.uc.Authenticator;
import com.cisco.uc.ContactManager;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SparkClient;
import com.wx.scf.PlatformUtils;
import com.wx.scf.PlatformUtilsCallback;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SparkClientImpl implements SparkClient {

    private static final String  TAG = "SparkClientImpl";

    private static final String ALERT_TYPE_FULL = "full";
    private static final String NOTIFICATION_ID = "notificationId";
    private static final String NOTIFICATION_ALERT_TYPE = "alertType";
    /**
     * Serves both as the input key for the raw header and as the output key under which a header
     * marker is written in the rebuilt payload.
     */
    private static final String NOTIFICATION_HEADER_KEY = "h";

    private long                m_handle;
    private Authenticator       authenticator;
    private ConversationManager conversationManager;
    private ContactManager      contactManager;
    private MessagesManager     messagesManager;
    private ImageManager        imageManager;
    private PresenceManager     presenceManager;

    /** m_delegate is of class SparkClientDelegateImpl which is a subclass of MultiCastDelegate<SparkClient.SparkClientDelegate>
     *  It implements onReceivedMessage(), onSignedIn(), onSignedOut() etc.
     *  It is handed to native code, which uses its methods as callbacks.
     */
    private SparkClientDelegateImpl m_delegate;

    private Context                 m_context;
    private PlatformUtils           platformUtils;
    private ConnectivityManager     m_connectivityManager;
    /**
     * Starts as an empty ID and connected, so the first broadcast is compared against that assumed
     * state. For example, a first broadcast with no network still counts as a change and sends
     * unavailable.
     */
    private String                  m_networkID = "";
    private boolean                 m_hasInternet = true;
    private BroadcastReceiver       m_receiver = new SparkClientBroadcastReceiver();
    /**
     * The pattern emits a literal 'Z' suffix, which the constructor makes accurate by fixing the
     * zone to UTC.
     */
    private SimpleDateFormat        m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");


    /**
     * This constructor is used when instantiating the SparkClient from Java
     *
     * @param context used by PlatformUtils, ConnectivityManager and SparkClientBroadcastReceiver.
     * @param authenticator Authenticator implemented by the application
     * @param clientContext SparkClientContext initialized and passed from application
     * @throws exception if SparkClientImpl is unable to initialize
     */
    public SparkClientImpl(Context context, Authenticator authenticator, SparkClientContext clientContext) throws Exception {

        // Without UTC the formatted time would be in local time while still ending in 'Z'.
        m_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_delegate = new SparkClientDelegateImpl();
        platformUtils = new PlatformUtils(context);
        /** init is a native method that sets up the native SparkClient */
        boolean success = init(authenticator, clientContext, platformUtils);
        // Nothing has been registered at this point, so throwing here leaves no receiver or native
        // delegate behind to undo.
        if (!success) {
            throw new Exception("Unable to initialize SparkClientImpl");
        }

        /** Enable delegates for messagesManager **/
        messagesManager.enableDelegate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.m_context = context;
        // The receiver is registered with the caller's context. Only terminate unregisters it,
        // because finalize only calls uninit.
        this.m_context.registerReceiver(m_receiver, filter);

        /* register m_delegate to receive events (like onSignIn) from spark_client */
        setDelegateNative(m_delegate);
    }

    @Override
    public boolean init() {
        // Always returns true. The real setup happens in the constructor's native init.
        return true;
    }

    @Override
    public void terminate() {
        // Clearing m_context makes a second terminate skip unregisterReceiver, which would throw
        // for a receiver that is no longer registered.
        if (null != m_context) {
            this.m_context.unregisterReceiver(this.m_receiver);
            this.m_context = null;
        }
        this.m_receiver = null;
        this.authenticator = null;
        // Releases native state now through uninit instead of waiting for garbage collection.
        finalize();
    }

    @Override
    protected void finalize() {
        this.uninit();
    }

    @Override
    public native boolean isLoggedIn();

    @Override
    public native boolean isLoggingIn();

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    @Override
    public MessagesManager getMessagesManager() {
        return messagesManager;
    }

    @Override
    public ImageManager getImageManager() {
        return imageManager;
    }

    @Override
    public ContactManager getContactManager() {
        return contactManager;
    }
    
    @Override
    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    @Override
    public void registerDelegate(SparkClientDelegate notification, Looper callbackThreadLooper) {
        // Forwards to the same delegate object that native code received in setDelegateNative, so
        // listeners registered here get native events.
        m_delegate.register(notification, callbackThreadLooper);
    }

    @Override
    public void unregisterDelegate(SparkClientDelegate notification) {
        m_delegate.unregister(notification);
    }

    @Override
    public native void registerPushNotificationToken(String token);

    @Override
    public boolean handlePushNotification(Map<String, String> payload, String notificationId) {
        boolean processed = false;
        try {
            // Flattens the map and splices the raw values in as nested JSON, which the parse and
            // the walk into data/activity/object below depend on.
            String data = buildNotificationPayload(payload, notificationId);

            JSONObject json = new JSONObject(data);
            // If any level is missing, getJSONObject throws JSONException. The catch below turns
            // that into a false return.
            JSONObject objectJSON = json.getJSONObject("data").getJSONObject("activity").getJSONObject("object");
            String objectType = objectJSON.getString("objectType");

            // Only "comment" activities are passed to native processing. Every other type returns
            // false.
            if (objectType != null && objectType.equals("comment")){
                processed = true;
                processPushNotification(data);
            }
        } catch (Exception e) {
            // Any failure, including a bad payload or a missing field, is logged and reported as
            // unprocessed instead of being thrown.
            Log.e(TAG, "Error parsing push payload", e);
        }
        return processed;
    }

    @Override
    public native boolean isMercuryConnected();

    @Override
    public native void handlePowerEvent(int powerState);

    @Override
    public native boolean checkIsUserDBCorrupt();

    @Override
    public native void removeUserDatabase();

    @Override
    public native SearchHelper createSearchHelper();

    private native boolean init(Authenticator authenticator, SparkClientContext client_context, PlatformUtilsCallback platformUtilsCallback);

    private native boolean uninit();

    private native void internetAvailabilityChanged(boolean isAvailable);

    private native void processPushNotification(String data);

    private native void setDelegateNative(SparkClientDelegateImpl delegateImpl);

    class SparkClientBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, although the filter registered in the constructor only
            // admits this one.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateNetworkState();
            }
        }
    }

    /**
     * Reduces each connectivity broadcast to native availability calls. It acts only when the
     * network ID or the connected flag differs from the last recorded state.
     */
    private void updateNetworkState() {
        NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null
                && networkInfo.isConnected();
        String networkID = getNetworkID();

        // Example: moving from "WIFI:a" connected to "MOBILE:b" connected changes the ID, so the
        // change is reported even though isConnected stays true.
        boolean noChanges = networkID.equals(m_networkID)
                && (isConnected == m_hasInternet);

        Log.v(TAG,
                "[reconnect] updateNetworkState -> isConnected: " + isConnected
                        + ", previousNetworkConnectedState: " + m_hasInternet
                        + ", networkID: " + networkID + ", previousNetworkID: "
                        + m_networkID);

        if (!noChanges) {
            Log.v(TAG, "[reconnect] onNetwork State change Receive: send net "
                    + (isConnected ? "available" : "unavailable"));
            // When the device was online before the change, loss is always reported first.
            // Switching between connected networks gives false then true, going online from
            // offline gives only true, and going offline gives only false.
            if(m_hasInternet) {
                internetAvailabilityChanged(false);
            }
            if (isConnected) {
                internetAvailabilityChanged(true);
            }

            // The state is recorded only after a change, so repeated broadcasts for the same
            // network send nothing.
            m_hasInternet = isConnected;
            m_networkID = networkID;
        }
    }

    private String getNetworkID() {
        NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
        // The offline result "" matches the initial m_networkID. A null getExtraInfo is rendered
        // as "null" by string concatenation, for example "WIFI:null".
        return (networkInfo != null && networkInfo.isConnected()) ?
                networkInfo.getTypeName() + ":" + networkInfo.getExtraInfo() : "";
    }

    /**
     * Each method wraps one listener call in a Notification and passes it to the inherited notify.
     * The final parameters are captured by the anonymous class for that later call.
     */
    static class SparkClientDelegateImpl extends MultiCastDelegate<SparkClientDelegate> {

        void onSignedIn() {
            this.notify(new Notification<SparkClientDelegate>() {
                @Override
                public void notify(SparkClientDelegate notification) {
                    notification.onSignedIn();
                }
            });
        }

        void onSignedOut() {
            this.notify(new Notification<SparkClientDelegate>() {
                @Override
                public void notify(SparkClientDelegate notification) {
                    notification.onSignedOut();
                }
            });
        }

        void onReAuthRequired(){
            this.notify(new Notification<SparkClientDelegate>() {
                @Override
                public void notify(SparkClientDelegate notification) {
                    notification.onReAuthRequired();
                }
            });
        }

        void onNetworkStatusChanged(final int status) {
            this.notify(new Notification<SparkClientDelegate>() {
                @Override
                public void notify(SparkClientDelegate notification) {
                    notification.onNetworkStatusChanged(status);
                }
            });
        }

        void onInitializationFailed(final int errCode){
            this.notify(new Notification<SparkClientDelegate>() {
                @Override
                public void notify(SparkClientDelegate notification) {
                    notification.onInitializationFailed(errCode);
                }
            });
        }

        /**
         * Called by the native code when a message is received.
         */
        void onReceivedMessage(final String message, final String from,
                               final String conversationId, final String senderId, final String alertType) {
            this.notify(new Notification<SparkClientDelegate>() {
                @Override
                public void notify(SparkClientDelegate notification) {
                    notification.onReceivedMessage(message, from, conversationId, senderId, alertType);
                }
            });
        }
    }

    /**
     * Builds the payload string for push handling. Keys "d", "u" and "locusUrl" each replace the
     * whole JSON object, so when several are present the later branch wins. Key "data" is then
     * added to whichever object remains, and notificationId is always added last.
     */
    private String buildNotificationPayload(Map<String, String> initialPayLoad, String notificationID) throws Exception {
        // fill notificationId, remove unused parts, replace stubs with the binary data, fill alertType

        JSONObject jreqFiles;

        JSONObject jpayload = new JSONObject(initialPayLoad);

        String binaryLongHeader  = "";
        String binaryLongContent = "";
        String binaryLongData    = "";

        // Captures the raw text of "d", "h" and "data". An absent key leaves "", which is never
        // spliced in because its marker is written only when the key exists.
        for (Map.Entry<String, String> entry : initialPayLoad.entrySet()) {
            String key = entry.getKey();
            switch (key) {
                case "d":
                    binaryLongContent = entry.getValue();
                    break;
                case "h":
                    binaryLongHeader  = entry.getValue();
                    break;
                case "data":
                    binaryLongData = entry.getValue();
                    break;
                default:
                    break;
            }
        }

        // The whole map is discarded and rebuilt as data.activity, holding a marker, plus an
        // optional header marker and alertType "full".
        if (initialPayLoad.containsKey("d")){

            jreqFiles     = new JSONObject();

            JSONObject useField     = new JSONObject();
            // A marker string, quoted once the object is serialized. The replace step later swaps
            // the quoted marker for the raw "d" text, so activity becomes a nested object and not
            // an escaped string.
            useField.put("activity", "D_c61ef87e-53ae-484a-b12a-0ef1767205dd_D");
            jreqFiles       = jreqFiles.put("data", useField);

            if (initialPayLoad.containsKey("h")){
                jreqFiles   = jreqFiles.put(NOTIFICATION_HEADER_KEY, "H_15d6e354-ac8e-4d1d-94dc-0044ca262afd_H");
            }

            jreqFiles       = jreqFiles.put(NOTIFICATION_ALERT_TYPE, ALERT_TYPE_FULL);

            jpayload = jreqFiles;
        }

        // Reads "u" from the current jpayload and builds a new object containing only activityUrl,
        // an optional header marker and alertType.
        if (initialPayLoad.containsKey("u")){
            String activityUrl  = jpayload.getString("u");
            jreqFiles           = new JSONObject().put("activityUrl", activityUrl);

            if (initialPayLoad.containsKey("h")){
                jreqFiles = jreqFiles.put(NOTIFICATION_HEADER_KEY, "H_15d6e354-ac8e-4d1d-94dc-0044ca262afd_H");
            }

            jreqFiles               = jreqFiles.put(NOTIFICATION_ALERT_TYPE, ALERT_TYPE_FULL);
            jpayload = jreqFiles;
        }

        // Keeps only locusUrl and alertType. Any header marker from an earlier branch is dropped
        // with the object it was in.
        if (initialPayLoad.containsKey("locusUrl")){
            String locusUrl     = jpayload.getString("locusUrl");
            jreqFiles           = new JSONObject().put("locusUrl", locusUrl);
            jreqFiles           = jreqFiles.put(NOTIFICATION_ALERT_TYPE, ALERT_TYPE_FULL);
            jpayload = jreqFiles;
        }


        // Unlike the branches above, this one adds to the current object in place. The header
        // marker is written again only if "h" exists.
        if (initialPayLoad.containsKey("data")) {
            jreqFiles               = jpayload.put("data", "DATA_6f381150-ba1a-4569-85e0-3a28991b2c27_DATA");
            if (initialPayLoad.containsKey("h")){
                jreqFiles           = jreqFiles.put(NOTIFICATION_HEADER_KEY, "H_15d6e354-ac8e-4d1d-94dc-0044ca262afd_H");
            }
        }

        // Always added, even when notificationID is null, in which case JSONObject.put removes the
        // key.
        jpayload = jpayload.put(NOTIFICATION_ID, notificationID);

        String ret = jpayload.toString();

        // Example: with d = {"verb":"post"}, the text "activity":"<marker>" becomes
        // "activity":{"verb":"post"}, which handlePushNotification can then parse as a JSON
        // object.
        String useTarget = "\""+"D_c61ef87e-53ae-484a-b12a-0ef1767205dd_D"+"\"";
        ret = ret.replace( useTarget,   binaryLongContent);
        String hdrTarget =  "\""+"H_15d6e354-ac8e-4d1d-94dc-0044ca262afd_H"+"\"";
        ret = ret.replace( hdrTarget,   binaryLongHeader);
        String dataTarget =  "\""+"DATA_6f381150-ba1a-4569-85e0-3a28991b2c27_DATA"+"\"";
        ret = ret.replace( dataTarget,   binaryLongData);

        return ret;
    }

}
