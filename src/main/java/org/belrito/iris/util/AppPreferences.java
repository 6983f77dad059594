/*
 * Persists login-restore data, XSI server settings, line ports and display preferences, mostly in
 * the default shared preferences and in per-user private files. storeRestoreInfo encrypts the
 * current user's server URL, action path, password, token type and getFacPNRetrieve value into
 * restore_* keys, writes the encrypted config to a user-named file, and then passes the call
 * settings to storeCallSettings. restoreStoredInfo later decrypts those keys back into the live
 * xsi_url, last user, action path and last_token_type values and the in-memory currentAccount.
 * getStoredUCConfig and getStoredCallSettings read the two files back, and clearRestoreInfo blanks
 * the keys and deletes both files.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.security.CryptoHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class AppPreferences extends DeviceStatus {

    private static final String TAG = "AppPreferences";
    /**
     * Read once, when the class is first loaded, and used by every method here, so the application
     * context must exist before any member is touched.
     */
    private static final Context context = AppUtils.getAppContext();

    /**
     * Held only in memory and never written to preferences by this class; restoreStoredInfo fills
     * it with the decrypted stored password.
     */
    private static String currentAccount;

    public static boolean isRememberPassword() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_password", false);
    }

    public static void setLastLoggedInUser(String username) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_logged_in_user", username).apply();
    }

    public static void setCurrentAccount(String password) {
        currentAccount = password;
    }

    public static void setXsiUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_url", url).apply();
    }

    public static void setXsiActionPath(String path) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_actions_path", path).apply();
    }

    /**
     * The configured XSI root wins over uServerAdd; for example, an empty root with uServerAdd "x"
     * gives "x", and both empty gives "" rather than null.
     */
    public static String getXsiServerUrl() {
        String url = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT" ,null);
        String address = PreferenceUtil.getGlobalString("uServerAdd", null);
        if(!TextUtils.isEmpty(url)){
            return url;
        }else if(!TextUtils.isEmpty(address)){
            return address;
        }else {
            return "";
        }
    }

    public static String getXsiActionPath(){
        // Same precedence as getXsiServerUrl: the configured action path, then uAction, then an
        // empty string.
        String actionPathValue =  PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH" ,null);
        String uAction = PreferenceUtil.getGlobalString("uAction", null);
        if(!TextUtils.isEmpty(actionPathValue)){
            return actionPathValue;
        }else if(!TextUtils.isEmpty(uAction)){
            return uAction;
        }else {
            return "";
        }
    }

    public static boolean hasRestoreInfo() {
        Logger2.logDebug("RESTORE", "checking restoreInfo");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // True only when the URL, user and password are all non-empty; the action path and token
        // type are not required.
        return !(TextUtils.isEmpty(pref.getString("restore_url", "")) || TextUtils.isEmpty(pref.getString("restore_user", "")) || TextUtils.isEmpty(pref.getString("restore_pass", "")));
    }

    public static void storeRestoreInfo(String config, CallSettingsData callsettings) {
        Logger2.logDebug("RESTORE", "storing restoreInfo");
        // This username keys each encryption call and the config file name.
        String username = CallController.getInstance().getCurrentUsername();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        // The URL, action path and FAC value use the RSA variant, while the password and config
        // use encrypt; restoreStoredInfo must decrypt each one with the matching call.
        edit.putString("restore_url", CryptoHelper.encryptRsa(context, username, getXsiServerUrl()));
        edit.putString("restore_action_path", CryptoHelper.encryptRsa(context, username, getXsiActionPath()));
        edit.putString("restore_user", username);
        edit.putString("restore_pass", CryptoHelper.encrypt(context, username, CallController.getInstance().getCurrentPassword()));
        edit.putInt("restore_token_type", CallController.getInstance().getTokenType());
        edit.putBoolean("restore_remeber_pass", isRememberPassword());
        String facpn = CallController.getInstance().getFacPNRetrieve();
        // The key is written only when a value exists, so an earlier stored value stays in place
        // when the current one is empty.
        if (!TextUtils.isEmpty(facpn)) {
            edit.putString("key_restore_pn_fac", CryptoHelper.encryptRsa(context, username, facpn));
        }

        // apply commits asynchronously, and the file write below is independent, so a failure
        // writing the config does not undo these keys.
        edit.apply();
        if (!TextUtils.isEmpty(config)) {
            config = CryptoHelper.encrypt(context, username, config);
            FileOutputStream configFile = null;
            try {
                // The file name is the username followed by config.xml; for example, user u1 gives
                // u1config.xml, the same name getStoredUCConfig and clearRestoreInfo build.
                configFile = context.openFileOutput(username + "config.xml", Context.MODE_PRIVATE);
                configFile.write(config.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Write failures are only logged, and the method still goes on to store the call
                // settings.
                Logger2.logException(TAG, "", e);
            } finally {
                try {
                    if (configFile != null) {
                        configFile.close();
                    }
                } catch (Exception e) {
                    Logger2.logException(TAG, "Cannot close config file input stream", e);
                }
            }
        }
        storeCallSettings(callsettings);
    }

    public static void storeCallSettings(CallSettingsData callSettingsData) {
        FileOutputStream fos = null;
        // The file is keyed by the uName global value, the same key getStoredCallSettings reads
        // with.
        String username = PreferenceUtil.getGlobalString("uName", null);
        // Nothing is written when there are no settings or no user, so any earlier file is left
        // untouched.
        if (callSettingsData == null || TextUtils.isEmpty(username)) {
            return;
        }

        try {
            fos = context.openFileOutput(username + "callsettings.data", Context.MODE_PRIVATE);
            // saveObject writes the object keyed by the username; getStoredCallSettings reverses
            // this with readObject.
            CryptoHelper.saveObject(context, username, callSettingsData, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }
    }


    public static boolean restoreStoredInfo() {
        Logger2.logDebug("RESTORE", "restoring restoreInfo");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String username = pref.getString("restore_user", "");
        String url = CryptoHelper.decryptRsa(username, pref.getString("restore_url", ""));
        // When the decrypted URL is not valid, nothing is changed and false is returned.
        if (XsiClient.isValidUrl(url)) {
            // From here on, the live server URL, last user and action path are overwritten even if
            // the password step below fails.
            setXsiUrl(url);
            setLastLoggedInUser(username);
            String actionPath = CryptoHelper.decryptRsa(username, pref.getString("restore_action_path", ""));
            setXsiActionPath(actionPath);
            String tempPass = null;
            try {
                // decrypt is tried first because it is the call storeRestoreInfo pairs with
                // encrypt; any exception leaves tempPass null.
                tempPass = CryptoHelper.decrypt(context, username, pref.getString("restore_pass", ""));
            } catch (Exception e) {
            }

            if(TextUtils.isEmpty(tempPass)){
                // Falls back to RSA decryption when the first attempt threw an exception or gave
                // an empty result.
                tempPass = CryptoHelper.decryptRsa(username, pref.getString("restore_pass", ""));
            }

            setCurrentAccount(tempPass);
            // -1 is the default when no token type was stored, the same value clearRestoreInfo
            // writes.
            setLastTokenType(pref.getInt("restore_token_type", -1));
            // Success needs a valid URL and a non-empty password; the token type and action path
            // are not checked.
            return !TextUtils.isEmpty(tempPass);
        }
        return false;
    }

    public static String getStoredUCConfig() {
        Logger2.logDebug("RESTORE", "getStoredUCConfig");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String username = pref.getString("restore_user", "");
        StringBuilder str = new StringBuilder();
        FileInputStream configFile = null;

        try {
            // The file is located by the username saved in restore_user.
            configFile = context.openFileInput(username + "config.xml");
            byte buff[] = new byte[16384];
            int lastread = 0;
            // Reads in 16384-byte chunks and appends each decoded chunk until read returns -1 at
            // end of file.
            while ((lastread = configFile.read(buff)) != -1) {
                str.append(new String(buff, 0, lastread, StandardCharsets.UTF_8));
            }

            configFile.close();

            return CryptoHelper.decrypt(context, username, str.toString());
        } catch (Exception pe) {
            // A missing file, a read error or a failed decrypt is logged, and null is returned.
            Logger2.logException(TAG, "", pe);
        } finally {
            try {
                if (configFile != null) {
                    configFile.close();
                }
            } catch (Exception e) {
                Logger2.logException(TAG, "Cannot close FileInputStream", e);
            }
        }
        return null;
    }

    /**
     * Get stored call settings.
     */
    public static CallSettingsData getStoredCallSettings() {
        Logger2.logDebug("RESTORE", "getStoredCallSettings");
        // Uses the same uName key that storeCallSettings wrote with.
        String username = PreferenceUtil.getGlobalString("uName", null);
        FileInputStream fis;

        try {
            fis = context.openFileInput(username + "callsettings.data");
            CallSettingsData callSettingsData = null;
            callSettingsData = (CallSettingsData) CryptoHelper.readObject(context, username, fis);
            fis.close();
            return callSettingsData;
        } catch (Exception e) {
            // Any failure, including a file that was never written, is logged, and null is
            // returned.
            Logger2.logException(TAG, "", e);
        }

        return null;
    }

    public static void clearRestoreInfo() {
        Logger2.logDebug("RESTORE", "clearing restoreInfo");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The username must be read before the keys are blanked, because it builds the two file
        // names deleted below.
        String username = pref.getString("restore_user", "");
        SharedPreferences.Editor edit = pref.edit();
        // The keys are set to empty values rather than removed; hasRestoreInfo then returns false,
        // since url, user and pass are empty.
        edit.putString("restore_url", "");
        edit.putString("restore_action_path", "");
        edit.putString("restore_user", "");
        edit.putString("restore_pass", "");
        edit.putString("key_restore_pn_fac", "");
        edit.putInt("restore_token_type", -1);
        edit.putBoolean("restore_remeber_pass", false);
        edit.apply();
        // deleteFile returns false when the file does not exist; the result is only logged.
        boolean result = context.deleteFile(username + "config.xml");
        Logger2.logDebug(TAG, "Config file deleted: " + result);
        result = context.deleteFile(username + "callsettings.data");
        Logger2.logDebug(TAG, "Callsettings file deleted: " + result);

    }

    /**
     * Its only caller is restoreStoredInfo, which copies the stored restore token type into it.
     */
    private static void setLastTokenType(int tokenType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_token_type", tokenType).apply();
    }

    public static String getOwnLinePort() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("own_line_port", "");
    }

    public static void setScaIncomingLinePort(String linePort) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_incoming_line_port", linePort).apply();
    }

    public static String getScaIncomingLinePort() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_incoming_line_port", "");
    }

    public static void setScaOutgoingLinePort(String linePort) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_outgoing_line_port", linePort).apply();
    }

    public static String getScaOutgoingLinePort() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_outgoing_line_port", "");
    }

    public static void savePrimaryServiceData(String data) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("primary_service_data", data).apply();
    }

    public static void saveSecondaryServiceData(String data) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("secondary_service_data", data).apply();
    }

    public static void setShortName(String shortName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("short_name", shortName).apply();
    }

    public static String getShortName() {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("short_name", "");
        // An empty stored short name falls back to the UC configuration value, which is returned
        // without being saved.
        if (TextUtils.isEmpty(name)) {
            name = CallController.getInstance().getUCConfiguration().getShortName();
        }
        return name;
    }

    public static void setDisplayNameOrder(String displayNameOrder) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("display_name_order", displayNameOrder).apply();
    }

    public static String getDisplayNameOrder() {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("display_name_order", "");
        // Same fallback as getShortName, using the configuration's display name order.
        if (TextUtils.isEmpty(name)) {
            name = CallController.getInstance().getUCConfiguration().getDisplayNameOrder();
        }
        return name;
    }
}
