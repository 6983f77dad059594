/*
 * Shows one configured link inside a full-screen dialog with a WebView, a toolbar title, a reload
 * action and a close button. The link must be set with setLink before onCreate. When the view is
 * created, bindViews either reuses a WebView cached for a keep-loaded link or configures a new one
 * and hands the link to HomeScreenActivity.fetchContactDetails. URLs that arrive through
 * setUrlAndLoad or onSecondary go through an Observable token fetch, and the HTML it emits is
 * loaded into the WebView. The WebViewClient callbacks share loadFailed, lastStartedUrl,
 * tokenRetried and fallbackLink to decide three things: whether to show an error page, whether to
 * retry once with a mandatory token, and whether to keep or drop the cached WebView.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.callbacks.TextCallback;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.util.AppUtils;

import java.net.HttpURLConnection;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class WebLinkDialogFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        TextCallback, DialogDismissListener {
    public static final String TAG = "bh";
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private ImageView actionButton;
    private DialogDismissListener dismissListener;
    private String title;
    /**
     * setLink must supply link before onCreate, or the dialog dismisses itself. fallbackLink holds
     * a clone of link whose URL has OptionalBWToken replaced by BWToken. It is non-null only after
     * an auth retry, until the action button clears it.
     */
    private LinkBean.Link link, fallbackLink;
    /**
     * lastStartedUrl holds the URL from the latest onPageStarted. Error callbacks compare against
     * it, ignoring case, to tell a main-page failure from a sub-resource failure.
     */
    private String lastStartedUrl;
    private String currentUrl;
    /**
     * Any error callback sets loadFailed, and onPageStarted clears it for real URLs.
     * onPageFinished reads it to decide between caching and evicting a keep-loaded WebView.
     */
    private boolean loadFailed;
    private View rootView;
    /**
     * tokenRetried limits the token swap to one attempt per page start, because onPageStarted
     * resets it.
     */
    private boolean tokenRetried;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a link there is nothing to show, so the dialog is dismissed and the title, style
        // and analytics setup are skipped.
        if (link == null) {
            dismiss();
            return;
        }
        title = link.getTitle();
        // setStyle only takes effect before the dialog is created, so it has to run here in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        Analytics.getInstance().trackScreen("Web Link");
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_link_veiw, null, false);
        // Registering this fragment as the dialog's dismiss listener routes dismissal through
        // onDismiss, which forwards it to dismissListener.
        getDialog().setOnDismissListener(this);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first because it installs a cached WebView or starts initialization,
        // and webView is set from there on.
        bindViews(view);
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
        setupSlidingLayer();
    }

    public void bindViews(View view) {
        titleView = view.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        actionButton = view.findViewById(R.id.toolbar_action_btn);
        AppUtils.tintImage(actionButton, R.color.ControlBackground);
        actionButton.setOnClickListener(this);
        ImageView closeView = view.findViewById(R.id.toolbar_close);
        AppUtils.tintImage(closeView, R.color.PrimaryText);
        closeView.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progressBar);

        webView = view.findViewById(R.id.webview);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press steps back a single page. Returning
                // false lets the framework handle Back when there is no history.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    return consumeBackPress();
                return false;
            }
        });
        if (link == null) {
            return;
        }
        // The action button, which reloads, is shown only for keep-loaded links, since only those
        // are served from the cache.
        if (link.isKeepLoaded()) {
            actionButton.setVisibility(View.VISIBLE);
            // AppUtils keeps WebViews keyed by the link URL. A hit means a page loaded earlier can
            // be shown again without fetching it.
            WebView cachedWebView = AppUtils.getCachedWebView(link.getUrl());
            if (cachedWebView != null) {
                Logger2.logDebug(TAG, "Load view from cache");
                // A View can have only one parent, so the cached WebView is detached from its
                // previous container before being added to this layout's container.
                ViewGroup webviewParent = (ViewGroup) webView.getParent();
                ((ViewGroup) cachedWebView.getParent()).removeView(cachedWebView);
                webviewParent.addView(cachedWebView);
                webView = cachedWebView;
                // The clients are reinstalled so the cached WebView's callbacks read this
                // fragment's fields and views, not those of the fragment that cached it.
                toggleSlidingLayer();
                if (link.isUsePageTitle() && !TextUtils.isEmpty(webView.getTitle()))
                    titleView.setText(webView.getTitle());
                return;
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
        // Reached when the link is not keep-loaded or nothing is cached yet, so the WebView is set
        // up and loaded from scratch.
        onParticipantsCleared();
    }

    /**
     * Returns true only when the WebView had history to go back through, after stepping back once.
     */
    public boolean consumeBackPress() {
        if (webView != null && webView.canGoBack()) {
            Logger2.logDebug(TAG, "WebView back handle");
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Configures the WebView and starts a load. It runs on first show and again when the toolbar
     * action button is pressed.
     */
    private void onParticipantsCleared() {
        Logger2.logDebug(TAG, "initialize WebView");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // With multiple-window support on, window.open and target=_blank links reach
        // onCreateWindow instead of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        // LOAD_NO_CACHE is chosen only when the landing page refresh policy asks for refreshes, as
        // decided by shouldRefreshOnForeground.
        webView.getSettings().setCacheMode(shouldRefreshOnForeground() ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        toggleSlidingLayer();
        // With no network, the error page is shown at once. Otherwise the link is handed to
        // HomeScreenActivity.fetchContactDetails, and this method loads no URL itself.
        if (!ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext())) {
            Logger2.logDebug(TAG, "no internet connection");
            showErrorPage(String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), title));
        } else {
            ((HomeScreenActivity) getActivity()).fetchContactDetails(link, false, true);
        }
    }

    /**
     * Installs the chrome client and the view client. Their callbacks read and write the
     * fragment's shared load-state fields, so they are reinstalled whenever a WebView is adopted.
     */
    private void toggleSlidingLayer() {

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger2.logDebug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() + "\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The URL comes from the last hit test, that is, the link under the touch. A
                // window opened without such a link can give null, which is ignored.
                String url = view.getHitTestResult().getExtra();
                if (url == null) {
                    return false;
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AppUtils.startActivitySafely(intent);

                // Returning false tells WebView that no new window was created, so the current
                // page stays while the URL goes out in an ACTION_VIEW intent.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.logDebug(TAG, "OverrideUrlLoading, URL : " + maskTokens(url));

                // If shouldOpenExternally returns true, the WebView does not load the URL.
                // Otherwise the default handling lets it load in place.
                if (shouldOpenExternally(url, webView)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This request-based overload is used from Lollipop on. A null request or URL
                // falls through to the default handling.
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    Logger2.logDebug(TAG, "LP OverrideUrlLoading, URL : " + maskTokens(url));
                    if (shouldOpenExternally(url, webView)) return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.logDebug(TAG, "onPageFinished, URL : " + maskTokens(url));
                // A successful load updates the title if the link asks for it, and stores the
                // WebView under the link URL for keep-loaded links.
                if (!loadFailed) {
                    if (link.isUsePageTitle() && !TextUtils.isEmpty(view.getTitle()))
                        titleView.setText(view.getTitle());
                    if (link.isKeepLoaded()) {
                        Logger2.logDebug(TAG, "Persistent view is enabled and updated the cache with webview");
                        AppUtils.cacheWebView(webView, link.getUrl());
                    }
                } else {
                    // After a failure the cache entry is cleared by passing null, so the next
                    // opening builds a fresh WebView instead of showing the failed page.
                    if (link.isKeepLoaded()) {
                        Logger2.logDebug(TAG, "Persistent view removed form cache");
                        AppUtils.cacheWebView(null, link.getUrl());
                    }
                }
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.logDebug(TAG, "onPageStarted : " + maskTokens(url));
                // Each page start allows one more token retry and becomes the reference URL for
                // matching errors to the main page.
                tokenRetried = false;
                lastStartedUrl = url;
                // Empty and about:blank starts do not clear loadFailed, so a blank load does not
                // erase a failure recorded just before it.
                if (!(TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank"))) {
                    loadFailed = false;
                }
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The failure is recorded before deferring to the default handler, so
                // onPageFinished evicts the page from the keep-loaded cache.
                loadFailed = true;
                Logger2.logDebug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger2.logDebug(TAG, "onReceivedHttpAuthRequest");
                loadFailed = true;
                // If handleAuthFailure returns true, a retry with a mandatory token is underway or
                // was already tried, and no error page is shown.
                if (!handleAuthFailure(view.getUrl())) {
                    String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                    showErrorPage(errorMessage);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.logDebug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger2.logDebug(TAG, "onReceivedError");
                Logger2.logDebug(TAG, "Error Code: " + errorCode + " Description: " + description);
                loadFailed = true;
                String url = view.getUrl();
                // Only an error on the URL that last started replaces the page. Errors on other
                // URLs go to the default handling, but loadFailed stays set.
                if (url != null && url.equalsIgnoreCase(lastStartedUrl)) {

                    // Only authentication and connection failures show a message. Any other code
                    // leaves the page as it is, with loadFailed still true.
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION: {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                            showErrorPage(errorMessage);
                        }
                        break;
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT: {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
                            showErrorPage(errorMessage);
                        }
                        break;
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.logDebug(TAG, "onReceivedHttpError");
                if (errorResponse != null)
                    Logger2.logDebug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                loadFailed = true;
                // The request's URL is preferred. The WebView's current URL is used only when the
                // request carries none.
                Uri requestUrl = request.getUrl();
                String failingUrl;
                if (requestUrl != null) {
                    failingUrl = requestUrl.toString();
                } else {
                    failingUrl = view.getUrl();
                }
                // A missing response counts as code 0, so it takes the non-401 branch.
                int errorCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                // On a 401, a link whose URL contains OptionalBWToken gets one retry through
                // handleAuthFailure before any error page is shown.
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (!handleAuthFailure(failingUrl)) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    }
                } else {
                    if (failingUrl != null && failingUrl.equalsIgnoreCase(lastStartedUrl)) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
                        showErrorPage(errorMessage);
                    } else {
                        // A failing sub-resource, such as an image, is not counted as a page
                        // failure, so loadFailed is cleared and the page can still be cached.
                        loadFailed = false;
                        super.onReceivedHttpError(view, request, errorResponse);
                    }
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.logDebug(TAG, "onReceivedError M");
                if (error != null)
                    Logger2.logDebug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                loadFailed = true;
                String url = view.getUrl();
                // A null error counts as code 0, which matches no case, so the page stays while
                // loadFailed is set.
                int errorCode = error != null ? error.getErrorCode() : 0;
                if (url != null && url.equalsIgnoreCase(lastStartedUrl)) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION: {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                            showErrorPage(errorMessage);
                        }
                        break;
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT: {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
                            showErrorPage(errorMessage);
                        }
                        break;
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            // Retries the link once with the optional token made mandatory
            private boolean handleAuthFailure(String failingUrl) {
                Logger2.logDebug(TAG, "handelAuthFailure");
                // Returning true suppresses the error page, because a retry was already made for
                // this page start.
                if (tokenRetried) {
                    return true;
                }
                // Once a fallback link exists, a failure with no URL or on the main page is final,
                // and the caller shows the error page.
                if (fallbackLink != null && (TextUtils.isEmpty(failingUrl) || failingUrl.equalsIgnoreCase(lastStartedUrl))) {
                    return false;
                }
                String url = link.getUrl();
                // For example, a URL ending in ?OptionalBWToken=abc becomes ?BWToken=abc.
                // replaceAll swaps every occurrence.
                if (url != null && url.contains("OptionalBWToken")) {
                    try {
                        tokenRetried = true;
                        if (url.contains("OptionalBWToken")) {
                            url = url.replaceAll("OptionalBWToken", "BWToken");
                        }
                        Logger2.logDebug(TAG, "optionalBWToken replaced on error " + url.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)(.*?)(.&|$)", "******&"));
                        // Cloning leaves link unchanged, so the action button can still reload the
                        // original URL. If the clone fails, the method returns false and the error
                        // page is shown.
                        fallbackLink = (LinkBean.Link) link.clone();
                        fallbackLink.setUrl(url);
                        ((HomeScreenActivity) getActivity()).fetchContactDetails(fallbackLink, false, true);
                        return true;
                    } catch (CloneNotSupportedException e) {
                        Logger2.logException(TAG, "Error while clone link object", e);
                        return false;
                    }
                }
                return false;
            }
        });
    }

    // Non-network URLs go to the activity's own scheme handler or to the system
    private boolean shouldOpenExternally(String url, WebView webView) {
        // For example, mailto:a@b has the scheme mailto and is not a network URL, so an
        // ACTION_VIEW intent is started and true is returned. An https URL returns false and the
        // WebView loads it.
        boolean loadExternally = false;
        if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)) {
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            // A URL whose scheme matches the app's own scheme resource goes to
            // HomeScreenActivity.handleDeepLink first. If that declines, the generic intent is
            // used.
            if (AppUtils.getAppContext().getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme)) {
                if (getActivity() != null && getActivity() instanceof HomeScreenActivity && ((HomeScreenActivity) getActivity()).handleDeepLink(uri, webView)) {
                    return true;
                }
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context
            // once the fragment has no activity.
            if (getActivity() == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            AppUtils.startActivitySafely(intent);
            loadExternally = true;
        }
        return loadExternally;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    /**
     * Loads directly without the token fetch that setUrlAndLoad goes through. webView must already
     * be bound.
     */
    public void loadUrl(String url) {
        this.currentUrl = url;
        webView.loadUrl(url);
    }

    public void setUrlAndLoad(String url) {
        currentUrl = url;
        loadWithCallSettings(url);
    }

    /**
     * The message is HTML-escaped, so for example "A & B" is inserted as "A &amp; B" and markup in
     * a message shows as plain text.
     */
    public void showErrorPage(String errorMessage) {
        Logger2.logDebug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        String str = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n\n<head>\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>"
                + (errorMessage != null ? TextUtils.htmlEncode(errorMessage) : null) + "</p></div>";
        // With a null base URL and null MIME type, the markup loads as text/html and has no origin
        // of its own.
        webView.loadDataWithBaseURL(null, str, null, "utf-8", null);
    }

    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setDismissListener(DialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told first, then the default dismissal runs.
        if (dismissListener != null)
            dismissListener.onDialogDismiss();
        super.onDismiss(dialog);
    }

    public void dismissOrUpdateLanding() {

    }

    public void shouldUpdateLandingPage() {

    }

    public void setupSlidingLayer() {

    }

    @Override
    public void onClick(View view) {
        // The action button, visible only for keep-loaded links, reloads from scratch. The close
        // button asks the activity to remove this dialog.
        switch (view.getId()) {
            case R.id.toolbar_action_btn:
                // Clearing fallbackLink lets handleAuthFailure try the token swap again on the
                // fresh load.
                fallbackLink = null;
                onParticipantsCleared();
                break;
            case R.id.toolbar_close:
                ((HomeScreenActivity) getActivity()).dismissWebLinkFragment();
                break;
        }
    }

    @Override
    public void onDialogDismiss() {
        Logger2.logDebug(TAG, "on dialog dismiss");
    }

    /**
     * Returns true only when the landing page refresh policy equals appForeground or pageFocus,
     * ignoring case. A missing config, deployment model, landing link or policy gives false.
     */
    private boolean shouldRefreshOnForeground() {
        boolean shouldRefresh = false;

        ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        if (configDetails != null && configDetails.getDeploymentModel() != null) {
            LinkBean.Link landingPageLink = configDetails.getDeploymentModel().getLandingPageLink();
            if (landingPageLink != null) {
                if (TextUtils.isEmpty(landingPageLink.getLandingPageRefreshPolicy())) {
                    return false;

                }
                // For example, a policy of "PAGEFOCUS" gives true, while any other non-empty value
                // falls through and returns false.
                if (landingPageLink.getLandingPageRefreshPolicy().equalsIgnoreCase("appForeground") || landingPageLink.getLandingPageRefreshPolicy().equalsIgnoreCase("pageFocus"))
                    return true;
            }
        }
        return shouldRefresh;
    }

    public String maskTokens(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&|$)", "******&");
        }
        // Both null and empty input return an empty string, so the log calls never see null.
        return "";
    }

    /**
     * Gets a Observable from AppUtils.fetchHubLoginToken. A null result is only logged, and the
     * progress bar is left as it was.
     */
    private void loadWithCallSettings(String url) {
        Observable<String> callSettingsObservable = AppUtils.fetchHubLoginToken(this, getActivity(), link, webView, url);
        if (callSettingsObservable == null) {
            Logger2.logError(TAG, "CallSetting Observable is Null");
            return;
        } else {
            setProgressVisibility(View.VISIBLE);
        }
        // The fetch runs on the background looper, and results are delivered on the main thread,
        // where the WebView must be used.
        callSettingsObservable = callSettingsObservable.subscribeOn(AndroidSchedulers.from(AppUtils.getBackgroundLooper()));
        callSettingsObservable = callSettingsObservable.observeOn(AndroidSchedulers.mainThread());

        // Each emitted string is loaded as HTML content rather than fetched as a URL. An error
        // replaces the page with the throwable's message.
        callSettingsObservable.subscribe(loadUrl -> {
            loadDataOnUi(url, loadUrl);
        }, throwable -> {
            showLoadErrorOnUi(throwable);
        });
    }

    private void loadDataOnUi(String url, String loadUrl) throws Exception {
        // The throws clause matches the io.reactivex Consumer signature these methods are
        // referenced from.
        runOnUiThreadSafely(() -> loadHtmlData(url, loadUrl));
    }

    private void loadHtmlData(String url, String loadUrl) {
        // url serves as both the base and the history URL, so relative links in the HTML resolve
        // against it and back navigation reports it.
        webView.loadDataWithBaseURL(url, loadUrl, "text/html", "UTF-8", url);
    }

    private void showLoadErrorOnUi(Throwable throwable) throws Exception {
        runOnUiThreadSafely(() -> handleLoadError(throwable));
    }

    /**
     * Hides the progress bar that loadWithCallSettings showed, then shows the throwable's message
     * as the page.
     */
    private void handleLoadError(@NonNull Throwable throwable) {
        Logger2.logException(TAG, throwable.getMessage(), throwable);
        setProgressVisibility(View.GONE);
        showErrorPage(throwable.getMessage());
    }

    @Override
    public void onPrimary(String message) {
        // A message delivered through TextCallback ends the loading and is shown as an error page.
        setProgressVisibility(View.GONE);
        showErrorPage(message);
    }

    @Override
    public void onSecondary(String url) {
        // A URL delivered through TextCallback goes through the token fetch, like setUrlAndLoad
        // but without updating currentUrl.
        loadWithCallSettings(url);
    }
}
