/*
 * Stands for: the SSO identity provider (and the Webex activation portal) the app opens in its web sign-in page:
 * GET shows a sign-in form; POST checks the user's password and redirects the browser to the app's callback
 * (url= for the BroadWorks IdP, e.g. irissso://authCallback, with the user id and a login token; callback= for the
 * portal, wxteams://, with the BroadWorks JWT, the UCaaS tokens and the Webex client's credentials). Also the my-room page the UCaaS room start points at.
 */
package org.belrito.iris.host.servers;

import java.io.IOException;
import java.net.URLEncoder;

final class SsoServer extends StandIn {

    SsoServer(Users users) throws IOException {
        super(users);
    }

    @Override
    void serve(Req req) throws Exception {
        if ("room".equals(req.part(0))) {
            req.send(200, "text/html; charset=UTF-8", "<html><body><h1>Room " + esc(req.part(1)) + "</h1></body></html>");
            return;
        }
        String callback = req.query.containsKey("url") ? req.query.get("url") : req.query.get("callback");
        if ("GET".equals(req.method)) {
            req.send(200, "text/html; charset=UTF-8", "<html><body><form method=\"post\" action=\"" + esc(req.exchange.getRequestURI())
                    + "\"><input name=\"user\"/><input name=\"password\" type=\"password\"/><button>Sign in</button></form></body></html>");
            return;
        }
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (String pair : req.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        Users.User user = users.check(form.get("user"), form.getOrDefault("password", ""));
        if (user == null || callback == null) {
            req.send(401, "text/html; charset=UTF-8", "<html><body>Wrong user or password</body></html>");
            return;
        }
        String location = callback + (callback.contains("?") ? "&" : "?") + (callback.startsWith("wxteams:")
                // the activation portal: the BroadWorks token (a JWT), the UCaaS session and the Webex (CI) client
                ? "bwjwt=" + users.issueJwt(user) + "&ucaasauthtoken=" + users.issueToken(user) + "&ucaasrefreshtoken="
                        + users.issueToken(user) + "&ucaasuserid=" + URLEncoder.encode(user.id, "UTF-8") + "&cirefreshtoken="
                        + users.issueToken(user) + "&ciurl=" + URLEncoder.encode(address() + "/ci", "UTF-8")
                        + "&clientid=iris-webex&clientsecret=" + users.issueToken(user)
                : "userId=" + URLEncoder.encode(user.id, "UTF-8") + "&token=" + URLEncoder.encode(forKey(users.issueJwt(user), req.query.get("key")), "UTF-8")
                        + (req.query.containsKey("spcode") ? "&spcode=" + URLEncoder.encode(req.query.get("spcode"), "UTF-8") : ""));
        req.exchange.getResponseHeaders().set("Location", location);
        req.send(302, null, null);
    }

    /** The token encrypted for the app's public key (base64 X.509), as header.wrappedKey.iv.cipherText (base64url); as is without a key. */
    private static String forKey(String token, String key) throws Exception {
        if (key == null) {
            return token;
        }
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        java.security.PublicKey publicKey = java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(key.replace(' ', '+'))));
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(aesKey);
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
        return base64.encodeToString("{\"alg\":\"RSA1_5\",\"enc\":\"A128GCM\"}".getBytes()) + "." + base64.encodeToString(rsa.doFinal(aesKey))
                + "." + base64.encodeToString(iv) + "." + base64.encodeToString(aes.doFinal(token.getBytes("UTF-8")));
    }
}
