/*
 * Parses a query-string style credentials string into session tokens and identifiers. The
 * constructor splits it into key=value pairs and matches keys regardless of case. Most values go
 * through decodeValue, which decrypts values marked as encrypted and rejects any value that
 * contains a line break. The bwjwt value also yields the user id from its JWT payload. Any
 * exception thrown aborts construction.
 */
package com.belrito.android.common.chat2;

import java.io.Serializable;
import java.net.URLDecoder;

import org.json.JSONObject;

import com.belrito.android.xsilibrary.security.CryptoHelper;

public class SessionCredentials implements Serializable {

    private String bwjwt;
    private String ucaasauthtoken;
    private String ucaasrefreshtoken;
    private String ucaasid;
    private String cirefreshtoken;
    private String ciurl;
    private String ciorgid;
    private String userId;
    private String clientid;
    private String ciaccesstoken;
    private String clientsecret;

    public SessionCredentials(String credentialsUrl) throws Exception {
        String pairs[] = credentialsUrl.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Only the first '=' splits the pair, so an '=' inside a value is kept; keys are
            // URL-decoded but values are not. A pair with no '=', or one that starts with '=',
            // uses the whole pair as its key and a null value.
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            String value = idx > 0 && pair.length() > idx + 1 ? pair.substring(idx+1) : null;
            // Unknown keys are skipped, and a repeated key overwrites the earlier value.
            if ("ciorgid".equalsIgnoreCase(key)) {
                this.ciorgid = decodeValue(value);
            } else if ("bwjwt".equalsIgnoreCase(key)) {
                this.bwjwt = decodeValue(value);
                // Computed right after the token is stored, so userId always follows the last
                // bwjwt in the string.
                this.userId = extractSubject(bwjwt);
            } else if ("ucaasrefreshtoken".equalsIgnoreCase(key)) {
                this.ucaasrefreshtoken = decodeValue(value);
            } else if ("ucaasauthtoken".equalsIgnoreCase(key)) {
                this.ucaasauthtoken = decodeValue(value);
            } else if ("cirefreshtoken".equalsIgnoreCase(key)) {
                this.cirefreshtoken = decodeValue(value);
            } else if ("ciaccesstoken".equalsIgnoreCase(key)) {
                this.ciaccesstoken = decodeValue(value);
            } else if ("ciurl".equalsIgnoreCase(key)) {
                // Stored as-is, without the decryption and line-break check that decodeValue
                // applies.
                this.ciurl = value;
            } else if ("clientid".equalsIgnoreCase(key)) {
                this.clientid = decodeValue(value);
            } else if ("clientsecret".equalsIgnoreCase(key)) {
                this.clientsecret = decodeValue(value);
            } else if ("ucaasuserid".equalsIgnoreCase(key)) {
                this.ucaasid = value;
            }
        }
    }

    /**
     * Takes the second dot-separated segment as the JWT payload, Base64-decodes it as UTF-8 JSON
     * and returns its "sub" claim; JSONObject.getString throws if that claim is missing.
     */
    private String extractSubject(String bwjwt) throws Exception {
        String parts[] = bwjwt.split("\\.");
        byte[] bodyBytes = CryptoHelper.decodeBase64(parts[1]);
        String body = new String(bodyBytes, "UTF-8");
        JSONObject json = new JSONObject(body);
        return json.getString("sub");
    }

    private String decodeValue(String queryValue) throws Exception {
        // The encrypted form has four dot-separated segments: a Base64 header, then three parts
        // passed to decryptAes.
        String[] valueParts = queryValue.split("\\.");
        // Any failure in this block, such as a header that is not Base64 or a marked value with
        // fewer than four segments, is swallowed, and the value is returned undecrypted.
        try {
            // Encrypted values are marked with "enc" in their first segment
            byte[] headerBytes = CryptoHelper.decodeBase64(valueParts[0]);
            String header = new String(headerBytes, "UTF-8");
            if(header.contains("enc")) {
                queryValue = CryptoHelper.decryptAes(valueParts[1], valueParts[2], valueParts[3]);
            }
        } catch (Exception ignored) {}

        // Checked after decryption, so a decrypted value that contains CR or LF also fails, and
        // the whole constructor throws.
        if(queryValue.contains("\r") || queryValue.contains("\n")) {
            throw new Exception();
        }
        return queryValue;
    }

    public String getBwjwt() {
        return bwjwt;
    }

    public String getUcaasauthtoken() {
        return ucaasauthtoken;
    }

    public String getUcaasrefreshtoken() {
        return ucaasrefreshtoken;
    }

    public String getUcaasid() {
        return ucaasid;
    }

    public String getCirefreshtoken() {
        return cirefreshtoken;
    }

    public String getCiurl() {
        return ciurl;
    }

    public String getUserId() {
        return userId;
    }

    public String getClientid() {
        return clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }
}
