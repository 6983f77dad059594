/*
 * Stands for: the UMS (UC-One Message Gateway) REST API under /gateway/: device registration, messages
 * (send, change log, history, read), multi-user rooms, presence and super presence, vCards, contact storage,
 * presence subscriptions and personal assistant, all kept in memory per user (Basic or Bearer sign-in).
 */
package org.belrito.iris.host.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class UmsServer extends StandIn {

    private final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    /** Room jid → {owner, config, participants[], pending[] (invited), requests[] (asking to join: subscribers and guests), events[] (joins and leaves)}. */
    private final Map<String, JsonObject> rooms = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> presences = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> vcards = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> contactStorage = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> assistants = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** HTTPS: the app reaches the gateway at https://domain:port from the config (DnsResolver). */
    UmsServer(Users users) throws IOException {
        super(users, true);
    }

    /** A field of the user's presence (show, status, location, ...): text, or JSON for an object; null when unset. */
    synchronized String presence(String jid, String field) {
        JsonElement value = presence(jid).get(field);
        return value == null ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Sets a field of the user's presence, as the user's own client does. */
    synchronized void presence(String jid, String field, String value) {
        presence(jid).addProperty(field, value);
    }

    String vCard(String jid, String field) {
        JsonObject vcard = vcards.get(jid);
        return vcard == null || !vcard.has(field) ? null : vcard.get(field).getAsString();
    }

    /** A field of the user's personal assistant (xfernumber, ringsplash, alertMe, ...) as text or JSON; null when unset. */
    synchronized String assistant(String jid, String field) {
        JsonElement value = assistants.computeIfAbsent(jid, k -> new JsonObject()).get(field);
        return value == null ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Stores the user's contact storage (its XML), as the user's client (this device or another) does. */
    synchronized void contactStorage(String jid, JsonElement xml, long now) {
        JsonObject stored = new JsonObject();
        stored.add("contactStorage", xml);
        stored.addProperty("timestamp", now);
        contactStorage.put(jid, stored);
    }

    /** The user's contact storage XML, or null. */
    String contactStorage(String jid) {
        JsonObject stored = contactStorage.get(jid);
        return stored == null ? null : stored.get("contactStorage").getAsString();
    }

    /** The push token the user's device last registered (PUT registration), or null. */
    String pushToken(String jid) {
        for (JsonObject registration : registrations.values()) {
            if (jid.equals(registration.get("jid").getAsString()) && registration.has("registration")) {
                return registration.getAsJsonObject("registration").get("token").getAsString();
            }
        }
        return null;
    }

    @Override
    void serve(Req req) throws Exception {
        Users.User user = req.user(users);
        if (!"gateway".equals(req.part(0))) {
            req.json(404, status("404", "not found"));
        } else if (user == null) {
            req.challenge("UMS");
        } else {
            String[] p = java.util.Arrays.copyOfRange(req.parts, 1, req.parts.length);
            if (p.length > 0 && p[0].matches("v\\d")) {
                p = java.util.Arrays.copyOfRange(p, 1, p.length);
            }
            synchronized (this) {
                req.json(200, answer(req, user, p));
            }
        }
    }

    private JsonObject answer(Req req, Users.User user, String[] p) {
        String what = p.length > 0 ? p[0] : "";
        String sub = p.length > 1 ? p[1] : "";
        long now = System.currentTimeMillis();
        switch (what) {
            case "version": {
                JsonObject features = new JsonObject();
                JsonArray system = new JsonArray();
                // the personal assistant (Nordic presence) with presence aggregation v3, for the users the operator gives it
                String personal = user.personalAssistant ? ",presence aggregation v3,personal assistant" : "";
                for (String name : ("MUC,PRESENCE,SUPERPRESENCE,VCARD,PERSONAL_ASSISTANT" + personal).split(",")) {
                    JsonObject feature = new JsonObject();
                    feature.addProperty("name", name);
                    feature.addProperty("enabled", true);
                    feature.addProperty("available", true);
                    system.add(feature);
                }
                features.add("system", system);
                // a My Room the owner moderates (access requests come to him)
                JsonArray domain = new JsonArray();
                if (user.myRoom) {
                    JsonObject moderated = new JsonObject();
                    moderated.addProperty("name", "moderated myroom");
                    moderated.addProperty("enabled", true);
                    domain.add(moderated);
                }
                features.add("domain", domain);
                JsonObject answer = status("0", "OK");
                answer.add("features", features);
                return answer;
            }
            case "registration":
                if ("DELETE".equals(req.method)) {
                    registrations.remove(p[2]);
                } else {
                    JsonObject registration = req.json(JsonObject.class);
                    registration.addProperty("jid", sub);
                    registrations.put(p[2], registration);
                }
                return status("0", "OK");
            case "msg":
                return messages(req, user, sub, p, now);
            case "room":
                return room(req, user, p, now);
            case "presence": {
                if ("set".equals(sub)) {
                    presences.put(p[2], req.json(JsonObject.class));
                    return status("0", "OK");
                }
                JsonArray list = new JsonArray();
                for (JsonElement jid : req.json(JsonObject.class).getAsJsonArray("jids")) {
                    list.add(presence(jid.getAsString()));
                }
                JsonObject answer = status("0", "OK");
                answer.add("users", list);
                return answer;
            }
            case "superpresence":
                return superPresence(req, user, p, now);
            case "userinfo":
                return userInfo(req, user, p, now);
            case "personalassistant": {
                JsonObject answer = new JsonObject();
                answer.add("personalAssistant", assistants.computeIfAbsent(user.id, k -> new JsonObject()));
                return answer;
            }
            default:
                return status("404", "no " + what);
        }
    }

    private JsonObject messages(Req req, Users.User user, String sub, String[] p, long now) {
        if ("send".equals(sub)) {
            JsonObject message = req.json(JsonObject.class).getAsJsonObject("message");
            if (!message.has("msgid")) {
                message.addProperty("msgid", "msg-" + ids.incrementAndGet());
            }
            message.addProperty("from", user.id);
            message.addProperty("createdTs", now);
            message.addProperty("updatedTs", now);
            message.addProperty("read", false);
            messages.add(message);
            return status("0", "OK", now);
        }
        if ("read".equals(sub)) {
            for (JsonElement read : req.json(JsonObject.class).getAsJsonArray("readMessages")) {
                for (JsonObject message : messages) {
                    if (message.get("msgid").getAsString().equals(read.getAsJsonObject().get("msgid").getAsString())) {
                        message.addProperty("read", true);
                        message.addProperty("updatedTs", now);
                    }
                }
            }
            return status("0", "OK", now);
        }
        // changelog / history since the timestamp: the messages to or from the user, his rooms or groups (the app's
        // MessageJsonAdapter names the id "msgid" and the conversation "thread_id")
        long since = Long.parseLong(p[3]);
        JsonArray list = new JsonArray();
        long latest = since;
        for (JsonObject message : messages) {
            String to = message.has("to") ? message.get("to").getAsString() : "";
            boolean mine = user.id.equals(message.get("from").getAsString()) || user.id.equals(to)
                    || (rooms.containsKey(to) && has(rooms.get(to).getAsJsonArray("participants"), user.id))
                    || member(message, user.id);
            long ts = message.get("changelog".equals(sub) ? "updatedTs" : "createdTs").getAsLong();
            if (mine && ts > since) {
                JsonObject copy = message.deepCopy();
                copy.addProperty("isSender", user.id.equals(message.get("from").getAsString()));
                // the conversation as the reader sees it: the room, or the other party
                // (a group message keeps the group's thread, which its sender named)
                if (!message.has("members") || !message.has("thread_id")) {
                    copy.addProperty("thread_id", rooms.containsKey(to) || copy.get("isSender").getAsBoolean() ? to : message.get("from").getAsString());
                }
                list.add(copy);
                latest = Math.max(latest, ts);
            }
        }
        JsonObject answer = status("0", "OK", latest);
        answer.add("messages", list);
        return answer;
    }

    /** The owner's client creates a room and invites the user, who finds the invitation in his MUC queue: the room. */
    synchronized String invite(String owner, String invitee) {
        String jid = newRoom(users.get(owner), true);
        rooms.get(jid).getAsJsonArray("pending").add(invitee);
        return jid;
    }

    /** A guest asks through the owner's guest link to join his room (as the guest client does): the guest's jid. */
    synchronized String guestAsks(String owner, String room, String name) {
        String guest = "guest-" + ids.incrementAndGet() + "@guest." + users.get(owner).domain();
        request(rooms.get(room), guest, name, "", true);
        return guest;
    }

    /** The jids asking to join the room (subscribers and guests), as JSON. */
    synchronized String requests(String room) {
        return rooms.get(room).getAsJsonArray("requests").toString();
    }

    /** Keeps a request to join the room for its owner. */
    private static void request(JsonObject room, String jid, String firstName, String lastName, boolean guest) {
        JsonObject request = new JsonObject();
        request.addProperty("participantNick", jid);
        request.addProperty("firstName", firstName);
        request.addProperty("lastName", lastName);
        request.addProperty("guest", guest);
        request.addProperty("iqId", "iq-" + jid);
        request.addProperty("createdTs", System.currentTimeMillis());
        room.getAsJsonArray("requests").add(request);
    }

    /** Records a participant's join or leave in the room, for its participants' MUC queues. */
    private void event(JsonObject room, String jid, String participant, String action, long now) {
        Users.User member = users.get(participant);
        JsonObject event = new JsonObject();
        event.addProperty("pnId", "event-" + ids.incrementAndGet());
        event.addProperty("roomJid", jid);
        event.addProperty("participantNick", participant);
        event.addProperty("firstName", member == null ? "" : member.firstName);
        event.addProperty("lastName", member == null ? "" : member.lastName);
        event.addProperty("action", action);
        event.addProperty("status", "success");
        event.addProperty("createdTs", now);
        room.getAsJsonArray("events").add(event);
    }

    private String newRoom(Users.User owner, boolean persistent) {
        String jid = "room-" + ids.incrementAndGet() + "@muc." + owner.domain();
        JsonObject room = new JsonObject();
        room.addProperty("owner", owner.id);
        JsonObject config = new JsonObject();
        config.addProperty("persistentroom", persistent);
        room.add("config", config);
        room.add("participants", new JsonArray());
        room.getAsJsonArray("participants").add(owner.id);
        room.add("pending", new JsonArray());
        room.add("requests", new JsonArray());
        room.add("events", new JsonArray());
        rooms.put(jid, room);
        return jid;
    }

    private JsonObject room(Req req, Users.User user, String[] p, long now) {
        String what = p[1];
        if ("create".equals(what)) {
            JsonObject answer = status("0", "OK");
            answer.addProperty("roomJid", newRoom(user, req.json(JsonObject.class).has("persistent") && req.json(JsonObject.class).get("persistent").getAsBoolean()));
            return answer;
        }
        if ("mucqueue".equals(what) || "roomlist".equals(what)) {
            JsonArray list = new JsonArray();
            JsonArray invites = new JsonArray();
            JsonArray requests = new JsonArray();
            JsonArray guests = new JsonArray();
            for (Map.Entry<String, JsonObject> room : rooms.entrySet()) {
                // the requests to join the owner's rooms, as the gateway hands them to him
                for (JsonElement r : user.id.equals(room.getValue().get("owner").getAsString()) ? room.getValue().getAsJsonArray("requests") : new JsonArray()) {
                    JsonObject request = r.getAsJsonObject().deepCopy();
                    request.addProperty("pnId", "request-" + room.getKey() + "-" + request.get("participantNick").getAsString());
                    request.addProperty("roomJid", room.getKey());
                    request.addProperty("action", "join_request");
                    request.addProperty("status", "success");
                    (request.remove("guest").getAsBoolean() ? guests : requests).add(request);
                }
                if (has(room.getValue().getAsJsonArray("participants"), user.id)) {
                    list.add(room.getKey());
                    // the room's joins and leaves, as the gateway queues them for its participants
                    requests.addAll(room.getValue().getAsJsonArray("events"));
                } else if (has(room.getValue().getAsJsonArray("pending"), user.id)) {
                    JsonObject info = new JsonObject();
                    // the invitation's own id (the app keeps invitations by it)
                    info.addProperty("pnId", "invite-" + room.getKey() + "-" + user.id);
                    info.addProperty("roomJid", room.getKey());
                    info.addProperty("inviterJid", room.getValue().get("owner").getAsString());
                    info.addProperty("createdTs", now);
                    invites.add(info);
                }
            }
            // the gateway's code for a room list
            JsonObject answer = status("0000004", "OK");
            answer.add("roomList", list);
            answer.add("mucInviteInfo", invites);
            answer.add("mucInfo", requests);
            answer.add("mucGCInfo", guests);
            return answer;
        }
        JsonObject room = rooms.get(p[2]);
        if (room == null) {
            return status("404", "no room " + p[2]);
        }
        JsonArray participants = room.getAsJsonArray("participants");
        switch (what) {
            case "join":
            case "accept":
                String joiner = "join".equals(what) ? user.id : p[6];
                remove(room.getAsJsonArray("pending"), joiner);
                removeRequest(room, joiner);
                if (!has(participants, joiner)) {
                    participants.add(joiner);
                    event(room, p[2], joiner, "join", now);
                }
                // the gateway's codes for joined (no push to wait for) and for a subscriber accepted
                return status("join".equals(what) ? "0000102" : "0000702", "OK");
            case "leave":
                if (has(participants, user.id)) {
                    event(room, p[2], user.id, "leave", now);
                }
                remove(participants, user.id);
                return status("0000202", "OK");
            case "reject":
                remove(room.getAsJsonArray("pending"), p[6]);
                removeRequest(room, p[6]);
                return status("0000802", "OK");
            case "authorization": {
                JsonObject body = req.json(JsonObject.class);
                request(room, user.id, body.has("firstName") ? body.get("firstName").getAsString() : user.firstName,
                        body.has("lastName") ? body.get("lastName").getAsString() : user.lastName, false);
                // the gateway's code for an access request sent
                return status("0000303", "OK");
            }
            case "config":
                if ("POST".equals(req.method)) {
                    for (Map.Entry<String, JsonElement> e : req.json(JsonObject.class).entrySet()) {
                        room.getAsJsonObject("config").add(e.getKey(), e.getValue());
                    }
                }
                JsonObject config = status("0", "OK");
                config.add("config", room.getAsJsonObject("config"));
                return config;
            case "participants": {
                JsonArray list = new JsonArray();
                for (JsonElement jid : participants) {
                    Users.User member = users.get(jid.getAsString());
                    JsonObject participant = new JsonObject();
                    participant.addProperty("jid", jid.getAsString());
                    participant.addProperty("nickname", jid.getAsString());
                    participant.addProperty("firstName", member == null ? "" : member.firstName);
                    participant.addProperty("lastName", member == null ? "" : member.lastName);
                    participant.addProperty("affiliation", jid.getAsString().equals(room.get("owner").getAsString()) ? "owner" : "member");
                    list.add(participant);
                }
                JsonObject answer = status("0000004", "OK");
                answer.add("participants", list);
                return answer;
            }
            default:
                return status("404", "no room action " + what);
        }
    }

    private JsonObject superPresence(Req req, Users.User user, String[] p, long now) {
        JsonObject presence = presence(user.id);
        String what = p.length > 2 ? p[1] : null;
        boolean delete = "DELETE".equals(req.method);
        JsonObject body = delete || what == null ? new JsonObject() : req.json(JsonObject.class);
        if ("show".equals(what)) {
            presence.addProperty("show", delete ? "available" : body.get("show").getAsString());
            presence.addProperty("priority", delete ? 0 : body.get("priority").getAsInt());
            JsonObject assistant = assistants.computeIfAbsent(user.id, k -> new JsonObject());
            for (String key : new String[] {"ringsplash", "xfernumber"}) {
                if (body.has(key)) {
                    assistant.add(key, body.get(key));
                }
            }
            assistant.addProperty("xfernumberEnabled", body.has("xfernumber"));
            if (body.has("alertMeFirst")) {
                assistant.add("alertMe", body.get("alertMeFirst"));
                presence.add("alertMeFirst", body.get("alertMeFirst"));
            }
            if (body.has("expirationDate")) {
                presence.add("expTime", body.get("expirationDate"));
            }
        } else if ("freetext".equals(what)) {
            presence.addProperty("status", delete ? "" : body.get("freeText").getAsString());
        } else if ("location".equals(what) || "locationtext".equals(what)) {
            JsonObject location = new JsonObject();
            if (!delete) {
                location.add("localizedText", body.has("text") ? body.get("text") : body.get("lclt"));
                location.add("timeZone", body.get("tz"));
                location.add("region", body.get("reg"));
                location.add("country", body.get("cnty"));
            }
            presence.add("location", location);
        }
        presence.addProperty("timestamp", now);
        return status("0", "OK", now);
    }

    /** A user's vCard from the user data when his client stored none; null for an unknown jid. */
    private JsonObject userVCard(String jid) {
        if (users.get(jid) == null) {
            return null;
        }
        JsonObject vcard = new JsonObject();
        vcard.addProperty("jid", jid);
        vcard.addProperty("contactId", jid);
        vcard.addProperty("confCall", users.get(jid).bridge);
        vcard.addProperty("ts", System.currentTimeMillis());
        return vcard;
    }

    private JsonObject userInfo(Req req, Users.User user, String[] p, long now) {
        if ("vcard".equals(p[1]) && "PUT".equals(req.method)) {
            // the vCard's fields (the client's JSON, base64) as the gateway keeps them
            JsonElement sent = com.google.gson.JsonParser.parseString(new String(java.util.Base64.getDecoder().decode(
                    req.json(JsonObject.class).get("vcard").getAsString()), java.nio.charset.StandardCharsets.UTF_8));
            JsonObject vcard = sent.isJsonObject() ? sent.getAsJsonObject() : new JsonObject();
            vcard.addProperty("jid", p[2]);
            vcard.addProperty("ts", now);
            vcards.put(p[2], vcard);
            return status("0", "OK", now);
        }
        if ("vcard".equals(p[1])) {
            JsonArray list = new JsonArray();
            for (JsonElement wanted : req.json(JsonObject.class).getAsJsonArray("vcards")) {
                JsonObject w = wanted.getAsJsonObject();
                JsonObject vcard = vcards.computeIfAbsent(w.get("jid").getAsString(), this::userVCard);
                long ts = w.has("ts") && !w.get("ts").isJsonNull() ? Long.parseLong(w.get("ts").getAsString()) : 0;
                if (vcard != null && vcard.get("ts").getAsLong() > ts) {
                    list.add(vcard);
                }
            }
            JsonObject answer = status("0", "OK", now);
            answer.add("vcards", list);
            return answer;
        }
        if ("contactstorage".equals(p[1]) && "PUT".equals(req.method)) {
            // the client's contact storage XML (base64), kept as the XML it reads back
            contactStorage(user.id, new com.google.gson.JsonPrimitive(new String(java.util.Base64.getDecoder().decode(
                    req.json(JsonObject.class).get("contactstorage").getAsString()), java.nio.charset.StandardCharsets.UTF_8)), now);
            return status("0", "OK", now);
        }
        if ("contactstorage".equals(p[1])) {
            JsonObject stored = contactStorage.get(user.id);
            JsonObject answer = stored != null && stored.get("timestamp").getAsLong() > Long.parseLong(p[2]) ? stored.deepCopy() : new JsonObject();
            answer.add("status", status("0", "OK", now).get("status"));
            return answer;
        }
        Set<String> subscribed = subscriptions.computeIfAbsent(user.id, k -> ConcurrentHashMap.newKeySet());
        if ("DELETE".equals(req.method)) {
            subscribed.remove(p[3]);
        } else {
            subscribed.add(p[3]);
        }
        return status("0", "OK", now);
    }

    private JsonObject presence(String jid) {
        return presences.computeIfAbsent(jid, k -> {
            JsonObject presence = new JsonObject();
            presence.addProperty("jid", k);
            presence.addProperty("show", users.get(k) == null ? "unavailable" : "available");
            presence.addProperty("priority", 0);
            return presence;
        });
    }

    private static JsonObject status(String code, String message) {
        return status(code, message, System.currentTimeMillis());
    }

    private static JsonObject status(String code, String message, long latest) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        status.addProperty("latestTime", latest);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    /** Whether a group message (group alias, broadcast, alert) names the user among its members ({"jid": ...}). */
    private static boolean member(JsonObject message, String user) {
        if (message.has("members")) {
            for (JsonElement m : message.getAsJsonArray("members")) {
                if (user.equalsIgnoreCase(m.getAsJsonObject().get("jid").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean has(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void removeRequest(JsonObject room, String jid) {
        JsonArray requests = room.getAsJsonArray("requests");
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).getAsJsonObject().get("participantNick").getAsString().equals(jid)) {
                requests.remove(i);
            }
        }
    }

    private static void remove(JsonArray array, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).getAsString().equals(value)) {
                array.remove(i);
            }
        }
    }
}
