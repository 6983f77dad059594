/*
 * Answers HTTP authentication challenges for OkHttp with Basic or Digest credentials built from
 * the stored username and password. authenticate looks at the first challenge only. For Digest it
 * calls buildDigestHeader, which parses WWW-Authenticate, hashes with md5 and returns the full
 * header text, or null on any error. Returning null tells OkHttp to stop, while returning the
 * unchanged request sends it again as is. The nonce counter is static, so every instance shares
 * and advances it.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.log.Logger2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class DigestAuthenticator implements Authenticator {

    /**
     * Goes into nc and into the response hash, then is incremented once per built Digest header;
     * starts at 0 and is never reset.
     */
    private static int nonceCount;
    private static final String cnonce = "0a4f113b";
    private final String username;
    private final String password;

    public DigestAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (response.request().header("Authorization") != null) {
            return null; // Give up, we've already failed to authenticate.
        }

        List<Challenge> challenges = response.challenges();
        // Only handle one.
        if (challenges == null || challenges.size() == 0) return response.request();
        Challenge challenge = challenges.get(0);

        if ("Basic".equalsIgnoreCase(challenge.scheme())) {
            return response.request().newBuilder().header("Authorization", Credentials.basic(username, password)).build();
        } else if ("Digest".equalsIgnoreCase(challenge.scheme())) {
            String digestHeader = buildDigestHeader(response);
            // A header that failed to build ends authentication here.
            if (digestHeader == null) return null;
            return response.request().newBuilder().header("Authorization", digestHeader).build();
        }
        return response.request();
    }

    private String buildDigestHeader(Response response) {
        try {
            // The WWW-Authenticate header is read as comma-separated key=value pairs.
            String wwwAuthHeader = response.header("WWW-Authenticate");
            Map<String, String> entries = new HashMap<>();
            // Splits only on commas followed by an even number of quotes, that is outside quoted
            // values, so qop="auth,auth-int" stays one entry.
            String[] arrayOfEntries = wwwAuthHeader.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String entry : arrayOfEntries) {
                String[] keyValue = entry.split("=", 2);
                // The first pair's key keeps the scheme word, which is why realm is read under
                // "Digest realm"; a part without '=' throws and lands in the catch.
                entries.put(keyValue[0].trim(), keyValue[1].replaceAll("\"", "").trim());
            }

            String realm = entries.get("Digest realm");
            String HA1 = md5(username + ":" + realm + ":" + password);
            String qop = entries.get("qop");
            if (qop != null) {
                // For example "auth,auth-int" yields "auth"; a list without auth keeps its raw
                // text and skips the response digest.
                for (String q : qop.split(",")) {
                    if ("auth".equalsIgnoreCase(q.trim())) {
                        qop = "auth";
                        break;
                    }
                }
            }
            /* "nonce" is the server's nonce */
            String nonce = entries.get("nonce");
            String opaque = entries.get("opaque");

            String HA2 = null;
            String respString = null;
            String method = response.request().method();
            // getFile gives the path plus any query string, e.g. "/a/b?x=1".
            String uri = response.request().url().url().getFile();
            // Only qop=auth gets a response digest; otherwise "null" is sent.
            if ("auth".equalsIgnoreCase(qop)) {
                HA2 = md5(method + ":" + uri);
                respString = HA1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":" + qop + ":" + HA2;
                respString = md5(respString);
            }

            // nonceCount++ writes the same value that went into the response hash above, then
            // advances it for the next header.
            String authString = "Digest username=\"" + username + "\"" + "," + "realm=\"" + realm + "\"" + "," + "nonce=\""
                    + nonce + "\"" + "," + "uri=\"" + uri + "\"" + "," + "qop=" + qop + "," + "nc=" + nonceCount++ + "," + "cnonce=\"" + cnonce
                    + "\"" + "," + "response=\"" + respString + "\"" + "," + "opaque=\"" + opaque + "\"";

            return authString;
        } catch (Exception e) {
            Logger2.logException("HttpAuthenticator", e.getMessage(), e);
        }
        return null;
    }

    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF makes the byte unsigned and the loop pads single digits, so
                // 0x0A becomes "0a" and the result is 32 lowercase hex characters.
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
        }

        return null;
    }
}
