/*
 * Stands for: the BroadWorks XSP (XSI-Actions and XSI-Events) the app signs in to: versions, SSO endpoints, each
 * user's profile, login token, password, device profile and the device's config XML (pointing at the other
 * stand-ins), services (DND, forwarding, Remote Office, Mobility, Anywhere with locations, ...) kept as documents
 * that PUTs change, push notification registrations, enterprise directory, call logs, voicemail with a WAV
 * attachment, calls, and the event channel XsiManager opens. Users sign in with Basic (password) or Bearer (a
 * login token issued here).
 */
package org.belrito.iris.host.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class XsiServer extends StandIn {

    static final String ACTIONS = "com.belrito.xsi-actions";
    static final String EVENTS = "com.belrito.xsi-events";
    /** The services a user has: XSI name (the path) and the name the services list gives. */
    static final String[][] SERVICES = {
        {"DoNotDisturb", "Do Not Disturb", "<active>false</active><ringSplash>false</ringSplash>"},
        {"CallForwardingAlways", "Call Forwarding Always", "<active>false</active><forwardToPhoneNumber/><ringSplash>false</ringSplash>"},
        {"CallForwardingBusy", "Call Forwarding Busy", "<active>false</active><forwardToPhoneNumber/>"},
        {"CallForwardingNoAnswer", "Call Forwarding No Answer", "<active>false</active><forwardToPhoneNumber/><numberOfRings>3</numberOfRings>"},
        {"CallForwardingNotReachable", "Call Forwarding Not Reachable", "<active>false</active><forwardToPhoneNumber/>"},
        {"RemoteOffice", "Remote Office", "<active>false</active><remoteOfficeNumber/>"},
        {"CallingLineIDDeliveryBlocking", "Calling Line ID Delivery Blocking", "<active>false</active>"},
        {"BroadWorksAnywhere", "BroadWorks Anywhere", "<alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls><alertAllLocationsForGroupPagingCalls>false</alertAllLocationsForGroupPagingCalls><locations/>"},
        {"BroadWorksMobility", "BroadWorks Mobility", "<active>false</active><phonesToRing>Fixed</phonesToRing><alertClickToDialCalls>false</alertClickToDialCalls><alertGroupPagingCalls>false</alertGroupPagingCalls>"},
        {"SimultaneousRingPersonal", "Simultaneous Ring Personal", "<active>false</active><incomingCalls>Ring for all Incoming Calls</incomingCalls><simRingLocations/>"},
        {"CallWaiting", "Call Waiting", "<active>true</active>"},
        {"CallRecording", "Call Recording", "<recordingMode>Never</recordingMode>"},
        {"VoiceMessaging", "Voice Messaging User", "<active>true</active><processing>Unified Voice and Email Messaging</processing>"},
        {"personalassistant", "Personal Assistant", "<presence>None</presence><enableTransferToAttendant>false</enableTransferToAttendant><ringSplash>false</ringSplash>"},
        {"ClientLicense19", "Client License 19", ""},
        {"IntegratedIMP", "Integrated IMP", ""},
        {"BasicCallLogs", "Basic Call Logs", ""},
        {"NWayCall", "N-Way Call", ""},
    };

    /** Where the other stand-ins are (filled by StandInServers), for the device config XML. */
    final Map<String, String> addresses;
    private final Map<String, Map<String, String>> docs = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> callLogs = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> voicemails = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String[]>> calls = new ConcurrentHashMap<>();
    private final Map<String, OutputStream> channels = new ConcurrentHashMap<>();
    /** User id → registration id → the PushNotificationRegistration document the device posted. */
    private final Map<String, Map<String, String>> pushRegistrations = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** The web call-settings portal's sessions (its cookie's value) and the user each belongs to. */
    private final Map<String, String> portalSessions = new ConcurrentHashMap<>();

    XsiServer(Users users, Map<String, String> addresses) throws IOException {
        super(users);
        this.addresses = addresses;
    }

    /** The user's calls: {id, address, state[, remote name, Mobility endpoint]}. */
    java.util.Collection<String[]> calls(String userId) {
        return calls.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).values();
    }

    /** A voicemail left for the user by another (with a WAV tone as its audio). */
    void leaveVoicemail(Users.User to, Users.User from) {
        list(voicemails, to.id).add(new String[] {String.valueOf(ids.incrementAndGet()), from.firstName + " " + from.lastName, from.number, String.valueOf(System.currentTimeMillis()), "false"});
    }

    /** The user's voicemails: {id, name, number, time, read}. */
    List<String[]> voicemails(String userId) {
        return list(voicemails, userId);
    }

    /** How many sessions the web call-settings portal opened for the user. */
    int portalSessions(String userId) {
        return (int) portalSessions.values().stream().filter(userId::equals).count();
    }

    @Override
    void serve(Req req) throws Exception {
        if ("dms".equals(req.part(0))) {
            deviceConfig(req);
            return;
        }
        if ("callsettings".equals(req.part(0))) {
            callSettingsPortal(req);
            return;
        }
        if ("system".equals(req.part(2)) && "sso".equals(req.part(3))) {
            req.xml(200, XsiDocs.doc("SSOEndpoints", users.ssoProvider == null ? ""
                    : "<endpoint><name>" + users.ssoProvider + "</name><url>" + addresses.get("sso") + "/idp</url></endpoint>"));
            return;
        }
        Users.User user = req.user(users);
        if (user == null) {
            // with an SSO provider set up it offers Bearer (login tokens) too: the app lists the providers only then
            req.challenge("BroadWorks\"" + (users.ssoProvider == null ? "" : ", Bearer realm=\"BroadWorks"));
            return;
        }
        if (EVENTS.equals(req.part(0))) {
            events(req, user);
        } else if ("versions".equals(req.part(2))) {
            req.xml(200, XsiDocs.doc("Versions", "<commands><baseline>22.0</baseline><patchedCommand><version><value>v2.0</value><uri>/v2.0</uri>"
                    + "<feature>Profile</feature><feature>Services</feature><feature>Directories</feature></version></patchedCommand></commands>"));
        } else if (!"user".equals(req.part(2)) || !user.id.equals(req.part(3))) {
            req.xml(403, XsiDocs.doc("ErrorInfo", "<summary>Not your user</summary>"));
        } else {
            user(req, user, String.join("/", java.util.Arrays.copyOfRange(req.parts, 4, req.parts.length)));
        }
    }

    private void user(Req req, Users.User user, String rest) throws Exception {
        String base = "/v2.0/user/" + user.id;
        if (rest.equals("profile")) {
            req.xml(200, XsiDocs.doc("Profile", "<details><userId>" + esc(user.id) + "</userId><firstName>" + esc(user.firstName) + "</firstName><lastName>"
                    + esc(user.lastName) + "</lastName><groupId>group</groupId><serviceProvider isEnterprise=\"true\">enterprise</serviceProvider>"
                    + el("number", user.number) + el("extension", user.extension) + "<countryCode>1</countryCode><nationalPrefix>1</nationalPrefix>"
                    + el("impId", user.id) + el("emailAddress", user.id) + "</details>" + el("passwordExpiresDays", String.valueOf(user.passwordExpiresDays))
                    + "<fac>" + base + "/profile/Fac</fac><registrations>" + base + "/profile/Registrations</registrations><portalPasswordChange>"
                    + base + "/profile/Password/Portal</portalPasswordChange>"));
        } else if (rest.equalsIgnoreCase("profile/loginToken")) {
            req.xml(200, XsiDocs.doc("LoginToken", el("token", users.issueToken(user))));
        } else if (rest.equals("profile/Password/Portal") && "PUT".equals(req.method)) {
            if (!user.password.equals(XsiDocs.text(req.body, "oldPassword"))) {
                req.xml(400, XsiDocs.doc("ErrorInfo", "<summary>Old password is wrong</summary>"));
                return;
            }
            user.password = XsiDocs.text(req.body, "newPassword");
            user.passwordExpiresDays = 90;
            req.xml(200, null);
        } else if (rest.equals("profile/device")) {
            // the user's Connect devices: one for the phone, one for the tablet (each client picks its own type)
            StringBuilder devices = new StringBuilder();
            for (String type : new String[] {"Mobile", "Tablet"}) {
                String name = deviceName(user, type);
                devices.append("<accessDevice><deviceLevel>User</deviceLevel><deviceName>" + esc(name)
                    + "</deviceName><deviceLinePort>" + esc(user.id) + "</deviceLinePort><deviceType>Connect - " + type + "</deviceType>"
                    + "<deviceTypeUrl>" + address() + "/dms/" + esc(name) + "/config.xml</deviceTypeUrl><endpointType>Primary</endpointType>"
                    + "<deviceUserNamePassword><userName>" + esc(name) + "</userName><password>" + esc(user.password) + "</password></deviceUserNamePassword></accessDevice>");
            }
            req.xml(200, XsiDocs.doc("AccessDevices", devices.toString()));
        } else if (rest.equalsIgnoreCase("profile/Fac")) {
            req.xml(200, XsiDocs.doc("FAC", "<featureAccessCode><codeName>Do Not Disturb Activation</codeName><code>*78</code></featureAccessCode>"
                    + "<featureAccessCode><codeName>Call Retrieve</codeName><code>*11</code></featureAccessCode>"));
        } else if (rest.equals("services")) {
            StringBuilder list = new StringBuilder();
            for (String[] service : SERVICES) {
                list.append("<service><name>").append(esc(service[1])).append("</name><uri>").append(base).append("/services/").append(service[0]).append("</uri></service>");
            }
            if (user.voip) {
                list.append("<service><name>Client License 17</name><uri>").append(base).append("/services/ClientLicense17</uri></service>");
            }
            req.xml(200, XsiDocs.doc("Services", list.toString()));
        } else if (rest.startsWith("services/")) {
            service(req, user, rest.substring("services/".length()));
        } else if (rest.startsWith("directories/")) {
            directory(req, user, rest.substring("directories/".length()));
        } else if (rest.startsWith("VoiceMessagingMessages")) {
            voicemail(req, user, rest);
        } else if (rest.startsWith("calls")) {
            calls(req, user, rest);
        } else if (rest.equals("PushNotificationRegistrations")) {
            Map<String, String> registrations = pushRegistrations.computeIfAbsent(user.id, k -> new ConcurrentHashMap<>());
            if ("DELETE".equals(req.method)) {
                registrations.remove(req.query.getOrDefault("registrationId", ""));
            } else {
                registrations.put(XsiDocs.text(req.body, "registrationId"), req.body);
            }
            req.xml(200, null);
        } else if (rest.equals("j_logout")) {
            req.xml(200, null);
        } else {
            req.xml(404, XsiDocs.doc("ErrorInfo", "<summary>" + esc(rest) + " not found</summary>"));
        }
    }

    private static String deviceName(Users.User user, String type) {
        return user.id.substring(0, user.id.indexOf('@')) + "_" + type.toLowerCase();
    }

    /** The registration id the user's device registered its call and voicemail pushes under (the pushes name it), or null. */
    String callPushRegistration(String userId) {
        return pushRegistrations.getOrDefault(userId, new ConcurrentHashMap<>()).keySet().stream().findFirst().orElse(null);
    }

    /** The push token (tokenValue) the user's devices registered for call and voicemail pushes, or null. */
    String callPushToken(String userId) {
        return pushRegistrations.getOrDefault(userId, new ConcurrentHashMap<>()).values().stream()
                .map(registration -> XsiDocs.text(registration, "tokenValue")).findFirst().orElse(null);
    }


    /** A user's services: XSI name (the path) → the stored document. */
    Map<String, String> services(String userId) {
        return docs.computeIfAbsent(userId, k -> {
            Map<String, String> m = new ConcurrentHashMap<>();
            for (String[] service : SERVICES) {
                m.put(service[0], XsiDocs.doc(service[0], service[2]));
            }
            return m;
        });
    }

    /**
     * The web call-settings portal: a POST of the app's settings JSON whose authorization is "BroadWorksSSO" and a
     * login token issued here gives a page of the token's user's services and their state.
     */
    private void callSettingsPortal(Req req) throws IOException {
        com.google.gson.JsonObject settings = req.json(com.google.gson.JsonObject.class);
        String auth = settings != null && settings.has("authorization") ? settings.get("authorization").getAsString() : "";
        Users.User user = auth.startsWith("BroadWorksSSO ") ? users.byToken(auth.substring(14)) : null;
        if (user == null || !user.id.equals(settings.get("userId").getAsString())) {
            req.send(401, "text/html; charset=UTF-8", "<html><body>Not signed in</body></html>");
            return;
        }
        // a browser's session goes on while it brings back the session cookie; else a new one begins
        String cookie = String.valueOf(req.exchange.getRequestHeaders().getFirst("Cookie"));
        String session = cookie.startsWith("portalSession=") ? cookie.substring(14).split(";")[0] : "";
        if (!user.id.equals(portalSessions.get(session))) {
            session = "s" + ids.incrementAndGet();
            portalSessions.put(session, user.id);
            req.exchange.getResponseHeaders().set("Set-Cookie", "portalSession=" + session + "; Max-Age=3600");
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Call settings of " + esc(user.firstName + " " + user.lastName) + "</h1><ul>");
        for (String[] service : SERVICES) {
            String doc = services(user.id).get(service[0]);
            if (doc.contains("<active>")) {
                page.append("<li>").append(esc(service[1])).append(": ").append("true".equals(XsiDocs.text(doc, "active")) ? "on" : "off").append("</li>");
            }
        }
        req.send(200, "text/html; charset=UTF-8", page.append("</ul></body></html>").toString());
    }

    /** Services: GET the stored document, PUT merges into it; BroadWorksAnywhere locations are added, changed, removed. */
    private void service(Req req, Users.User user, String name) throws Exception {
        Map<String, String> store = services(user.id);
        if (name.startsWith("BroadWorksAnywhere/Location")) {
            anywhereLocation(req, store, name.substring("BroadWorksAnywhere/Location".length()).replaceFirst("^/", ""));
            return;
        }
        if (name.startsWith("BroadWorksMobility/Mobiles/")) {
            String number = name.substring(name.lastIndexOf('/') + 1);
            store.putIfAbsent(name, XsiDocs.doc("BroadWorksMobilityMobileIdentity", el("mobileNumber", number)
                    + "<isPrimary>false</isPrimary><enableAlerting>false</enableAlerting><alertAgentCalls>false</alertAgentCalls>"));
        }
        String doc = store.get(name);
        if (doc == null) {
            req.xml(404, XsiDocs.doc("ErrorInfo", "<summary>No service " + esc(name) + "</summary>"));
        } else if ("PUT".equals(req.method)) {
            store.put(name, XsiDocs.merge(doc, req.body));
            req.xml(200, null);
        } else {
            req.xml(200, doc);
        }
    }

    private synchronized void anywhereLocation(Req req, Map<String, String> store, String number) throws Exception {
        Document anywhere = XsiDocs.parse(store.get("BroadWorksAnywhere"));
        Element locations = XsiDocs.child(anywhere.getDocumentElement(), "locations");
        Element found = null;
        for (Element location : XsiDocs.children(locations)) {
            if (XsiDocs.text(XsiDocs.print(location), "phoneNumber").equals(number)) {
                found = location;
            }
        }
        if ("GET".equals(req.method) && found != null) {
            req.xml(200, XsiDocs.doc("BroadWorksAnywhereLocation", XsiDocs.print(found).replaceAll("^<[^>]*>|</[^>]*>$", "")));
            return;
        }
        if (!"POST".equals(req.method) && found == null) {
            req.xml(404, XsiDocs.doc("ErrorInfo", "<summary>No location " + esc(number) + "</summary>"));
            return;
        }
        if (found != null) {
            locations.removeChild(found);
        }
        if (!"DELETE".equals(req.method)) {
            Element location = anywhere.createElementNS(XsiDocs.NS, "location");
            String current = found == null ? XsiDocs.doc("BroadWorksAnywhereLocation", "<active>true</active>") : XsiDocs.doc("BroadWorksAnywhereLocation", XsiDocs.print(found).replaceAll("^<[^>]*>|</[^>]*>$", ""));
            for (Element field : XsiDocs.children(XsiDocs.parse(XsiDocs.merge(current, req.body)).getDocumentElement())) {
                location.appendChild(anywhere.importNode(field, true));
            }
            location.appendChild(anywhere.createElementNS(XsiDocs.NS, "locationUri")).setTextContent(req.path.replaceFirst("/Location.*", "/Location/") + XsiDocs.text(XsiDocs.print(location), "phoneNumber"));
            locations.appendChild(location);
        }
        store.put("BroadWorksAnywhere", XsiDocs.print(anywhere));
        req.xml("POST".equals(req.method) ? 201 : 200, null);
    }

    /** Enterprise (or other) directory: the users whose name, number, extension or id holds the searched text. */
    private void directory(Req req, Users.User user, String name) throws Exception {
        if (name.endsWith("CallLogs")) {
            callLogs(req, user, name);
            return;
        }
        req.xml(200, directoryXml(name, req.query));
    }

    /** The directory answer (also the UCaaS enterprise search's) for a query of name, number, ... patterns. */
    String directoryXml(String name, Map<String, String> query) {
        List<String> wanted = new ArrayList<>();
        for (Map.Entry<String, String> q : query.entrySet()) {
            if (!q.getKey().startsWith("sort") && !q.getKey().startsWith("searchCriteria") && !q.getKey().startsWith("start") && !q.getKey().startsWith("results")) {
                wanted.add(q.getValue().replace("/i", "").replace("*", "").toLowerCase());
            }
        }
        StringBuilder found = new StringBuilder();
        int n = 0;
        for (Users.User u : users.all()) {
            String all = (u.id + " " + u.firstName + " " + u.lastName + " " + u.number + " " + u.extension).toLowerCase();
            boolean match = wanted.isEmpty();
            for (String w : wanted) {
                match |= all.contains(w);
            }
            if (match) {
                n++;
                found.append("<directoryDetails>").append(el("userId", u.id)).append(el("firstName", u.firstName)).append(el("lastName", u.lastName))
                        .append(el("groupId", "group")).append(el("number", u.number)).append(el("extension", u.extension)).append(el("impId", u.id))
                        .append("<additionalDetails>").append(u.mobile == null ? "" : el("mobile", u.mobile)).append(el("emailAddress", u.id)).append("</additionalDetails></directoryDetails>");
            }
        }
        return XsiDocs.doc(name, "<startIndex>1</startIndex><numberOfRecords>" + n + "</numberOfRecords><totalAvailableRecords>" + n
                + "</totalAvailableRecords><enterpriseDirectory>" + found + "</enterpriseDirectory>");
    }

    /** Call logs the calls made here left: {type, id, name, number, time}; DELETE clears one type, one entry or all. */
    private void callLogs(Req req, Users.User user, String name) throws IOException {
        List<String[]> logs = list(callLogs, user.id);
        if ("DELETE".equals(req.method)) {
            String last = req.parts[req.parts.length - 1].toLowerCase();
            logs.removeIf(log -> last.equals("calllogs") || last.equals(log[0]) || last.equals(log[1]));
            req.xml(200, null);
            return;
        }
        StringBuilder out = new StringBuilder();
        for (String type : new String[] {"placed", "received", "missed"}) {
            out.append('<').append(type).append('>');
            for (String[] log : logs) {
                if (log[0].equals(type)) {
                    out.append("<callLogsEntry><countryCode>1</countryCode>").append(el("phoneNumber", log[3])).append(el("name", log[2]))
                            .append(el("time", log[4])).append(el("callLogId", log[1])).append("</callLogsEntry>");
                }
            }
            out.append("</").append(type).append('>');
        }
        req.xml(200, XsiDocs.doc(name, out.toString()));
    }

    /** Voicemail: {id, name, number, time, read}; the message itself carries a WAV tone. */
    private void voicemail(Req req, Users.User user, String rest) throws IOException {
        List<String[]> messages = list(voicemails, user.id);
        String[] parts = rest.split("/");
        String[] message = null;
        for (String[] m : messages) {
            if (parts.length > 1 && m[0].equals(parts[1])) {
                message = m;
            }
        }
        if (parts.length == 1 || "Refresh".equals(parts[1])) {
            StringBuilder list = new StringBuilder();
            for (String[] m : messages) {
                list.append("<messageInfo><duration>2000</duration><callingPartyInfo>").append(el("name", m[1])).append(el("address", "tel:" + m[2]))
                        .append("</callingPartyInfo>").append(el("time", m[3])).append(el("messageId", "/v2.0/user/" + user.id + "/VoiceMessagingMessages/" + m[0]))
                        .append("true".equals(m[4]) ? "<read>true</read>" : "").append("</messageInfo>");
            }
            req.xml(200, XsiDocs.doc("VoiceMessagingMessages", "<messageInfoList>" + list + "</messageInfoList>"));
        } else if (message == null) {
            req.xml(404, XsiDocs.doc("ErrorInfo", "<summary>No message " + esc(parts[1]) + "</summary>"));
        } else if ("DELETE".equals(req.method)) {
            messages.remove(message);
            req.xml(200, null);
        } else if (parts.length > 2) {
            message[4] = String.valueOf("MarkAsRead".equals(parts[2]));
            req.xml(200, null);
        } else {
            req.xml(200, XsiDocs.doc("VoiceMessage", "<messageMediaContent><description>Message from " + esc(message[1]) + "</description><mediaType>WAV</mediaType><content>"
                    + Base64.getEncoder().encodeToString(tone()) + "</content></messageMediaContent>"));
        }
    }

    /** One second of a 440 Hz tone as an 8 kHz 16-bit mono WAV. */
    static byte[] tone() {
        int samples = 8000;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    /** Calls: {id, address, state[, remote name]}; a new call leaves call logs on both sides, rings the callee's half and sends an event on the open channels. */
    private void calls(Req req, Users.User user, String rest) throws IOException {
        Map<String, String[]> mine = calls.computeIfAbsent(user.id, k -> new ConcurrentHashMap<>());
        String[] parts = rest.split("/");
        String id = parts.length > 1 ? parts[1] : null;
        if (id == null && "GET".equals(req.method)) {
            StringBuilder list = new StringBuilder();
            for (String[] call : mine.values()) {
                list.append("<call>").append(el("callId", call[0])).append(el("uri", "/v2.0/user/" + user.id + "/calls/" + call[0])).append("</call>");
            }
            req.xml(200, XsiDocs.doc("Calls", list.toString()));
        } else if ("new".equals(id) || "CallRetrieve".equals(id)) {
            String address = req.query.getOrDefault("address", req.query.getOrDefault("location", ""));
            String callId = "callhalf-" + ids.incrementAndGet() + ":0";
            mine.put(callId, new String[] {callId, address, "Alerting"});
            String number = address.replaceFirst("^tel:", "");
            list(callLogs, user.id).add(new String[] {"placed", callId, number, number, String.valueOf(System.currentTimeMillis())});
            for (Users.User callee : users.all()) {
                if (number.equals(callee.number) || number.equals(callee.extension)) {
                    // the callee's half rings, from the caller
                    String calleeHalf = callId.replace(":0", ":1");
                    // with BroadWorks Mobility active, the callee's mobile number is the half's endpoint
                    String mobility = services(callee.id).get("BroadWorksMobility");
                    String[] half = {calleeHalf, user.number, "Alerting", user.firstName + " " + user.lastName,
                        "true".equals(XsiDocs.text(mobility, "active")) ? XsiDocs.text(mobility, "mobileNumber") : null};
                    calls.computeIfAbsent(callee.id, k -> new ConcurrentHashMap<>()).put(calleeHalf, half);
                    send(callee, "CallReceivedEvent", callXml(half));
                    list(callLogs, callee.id).add(new String[] {"missed", callId, user.firstName + " " + user.lastName, user.number, String.valueOf(System.currentTimeMillis())});
                }
            }
            event(user, "CallOriginatedEvent", callId, address, "Alerting");
            req.xml(201, XsiDocs.doc("CallStartInfo", el("callId", callId) + el("externalTrackingId", ids.get())));
        } else if ("MessageSummary".equals(id)) {
            int unread = 0;
            for (String[] m : list(voicemails, user.id)) {
                unread += "true".equals(m[4]) ? 0 : 1;
            }
            req.xml(200, XsiDocs.doc("MessageSummary", "<summary><newMessages>" + unread + "</newMessages><oldMessages>"
                    + (list(voicemails, user.id).size() - unread) + "</oldMessages></summary>"));
        } else if ("imrn".equals(id)) {
            req.xml(200, XsiDocs.doc("IMRN", el("imrn", "+1555" + Math.abs(req.query.toString().hashCode() % 10000))));
        } else if (id == null || "Conference".equals(id)) {
            // a conference started (POST) or added to (PUT): the calls it lists talk in it
            org.w3c.dom.NodeList listed = req.body.isEmpty() ? null : XsiDocs.parse(req.body).getElementsByTagNameNS("*", "callId");
            for (int i = 0; listed != null && i < listed.getLength(); i++) {
                String[] call = mine.get(listed.item(i).getTextContent());
                if (call != null) {
                    call[2] = "Active";
                }
            }
            req.xml("POST".equals(req.method) ? 201 : 200, null);
        } else if (!mine.containsKey(id)) {
            req.xml(404, XsiDocs.doc("ErrorInfo", "<summary>No call " + esc(id) + "</summary>"));
        } else {
            String[] call = mine.get(id);
            String action = parts.length > 2 ? parts[2] : null;
            if ("DELETE".equals(req.method) || "BlindTransfer".equals(action) || "ConsultTransfer".equals(action)) {
                mine.remove(id);
                event(user, "CallReleasedEvent", id, call[1], "Released");
                // consult transfer: the target call leaves the user too
                String[] target = "ConsultTransfer".equals(action) ? mine.remove(req.query.getOrDefault("targetId", "")) : null;
                if (target != null) {
                    event(user, "CallReleasedEvent", target[0], target[1], "Released");
                }
                // blind transfer: the other half's remote party is now the address transferred to; consult transfer: the two far ends now talk with each other
                for (Map<String, String[]> theirs : calls.values()) {
                    if ("BlindTransfer".equals(action) && theirs.containsKey(otherHalf(id))) {
                        theirs.get(otherHalf(id))[1] = req.query.get("address");
                    }
                    if (target != null && theirs.containsKey(otherHalf(id))) {
                        theirs.get(otherHalf(id))[1] = target[1];
                    }
                    if (target != null && theirs.containsKey(otherHalf(target[0]))) {
                        theirs.get(otherHalf(target[0]))[1] = call[1];
                    }
                }
            } else if ("Talk".equals(action) || "Hold".equals(action)) {
                call[2] = "Talk".equals(action) ? "Active" : "Held";
                event(user, "Hold".equals(action) ? "CallHeldEvent" : "CallRetrievedEvent", id, call[1], call[2]);
            } else if ("GET".equals(req.method)) {
                req.xml(200, XsiDocs.doc("Call", el("callId", call[0]) + "<personality>Originator</personality>" + el("state", call[2])
                        + "<remoteParty>" + (call.length > 3 ? el("name", call[3]) : "") + el("address", call[1]) + "</remoteParty>"));
                return;
            }
            req.xml(200, null);
        }
    }

    /** The call's other half (the far end's side of it). */
    private static String otherHalf(String id) {
        return id.endsWith(":0") ? id.replace(":0", ":1") : id.replace(":1", ":0");
    }

    /** XSI-Events: an open channel streams its Channel document, then an Event for each call change. */
    private void events(Req req, Users.User user) throws Exception {
        String what = req.part(2);
        if ("channel".equals(what) && req.parts.length == 3 && "POST".equals(req.method)) {
            String channelId = "channel-" + ids.incrementAndGet();
            req.exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            req.exchange.sendResponseHeaders(200, 0);
            OutputStream out = req.exchange.getResponseBody();
            synchronized (out) {
                out.write(XsiDocs.doc("Channel", el("channelId", channelId) + el("expires", 3600)).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            channels.put(user.id + "/" + channelId, out);
            while (channels.containsKey(user.id + "/" + channelId)) {
                Thread.sleep(200);
            }
            out.close();
        } else if ("user".equals(what)) {
            req.xml(200, XsiDocs.doc("Subscription", el("subscriptionId", "subscription-" + ids.incrementAndGet()) + el("expires", 3600)));
            // a new call subscription first gets the user's calls
            StringBuilder list = new StringBuilder();
            for (String[] call : calls.computeIfAbsent(user.id, k -> new ConcurrentHashMap<>()).values()) {
                list.append(callXml(call));
            }
            send(user, "CallSubscriptionEvent", "<xsi:calls>" + list + "</xsi:calls>");
        } else if ("channel".equals(what) && "DELETE".equals(req.method)) {
            channels.remove(user.id + "/" + req.part(3));
            req.xml(200, null);
        } else {
            req.xml(200, null);
        }
    }

    private void event(Users.User user, String type, String callId, String address, String state) {
        send(user, type, callXml(new String[] {callId, address, state}));
    }

    /** A call as events give it: id, state, remote party and (a call at a Mobility number) its endpoint. */
    private static String callXml(String[] call) {
        return "<xsi:call>" + el("xsi:callId", call[0]) + "<xsi:personality>Originator</xsi:personality>" + el("xsi:state", call[2])
                + "<xsi:remoteParty>" + (call.length > 3 ? el("xsi:name", call[3]) : "") + el("xsi:address", call[1]) + "</xsi:remoteParty>"
                + (call.length > 4 && call[4] != null ? "<xsi:endpoint xsi1:type=\"xsi:BroadWorksMobilityEndpoint\">" + el("xsi:address", call[4]) + "</xsi:endpoint>" : "")
                + "</xsi:call>";
    }

    private void send(Users.User user, String type, String data) {
        for (Map.Entry<String, OutputStream> channel : channels.entrySet()) {
            if (channel.getKey().startsWith(user.id + "/")) {
                String xml = "<xsi:Event xmlns:xsi=\"" + XsiDocs.NS + "\" xmlns:xsi1=\"http://www.w3.org/2001/XMLSchema-instance\">"
                        + el("xsi:eventID", "event-" + ids.incrementAndGet()) + el("xsi:channelId", channel.getKey().substring(user.id.length() + 1))
                        + el("xsi:userId", user.id) + "<xsi:eventData xsi1:type=\"xsi:" + type + "\">" + data + "</xsi:eventData></xsi:Event>";
                try {
                    synchronized (channel.getValue()) {
                        channel.getValue().write(xml.getBytes(StandardCharsets.UTF_8));
                        channel.getValue().flush();
                    }
                } catch (IOException e) {
                    channels.remove(channel.getKey());
                }
            }
        }
    }

    /** The device's config XML (what ConfigDetailsBean reads), for the device's own user name and password. */
    private void deviceConfig(Req req) throws IOException {
        Users.User user = null;
        String auth = req.header("Authorization");
        for (Users.User u : users.all()) {
            String pair = req.part(1) + ":" + u.password;
            if ((deviceName(u, "Mobile").equals(req.part(1)) || deviceName(u, "Tablet").equals(req.part(1))) && auth != null && auth.equals("Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)))) {
                user = u;
            }
        }
        if (user == null) {
            req.challenge("DMS");
            return;
        }
        req.xml(200, configXml(user));
    }

    /** The client config XML (device config here, clientconfig at UCaaS): SIP account, XSI paths, UMS, attachments, Hub, help page, web links. */
    String configXml(Users.User user) {
        java.net.URI ums = java.net.URI.create(addresses.get("ums"));
        String hub = addresses.get("hub");
        return "<config version=\"1\"><name>" + esc(user.firstName + " " + user.lastName) + "</name>"
                + "<protocols><sip><domain>" + esc(user.domain()) + "</domain><credentials><username>" + esc(user.number) + "</username><password>"
                + esc(user.password) + "</password><phone-number>" + esc(user.number) + "</phone-number></credentials><proxy address=\"" + java.net.URI.create(address()).getHost()
                + "\" port=\"5060\"/></sip>"
                + "<xsi><paths><root>" + address() + "</root><actions>/" + ACTIONS + "/</actions><events>/" + EVENTS + "/</events></paths></xsi>"
                + (user.voip ? "<voice-mail enabled=\"true\" visual-voicemail=\"true\"><center-number>" + esc(user.number) + "</center-number></voice-mail>" : "") + "</protocols>"
                + "<message-gateway><enabled>true</enabled><credentials><username>" + esc(user.id) + "</username><password>" + esc(user.password)
                + "</password></credentials><domain><name>" + ums.getHost() + "</name><dns-method>direct</dns-method><port>" + ums.getPort()
                + "</port><srv-svc-name>_http-client._tcp</srv-svc-name></domain><secure>false</secure><context>gateway</context><smsDomain>"
                + esc(user.domain()) + "</smsDomain></message-gateway>"
                + "<attachments-server><enabled>true</enabled><name>" + ums.getHost() + "</name><dns-method>direct</dns-method><port>" + ums.getPort()
                + "</port><secure>false</secure><context>attachments</context></attachments-server>"
                + "<uchub><enabled>true</enabled><login><url>" + hub + "/login/</url></login><settings><url>" + hub + "/settings</url></settings>"
                + "<contextual-gadget><url>" + hub + "/gadget</url></contextual-gadget><heartbeat><url>" + hub + "/heartbeat/</url></heartbeat>"
                + "<metrics><enabled>false</enabled></metrics></uchub><services><calls><conference enabled=\"true\"" + (user.callControl ? " xsi-enabled=\"true\"" : "") + "><service-uri>sip:conference@" + esc(user.domain())
                + "</service-uri></conference>" + (user.mobility ? "<voip-mode enabled=\"false\"/>" : "")
                + (user.callControl ? "<extended-call-control enabled=\"true\"/><transfer-call enabled=\"true\" xsi-enabled=\"true\"/>" : "") + "</calls>"
                + (services(user.id).get("CallRecording").contains(">Never<") ? "" : "<record enabled=\"true\"/>")
                + (user.myRoom || user.meetMe ? "<rooms>" + (user.myRoom ? "<myroom enabled=\"true\"><guest-client-support enabled=\"true\"><guest-client-url>" + address() + "/guest</guest-client-url></guest-client-support></myroom>" : "") + (user.meetMe ? "<conference-bridge type=\"meetme\"/>" : "") + "</rooms>" : "")
                + (user.voip || user.defaultCallType != null ? "<supplementary-services><xsi><default-call-type type=\"" + (user.defaultCallType != null ? user.defaultCallType : "sip-call") + "\"/>"
                        + (user.mobility ? "<broadworks-mobility enabled=\"true\"/>" : "") + "</xsi></supplementary-services>" : "")
                + (user.deployment == null ? "" : "<deployment type=\"" + user.deployment + "\"/>")
                + (user.e911 ? "<emergency-dialing><emergency-number>911</emergency-number><update-emergency-location enabled=\"true\"><url>" + address()
                        + "/e911</url><update-location-at-login enabled=\"true\" required=\"true\" recurring=\"always\"/></update-emergency-location></emergency-dialing>" : "")
                + (user.personalAssistant ? "<personal-assistant-presence enabled=\"true\"/>" : "")
                + (user.personalContacts ? "<contacts><xsi><search-sources><personal enabled=\"true\"/></search-sources></xsi></contacts>" : "")
                + (user.mandatoryVersion == null ? "" : "<version-control><upgrade><android><must>" + esc(user.mandatoryVersion) + "</must><recommended>" + esc(user.mandatoryVersion) + "</recommended></android></upgrade></version-control>")
                + "<service-settings><help-url>" + hub + "/help</help-url></service-settings>"
                + "<push-notifications-for-calls enabled=\"true\"/><web-call-settings><enabled>true</enabled><url>" + address()
                + "/callsettings</url></web-call-settings><side-menu><web-button enabled=\"true\" type=\"" + (user.supportLinks ? "list" : "direct") + "\"><link target=\"ext\"><title>Portal</title><url>"
                + hub + "/portal?user=%(BWUserID)</url></link>" + (user.supportLinks ? "<link target=\"main\"><title>Account</title><url>" + hub
                        + "/account?name=%(FirstName)&amp;mail=%(EMailAddress)</url></link>" : "") + "</web-button></side-menu></services>"
                + (user.landingPage == null ? "" : "<deployment-model><landing-page target=\"" + user.landingPage + "\">"
                        + ("web-view".equals(user.landingPage) ? "<link><title>Home</title><url>" + hub + "/portal?user=%(BWUserID)</url></link>" : "") + "</landing-page></deployment-model>")
                + (user.loginDialog == null ? "" : "<settings><login-informational-dialog enabled=\"true\" recurring=\"" + "recurring".equals(user.loginDialog) + "\"/></settings>") + "</config>";
    }

    private static List<String[]> list(Map<String, List<String[]>> map, String user) {
        return map.computeIfAbsent(user, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }
}
