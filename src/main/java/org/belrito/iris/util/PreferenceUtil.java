/*
 * Keeps the app's settings in two Android SharedPreferences files: a global file named IRIS, which
 * holds the signed-in user name, login token data, the password and client configuration, and a
 * per-user file, which most static get/set helpers read and write. A lazily built singleton opens
 * the global file, wipes it if it lacks the IS_ENCRYPTED mark, and then opens the user file for
 * the stored user name; saveLoginDetails switches that file later. Secrets are written through
 * CryptoHelper, then its RSA method, and for the password and client values a local AES cipher,
 * and read back in that same order. Most user-file helpers do nothing or return defaults until a
 * user name is known.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.chat2.SessionCredentials;
import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.security.CryptoHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.belrito.iris.datamodel.UserSettings;

public class PreferenceUtil {

    /**
     * Global file "IRIS", opened once in the constructor; it holds data shared across users,
     * including the current user name under "uName".
     */
    private SharedPreferences globalPrefs;
    /**
     * Per-user file, null until loadUserPreferences gets a non-empty name; most user-scoped
     * helpers check it before each access.
     */
    private SharedPreferences userPrefs;
    /**
     * Last id produced by getOrCreateClientId; each call reloads it from the user file first.
     */
    private String clientId;
    /**
     * setUserString encrypts user-file values stored under these keys, and getUserString decrypts
     * them; values under any other key are stored and returned as given.
     */
    private final static ArrayList<String> sensitiveKeys = new ArrayList<String>(Arrays.asList(
            "DATABASE_PASSWORD", "HUB_TOKEN", "UCAAS_TOKEN",
            "RAW_CONFIG_DATA", "RAW_UCAAS_CONFIG_DATA",
            "IHS_DEVICE_PASSWORD", "PROFILE_DATA",
            "KEY_GCM_TOKEN"));

    private final static ArrayList<String> personaKeys = new ArrayList<String>(Arrays.asList(
            "uPhoneNo",
            "KEY_PERSONA_NUMBER",
            "VCARD_LOC",
            "BroadworksPortalNumber",
            "uPhoneNo",
            "MessageReadOffline",
            "KEY_ROOM_CONFIG",
            "MUC_ACTIVE_ROOM_LIST",
            "IHS_DEVICE_URL",
            "IHS_DEVICE_USERNAME",
            "KEY_IHS_DEVICE_NAME",
            "KEY_IHS_DEVICE_LEVEL",
            "CID"));

    /**
     * 16-byte key read only by encryptAes and decryptAes.
     */
    private byte[] encryptionKey;

    public static void removeUserValue(String key){
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().remove(key).commit();
    }

    /**
     * Serializes the whole list into one JSON string. apply() updates memory at once but writes
     * the file asynchronously, unlike the commit() used everywhere else.
     */
    public static void setUserObjectList(String key, ArrayList<UserSettings> userSettingsList){
        if (getInstance().userPrefs != null) {
            Gson gson = new Gson();
            String json = gson.toJson(userSettingsList);
            getInstance().userPrefs.edit().putString(key, json).apply();
        }
    }

    /**
     * Returns null, not an empty list, when no user file is loaded or the key is absent; otherwise
     * it returns the list parsed by Gson.
     */
    public static ArrayList<UserSettings> getUserObjectList(String key){
        ArrayList<UserSettings> userSettingsList = new ArrayList<>();
        if (getInstance().userPrefs != null) {
            String jsonString = getInstance().userPrefs.getString(key, null);
            if(jsonString != null) {
                Gson gson = new Gson();

                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // UserSettings objects rather than generic maps.
                Type settingsListType = new TypeToken<ArrayList<UserSettings>>() {
                }.getType();

                userSettingsList =
                        gson.fromJson(jsonString, settingsListType);
                return userSettingsList;
            }
        }
        return null;
    }

    public static void removeGlobalKey(String key){
        getInstance().globalPrefs.edit().remove(key).commit();
    }

    /**
     * Returns 0 when no user file is loaded or no time has been saved.
     */
    public static long getEnterpriseContactSyncTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("savedEnterpriseConatctSyncTime", 0);
        }
        return 0;
    }

    /**
     * getUserString already returns defVal for a missing or empty value; any non-empty result is
     * stripped, so "+1 (555) 010-2000" becomes "+15550102000".
     */
    public static String getUserPhoneNumber(String defVal){
        String sPhoneNo = PreferenceUtil.getUserString("uPhoneNo", defVal);
        if(!TextUtils.isEmpty(sPhoneNo)){
            sPhoneNo = PhoneNumberUtils.stripSeparators(sPhoneNo);
        }
        return sPhoneNo;
    }

    public static long getAutomaticUpdateTimestamp() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("AUTOMATIC_UPDATE_UCAAS_CONFIG_DOWNLOADED_TIMESTAMP", 0);
        }
        return 0;
    }

    /**
     * Order matters: the AES key is built before anything can decrypt, and migrateToEncrypted runs
     * before uName is read, so an unmarked global file is wiped first and then no user file is
     * opened.
     */
    private PreferenceUtil() {
        String temp = AppUtils.getAppContext().getPackageName();
        byte[] bytekey = temp.getBytes();

        // AES key: the first 16 bytes of the package name
        try {
            encryptionKey = new byte[16];
            // If the package name is shorter than 16 bytes, arraycopy throws; the exception is
            // only logged, and construction continues.
            System.arraycopy(bytekey, 0, encryptionKey, 0, encryptionKey.length);
        } catch (Exception e) {
            Logger2.logException("PreferenceUtil", e.getMessage(), e);
        }
        globalPrefs = AppUtils.getAppContext().getSharedPreferences("IRIS", Context.MODE_PRIVATE);
        migrateToEncrypted(globalPrefs);
        loadUserPreferences(globalPrefs.getString("uName", null));
    }

    /**
     * Wipes every entry in the current user file, including its IS_ENCRYPTED mark, so the next
     * loadUserPreferences for that name clears the file again before re-marking it. It then drops
     * the stored password and XSI settings from the global file.
     */
    public static void clearUserPreferences() {
        Logger2.logDebug("PreferenceUtil", "Delete User Preferences");
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().clear().commit();
        getInstance().clearCredentials();
    }

    private static PreferenceUtil instance;
    private static final Object instanceLock = new Object();

    /**
     * The second null check inside the lock stops two racing threads from both running the
     * constructor and its file migration.
     */
    public static PreferenceUtil getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new PreferenceUtil();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty name leaves the current user file in place. For example, "alice" opens the
     * file "alice_IRIS", which is migrated like the global one.
     */
    public void loadUserPreferences(String userName) {
        if (TextUtils.isEmpty(userName))
            return;

        String settingsFileName = userName + "_IRIS";
        userPrefs = AppUtils.getAppContext().getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        migrateToEncrypted(userPrefs);
    }

    /**
     * The global setters use commit(), so the value is on disk when they return.
     */
    public static void setGlobalBoolean(String key, boolean value) {
        getInstance().globalPrefs.edit().putBoolean(key, value).commit();
    }

    public static void setGlobalInt(String key, int value) {
        getInstance().globalPrefs.edit().putInt(key, value).commit();
    }

    public static void setGlobalString(String key, String value) {
        getInstance().globalPrefs.edit().putString(key, value).commit();
    }

    /**
     * uName is committed before setPassword because the password is encrypted with getUserName()
     * as input; only after that is the user file switched to the new user.
     */
    public void saveLoginDetails(String userName, String password, int tokenType, long tokenExpiration,
            String ssoIdpName) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putString("uName", userName);
        editor.putInt("uTokenType", tokenType);
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.putString("uSsoIdpName", ssoIdpName);
        editor.commit();
        getInstance().setPassword(password);
        PreferenceUtil.cachedPassword = null;
        loadUserPreferences(userName);
    }

    /**
     * The user name is copied from the credentials only when none is stored. This happens before
     * protectValue runs because the encryption uses getUserName(). The id, secret and refresh
     * token are protected, while the CI URL is stored as plain text.
     */
    public void saveClientConfig(SessionCredentials credentials) {
        if (TextUtils.isEmpty(getUserName())) {
            SharedPreferences.Editor editor = globalPrefs.edit();
            editor.putString("uName", credentials.getUserId());
            editor.commit();
        }
        SharedPreferences.Editor editor = globalPrefs.edit();

        editor.putString("ci_client_id", protectValue(credentials.getClientid()));
        editor.putString("ci_client_secret", protectValue(credentials.getClientsecret()));
        editor.putString("ci_refresh_token", protectValue(credentials.getCirefreshtoken()));
        editor.putString("ci_url", credentials.getCiurl());

        editor.putBoolean("scf_configured", true);

        editor.commit();
    }

    /**
     * Tries CryptoHelper.encrypt, then encryptRsa, then the local AES; an empty result moves to
     * the next one. Values written here are read back through decryptCiValue.
     */
    private String protectValue(String value) {
        String retVal = CryptoHelper.encrypt(AppUtils.getAppContext(), getUserName(), value);
        if (TextUtils.isEmpty(retVal)) {
            retVal = CryptoHelper.encryptRsa(AppUtils.getAppContext(), getUserName(), value);
            if (TextUtils.isEmpty(retVal))
                retVal = encryptAes(value);
        }

        return retVal;
    }

    public String getCiClientId() {
        return decryptCiValue(globalPrefs.getString("ci_client_id", null));
    }

    public String getCiClientSecret() {
        return decryptCiValue(globalPrefs.getString("ci_client_secret", null));
    }

    public String getCiRefreshToken() {
        return decryptCiValue(globalPrefs.getString("ci_refresh_token", null));
    }

    public String getCiUrl() {
        return globalPrefs.getString("ci_url", null);
    }

    /**
     * Reverses protectValue, but only an exception from the primary decrypt moves on to RSA, and
     * only an empty RSA result moves on to AES. Null input yields null.
     */
    private String decryptCiValue(String encryptedValue) {
        String resultValue = null;

        if (encryptedValue != null) {
            try {
                resultValue = CryptoHelper.decrypt(AppUtils.getAppContext(), PreferenceUtil.getUserName(), encryptedValue);
            } catch (Exception ex) {
                resultValue = CryptoHelper.decryptRsa(PreferenceUtil.getUserName(), encryptedValue);
                if (TextUtils.isEmpty(resultValue)) {
                    resultValue = PreferenceUtil.getInstance().decryptAes(encryptedValue);
                }
            }
        }
        return resultValue;
    }

    /**
     * Writes empty strings instead of removing the keys, so getCiUrl returns "" afterwards, not
     * null.
     */
    public void clearClientConfig() {
        SharedPreferences.Editor editor = globalPrefs.edit();

        editor.putString("ci_client_id", "");
        editor.putString("ci_client_secret", "");
        editor.putString("ci_refresh_token", "");
        editor.putString("ci_url", "");

        editor.putBoolean("scf_configured", false);

        editor.commit();
    }

    public void setScfConfigured(boolean configured) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putBoolean("scf_configured", configured);
        editor.commit();
    }

    public boolean isScfConfigured() {
        return globalPrefs.getBoolean("scf_configured", false);
    }

    public void setScfEmail(String email) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putString("key_scf_email", email);
        editor.commit();
    }

    public String getScfEmail() {
        return globalPrefs.getString("key_scf_email", null);
    }

    public void setScfPresenceEnabled(boolean enabled) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putBoolean("key_scf_presence_enabled", enabled);
        editor.commit();
    }

    public boolean isScfPresenceEnabled() {
        return globalPrefs.getBoolean("key_scf_presence_enabled", false);
    }

    /**
     * Re-saving the password also clears the cached copy through setPassword.
     */
    public void setTokenExpiration(String password, long tokenExpiration) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.commit();
        getInstance().setPassword(password);
    }

    public static String getGlobalString(String key, String defValue) {
        return getInstance().globalPrefs.getString(key, defValue);
    }

    public static int getGlobalInt(String key, int defValue) {
        return getInstance().globalPrefs.getInt(key, defValue);
    }

    public static boolean getGlobalBoolean(String key, boolean defValue) {
        return getInstance().globalPrefs.getBoolean(key, defValue);
    }

    public static void setUserBoolean(String key, boolean value) {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().putBoolean(key, value).commit();
    }

    public static void setUserLong(String key, long value) {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().putLong(key, value).commit();
    }

    /**
     * Null removes the key. A sensitive key with a blank value is stored as given. A non-blank
     * value is encrypted by CryptoHelper, then by its RSA method, and if both return empty the
     * plain value is stored, since no AES step is tried here.
     */
    public static void setUserString(String key, String value) {
        if (getInstance().userPrefs == null)
            return;
        if (value == null) {
            removeUserKey(key);
        } else {
            String strToSave = null;
            if (sensitiveKeys.contains(key) && value.trim().length() > 0) {
                strToSave = CryptoHelper.encrypt(AppUtils.getAppContext(), getUserName(), value);
                if (TextUtils.isEmpty(strToSave))
                    strToSave = CryptoHelper.encryptRsa(AppUtils.getAppContext(), getUserName(), value);
            }

            if (TextUtils.isEmpty(strToSave))
                strToSave = value;

            getInstance().userPrefs.edit().putString(key, strToSave).commit();
        }
    }

    /**
     * A null list does nothing; all removals go through one editor and one commit.
     */
    public static void removeUserKeys(List<String> keys) {
        if (keys == null)
            return;
        SharedPreferences.Editor editor = getInstance().userPrefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Returns null when no user file is loaded; otherwise it returns a possibly empty list of
     * every key starting with "notification_unread_count".
     */
    public static ArrayList<String> getUnreadCountKeys() {
        ArrayList<String> UnreadKeys = null;
        if (getInstance().userPrefs == null)
            return null;
        Map<String, ?> keys = getInstance().userPrefs.getAll();
        Set<String> keyset = keys.keySet();
        if (keyset != null) {
            UnreadKeys = new ArrayList<>();
            for (String key : keyset) {
                if (key.startsWith("notification_unread_count")) {
                    UnreadKeys.add(key);
                }
            }
        }
        return UnreadKeys;
    }

    public static void setUserInt(String key, int value) {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().putInt(key, value).commit();
    }

    public static long getLastMhSyncTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("KEY_LAST_MH_SYNC", 0);
        }
        return 0;
    }

    public static long getLastContactSyncTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("KEY_LAST_CONTACT_SYNC", 0);
        }
        return 0;
    }

    /**
     * For sensitive keys, an exception from the primary decrypt leads to RSA, and an empty RSA
     * result leads to AES. A missing value, or one that ends up empty, gives defaultValue, and
     * non-sensitive values come back exactly as stored.
     */
    public static String getUserString(String key, String defaultValue) {
        if (getInstance().userPrefs == null)
            return defaultValue;
        String value = getInstance().userPrefs.getString(key, null);
        String decryptedValue = null;
        if (value != null) {
            if (sensitiveKeys.contains(key) && value.trim().length() > 0) {
                try {
                    decryptedValue = CryptoHelper.decrypt(AppUtils.getAppContext(), getUserName(), value);
                } catch (Exception ex) {
                    decryptedValue = CryptoHelper.decryptRsa(getUserName(), value);
                    if (TextUtils.isEmpty(decryptedValue))
                        decryptedValue = getInstance().decryptAes(value);
                }
            } else
                decryptedValue = value;
        } else {
            return defaultValue;
        }
        return TextUtils.isEmpty(decryptedValue) ? defaultValue
                : decryptedValue;
    }

    public static long getUserLong(String key, long defaultValue) {
        if (getInstance().userPrefs == null)
            return defaultValue;
        return getInstance().userPrefs.getLong(key, defaultValue);
    }

    public static int getUserInt(String key, int defaultValue) {
        if (getInstance().userPrefs == null)
            return defaultValue;
        return getInstance().userPrefs.getInt(key, defaultValue);
    }

    public static boolean getUserBoolean(String key, boolean defaultValue) {
        if (getInstance().userPrefs == null)
            return defaultValue;
        return getInstance().userPrefs.getBoolean(key, defaultValue);
    }

    public static void removeUserKey(String key) {
        if (getInstance().userPrefs != null)
            getInstance().userPrefs.edit().remove(key).commit();
    }

    public static boolean hasUserKey(String key) {
        if (getInstance().userPrefs == null)
            return false;
        return getInstance().userPrefs.contains(key);
    }

    /**
     * Each removal is its own commit. Dropping the cache makes the next getPassword read storage
     * again.
     */
    public void clearCredentials() {
        globalPrefs.edit().remove("uPwd").commit();
        globalPrefs.edit().remove("TuPwd").commit();
        globalPrefs.edit().remove("KEY_CONFIG_XSI_ROOT").commit();
        globalPrefs.edit().remove("KEY_CONFIG_XSI_ACTION_PATH").commit();
        cachedPassword = null;
    }

    /**
     * Reuses "CID" from the user file when it is present. Otherwise it hashes the Android ID twice
     * followed by the package name and seed: id "abc", package "p" and seed "s" give "abcabc|p|s",
     * which is hashed with SHA-1 and turned into hex. A random UUID is used only if SHA-1 is
     * unavailable, and "Iris-android-" is prefixed in both cases. With no user file loaded,
     * nothing is saved, so each call computes the id again.
     */
    public String getOrCreateClientId(String seed) {
        clientId = getUserString("CID", null);
        if (clientId == null) {
            String androidId = Settings.Secure.getString(AppUtils.getAppContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            String rawData = new StringBuilder(androidId)
                    .append(androidId + "|")
                    .append(AppUtils.getAppContext().getPackageName() + "|")
                    .append(seed).toString();

            try {
                String algo = "SHA-1";
                MessageDigest messageDigest = MessageDigest
                        .getInstance(algo);
                messageDigest.update(rawData.getBytes(), 0, rawData.length());
                clientId = AppUtils.bytesToHex(messageDigest.digest());
            } catch (NoSuchAlgorithmException e) {
                Logger2.logException("PreferenceUtil", e.getMessage(), e);
            }
            if (clientId == null) {
                UUID uuid = UUID.randomUUID();
                clientId = uuid.toString();
            }
            clientId = "Iris-android-" + clientId;

            setUserString("CID", clientId);
        }
        return clientId;
    }

    // Sets the password for the user.
    public void setPassword(String password) {
        // Uses the same CryptoHelper, RSA and AES order as protectValue and stores the result
        // under "uPwd" with getUserName() as input, so uName must already name the right user. The
        // cache is then cleared, so the next getPassword decrypts the new value.
        String strToSave = CryptoHelper.encrypt(AppUtils.getAppContext(), getUserName(), password);
        if (TextUtils.isEmpty(strToSave)) {
            strToSave = CryptoHelper.encryptRsa(AppUtils.getAppContext(), getUserName(), password);
            if (TextUtils.isEmpty(strToSave))
                strToSave = encryptAes(password);
        }
        getInstance().globalPrefs.edit().putString("uPwd", strToSave).commit();
        clearCachedPassword();
    }

    /**
     * Keeps one timestamp per key under key + "_lastPasswdDailogDisplay", so "alice" uses
     * "alice_lastPasswdDailogDisplay"; the getter returns 0 when nothing has been saved.
     */
    public void setPasswordDialogTime(String key, long time) {
        getInstance().globalPrefs.edit().putLong(key + "_lastPasswdDailogDisplay", time).commit();
    }

    public long getPasswordDialogTime(String key) {
        return getInstance().globalPrefs.getLong(key + "_lastPasswdDailogDisplay", 0);
    }

    /**
     * When false, the AES helpers return values unchanged and migrateToEncrypted does nothing.
     */
    private static boolean encryptionEnabled = true;

    /**
     * Returns Base64 text of the AES ciphertext; any cipher error is logged, and the plain input
     * is returned instead.
     */
    private String encryptAes(String value) {
        if (!encryptionEnabled)
            return value;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(
                    encryptionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] enc = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(enc, Base64.DEFAULT);
        } catch (Exception e) {
            Logger2.logException("PreferenceUtil", e.getMessage(), e);
            return value;
        }
    }

    /**
     * Base64-decodes and then decrypts. On any error it logs and returns the input unchanged, so a
     * non-null input never gives null here.
     */
    private String decryptAes(String value) {
        if (!encryptionEnabled)
            return value;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(
                    encryptionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] dec = cipher.doFinal(Base64.decode(value,
                    Base64.DEFAULT));
            return new String(dec, 0, dec.length);
        } catch (Exception e) {
            Logger2.logException("PreferenceUtil", e.getMessage(), e);
            return value;
        }
    }

    /**
     * A file without the IS_ENCRYPTED mark is cleared entirely and marked in one commit; marked
     * files are left alone, so each file is wiped at most once until it is cleared again.
     */
    public static void migrateToEncrypted(SharedPreferences prefs) {
        if (!encryptionEnabled)
            return;

        boolean encrypted = prefs.getBoolean("IS_ENCRYPTED", false);
        if (!encrypted) {
            prefs.edit().clear().putBoolean("IS_ENCRYPTED", true).commit();
        }
    }

    /**
     * Returns "" rather than null when no user is stored; every CryptoHelper call in this class
     * takes this name as input.
     */
    public static String getUserName() {
        return getInstance().globalPrefs.getString("uName", "");
    }

    /**
     * Decrypted password held in memory; setPassword, saveLoginDetails, clearCredentials and
     * clearCachedPassword reset it.
     */
    private static String cachedPassword;

    // Returns the password for the user.
    public static synchronized String getPassword() {
        // After the first successful read, the password comes from memory. Being synchronized
        // keeps concurrent callers from decrypting and migrating at the same time.
        if (cachedPassword != null)
            return cachedPassword;

        String unencLoginPwd;
        // a password stored unencrypted by earlier versions, while the phone state permission was missing: moved to the encrypted key
        unencLoginPwd = getInstance().globalPrefs.getString("TuPwd", null);
        // A value found under "TuPwd" is re-saved encrypted, removed, and returned directly; the
        // cache stays empty until the next call.
        if (!TextUtils.isEmpty(unencLoginPwd)) {
            getInstance().setPassword(unencLoginPwd);
            getInstance().globalPrefs.edit().remove("TuPwd").commit();
            return unencLoginPwd;
        }
        String password = getInstance().globalPrefs.getString("uPwd", null);
        if (password != null) {
            String strResult;
            // If the AES fallback yields a non-empty value, it is saved again through setPassword,
            // so later writes use the first encryption step that works.
            try {
                strResult = CryptoHelper.decrypt(AppUtils.getAppContext(), getUserName(), password);
            } catch (Exception ex) {
                strResult = CryptoHelper.decryptRsa(getUserName(), password);
                if (TextUtils.isEmpty(strResult)) {
                    strResult = getInstance().decryptAes(password);
                    if (!TextUtils.isEmpty(strResult))
                        getInstance().setPassword(strResult);
                }
            }
            password = strResult;
        }
        // A null result leaves the cache empty, so the next call reads storage again.
        cachedPassword = password;
        return password;
    }

    public void clearCachedPassword() {
        // clear cached password
        cachedPassword = null;
    }

    public static Long getTokenExpiration() {
        // Returns -1 when no expiration has been saved, boxed as a Long.
        return getInstance().globalPrefs.getLong("uTokenExpiration", -1);
    }

    // Set a True/False value in Global Preference
    public static void setGlobalFlag(String key, boolean value) {
        getInstance().globalPrefs.edit().putBoolean(key, value).commit();
    }

    // Gets a True/False value from Global Preference
    public static boolean getGlobalFlag(String key, boolean defaultValue) {
        return getInstance().globalPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns 0 when no user file is loaded or no refresh time has been saved.
     */
    public static long getVisualVmLastRefreshedTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", 0);
        }
        return 0;
    }
}
