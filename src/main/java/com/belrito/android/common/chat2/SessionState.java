/*
 * Describes the session data and actions that SessionManager forwards to, set through its
 * setDelegate. It covers account and server details, login and token state, feature switches, and
 * actions that open screens, load the avatar or restart and clear the session.
 */
package com.belrito.android.common.chat2;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;

public interface SessionState {

    void setDomain(String domain);

    void setAutoLogin(boolean userName);

    void setPhoneNumber(String phoneNumber);

    /**
     * SessionManager also uses this context to start the failed-login screen and to query
     * AppUtils.
     */
    Context getContext();

    void setSessionToken(String sessionToken);

    boolean isSecure();

    String getAccountName();

    String getServer();

    String getUserId();

    void setServerName(String server);

    boolean isLoggedIn();

    String getPassword();

    boolean isRegistered();

    boolean isEnabled();

    String getSessionToken();

    /**
     * SessionManager falls back to a login entry URL when this returns an empty value.
     */
    String getLoginName();

    /**
     * Returns SCF code if applicable.
     */
    String getScfCode();

    int getNotificationMode();

    /**
     * Returns locale string.
     */
    String getLocale();

    /**
     * Returns server URL.
     */
    String getServerUrl();

    /**
     * Returns account display name.
     */
    String getAccountDisplayName();

    SpannableStringBuilder getFormattedText();

    String getDisplayName();

    boolean isOnline();

    boolean isInCall();

    /**
     * Loads user avatar.
     */
    void loadAvatar(Context context, ImageView imageView, int size);

    /**
     * Opens user info view.
     */
    void openInfo(ItemInfo userId, Activity activity);

    void showSettings(Activity activity);

    void setSessionListener(SessionCredentials listener);

    /**
     * Returns user identifier.
     */
    String getUserIdentifier();

    /**
     * Restarts session.
     */
    void restartSession();

    void refresh();

    void clearSession();

    String getHostName();

    boolean isRemembered();

    void openLogin(Activity activity);

    void releaseResources();

    /**
     * The three feature switches are passed through SessionManager unchanged.
     */
    boolean isRecordingAllowed();

    boolean isPresenceEnabled();

    boolean isVoiceEnabled();
}
