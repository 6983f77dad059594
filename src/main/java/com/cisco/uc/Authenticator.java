/*
 * Drives sign-in against a native library through JNI, with a fast path, a web-view flow and two
 * token flows. Each authorize variant stores the caller's callback and the chosen mode, sets the
 * in-progress flag and starts native user-name verification. The private verification and sign-in
 * callbacks then branch on that mode, end the attempt and fire the stored callback once. In
 * web-view mode an inner WebViewClient watches finished pages and passes a qualifying page title
 * to the native login. Only one attempt may run at a time, and visibility and URL changes made
 * from callbacks are posted to a main-looper Handler.
 */
package com.cisco.uc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.uc.impl.SparkLogging;

import java.lang.ref.WeakReference;

/**
 * Example
 *       Authenticator auth = new Authenticator();
 *       try {
 *         auth.tryFastSignIn(new Authenticator.Complete() {
 *           @Override
 *           public void complete(boolean authorized) {
 *             if (authorized) {
 *               // go on
 *             } else {
 *               auth.authorize(web_view, clientId, new Authenticator.Complete() {
 *                 @Override
 *                 public void complete(boolean authorized) {
 *                   if (authorized) {
 *                     // go on
 *                   } else {
 *                     Log.d(TAG, "Failed");
 *                   }
 *                 }
 *               });
 *             }
 *           }
 *         });
 *       } catch(Exception e) {
 *         Log.e("CANARY", "Failed authentication");
 *       }
 *
 */

public class Authenticator {
    private static final String TAG = "Authenticator";
    private WebView m_webView;
    /**
     * Set only by the Java completion paths; isAuthorized also asks the native session, so this
     * can be false while a session exists.
     */
    private boolean m_isAuthorized = false;
    /**
     * Guard for a running attempt: tryFastSignIn and every authorize variant throw while it is
     * true, and the success and failure callbacks clear it.
     */
    private boolean m_loggingIn = false;
    /**
     * Caller callback for the current authorize attempt; the completion callbacks invoke it once
     * and then null it, so a later event cannot fire it again.
     */
    private Complete m_handler = null;

    static {
        // A load failure is only logged, so the class still initializes and the problem surfaces
        // at the first native call, such as init() in the constructor.
        try {
            System.loadLibrary("uc_wrapper");
        } catch(Throwable err) {
            Log.e("JNI", "Failed to load library", err);
        }
    }

    private long m_handle;
    private String m_email;
    private String m_token;
    private static final int AuthNone = 0;
    private static final int AuthWithWebView = 1;
    private static final int AuthWithToken = 2;
    private static final int AuthWithRefreshToken = 3;
    /**
     * Mode of the attempt in progress, read by onEmailVerificationSuccessful to pick the next
     * step; AuthNone falls to the default branch, which only logs.
     */
    private int m_authType = AuthNone;
    private final Handler m_mainHandler;

    public Authenticator() {

        Looper.getMainLooper();

        // Bound to the main looper, so Runnables posted from any thread touch the WebView on the
        // UI thread.
        m_mainHandler =  new Handler(Looper.getMainLooper());
        init();
    }

    /**
     * uninit also runs in deauthorize, so a deauthorized instance reaches it a second time here.
     */
    @Override
    protected void finalize() {
        uninit();
    }

    private native boolean init();

    private native boolean uninit();

    public interface Complete {
        public void complete(boolean success);
    }

    /**
     * An already authorized caller gets complete(true) synchronously on its own thread. Otherwise
     * the flag is set before the native call, and the handler is wrapped so the flag is cleared
     * and m_isAuthorized updated before forwarding. A false return means no attempt started, so
     * the flag is reset and an exception thrown.
     */
    public void tryFastSignIn(final Complete handler) throws Exception {

        if (isAuthorized()) {
            if (handler != null)
                handler.complete(true);
        } else {

            if (m_loggingIn) {
                throw new Exception("Login-in progress");
            } else {
                m_loggingIn = true;
                if (!tryFastLogin(new Complete() {
                    @Override
                    public void complete(boolean success) {
                        m_loggingIn = false;
                        m_isAuthorized = success;
                        if (handler != null) {
                            handler.complete(success);
                        }
                    }
                })) {
                    m_loggingIn = false;
                    throw new Exception("Internal error");
                }
            }
        }
    }

    private native boolean tryFastLogin(Complete handler);

    /**
     * With a null view or address and a null handler this returns silently; with a handler it
     * throws instead.
     */
    public void authorize(WebView webView, String emailAddress, Complete handler) throws Exception {

        if (isAuthorized()) {
            if (handler != null) {
                handler.complete(true);
            }
        } else {
            if (m_loggingIn) {
                throw new Exception("Login-in progress");
            } else if (webView != null && emailAddress != null) {
                m_webView = webView;
                m_handler = handler;
                m_loggingIn = true;
                m_email = emailAddress;
                m_authType = AuthWithWebView;
                // JavaScript and DOM storage are on for the sign-in page, file access is off, and
                // LOAD_NO_CACHE makes every load skip the cache.
                WebSettings webSettings = m_webView.getSettings();
                webSettings.setSupportZoom(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowFileAccess(false);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                // The email address becomes the client's m_clientId, which is what the client
                // later sends to login together with the token.
                m_webView.setWebViewClient(new AuthenticatorWebViewClient(this, emailAddress));
                verifyUserName(emailAddress);
            } else if (handler != null)
                throw new Exception("Invalid parameters");
        }
    }

    /**
     * Same guards as the web-view variant; the token is stored so that
     * onEmailVerificationSuccessful can call login with it once verification succeeds.
     */
    public void authorize(String token, String emailAddress, Complete handler) throws Exception {

        if (isAuthorized()) {
            if (handler != null) {
                handler.complete(true);
            }
        } else {
            if (m_loggingIn) {
                throw new Exception("Login-in progress");
            } else if (token != null && emailAddress != null) {
                m_handler = handler;
                m_loggingIn = true;
                m_authType = AuthWithToken;
                m_token = token;
                m_email = emailAddress;
                verifyUserName(emailAddress);
            } else if (handler != null)
                throw new Exception("Invalid parameters");
        }
    }

    /**
     * Differs from the token variant only in m_authType, which selects loginWithRefreshToken after
     * verification.
     */
    public void authorizeWithRefreshToken(String token, String emailAddress, Complete handler) throws Exception {

        if (isAuthorized()) {
            if (handler != null) {
                handler.complete(true);
            }
        } else {
            if (m_loggingIn) {
                throw new Exception("Login-in progress");
            } else if (token != null && emailAddress != null) {
                m_handler = handler;
                m_loggingIn = true;
                m_authType = AuthWithRefreshToken;
                m_token = token;
                m_email = emailAddress;
                verifyUserName(emailAddress);
            } else if (handler != null)
                throw new Exception("Invalid parameters");
        }
    }


    private native boolean login(String token, String emailAddress);

    private native boolean loginWithRefreshToken(String token, String emailAddress);

    private native boolean verifyUserName(String username);

    private native boolean logout();

    /**
     * Either source counts, so the authorize methods short-circuit whenever a native session
     * already exists.
     */
    public boolean isAuthorized() {
        return m_isAuthorized || isLoggedIn();
    }

    public boolean isLoggingIn() {
        return m_loggingIn;
    }

    private native boolean isLoggedIn();

    /**
     * The handler gets logout's result synchronously on the caller's thread, before native uninit
     * and before the web view is detached.
     */
    public void deauthorize(Complete handler) {

        boolean success = logout();

        m_isAuthorized = false;

        if (handler != null) {
            handler.complete(success);
        }

        uninit();

        cleanUp();
    }

    private void cleanUp() {
        // The view is copied to a final local before the field is cleared, so the posted Runnable
        // still reaches it on the UI thread.
        final WebView web_view = m_webView;
        if (web_view != null) {
            m_webView = null;
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    web_view.setWebViewClient(null);
                }
            });
        }
    }

    private void onSignInSuccess() {

        m_isAuthorized = true;
        m_loggingIn = false;

        if (m_handler != null) {
            m_handler.complete(true);
            m_handler = null;
        }
    }

    private void onSignInFailed(String reason) {

        m_isAuthorized = false;
        m_loggingIn = false;

        if (m_handler != null) {
            m_handler.complete(false);
            m_handler = null;
        }
    }

    /**
     * Called after the address is verified. Web-view mode loads the supplied value as a URL in the
     * view on the UI thread; the token modes call the matching native login with the stored token
     * and email. m_loggingIn stays set because sign-in is not yet finished.
     */
    private void onEmailVerificationSuccessful(final String auth) {
        SparkLogging.d(TAG, "onEmailVerificationSuccessful: " + auth);
        switch(m_authType) {
            case AuthWithWebView: {
                if (m_webView != null && m_webView.getContext() != null) {
                    m_mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_webView.setVisibility(View.VISIBLE);
                            m_webView.loadUrl(auth);
                        }
                    });
                }
                break;
            }
            case AuthWithToken: {
                login(m_token, m_email);
                break;
            }
            case AuthWithRefreshToken: {
                loginWithRefreshToken(m_token, m_email);
                break;
            }
            default:
                SparkLogging.d(TAG, "Invalid authentication type");
        }
    }

    /**
     * Ends the attempt as failed, fires the stored callback with false and hides any attached web
     * view on the UI thread.
     */
    private void onEmailVerificationFailed(String reason) {
        SparkLogging.d(TAG, "onEmailVerificationFailed: " + reason);
        m_isAuthorized = false;
        m_loggingIn = false;

        if (m_handler != null) {
            m_handler.complete(false);
            m_handler = null;
        }
        if (m_webView != null && m_webView.getContext() != null) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_webView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Non-static inner class, so it uses the outer m_mainHandler directly while holding its
     * Authenticator only through a WeakReference.
     */
    private class AuthenticatorWebViewClient extends WebViewClient {
        private final WeakReference<Authenticator> m_authenticator;
        private final String m_clientId;

        public AuthenticatorWebViewClient(Authenticator authenticator, String clientId) {
            m_authenticator = new WeakReference<>(authenticator);
            m_clientId = clientId;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            SparkLogging.d("JS", "onPageFinished: " + url);
            final String value = view.getTitle();
            String[] items = value.split("_");
            // A page counts as the token page when it is the view's current URL and the title text
            // before the first underscore is exactly 64 characters. For example, 64 characters, an
            // underscore and a suffix qualify, and the whole title, suffix included, goes to
            // login.
            if(view.getUrl().equals(url) && items.length > 0 && items[0].length() == 64) {

                m_mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });

                // If the Authenticator has been collected, the page is still hidden but no login
                // happens.
                Authenticator authenticator = m_authenticator.get();
                if (authenticator != null) {
                    authenticator.login(value, m_clientId);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only logs; the attempt stays in progress and no callback fires.
            SparkLogging.d("JS", "onReceivedError: error=" + error.getDescription() + ", code=" + error.getErrorCode());
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        private void loginFailed(final WebView view, String reason) {
            Authenticator authenticator = m_authenticator.get();
            if (authenticator != null) {
                authenticator.onSignInFailed(reason);
            }
            if (view != null) {
                m_mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
