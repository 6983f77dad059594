/*
 * Shows a remote hub page in a WebView, in one of two modes taken from the fragment arguments: a
 * settings page that starts loading as soon as the view exists, or a contextual page that is
 * handed message data through window.postMessage. In contextual mode a WebView cached in
 * HubManager under the buddy id is moved into this layout when one exists; otherwise a fresh view
 * is configured and waits for loadContextualView. The client callbacks drive the progress bar and
 * refresh or clear that cache. They also turn the first authentication failure on the current URL
 * into one token request through requestHubService. When that request succeeds, the active mode's
 * page reloads; when it fails, an inline error page is shown. currentUrl, authRetryCount,
 * contextualLoaded and messageData are the state shared between the loaders and the callbacks.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.datamodel.SessionToken;
import org.belrito.iris.util.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class HubFragment extends BaseFragment {

    public static final String TAG = "bc";

    private ProgressBar progressBar;
    private WebView webView;

    // 15: settings page, 31: contextual page
    private int mode;

    private String buddyId;

    /**
     * JavaScript expression passed to window.postMessage, kept here so onPageFinished and the
     * token-reload path can post it again; only loadContextualView assigns it.
     */
    private String messageData;
    /**
     * Full URL of the last hub load, metrics query included; error callbacks compare the failing
     * URL against it, ignoring case, so errors from any other page go to default handling.
     */
    private String currentUrl;
    /**
     * Caps automatic re-authentication at one attempt: only a non-reload load resets it to 0, so
     * if the reload after a new token fails auth again, the error page is shown instead of another
     * request.
     */
    private AtomicInteger authRetryCount = new AtomicInteger(0);
    /**
     * Becomes true once the contextual page has finished loading or a cached view has been
     * adopted; after that, loadContextualView only posts new data and does not reload.
     */
    private boolean contextualLoaded;

    private View rootView;

    /**
     * Set in onPageStarted and read in onPageFinished to log how long the page took to load.
     */
    private long pageStartTime = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must return a bundle here; a missing "mode" reads as 0, which matches
        // neither mode, so initViews then configures and loads nothing.
        Bundle args = getArguments();
        mode = args.getInt("mode");
        buddyId = args.getString("buddyId");

        if (mode == 15) {
            // The options menu is enabled only in settings mode, and only when the isTablet
            // resource is false.
            setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and not attached; the fragment framework attaches the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub,null,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first: it assigns webView and progressBar, which every later call and
        // callback uses, and in settings mode it already starts the load.
        initViews(view);
        setupToolbar();
        setupMenu();
        setupContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupToolbar() {
        //Do nothing
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment conversationDialog, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        //Do nothing
    }

    @Override
    protected void showNavigation(boolean displayMenu, int numUnreadMessages, View.OnClickListener menuClick) {
        //Do nothing
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    public void setupMenu() {
        //Do nothing
    }

    public void setupContent() {

    }

    /**
     * Shared by every WebView this fragment shows, including an adopted cached one, so these
     * callbacks always update this fragment's state.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, final String url) {
            Logger2.logDebug(TAG, "onPageFinished, URL : " + stripQuery(url));

            long pageCompletedTime = System.currentTimeMillis();
            // The difference is logged as seconds and milliseconds, so a 2345 ms load is written
            // as 2.345.
            long frameTime = pageCompletedTime - pageStartTime;

            // Record the end of the page loading
            pageStartTime = pageCompletedTime;

            Logger2.logDebug(TAG,
                    "Hub::Log Progress bar Total time " + frameTime / 1000 + "."
                            + frameTime % 1000);
            // Only a real page gets the message posted and is cached for the buddy; an empty or
            // about:blank URL clears the cache so a later contextual fragment won't adopt a blank
            // view.
            if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank")) {

                //postMessage needs host scheme to pick the content
                final String postUrl = "javascript:window.postMessage(" + messageData + ",'" + url + "')";
                // A javascript: URL runs the script inside the loaded page rather than navigating
                // away; setting contextualLoaded afterwards makes later loadContextualView calls
                // post only.
                webView.loadUrl(postUrl);
                contextualLoaded = true;

                Logger2.logDebug(TAG,
                        "Hub::log Webview cache is enabled and updated the cache with webview");
                // Caching under buddyId lets a later contextual fragment for the same buddy reuse
                // this loaded view in initViews instead of reloading it.
                HubManager.getInstance().cacheWebView(webView, buddyId);
            } else {
                HubManager.getInstance().cacheWebView(null, buddyId);
            }

            setProgressVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            Logger2.logDebug(TAG, "onPageStarted : " + stripQuery(url));
            pageStartTime = System.currentTimeMillis();
            setProgressVisibility(View.VISIBLE);
            // A blank or empty start clears the buddy's cache entry and hides the spinner at once,
            // since no hub page will follow.
            if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank")) {
                HubManager.getInstance().cacheWebView(null, buddyId);
                setProgressVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            Logger2.logDebug(TAG, "onReceivedSslError");
            // Default handling by the platform cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            Logger2.logDebug(TAG, "onReceivedHttpAuthRequest");
            String loadingUrl = view.getUrl();
            // The first challenge while the view is on currentUrl fetches a new token instead of
            // asking for credentials; a second challenge, or one for another page, goes to default
            // handling, which cancels the request.
            if (authRetryCount.get() == 0 && loadingUrl != null && loadingUrl.equalsIgnoreCase(currentUrl)) {
                authRetryCount.incrementAndGet();
                requestHubService();
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm,
                                           @Nullable String account, String args) {
            Logger2.logDebug(TAG, "onReceivedLoginRequest");
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Older callback signature; the URL check makes errors from any page other than the
            // hub page fall through to the default.
            String loadingUrl = view.getUrl();
            if (loadingUrl == null
                    || !loadingUrl.equalsIgnoreCase(currentUrl)) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
            }

            // Auth codes get one token retry and then an error page; network codes show the
            // unreachable message straight away; any other code changes nothing on screen.
            switch (errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    if (authRetryCount.get() == 0) {
                        authRetryCount.incrementAndGet();
                        requestHubService();
                    } else {
                        String errMsg = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                AppUtils.getAppContext().getString(R.string.UC_One_Hub));
                        loadErrorView(errMsg);
                    }
                    break;
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_TIMEOUT:
                    String errMsg = String.format(getString(R.string.hub_not_reachable_error),
                            AppUtils.getAppContext().getString(R.string.UC_One_Hub));
                    loadErrorView(errMsg);
                    break;
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request, WebResourceResponse errorResponse) {
            // The request URL is used first, so a failing subresource whose URL differs from
            // currentUrl is ignored; the view's URL is only a fallback when the request has no
            // URI.
            String url = null;
            int errorCode = 0;
            android.net.Uri uri = request.getUrl();
            if (uri != null) {
                url = uri.toString();
            } else {
                url = view.getUrl();
            }
            if (errorResponse != null) {
                errorCode = errorResponse.getStatusCode();
            } else {
                errorCode = 0;
            }
            if (url == null
                    || !url.equalsIgnoreCase(currentUrl)) {
                super.onReceivedHttpError(view, request, errorResponse);
                return;
            }
            // Only 401 and 403 on the hub page are handled, with the same one-retry rule as the
            // auth error codes; every other status is ignored.
            switch (errorCode) {
                // unauthorized / forbidden
                case 401:
                case 403: {
                    if (authRetryCount.get() == 0) {
                        authRetryCount.incrementAndGet();
                        requestHubService();
                    } else {
                        String errMsg = String.format(AppUtils.getAppContext()
                                .getString(R.string.hub_authentication_failed),
                                AppUtils.getAppContext().getString(R.string.UC_One_Hub));
                        loadErrorView(errMsg);
                    }
                    break;
                }
            }
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Newer callback signature; a null error leaves the code at 0, which matches no case,
            // so nothing happens.
            String loadingUrl = view.getUrl();
            int errorCode = 0;
            if (error != null) {
                errorCode = error.getErrorCode();
            }

            if (loadingUrl == null
                    || !loadingUrl.equalsIgnoreCase(currentUrl)) {
                super.onReceivedError(view, request, error);
                return;
            }
            switch (errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    if (authRetryCount.get() == 0) {
                        authRetryCount.incrementAndGet();
                        requestHubService();
                    } else {
                        String errMsg = String.format(AppUtils.getAppContext()
                                .getString(R.string.hub_authentication_failed),
                                AppUtils.getAppContext().getString(R.string.UC_One_Hub));
                        loadErrorView(errMsg);
                    }
                    break;
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_TIMEOUT:
                    String errMsg = String.format(AppUtils.getAppContext()
                            .getString(R.string.hub_not_reachable_error),
                            AppUtils.getAppContext().getString(R.string.UC_One_Hub));
                    loadErrorView(errMsg);
                    break;
            }
        }
    };

    /**
     * Returns true when it has started a token request, which tells the caller to skip its load;
     * the token callback later calls the loader again with isReload true. Reloads skip the check
     * because they follow a token that was just received. Example: isForReload false and
     * getToken(true) is null, so a request starts, the spinner shows, and true is returned.
     */
    public boolean refreshTokenIfExpired(boolean isForReload) {
        if (!isForReload)
            if (HubManager.getInstance().getToken(true) == null
                    || HubManager.getInstance().isTokenExpired()) {
                Logger2.logDebug(TAG,
                        "Hub::log Getting the new hub token either existing token might have expired or empty token");
                requestHubService();
                setProgressVisibility(View.VISIBLE);
                return true;
            }
        return false;
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger2.logDebug(TAG, "Hub::log Webview->Console" + " sourceId:"
                    + consoleMessage.sourceId() + "\n"
                    + "msg:" + consoleMessage.message() + "\n line:"
                    + consoleMessage.lineNumber());

            // Any console error clears the buddy's cached view, so the next contextual fragment
            // loads the page afresh rather than reusing one that may be broken.
            if (consoleMessage.messageLevel() != null && consoleMessage.messageLevel().equals(
                    ConsoleMessage.MessageLevel.ERROR)) {
                HubManager.getInstance().cacheWebView(null, buddyId);
            }
            // Returning true marks the message as handled, so it is only logged here.
            return true;
        }

        // Pop-ups get a detached WebView that is never added to a layout; its client sends every
        // navigation to an ACTION_VIEW intent, so the new window opens outside the app.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(AppUtils.getAppContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        WebResourceRequest request) {
                    // API 21+ overload; returning true keeps the hidden view from loading the URL
                    // itself.
                    android.net.Uri uri = request.getUrl();
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                    urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    AppUtils.startActivitySafely(urlIntent);
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        String url) {
                    // Overload used before API 21, which passes the URL as a string that must be
                    // parsed into a Uri for the intent.
                    Uri uri = Uri.parse(url);
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                    urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    AppUtils.startActivitySafely(urlIntent);
                    return true;
                }
            });
            // Handing the new view back through the transport and sending the message completes
            // window creation; returning true tells WebView a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    };

    public void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webview);

        if (mode == 31) {
            // Contextual mode reuses a cached, already loaded page for this buddy when there is
            // one, which avoids loading it again.
            WebView thisWebView = HubManager.getInstance().getCachedWebView(buddyId);
            if (thisWebView == null) {
                configureWebView();
            } else {
                // Inject the cached webview into our layout
                ViewGroup newParent = (ViewGroup) webView.getParent();
                // The cached view is still attached to its previous layout; it has to be removed
                // first, because addView throws IllegalStateException for a child that already has
                // a parent.
                ViewGroup oldParent = (ViewGroup) thisWebView.getParent();
                //remove old parent
                oldParent.removeView(thisWebView);
                //make injection
                newParent.addView(thisWebView);

                // From here on webView refers to the adopted view; both clients are set again so
                // its callbacks update this fragment's progress bar and fields and not those of
                // the fragment that created it.
                webView = thisWebView;
                webView.setWebChromeClient(mWebChromeClient);
                webView.setWebViewClient(mWebViewClient);
                // The page is already loaded, so loadContextualView will only post the new message
                // data to it.
                contextualLoaded = true;
            }
        } else if (mode == 15) {
            configureWebView();
            // Settings mode loads right away with isReload false, so the token is checked first;
            // contextual mode waits for loadContextualView to supply message data.
            loadSettingView(false);
        }
    }

    /**
     * Sets up a fresh WebView: file and content access off, JavaScript and DOM storage on, and the
     * app's user agent applied. It also attaches this fragment's two clients.
     */
    private void configureWebView() {

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // deny all forms of file access via WebView
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Multiple windows plus JavaScript-opened windows are what let the page reach
        // onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());

        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(mWebViewClient);
    }

    /**
     * Removes the query string for logging so metrics parameters stay out of the logs; for example
     * "page?a=1" becomes "page", and null is returned unchanged.
     */
    private String stripQuery(String url) {
        if (url == null) {
            return url;
        }
        int iQuery = url.indexOf('?');
        if (iQuery != -1) {
            return url.substring(0, iQuery);
        }
        return url;
    }

    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void loadSettingView(final boolean isReload) {
        // With no hub configuration yet, nothing loads and nothing is logged.
        if (HubManager.getInstance().getHubConfigDetail() == null) {
            return;
        }
        final String url = HubManager.getInstance().getHubConfigDetail().getSettingsUrl();
        // Because of short-circuit evaluation, the token check, which may start a request, runs
        // only when a settings URL exists.
        if (!TextUtils.isEmpty(url) && !refreshTokenIfExpired(isReload)) {
            //Send Metrics
            Analytics.getInstance().logEvent("Hub Settings");
            final String metricString = HubManager.getInstance()
                    .buildMetricsParams(15);
            // Example: settings URL S with metrics string m gives currentUrl "S?m", the value the
            // error callbacks compare against.
            currentUrl = url + "?" + metricString;
            // A fresh load resets the retry budget; a reload after a new token keeps it spent, so
            // a repeated auth failure ends on the error page.
            if (!isReload)
                authRetryCount.set(0);
            Logger2.logDebug(TAG, "Hub::log loadSettingView : " + url + metricString);
            webView.loadUrl(currentUrl);
        } else {
            Logger2.logDebug(TAG,
                    "Not loading setting since URL is Null or Token is expired : "
                            + url);
        }
    }

    public void loadContextualView(final String messageData, final boolean isReload) {
        // Stored before the config check, so the token-reload path posts the newest data even when
        // this call returns early.
        this.messageData = messageData;
        if (HubManager.getInstance().getHubConfigDetail() == null) {
            return;
        }
        String url = HubManager.getInstance().getHubConfigDetail().getContextualGadgetUrl();
        if (!TextUtils.isEmpty(url) && !refreshTokenIfExpired(isReload)) {
            // The first call loads the page, and onPageFinished posts the data once it is ready;
            // later calls post straight into the loaded page.
            if (!contextualLoaded) {
                Logger2.logDebug(TAG, "Hub contextual page not loaded, loading now.");

                //Send Metrics
                Analytics.getInstance().logEvent("Hub Contextual Gadget");
                final String metricString = HubManager.getInstance()
                        .buildMetricsParams(31);
                currentUrl = url + "?" + metricString;
                if (!isReload)
                    authRetryCount.set(0);
                Logger2.logDebug(TAG, "Hub::log loadContextualView :  " + url
                        + metricString);
                webView.loadUrl(currentUrl);
            } else {
                Logger2.logDebug(TAG, "Hub::log contextual page loaded");
                setProgressVisibility(View.GONE);

                final String metricString = HubManager.getInstance().buildMetricsParams(
                        31);
                // currentUrl is rebuilt from fresh metrics and used as the target origin, so error
                // callbacks keep comparing against the newest URL.
                currentUrl = url + "?" + metricString;
                final String postData = "javascript:window.postMessage("
                        + messageData + ",'" + currentUrl + "')";
                webView.loadUrl(postData);
                Logger2.logDebug(TAG, "Hub::log Post Message data to the loaded webPage");
            }
        } else {
            Logger2.logDebug(TAG,
                    "Not loading Contextual page since URL is Null or Token is expired : "
                            + url);
        }
    }

    /**
     * Replaces the page with minimal inline HTML that shows the message. A null base URL makes it
     * load as about:blank, so onPageFinished clears the buddy's cached view and hides the spinner.
     */
    public void loadErrorView(String errorMessage) {
        Logger2.logDebug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");

        String htmlString = "<html xmlns=\"http://www.w3.org/1999/xhtml\">" + "\n"
                + "\n"
                + "<head>"
                + "\n"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>"
                + "\n" + "<style>" + "\n"
                + "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}"
                + "\n" + "</style>" + "\n" + "</head>" + "\n"
                + "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">"
                + "<div><p>" + errorMessage + "</p></div>";
        webView.loadDataWithBaseURL(null, htmlString, null, "utf-8", null);
    }

    /**
     * Asks HubManager for a new hub session token. On success the page for the current mode is
     * reloaded; on failure the error message is shown instead.
     */
    private void requestHubService() {

        Logger2.logDebug(TAG, "Hub::request for hub service");
        HubManager.getInstance().authenticateHubUser(new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onNext(Object token) {
                // The observer is untyped, so each emitted item is cast to SessionToken.
                onTokenReceived((SessionToken) token);
            }

            @Override
            public void onError(Throwable t) {
                final String errorMessage = t.getMessage();
                // UI updates are passed to postToActivity, not run directly inside the observer
                // callback.
                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisibility(View.GONE);
                        loadErrorView(errorMessage);
                    }
                });
                Logger2.logDebug(TAG, "Hub::log Hub token error: " + errorMessage);
            }

            @Override
            public void onComplete() {
            }

            // Reloads with isReload true, which skips the token check and leaves authRetryCount as
            // it is, so the load cannot start yet another token request.
            public void onTokenReceived(SessionToken sessionToken) {
                Logger2.logDebug(TAG, "Hub::log hub token received");
                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        // Only modes 15 and 31 have a loader; any other mode receives the token
                        // and shows nothing.
                        if (mode == 15) {
                            loadSettingView(true);
                        } else if (mode == 31) {
                            loadContextualView(messageData, true);
                        }
                    }
                });
            }
        });
    }
}
