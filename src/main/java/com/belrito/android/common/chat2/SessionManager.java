/*
 * Holds one shared session object that forwards SessionState calls to a delegate and adds its own
 * cached values and login helpers. The delegate must be set with setDelegate before any forwarded
 * method, getContext included, is used. Alongside the forwarded calls it keeps local values that
 * are only read and written here: login state, account type, SCF code, the logged-in flag and
 * theme colours. It also opens the login screen or checks a session token on a background thread.
 */
package com.belrito.android.common.chat2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.util.AppUtils;
import com.belrito.android.common.branding.IntentFactory;
import com.belrito.android.common.branding.ThemeColors;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.auth.JwtToken;
import com.belrito.android.xsilibrary.exception.AccountDisabledXsiException;

/**
 * Singleton that manages application session settings and logging in.
 *
 */
public class SessionManager implements SessionState {

    /**
     * Created eagerly when the class loads.
     */
    private static final SessionManager INSTANCE = new SessionManager();

    /**
     * Receives the SessionState calls; set by setDelegate.
     */
    private SessionState delegate;

    // Cache:

    private ThemeColors userProfile;
    /**
     * -1 means no account type has been set.
     */
    private int accountType = -1;
    private String scfCode;
    private boolean loggedIn = false;

    /**
     * -1 means no login state; isLoginPending checks for 1 and isScfLogin for 2.
     */
    private int loginState = -1;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void setDelegate(SessionState sessionState) {
        delegate = sessionState;
    }


    /**
     * Starts login process.
     */
    public void startLogin(Activity activity) {
        Intent intent = IntentFactory.createClearTaskIntent(activity, LoginActivity.class);
        // The action string tells LoginActivity which kind of login to run; the SCF variant below
        // adds the code and URL as extras.
        intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
        activity.startActivity(intent);
    }

    /**
     * Starts login process.
     */
    public void startScfLogin(Activity activity, String url, String code) {
        Intent intent = IntentFactory.createClearTaskIntent(activity, LoginActivity.class);
        intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SCF_LOGIN");
        intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SCF_CODE", code);
        intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SCF_URL", url);
        activity.startActivity(intent);
    }

    public void startLoginFailed(String reason) {
        // Uses the delegate's context, so no activity is needed, but the delegate must be set.
        Intent intent = IntentFactory.createClearTaskIntent(getContext(), LoginActivity.class);
        intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED");
        intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE", reason);
        getContext().startActivity(intent);
    }

    /**
     * skipLogin is false here, so an invalid token always leads to a request through XsiClient.
     */
    public void loginWithCallback(String userId, String sessionToken, SyncListener syncListener) {
        loginInternal(userId, sessionToken, false, syncListener);
    }

    /**
     * Runs on a new thread, so the method returns at once and every listener callback arrives on
     * that thread. A session token that parses to a valid JWT is used directly. Otherwise, unless
     * skipLogin is set, a token is requested from XsiClient with the session user, user id and
     * session token. A valid token ends in onUpdate with the token and its expiry. No valid token,
     * or any other exception, ends in onStart, and AccountDisabledXsiException ends in onStop. A
     * null listener drops the result.
     */
    public void loginInternal(String userId, String sessionToken, boolean skipLogin,
                              SyncListener syncListener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JwtToken jwt = new JwtToken(sessionToken);
                    boolean authenticated = jwt.isValid();
                    if (!authenticated && !skipLogin) {
                        String sessionUser = getSessionUser();
                        jwt = XsiClient.requestToken(AppUtils.getUserAgent(SessionManager.this.getContext()),
                                sessionUser,
                                userId,
                                sessionToken);
                        authenticated = jwt.isValid();
                    }
                    if (authenticated) {
                        long expiry = jwt.getExpiry();
                        if (syncListener != null) {
                            syncListener.onUpdate(jwt.getToken(), expiry);
                        }
                    } else {
                        if (syncListener != null) {
                            syncListener.onStart();
                        }
                    }
                } catch (AccountDisabledXsiException e) {
                    if (syncListener != null) {
                        syncListener.onStop();
                    }
                } catch (Exception e) {
                    if (syncListener != null) {
                        syncListener.onStart();
                    }
                }
            }
        }.start();
    }

    public boolean hasLoginState() {
        return loginState != -1;
    }

    public boolean isScfLogin() {
        return loginState == 2;
    }

    public boolean isLoginPending() {
        return loginState == 1;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    public void setClientConfig(ThemeColors config) {
        this.userProfile = config;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Returns AppUtils.isUserDefinedSso for the delegate's context.
     */
    public boolean isNetworkAvailable() {
        return AppUtils.isUserDefinedSso(getContext());
    }

    @Override
    public boolean isLoggedIn() {
        return delegate.isLoggedIn();
    }

    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    @Override
    public String getServerUrl() {
        return delegate.getServerUrl();
    }

    @Override
    public boolean isRegistered() {
        return delegate.isRegistered();
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public String getPassword() {
        return delegate.getPassword();
    }

    @Override
    public String getAccountName() {
        return delegate.getAccountName();
    }

    @Override
    public boolean isSecure() {
        return delegate.isSecure();
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public String getServer() {
        return delegate.getServer();
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        delegate.setPhoneNumber(phoneNumber);
    }

    @Override
    public String getSessionToken() {
        return delegate.getSessionToken();
    }

    @Override
    public void setSessionToken(String sessionToken) {
        delegate.setSessionToken(sessionToken);
    }

    @Override
    public String getLoginName() {
        // When the delegate gives no login name, this falls back to the login URL of the first
        // entry if AppUtils reports a single login entry, and otherwise to an empty string.
        String userId = getPrimaryLoginName();

        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }

        return AppUtils.isSingleLoginEntry() ? AppUtils.getLoginEntries().get(0).getLoginUrl() : "";
    }

    @Override
    public void setDomain(String domain) {
        delegate.setDomain(domain);
    }

    public String getAccountDisplayName() {
        // An empty display name from the delegate falls back to the account name, which also comes
        // from the delegate.
        String userName = delegate.getAccountDisplayName();
        if (TextUtils.isEmpty(userName)) {
            userName = getInstance().getAccountName();
        }
        return userName;
    }

    @Override
    public void setServerName(String serverName) {
        delegate.setServerName(serverName);
    }

    @Override
    public String getScfCode() {
        return delegate.getScfCode();
    }

    @Override
    public int getNotificationMode() {
        return delegate.getNotificationMode();
    }

    @Override
    public String getLocale() {
        return delegate.getLocale();
    }

    /**
     * Loads a user avatar.
     */
    @Override
    public void loadAvatar(Context context, ImageView avatarImageView, int size) {
        delegate.loadAvatar(context, avatarImageView, size);
    }

    @Override
    public void openInfo(ItemInfo itemInfo, Activity activity) {
        delegate.openInfo(itemInfo, activity);
    }

    /**
     * Opens settings.
     */
    @Override
    public void showSettings(Activity activity) {
        delegate.showSettings(activity);
    }

    @Override
    public boolean isRemembered() {
        return delegate.isRemembered();
    }

    @Override
    public String getHostName() {
        return delegate.getHostName();
    }

    /**
     * Opens login view.
     */
    @Override
    public void openLogin(Activity activity) {
        delegate.openLogin(activity);
    }

    @Override
    public void clearSession() {
        delegate.clearSession();
    }

    @Override
    public void restartSession() {
        delegate.restartSession();
    }

    /*
     * Releases resources.
     */
    @Override
    public void releaseResources() {
        delegate.releaseResources();
    }

    /**
     * Sets SCF code.
     */
    public void setScfCode(String scfCode) {
        this.scfCode = scfCode;
    }

    /**
     * Returns the locally set code; getScfCode asks the delegate instead, and the two are not
     * linked.
     */
    public String getScfCodeValue() {
        return scfCode;
    }

    /**
     * Returns client theme colors.
     * If none is set, creates and returns an empty object.
     */
    public ThemeColors getClientConfig() {
        // Creates an empty ThemeColors on first use so this never returns null.
        if (userProfile == null) {
            userProfile = new ThemeColors();
        }
        return userProfile;
    }

    /**
     * Sets account type value.
     */
    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public int getAccountType() {
        return accountType;
    }

    private String getPrimaryLoginName() {
        return delegate.getLoginName();
    }

    /**
     * A single login entry's id takes priority over the session token. Otherwise the token is
     * used, with null or empty turned into "". For example, with several entries and no token the
     * result is "".
     */
    public String getSessionUser() {
        String user = getSessionToken();

        if (AppUtils.isSingleLoginEntry()) {
            user = AppUtils.getLoginEntries().get(0).getId();
        } else if (TextUtils.isEmpty(user)) {
            user = "";
        }
        return user;
    }

    /**
     * Reads the local flag set by setLoggedIn; isLoggedIn asks the delegate instead.
     */
    public boolean isLoggedInFlag() {
        return loggedIn;
    }

    /**
     * Sets the session listener.
     */
    @Override
    public void setSessionListener(SessionCredentials listener) {
        delegate.setSessionListener(listener);
    }

    @Override
    public SpannableStringBuilder getFormattedText() {
        return delegate.getFormattedText();
    }

    @Override
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @Override
    public boolean isOnline() {
        return delegate.isOnline();
    }

    @Override
    public boolean isInCall() {
        return delegate.isInCall();
    }

    @Override
    public void setAutoLogin(boolean autoLogin) {
        delegate.setAutoLogin(autoLogin);
    }

    @Override
    public String getUserIdentifier() {
        return delegate.getUserIdentifier();
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @Override
    public boolean isRecordingAllowed() {
        return delegate.isRecordingAllowed();
    }

    @Override
    public boolean isPresenceEnabled() {
        return delegate.isPresenceEnabled();
    }

    @Override
    public boolean isVoiceEnabled() {
        return delegate.isVoiceEnabled();
    }
}
