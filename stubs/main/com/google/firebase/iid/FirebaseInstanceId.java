// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Google's Maven repository, not served
// here). There is no Firebase server to ask, so each token is made on this device (the instance id and a
// random part) and kept in SharedPreferences until deleteToken, as Firebase keeps its tokens.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final String KEY_ID = "|S|id";
    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    // The instance id: 11 characters made once per installation.
    public synchronized String getId() {
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = randomPart(8).substring(0, 11);
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = tokenKey(authorizedEntity, scope);
        String token = preferences.getString(key, null);
        if (token == null) {
            token = getId() + ":APA91b" + randomPart(105);
            if (!preferences.edit().putString(key, token).commit()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (!preferences.edit().remove(tokenKey(authorizedEntity, scope)).commit()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) {
        return "|T|" + authorizedEntity + "|" + scope;
    }

    private String randomPart(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
