/*
 * Stands for: the servers of a BroadWorks/UCaaS deployment, all on 127.0.0.1 on free ports: XSI (XsiServer),
 * UCaaS/BAM (UcaasServer), UMS gateway (UmsServer), Hub (HubServer), Giphy (GiphyServer) and the SSO identity
 * provider (SsoServer), sharing one set of users. Whoever starts the app (the start, the tests) takes the
 * addresses from here and gives them to the app as a user would (server typed at login, manual server at pre-login).
 */
package org.belrito.iris.host.servers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServers implements AutoCloseable {

    /** The users the servers know: alice and bob of domain test, with access code TEST at UCaaS. */
    public final Users users = new Users();
    public final String accessCode = "TEST";
    /** An access code whose service provider has Webex messaging (its branding names the activation portal). */
    public final String webexAccessCode = "WEBEX";
    /** An access code whose service provider's branding is made for another branding version than the app's. */
    public final String otherBrandingAccessCode = "OTHER";
    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final XsiServer xsi;
    private final UcaasServer ucaas;
    private final UmsServer ums;
    private final HubServer hub;
    private final GiphyServer giphy;
    private final SsoServer sso;

    public StandInServers() throws IOException {
        Users.User alice = users.add("alice@test", "alice-pass", "Alice", "Adams", "5550100", "100");
        Users.User bob = users.add("bob@test", "bob-pass", "Bob", "Brown", "5550101", "101");
        xsi = new XsiServer(users, addresses);
        ucaas = new UcaasServer(users, xsi, addresses);
        ums = new UmsServer(users);
        hub = new HubServer(users);
        giphy = new GiphyServer(users);
        sso = new SsoServer(users);
        addresses.put("xsi", xsi.address());
        addresses.put("ucaas", ucaas.address());
        addresses.put("ums", ums.address());
        addresses.put("hub", hub.address());
        addresses.put("giphy", giphy.address());
        addresses.put("sso", sso.address());
        ucaas.resellers.put(accessCode, new String[] {"Test Telecom", "#0055aa"});
        ucaas.resellers.put(webexAccessCode, new String[] {"Test Webex", "#0055aa", sso.address()});
        ucaas.resellers.put(otherBrandingAccessCode, new String[] {"Other Telecom", "#aa0000"});
        ucaas.brandingVersions.put(otherBrandingAccessCode, "2");
        xsi.leaveVoicemail(alice, bob);
    }

    /** The XSI server address a user types at login (http://127.0.0.1:port). */
    public String xsi() {
        return addresses.get("xsi");
    }

    /** The UCaaS server (the manual server at pre-login); /discover is under it. */
    public String ucaas() {
        return addresses.get("ucaas");
    }

    public String ums() {
        return addresses.get("ums");
    }

    /** Takes the UMS gateway down, as an outage does: the app's requests to it find no server. */
    public void umsDown() {
        ums.stop();
    }

    /** The push token the user's device registered at the UMS gateway, or null. */
    public String pushToken(String jid) {
        return ums.pushToken(jid);
    }

    /** The push token the user's device registered at BroadWorks (XSI) for call and voicemail pushes, or null. */
    public String callPushToken(String userId) {
        return xsi.callPushToken(userId);
    }

    /** The registration id BroadWorks' call and voicemail pushes to the user's device carry, or null. */
    public String callPushRegistration(String userId) {
        return xsi.callPushRegistration(userId);
    }

    /** A field (show, status, location, ...) of the user's presence at the UMS gateway, or null when unset. */
    public String presence(String jid, String field) {
        return ums.presence(jid, field);
    }

    /** Sets a field of the user's presence at the UMS gateway, as the user's own client (another device) does. */
    public void presence(String jid, String field, String value) {
        ums.presence(jid, field, value);
    }

    /** Stores the user's contact storage (its XML: contacts, groups) as the user's client on another device does. */
    public void contactStorage(String jid, String xml) {
        ums.contactStorage(jid, new com.google.gson.JsonPrimitive(xml), System.currentTimeMillis());
    }

    /** The user's contact storage XML at the UMS gateway (as his clients last stored it), or null. */
    public String contactStorage(String jid) {
        return ums.contactStorage(jid);
    }

    /** The owner's client creates a room at the UMS gateway and invites the user to it: the room's jid. */
    public String invite(String owner, String invitee) {
        return ums.invite(owner, invitee);
    }

    /** A guest asks through the owner's guest link to join his room: the guest's jid. */
    public String guestAsks(String owner, String room, String name) {
        return ums.guestAsks(owner, room, name);
    }

    /** The requests to join the room its owner has not answered (their jids and names), as JSON. */
    public String requests(String room) {
        return ums.requests(room);
    }

    /** A field (chat: the room, confCall, platformSelection, ...) of the user's vCard at the UMS gateway, or null. */
    public String vCard(String jid, String field) {
        return ums.vCard(jid, field);
    }

    /** A field (xfernumber, ringsplash, alertMe, ...) of the user's personal assistant at the UMS gateway, or null when unset. */
    public String personalAssistant(String jid, String field) {
        return ums.assistant(jid, field);
    }

    /**
     * The key store (PKCS12, password "standin") whose certificate the HTTPS stand-in (UMS) serves: whoever starts
     * the app trusts it (javax.net.ssl.trustStore) as a device trusts its operator's certificate.
     */
    public String trustStore() throws IOException {
        return StandIn.trustStore();
    }

    /** The XSI service document (e.g. "DoNotDisturb", "CallForwardingAlways", "BroadWorksAnywhere") the user has now. */
    public String xsiService(String userId, String service) {
        return xsi.services(userId).get(service);
    }

    /** Changes a user's XSI service as another of the user's devices would (the XML's fields merge into it). */
    public void xsiService(String userId, String service, String xml) throws Exception {
        xsi.services(userId).put(service, XsiDocs.merge(xsi.services(userId).get(service), XsiDocs.doc(service, xml)));
    }

    /** The user's calls at XSI, each {id, address, state[, remote name, Mobility endpoint]}. */
    public java.util.Collection<String[]> xsiCalls(String userId) {
        return xsi.calls(userId);
    }

    /** The user's voicemails at XSI, each {id, name, number, time, read}. */
    public java.util.List<String[]> voicemails(String userId) {
        return xsi.voicemails(userId);
    }

    /** How many sessions the web call-settings portal opened for the user. */
    public int portalSessions(String userId) {
        return xsi.portalSessions(userId);
    }

    public String hub() {
        return addresses.get("hub");
    }

    /** The Giphy API base (…/ for Retrofit). */
    /** The heartbeats the user's Hub session received; -1 when the user never signed in to the Hub. */
    public int hubHeartbeats(String userId) {
        return hub.heartbeats(userId);
    }

    public String giphy() {
        return addresses.get("giphy") + "/";
    }

    public String sso() {
        return addresses.get("sso");
    }

    @Override
    public void close() {
        xsi.stop();
        ucaas.stop();
        ums.stop();
        hub.stop();
        giphy.stop();
        sso.stop();
    }
}
