package com.belrito.android.common.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.security.CryptoHelper;

/**
 * The web sign-in page (SSO identity provider, Webex activation portal) in a WebView. When the page redirects to
 * the callback scheme ("extra_login_scheme", e.g. irissso://authCallback), the callback goes to the app as a
 * VIEW intent (the SSO callback as the login's ACTION_SSO_LOGIN) and the page closes.
 */
public class WebViewLoginActivity extends AppCompatActivity {

    private static final String TAG = Logger2.buildUiTag(WebViewLoginActivity.class);

    private String scheme;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheme = getIntent().getStringExtra("extra_login_scheme");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extra_login_url"));
    }

    private boolean handleUrl(Uri url) {
        if (scheme == null || !scheme.equalsIgnoreCase(url.getScheme())) {
            return false;
        }
        Logger2.logDebug(TAG, "login callback received");
        Intent callback = new Intent(Intent.ACTION_VIEW, url);
        callback.setPackage(getPackageName());
        startActivity("irissso".equalsIgnoreCase(scheme) ? ssoLogin(url) : callback);
        finish();
        return true;
    }

    /** The SSO callback (userId, token; the token encrypted for the "initial" key when the IdP got it) as the login's ACTION_SSO_LOGIN. */
    private Intent ssoLogin(Uri url) {
        Intent login = new Intent(this, LoginActivity.class).setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN");
        try {
            String token = url.getQueryParameter("token");
            String[] parts = token.split("\\.");
            boolean encrypted = parts.length == 4 && new String(CryptoHelper.decodeBase64(parts[0]), "UTF-8").contains("enc");
            if (encrypted) {
                token = CryptoHelper.decryptAes(parts[1], parts[2], parts[3]);
            }
            login.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", encrypted);
            login.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO", new SignInUserInfo(url.getQueryParameter("userId"), token, 1));
        } catch (Exception e) {
            Logger2.logException(TAG, "SSO callback unreadable", e);
            login.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED");
        }
        return login;
    }
}
