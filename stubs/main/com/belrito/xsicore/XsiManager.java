// Stand-in for the xsicore JNI library (the native BroadWorks XSI engine, not in this repository):
// com.belrito.xsicore.XsiManager in plain Java over OkHttp, against the XSI server its XsiSettings name.
// - Call control, conference and push registration are XSI-Actions requests under <actions path>/v2.0/user/<user>;
//   each answer reaches its IResultCallback once, on an OkHttp thread, as onRequestFinished(error, data, status,
//   headers): error 0 on a 2xx answer, else the HTTP status (-1 when the server can't be reached); data the XML
//   answer as a Variant property map keyed by element names without prefixes (attributes under "@args", whole
//   numbers as integers), e.g. "Calls/call*", "CallStartInfo/callId", "ErrorInfo/errorCode"; status the HTTP
//   status; headers with lower-case names.
// - Events come over an XSI-Events channel (<events path>/v2.0/channel, a streamed answer holding one XML document
//   after another), opened when an event package is registered; the packages are subscribed on it, each event is
//   answered with an EventResponse and reported to IXsiEventCallback.onEventReceived(event data type, event data).
package com.belrito.xsicore;

import android.util.Xml;

import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class XsiManager {

    private static final String TAG = "xsicore.XsiManager";
    private static final String XSI_NAMESPACE = "http://schema.belrito.com/xsi";
    private static final MediaType XML = MediaType.parse("application/xml; charset=UTF-8");

    // Event channel states
    private static final int CHANNEL_DISCONNECTED = 0;
    private static final int CHANNEL_OPENING = 1;
    private static final int CHANNEL_OPEN = 2;

    // XSI event package of each number the app registers (2: call events)
    private static final Map<Integer, String> EVENT_PACKAGES = new HashMap<>();

    static {
        EVENT_PACKAGES.put(2, "Advanced Call");
    }

    private static final IResultCallback LOG_ONLY = new IResultCallback() {
        @Override
        public void onRequestFinished(int error, Variant content, int status, Map<String, String> headers) {
            if (error != 0) {
                Logger.d(TAG, "request failed: " + error + " " + content);
            }
        }
    };

    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    private final XsiSettings settings;
    private final OkHttpClient client;
    private final OkHttpClient channelClient;
    private final String actionsUserUrl;
    private final String eventsUrl;
    private final String channelSetId = UUID.randomUUID().toString();
    // registered event packages and the id of their subscription on the open channel ("" until subscribed)
    private final Map<Integer, String> subscriptions = new ConcurrentHashMap<>();
    private volatile IXsiEventCallback eventCallback;
    private volatile int channelStatus = CHANNEL_DISCONNECTED;
    private Call channelCall;
    private volatile String channelId;
    private ScheduledExecutorService heartbeat;

    // Loads the native library in the real engine; nothing to load here.
    public static void debugHelper() {
    }

    public XsiManager(XsiSettings settings) throws Exception {
        this.settings = settings;
        if (settings.xsiDomain == null || settings.xsiDomain.trim().isEmpty()) {
            throw new Exception("No XSI server set");
        }
        String server = settings.xsiDomain.trim();
        if (!server.contains("://")) {
            server = "https://" + server;
        }
        server = trimSlashes(server);
        actionsUserUrl = server + "/" + trimSlashes(settings.xsiActionsPath) + "/v2.0/user/" + encode(settings.userName);
        eventsUrl = server + "/" + trimSlashes(settings.xsiEventsPath) + "/v2.0";

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (settings.requestTimeout > 0) {
            builder.connectTimeout(settings.requestTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(settings.requestTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(settings.requestTimeout, TimeUnit.MILLISECONDS);
        }
        if (settings.ignoreSslErrors) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
        }
        client = builder.build();
        // the channel's answer never ends, its heartbeats keep it alive
        channelClient = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    }

    // ---------------------------------------------------------------------------------------------- call control

    public void getCalls(IResultCallback callback) {
        send("GET", actionsUserUrl + "/calls", null, callback);
    }

    // Places a call from the user's device to address. The six options are further new-call parameters of the
    // engine; the app passes none (null), and none is sent.
    public void newCall(String address, String option1, String option2, String option3, String option4,
                        String option5, String option6, IResultCallback callback) {
        send("POST", actionsUserUrl + "/calls/new?address=" + encode(address), null, callback);
    }

    public void talk(String callId, IResultCallback callback) {
        send("PUT", callUrl(callId) + "/Talk", null, callback);
    }

    public void hold(String callId, IResultCallback callback) {
        send("PUT", callUrl(callId) + "/Hold", null, callback);
    }

    // Ends the call; decline turns down a call that is still ringing. reason: the engine's release reason, 0 (the
    // only one the app passes) for a normal release.
    public void releaseCall(String callId, boolean decline, int reason, IResultCallback callback) {
        send("DELETE", callUrl(callId) + (decline ? "?decline=true" : ""), null, callback);
    }

    // voicemail: an engine option the app leaves off.
    public void blindTransfer(String callId, String address, boolean voicemail, IResultCallback callback) {
        send("PUT", callUrl(callId) + "/BlindTransfer?address=" + encode(address), null, callback);
    }

    // Joins callId's remote party with targetCallId's.
    public void consultTransfer(String callId, String targetCallId, IResultCallback callback) {
        send("PUT", callUrl(callId) + "/ConsultTransfer?targetId=" + encode(targetCallId), null, callback);
    }

    // Pulls the calls of the user's other devices ("all") to this one.
    public void callRetrieve(String location, String address, IResultCallback callback) {
        send("POST", actionsUserUrl + "/calls/CallRetrieve?location=" + encode(location)
                + (address != null ? "&address=" + encode(address) : ""), null, callback);
    }

    public void startConference(String[] callIds, IResultCallback callback) {
        send("POST", actionsUserUrl + "/calls/Conference", conferenceXml(callIds), callback);
    }

    public void addParticipantToConference(String callId, IResultCallback callback) {
        send("PUT", actionsUserUrl + "/calls/Conference", conferenceXml(new String[]{callId}), callback);
    }

    public void holdConference(IResultCallback callback) {
        send("PUT", actionsUserUrl + "/calls/Conference/Hold", null, callback);
    }

    public void unholdConference(IResultCallback callback) {
        send("PUT", actionsUserUrl + "/calls/Conference/Talk", null, callback);
    }

    public void endConference(IResultCallback callback) {
        send("DELETE", actionsUserUrl + "/calls/Conference", null, callback);
    }

    // ---------------------------------------------------------------------------------------------- push, session

    // Registers this device's push token (registrationId) for the notification events each token names.
    public void newPushNotificationRegistration(String applicationId, String applicationVersion,
                                                String registrationId, String deviceOsType, String deviceVersion,
                                                PushNotificationToken[] tokens, IResultCallback callback) {
        StringBuilder tokenList = new StringBuilder();
        for (PushNotificationToken token : tokens) {
            StringBuilder events = new StringBuilder();
            for (String event : token.m_notificationEvents) {
                events.append(element("event", event));
            }
            tokenList.append("<token>").append(element("tokenValue", token.m_name))
                    .append("<eventList>").append(events).append("</eventList></token>");
        }
        send("POST", actionsUserUrl + "/PushNotificationRegistrations", document("PushNotificationRegistration",
                element("registrationId", registrationId) + element("applicationId", applicationId)
                        + element("applicationVersion", applicationVersion) + element("deviceOsType", deviceOsType)
                        + element("deviceVersion", deviceVersion) + "<tokenList>" + tokenList + "</tokenList>"),
                callback);
    }

    // Removes the registration, or only its token when one is given.
    public void deletePushNotificationRegistration(String registrationId, String token, IResultCallback callback) {
        send("DELETE", actionsUserUrl + "/PushNotificationRegistrations?registrationId=" + encode(registrationId)
                + (token != null ? "&token=" + encode(token) : ""), null, callback);
    }

    // Ends the XSI session: closes the event channel and logs out.
    public void jLogout(IResultCallback callback) {
        closeChannel();
        send("GET", actionsUserUrl + "/j_logout", null, callback);
    }

    public void release() {
        eventCallback = null;
        subscriptions.clear();
        closeChannel();
    }

    // ---------------------------------------------------------------------------------------------- event channel

    public void registerEventChannelCallback(IXsiEventCallback callback) {
        eventCallback = callback;
    }

    public synchronized void registerForEventPackage(int eventPackage) {
        subscriptions.put(eventPackage, "");
        if (channelStatus == CHANNEL_DISCONNECTED) {
            openChannel();
        } else if (channelStatus == CHANNEL_OPEN) {
            subscribe(eventPackage);
        }
    }

    public synchronized void unregisterForEventPackage(int eventPackage) {
        String subscriptionId = subscriptions.remove(eventPackage);
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            send("DELETE", eventsUrl + "/subscription/" + encode(subscriptionId), null, LOG_ONLY);
        }
        if (subscriptions.isEmpty()) {
            closeChannel();
        }
    }

    public int getEventChannelStatus() {
        return channelStatus;
    }

    public synchronized void networkAvailable() {
        if (!subscriptions.isEmpty() && channelStatus == CHANNEL_DISCONNECTED) {
            openChannel();
        }
    }

    public void networkUnavailable() {
        closeChannel();
    }

    private synchronized void openChannel() {
        channelStatus = CHANNEL_OPENING;
        String body = document("Channel", element("channelSetId", channelSetId) + element("priority", "1")
                + element("weight", "100") + element("expires", "3600"));
        final Call call = channelClient.newCall(request("POST", eventsUrl + "/channel", body));
        channelCall = call;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readChannel(call);
            }
        }, "xsi-event-channel").start();
    }

    private synchronized void closeChannel() {
        if (channelCall == null) {
            return;
        }
        if (channelId != null) {
            send("DELETE", eventsUrl + "/channel/" + encode(channelId), null, LOG_ONLY);
        }
        channelCall.cancel();
    }

    private void readChannel(Call call) {
        boolean opened = false;
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            Reader reader = response.body().charStream();
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[4096];
            int read;
            while ((read = reader.read(chunk)) != -1) {
                buffer.append(chunk, 0, read);
                String document;
                while ((document = nextDocument(buffer)) != null) {
                    opened |= onChannelDocument(parse(document));
                }
            }
        } catch (IOException e) {
            Logger.d(TAG, "event channel ended: " + e);
        }
        synchronized (this) {
            if (channelCall != call) {
                return;
            }
            channelCall = null;
            channelId = null;
            channelStatus = CHANNEL_DISCONNECTED;
            if (heartbeat != null) {
                heartbeat.shutdownNow();
                heartbeat = null;
            }
            for (Integer eventPackage : subscriptions.keySet()) {
                subscriptions.put(eventPackage, "");
            }
        }
        IXsiEventCallback callback = eventCallback;
        if (callback != null) {
            if (opened) {
                callback.onEventChannelClosed();
            } else {
                callback.onEventChannelOpenFailed();
            }
        }
    }

    // Handles one document of the channel; true when it is the channel's opening.
    private boolean onChannelDocument(Variant document) {
        IXsiEventCallback callback = eventCallback;
        Variant channel = document.getSubValue("Channel");
        if (channel != null) {
            synchronized (this) {
                channelId = asString(channel.getSubValue("channelId"));
                channelStatus = CHANNEL_OPEN;
                startHeartbeat();
                for (Integer eventPackage : subscriptions.keySet()) {
                    subscribe(eventPackage);
                }
            }
            if (callback != null) {
                callback.onEventChannelOpened();
            }
            return true;
        }
        Variant event = document.getSubValue("Event");
        if (event != null) {
            send("POST", eventsUrl + "/channel/eventresponse", document("EventResponse",
                    element("eventID", asString(event.getSubValue("eventID"))) + element("statusCode", "200")
                            + element("reason", "OK")), LOG_ONLY);
            Variant eventData = event.getSubValue("eventData");
            if (eventData != null && callback != null) {
                callback.onEventReceived(asString(eventData.getSubValue("@args/type")), eventData);
            }
        }
        return false;
    }

    private void subscribe(final int eventPackage) {
        String body = document("Subscription", element("event", EVENT_PACKAGES.get(eventPackage))
                + element("expires", "3600") + element("channelSetId", channelSetId)
                + element("applicationId", settings.userAgent));
        send("POST", eventsUrl + "/user/" + encode(settings.userName), body, new IResultCallback() {
            @Override
            public void onRequestFinished(int error, Variant content, int status, Map<String, String> headers) {
                String subscriptionId = asString(content.getSubValue("Subscription/subscriptionId"));
                if (error == 0 && subscriptionId != null) {
                    subscriptions.replace(eventPackage, "", subscriptionId);
                } else {
                    Logger.d(TAG, "subscription failed: " + error + " " + content);
                }
            }
        });
    }

    private void startHeartbeat() {
        if (settings.heartbeatTimeout <= 0) {
            return;
        }
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String id = channelId;
                if (id != null) {
                    send("PUT", eventsUrl + "/channel/" + encode(id) + "/heartbeat", null, LOG_ONLY);
                }
            }
        }, settings.heartbeatTimeout, settings.heartbeatTimeout, TimeUnit.MILLISECONDS);
    }

    // Takes the first whole XML document (its root element) off the front of the stream's buffer.
    static String nextDocument(StringBuilder buffer) {
        int start = buffer.indexOf("<");
        while (start != -1 && start + 1 < buffer.length() && buffer.charAt(start + 1) == '?') {
            int declarationEnd = buffer.indexOf("?>", start);
            if (declarationEnd == -1) {
                return null;
            }
            start = buffer.indexOf("<", declarationEnd);
        }
        if (start == -1) {
            return null;
        }
        int nameEnd = start + 1;
        while (nameEnd < buffer.length() && " \t\r\n/>".indexOf(buffer.charAt(nameEnd)) == -1) {
            nameEnd++;
        }
        if (nameEnd == buffer.length()) {
            return null;
        }
        String closingTag = "</" + buffer.substring(start + 1, nameEnd) + ">";
        int end = buffer.indexOf(closingTag, nameEnd);
        if (end == -1) {
            return null;
        }
        end += closingTag.length();
        String document = buffer.substring(start, end);
        buffer.delete(0, end);
        return document;
    }

    // ---------------------------------------------------------------------------------------------- HTTP and XML

    private String callUrl(String callId) {
        return actionsUserUrl + "/calls/" + encode(callId);
    }

    private Request request(String method, String url, String body) {
        String authorization = settings.authentication == XsiSettings.AUTHENTICATION_BEARER
                ? "Bearer " + settings.password
                : Credentials.basic(String.valueOf(settings.userName), String.valueOf(settings.password));
        Request.Builder builder = new Request.Builder().url(url).header("Authorization", authorization);
        if (settings.userAgent != null) {
            builder.header("User-Agent", settings.userAgent);
        }
        boolean needsBody = "POST".equals(method) || "PUT".equals(method);
        return builder.method(method, body != null || needsBody ? RequestBody.create(XML, body != null ? body : ""
        ) : null).build();
    }

    private void send(String method, String url, String body, final IResultCallback callback) {
        client.newCall(request(method, url, body)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "request failed: " + call.request().url() + " " + e);
                callback.onRequestFinished(-1, new Variant(), 0, new HashMap<String, String>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, String> headers = new HashMap<>();
                for (String name : response.headers().names()) {
                    headers.put(name.toLowerCase(Locale.US), response.header(name));
                }
                String text = response.body().string();
                response.close();
                callback.onRequestFinished(response.isSuccessful() ? 0 : response.code(), parse(text),
                        response.code(), headers);
            }
        });
    }

    private static String document(String root, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + XSI_NAMESPACE + "\">" + content
                + "</" + root + ">";
    }

    private static String conferenceXml(String[] callIds) {
        StringBuilder participants = new StringBuilder();
        for (String callId : callIds) {
            participants.append("<conferenceParticipant>").append(element("callId", callId))
                    .append("</conferenceParticipant>");
        }
        return document("Conference", "<conferenceParticipantList>" + participants + "</conferenceParticipantList>");
    }

    private static String element(String name, String value) {
        if (value == null) {
            return "";
        }
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    // The XML as a property map: {root element: [element]}; an element with child elements is a property map of
    // their names (without prefixes) to their values, its attributes under "@args"; a leaf is its text, a whole
    // number as an integer. Empty or unreadable text gives a null or a string variant.
    static Variant parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return new Variant();
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.next();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            HashMap<String, List<Variant>> root = new HashMap<>();
            if (event == XmlPullParser.START_TAG) {
                add(root, localName(parser.getName()), readElement(parser));
            }
            return new Variant(root);
        } catch (XmlPullParserException | IOException e) {
            return new Variant(xml);
        }
    }

    private static Variant readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, List<Variant>> children = new HashMap<>();
        if (parser.getAttributeCount() > 0) {
            HashMap<String, List<Variant>> attributes = new HashMap<>();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                add(attributes, localName(parser.getAttributeName(i)), new Variant(parser.getAttributeValue(i)));
            }
            add(children, "@args", new Variant(attributes));
        }
        boolean hasElements = false;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                hasElements = true;
                add(children, localName(parser.getName()), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (hasElements) {
            return new Variant(children);
        }
        String value = text.toString().trim();
        return value.matches("-?[1-9]\\d{0,17}|0") ? new Variant(Long.parseLong(value)) : new Variant(value);
    }

    private static void add(HashMap<String, List<Variant>> map, String key, Variant value) {
        List<Variant> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static String asString(Variant value) {
        return value == null ? null : value.asString();
    }

    private static String trimSlashes(String path) {
        String trimmed = path == null ? "" : path.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
