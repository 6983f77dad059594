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

/**
 * The web sign-in page (SSO identity provider, Webex activation portal) in a WebView. When the page redirects to
 * the callback scheme ("extra_login_scheme", e.g. irissso://authCallback), the callback goes to the app as a
 * VIEW intent and the page closes.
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
        startActivity(callback);
        finish();
        return true;
    }
}
