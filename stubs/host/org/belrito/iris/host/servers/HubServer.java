/*
 * Stands for: the UC-One Hub: POST to the login URL with the XSP login token (LoginConfig) gives a Hub session
 * token (SessionToken), also set as the session cookie; POST to the heartbeat URL keeps it alive; the settings
 * and contextual-gadget pages the app opens in WebViews show the session's user.
 */
package org.belrito.iris.host.servers;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class HubServer extends StandIn {

    static final long MAX_AGE = 3600;
    /** Hub session token → {user id, expiry in ms, heartbeats}. */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

    HubServer(Users users) throws IOException {
        super(users);
    }

    @Override
    void serve(Req req) throws Exception {
        String what = req.part(0);
        if ("login".equals(what)) {
            JsonObject config = req.json(JsonObject.class);
            Users.User user = users.byToken(config.has("xspLoginToken") ? config.get("xspLoginToken").getAsString() : "");
            if (user == null || !user.id.equals(config.get("id").getAsString())) {
                req.json(401, "{\"error\":\"invalid XSP login token\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, new Object[] {user.id, System.currentTimeMillis() + MAX_AGE * 1000, 0});
            req.exchange.getResponseHeaders().set("Set-Cookie", "hubLoginToken=" + token + "; Max-Age=" + MAX_AGE);
            req.json(200, "{\"maxAge\":" + MAX_AGE + ",\"hubLoginToken\":\"" + token + "\"}");
        } else if ("heartbeat".equals(what)) {
            JsonObject login = req.json(JsonObject.class);
            Object[] session = sessions.get(login.has("hubLoginToken") ? login.get("hubLoginToken").getAsString() : "");
            if (session == null || (Long) session[1] < System.currentTimeMillis()) {
                req.json(401, "{\"error\":\"no such Hub session\"}");
                return;
            }
            session[1] = System.currentTimeMillis() + MAX_AGE * 1000;
            session[2] = (Integer) session[2] + 1;
            req.json(200, "{\"maxAge\":" + MAX_AGE + "}");
        } else {
            Object[] session = sessions.get(req.query.getOrDefault("hubLoginToken", ""));
            req.send(200, "text/html; charset=UTF-8", "<html><body><h1>Hub " + esc(what) + "</h1><p>"
                    + (session == null ? "Not signed in" : "Signed in as " + esc(session[0])) + "</p></body></html>");
        }
    }

    /** The heartbeats the user's Hub sessions received, or -1 when the user never signed in to the Hub. */
    int heartbeats(String userId) {
        int count = -1;
        for (Object[] session : sessions.values()) {
            if (userId.equals(session[0])) {
                count = Math.max(count, 0) + (Integer) session[2];
            }
        }
        return count;
    }
}
