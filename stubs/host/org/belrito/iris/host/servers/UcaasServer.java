/*
 * Stands for: the UCaaS activation server and its BAM (BroadWorks Application Manager): /discover?spcode= sends
 * the BAM URL for a known access code; under BAM clientservice/: reseller branding, API version, bwauthenticate
 * (an XSI login token for a UCaaS token), subscriber details, client config XML, my-room start and the
 * enterprise directory, each on the UCaaS Bearer token.
 */
package org.belrito.iris.host.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class UcaasServer extends StandIn {

    /** Service provider (access) code → reseller branding: name, primary colour and, with Webex, the portal. */
    final Map<String, String[]> resellers = new ConcurrentHashMap<>();
    /** Service provider code → the branding version its branding is made for; without one, the version asked for. */
    final Map<String, String> brandingVersions = new ConcurrentHashMap<>();
    /** User → the conference id of his started room. */
    private final Map<String, String> rooms = new ConcurrentHashMap<>();
    private final XsiServer xsi;
    private final Map<String, String> addresses;

    UcaasServer(Users users, XsiServer xsi, Map<String, String> addresses) throws IOException {
        super(users);
        this.xsi = xsi;
        this.addresses = addresses;
    }

    @Override
    void serve(Req req) throws Exception {
        if ("discover".equals(req.part(0))) {
            String spcode = req.query.get("spcode");
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", resellers.containsKey(spcode) ? 0 : 404);
            if (resellers.containsKey(spcode)) {
                answer.put("bamRedirectURL", address() + "/bam/");
            } else {
                answer.put("message", "Invalid access code " + spcode);
            }
            req.json(200, answer);
            return;
        }
        if (!"bam".equals(req.part(0)) || !"clientservice".equals(req.part(1))) {
            req.json(404, "{}");
            return;
        }
        String what = req.part(2);
        if ("version".equals(what)) {
            req.json(200, "{\"version\":\"1.0\"}");
        } else if ("resellers".equals(what)) {
            branding(req, req.part(3));
        } else if ("bwauthenticate".equals(what)) {
            JsonObject body = req.json(JsonObject.class);
            Users.User user = users.byToken(body.get("bwauthtoken").getAsString());
            Map<String, String> answer = new LinkedHashMap<>();
            if (user == null || !user.id.equals(body.get("bwuserid").getAsString())) {
                answer.put("error", "invalid_grant");
                answer.put("error_description", "The BroadWorks token is not valid");
                req.json(401, answer);
                return;
            }
            answer.put("ucaas_auth_token", users.issueToken(user));
            answer.put("ucaas_refresh_token", users.issueToken(user));
            answer.put("ucaas_userid", user.id);
            req.json(200, answer);
        } else if (req.user(users) == null) {
            req.challenge("BAM");
        } else if ("subscriberdetails".equals(what)) {
            req.json(200, subscribers(req.json(JsonObject.class)));
        } else if ("clientconfig".equals(what)) {
            req.send(200, "application/xml", xsi.configXml(req.user(users)));
        } else if ("myroom".equals(what)) {
            Users.User user = req.user(users);
            JsonObject body = req.json(JsonObject.class);
            String conference = body.has("conference_id") ? body.get("conference_id").getAsString() : user.id;
            rooms.put(user.id, conference);
            req.json(200, "{\"lmsUrl\":\"" + addresses.get("sso") + "/room/" + conference + "\"}");
        } else if ("users".equals(what)) {
            req.send(200, "application/xml", xsi.directoryXml("Enterprise", req.query));
        } else {
            req.json(404, "{}");
        }
    }

    private void branding(Req req, String spcode) throws IOException {
        String[] reseller = resellers.get(spcode);
        if (reseller == null) {
            req.json(404, "{\"message\":\"no reseller " + spcode + "\"}");
            return;
        }
        JsonObject branding = new JsonObject();
        JsonArray colors = new JsonArray();
        JsonObject color = new JsonObject();
        color.addProperty("name", "PrimaryBackground");
        color.addProperty("hex", reseller[1]);
        colors.add(color);
        branding.add("colors", colors);
        JsonArray texts = new JsonArray();
        JsonObject text = new JsonObject();
        text.addProperty("name", "app_name");
        text.addProperty("language", "en");
        text.addProperty("string", reseller[0]);
        texts.add(text);
        branding.add("text", texts);
        JsonObject answer = new JsonObject();
        answer.add("branding", branding);
        answer.addProperty("brandingVersion", brandingVersions.getOrDefault(spcode, req.query.getOrDefault("brandingVersion", "1")));
        answer.addProperty("xsiEndpointUrl", xsi.address());
        answer.addProperty("xsiActionsPath", "/" + XsiServer.ACTIONS + "/");
        if (reseller.length > 2) {
            answer.addProperty("ssoUrl", reseller[2]); // Webex messaging: the activation portal
        }
        req.json(200, answer);
    }

    /** The users the request names by bwuserids, impids or emailAddress. */
    private List<Map<String, Object>> subscribers(JsonObject request) {
        List<String> wanted = new ArrayList<>();
        for (String key : new String[] {"bwuserids", "impids", "emailAddress"}) {
            if (request.has(key)) {
                for (JsonElement e : request.getAsJsonArray(key)) {
                    wanted.add(e.getAsString());
                }
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Users.User user : users.all()) {
            if (wanted.contains(user.id)) {
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("bwuserid", user.id);
                details.put("impid", user.id);
                details.put("emailAddress", user.id);
                details.put("firstname", user.firstName);
                details.put("lastname", user.lastName);
                details.put("extension", user.extension);
                details.put("primaryphonenumber", user.number);
                details.put("activationtype", "UCAAS");
                details.put("status", "ACTIVE");
                Map<String, Object> ci = new LinkedHashMap<>(); // the Webex (CI) identity: the same e-mail
                ci.put("id", "ci-" + user.id);
                ci.put("email", user.id);
                details.put("ciDetails", ci);
                if (request.has("includeMyroom") && request.get("includeMyroom").getAsBoolean()) {
                    Map<String, Object> room = new LinkedHashMap<>();
                    String conference = rooms.getOrDefault(user.id, user.id);
                    room.put("name", user.firstName + "'s room");
                    room.put("conferenceId", conference);
                    room.put("joinUrl", addresses.get("sso") + "/room/" + conference);
                    room.put("ownerJID", user.id);
                    room.put("mucroomJID", "room-" + conference);
                    details.put("myroom", room);
                }
                list.add(details);
            }
        }
        return list;
    }
}
