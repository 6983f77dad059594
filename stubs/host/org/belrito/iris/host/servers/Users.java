/*
 * Stands for: the user accounts of the BroadWorks system the stand-in servers share (XSI, UCaaS, UMS, Hub):
 * user id, password, name, number and extension, and the login tokens issued to them.
 */
package org.belrito.iris.host.servers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Users {

    public static final class User {
        public final String id;
        public volatile String password;
        public final String firstName;
        public final String lastName;
        public final String number;
        public final String extension;
        /** The landing page the operator set for the user's clients ("recent-calls", "dial-pad", ...), or null. */
        public volatile String landingPage;
        /** A VoIP client licence (Client License 17), calls placed as VoIP (sip-call) and visual voicemail. */
        public volatile boolean voip;
        /** The outgoing call type the operator's config sets as default, letting the user choose ("always-ask", "mobile-call", ...), or null (sip-call with voip). */
        public volatile String defaultCallType;
        /** BroadWorks Mobility in the config's XSI services (the call back and call through options), VoIP mode off: calls go out through the mobile. */
        public volatile boolean mobility;
        /** The informational dialog the operator has the user's clients show at sign-in: null (none), "once" or "recurring". */
        public volatile String loginDialog;
        /** Whether the operator has the user's clients update the emergency (E911) location at sign-in. */
        public volatile boolean e911;
        /** Days until the password expires (0 or less: expired); a new password gets 90 again. */
        public volatile int passwordExpiresDays = 90;
        /** The deployment type the operator gives the user's clients ("ott", ...), or null. */
        public volatile String deployment;
        /** Personal assistant presence (Nordic presence: duration, transfer, alerting) in the user's config and at the gateway (presence aggregation v3). */
        public volatile boolean personalAssistant;
        /** The operator's conference bridge is a Meet-Me one (rooms/conference-bridge type meetme): rooms are dialled through their bridge numbers. */
        public volatile boolean meetMe;
        /** XSI control of the user's mobile calls (services/calls/extended-call-control in the config). */
        public volatile boolean callControl;
        /** The operator gives the user a My Room (services/rooms/myroom in the config). */
        public volatile boolean myRoom;
        /** The user's room on the operator's Meet-Me bridge (number;room;PIN) his vCard names, or null. */
        public volatile String bridge;
        /** The operator's web links come as a list (Support links in the side menu) with an Account page opened in the app, rather than as direct links. */
        public volatile boolean supportLinks;
        /** The personal directory among the config's contact sources (services/contacts/xsi/search-sources/personal): the user's personal contacts and groups, kept in his contact storage at the gateway, are his to edit. */
        public volatile boolean personalContacts;
        /** The app version the operator requires of the user's clients (must and recommended under services/version-control/upgrade/android), or null. */
        public volatile String mandatoryVersion;
        /** The user's mobile number, which the enterprise directory lists beside his work number, or null. */
        public volatile String mobile;

        User(String id, String password, String firstName, String lastName, String number, String extension) {
            this.id = id;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.number = number;
            this.extension = extension;
        }

        public String domain() {
            return id.substring(id.indexOf('@') + 1);
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();

    /** The enterprise SSO identity provider (its tag, e.g. okta) the XSP offers at sign-in; none unless a test sets it. */
    public volatile String ssoProvider;

    public User add(String id, String password, String firstName, String lastName, String number, String extension) {
        User user = new User(id, password, firstName, lastName, number, extension);
        users.put(id, user);
        return user;
    }

    public User get(String id) {
        return id == null ? null : users.get(id);
    }

    public Iterable<User> all() {
        return users.values();
    }

    /** The user when the password is his, else null. */
    public User check(String id, String password) {
        User user = get(id);
        return user != null && user.password.equals(password) ? user : null;
    }

    /** A new login token for the user (Bearer). */
    public String issueToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** A new login token for the user as a JWT (subject the user id, an hour to live), as an activation portal gives. */
    public String issueJwt(User user) {
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String body = "{\"sub\":\"" + user.id + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"jti\":\"" + UUID.randomUUID() + "\"}";
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(body.getBytes()) + ".none";
        tokens.put(token, user);
        return token;
    }

    public User byToken(String token) {
        return tokens.get(token);
    }
}
