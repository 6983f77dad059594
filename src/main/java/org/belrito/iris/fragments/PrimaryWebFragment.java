/*
 * Shows the home screen's landing web page in a WebView inside a pull-to-refresh container, with a
 * progress bar and an error panel over it, and writes its title into the activity's shared
 * toolbar. On view creation, setupViews resolves the landing link from setLandingLink, the config,
 * or a stored URL, then either adopts a WebView cached for that URL or runs initWebView, which
 * sets up the WebView and its clients and starts a load. A fresh load either opens a stored
 * parameter URL that already has a cookie, or passes the link to the activity's
 * fetchContactDetails; URLs arrive through loadUrl, and "csw" links go through an Observable that
 * returns HTML. The fields loading, hasLoadError, authRetried, retryCount and currentUrl are
 * shared by the refresh entry points, the error callbacks and the single authentication retry.
 */
package org.belrito.iris.fragments;

import android.annotation.TargetApi;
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
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.voicemanagercloud.app.android.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.TextCallback;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

public class PrimaryWebFragment extends BaseFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, TextCallback {
    public static final String TAG = "aw";
    private View rootView;
    private Toolbar toolbar5;
    private TextView titleView2;
    private TextView subtitleView2;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * Set by every refresh entry point before reloadLink, which fetches only while it is true and
     * then clears it; initWebView only shows the progress bar while it is true, instead of
     * fetching.
     */
    private boolean loading;
    private RelativeLayout errorView;
    private TextView retryButton;
    private String pageTitle;
    /**
     * The last URL passed to loadUrl that differed from the landing link's URL; reloadLink and
     * handleBackPress compare against it.
     */
    private String decodedUrl;
    /**
     * Zero means handleAuthFailure may still start its one retry; reset by the fresh-load path of
     * initWebView and by reloadLink.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    private LinkBean.Link landingLink;

    /**
     * Clone of landingLink carrying the rewritten retry URL; once it is non-null, another retry
     * also requires the failing URL to be non-empty and to differ from currentUrl.
     */
    private LinkBean.Link optionalTokenLink;
    private boolean authRetried;
    /**
     * Set by every error callback and cleared in onPageStarted; while it is true, onPageFinished
     * neither updates the title nor caches the WebView.
     */
    private boolean hasLoadError;
    /**
     * Set when setupViews adopts a cached WebView, so that the next initWebView wires the clients
     * but returns before loading, leaving the cached page as it is.
     */
    private boolean reuseCachedView;

    /**
     * currentUrl is the URL from the latest onPageStarted, which error callbacks match against;
     * landingUrl is the link URL as of setLandingLink, and "about:blank" there stops the initial
     * fetch.
     */
    private String currentUrl, landingUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logDebug(TAG, "on create");
        // No link has been set yet, so pageTitle stays null and setupViews later fills landingLink
        // from the config without a title.
        if (landingLink == null) {
            return;
        }
        pageTitle = landingLink.getTitle();
        Analytics.getInstance().trackScreen("Web Landing Page");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to a parent; the fragment framework attaches the returned
        // view.
        rootView = inflater.inflate(R.layout.fragment_primary_web_veiw, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must run first, because it assigns webView and the other views and may
        // already start the load through initWebView.
        setupViews(view);
        initLayout();
        initToolbarMenu();
        initWebContent();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {

    }

    @Override
    protected void showNavigation(boolean show, int ic_close, View.OnClickListener listener) {
    }

    public void initLayout() {

    }

    public void initToolbarMenu() {

    }

    public void setupViews(View rootView) {

        // The toolbar belongs to the activity, not to this fragment's layout, so its current menu
        // items are cleared and any expanded action view is collapsed.
        toolbar5 = (Toolbar) getActivity().findViewById(R.id.menu_tool_bar);
        if (toolbar5.getMenu() != null) {
            toolbar5.getMenu().clear();
        }
        toolbar5.collapseActionView();
        titleView2 = (TextView) toolbar5.findViewById(R.id.toolbar_title);
        subtitleView2 = (TextView) toolbar5.findViewById(R.id.toolbar_subtitle);

        // Fallback order: the link given by setLandingLink, then the config's landing link, then a
        // link whose URL is the stored "landing_page_url" (written by setLandingLink), or
        // "about:blank" if none was stored.
        if (landingLink == null) {
            ConfigDetailsBean configBean = AppUtils.getConfigDetails();
            if (configBean != null && configBean.getDeploymentModel() != null && configBean.getDeploymentModel().getLandingPageLink() != null) {
                landingLink = configBean.getDeploymentModel().getLandingPageLink();
            } else {
                Logger2.logDebug(TAG, "Config not loadded sending blank");
                landingLink = new LinkBean.Link();
                landingLink.setUrl(PreferenceUtil.getUserString("landing_page_url", "about:blank"));
            }
        }

        // When the link asks for the page title, the toolbar title is left for onPageFinished to
        // fill from the loaded document.
        if (!landingLink.isUsePageTitle()) {
            if (!TextUtils.isEmpty(pageTitle)) {
                titleView2.setText(pageTitle);
                titleView2.setVisibility(View.VISIBLE);
            } else {
                titleView2.setVisibility(View.GONE);
            }
        }

        subtitleView2.setVisibility(View.GONE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        webView = (WebView) rootView.findViewById(R.id.webview);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);

        errorView = (RelativeLayout) rootView.findViewById(R.id.errorViewContainer);
        retryButton = (TextView) rootView.findViewById(R.id.errorTryAgain);
        retryButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.AccentText));

        // Reuse a cached WebView unless the page must refresh on focus
        if (getRefreshPolicyValue() != 101) {
            // Keyed by the landing link's URL, the same key onPageFinished stores under.
            WebView cachedWebview = AppUtils.getSecondaryCachedWebView(landingLink.getUrl());
            if (cachedWebview != null) {
                Logger2.logDebug(TAG, "Load view from cache");
                // A view can have only one parent, so the cached WebView is detached from its old
                // container before it is added to the container holding the layout's WebView.
                ViewGroup originalWebView = (ViewGroup) webView.getParent();
                ViewGroup cachedViewGroup = (ViewGroup) cachedWebview.getParent();
                cachedViewGroup.removeView(cachedWebview);
                originalWebView.addView(cachedWebview);
                webView = cachedWebview;
                reuseCachedView = true;
                // Rewiring the clients makes the callbacks update this fragment's views;
                // reuseCachedView makes initWebView return before any load.
                initWebView();
                return;
            }
        }
        ((HomeScreenActivity) getActivity()).setSlidingState(false, null, -1);

        Logger2.logDebug(TAG, "Show Loading State: " + loading);
        initWebView();

    }

    /**
     * Configures the current webView, attaches scroll, chrome and page clients, and then, unless a
     * cached view is being reused, shows an error or starts the load.
     */
    private void initWebView() {
        Logger2.logDebug(TAG, "initialize WebView");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // File and content access are off while JavaScript is on; support for multiple windows
        // means pages that open new windows reach onCreateWindow.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Hardware layer from KitKat on, software layer before
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Pull-to-refresh is enabled only while the page is scrolled to the top; otherwise a
        // downward drag scrolls the page back instead of triggering onRefresh.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0) {
                    //show swipe refresh
                    swipeRefresh.setEnabled(true);
                } else {
                    //hide refresh
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks the console message as handled after logging it.
                Logger2.logDebug(TAG, "Webview->Console sourceId:" + cm.sourceId() + "\nmsg:" + cm.message() + "\n line:" + cm.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window gets a fresh WebView handed back through the transport message;
                // here it gets no clients and is not added to any layout.
                WebView newWebView = new WebView(AppUtils.getAppContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progressValue) {
                // Only the swipe spinner stops at 100; the progress bar is hidden in
                // onPageFinished.
                if (progressValue == 100) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // The case-insensitive pattern masks a "BWToken" or "token" key and its value:
                // "a?token=abc&x=1" becomes "a?******&x=1", and a trailing "a?BWToken=xyz" becomes
                // "a?******&".
                Logger2.logDebug(TAG, "onPageFinished : " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&|.$)", "******&"));

                // Only loads that raised no error update the title and the cache.
                if (!hasLoadError) {
                    if (titleView2 != null &&
                            (landingLink.isUsePageTitle() || TextUtils.isEmpty(titleView2.getText().toString())) &&
                            !TextUtils.isEmpty(view.getTitle())) {
                        titleView2.setText(view.getTitle());
                        titleView2.setVisibility(View.VISIBLE);
                    }

                    // The WebView is cached under the link URL as it stood before the update
                    // below; for example, after the first load of page A it is stored under the
                    // original landing URL.
                    if (getRefreshPolicyValue() != 101) {
                        Logger2.logDebug(TAG, "Persistent view is enabled and updated the cache with webview");
                        AppUtils.cacheSecondaryWebView(webView, landingLink.getUrl());
                    }
                }
                setProgressVisibility(View.GONE);
                // The link URL now follows navigation, so the next cache key and anything reading
                // landingLink's URL (updateLink, reloadLink) see the last finished page.
                landingLink.setUrl(url);

                if (TextUtils.isEmpty(CookieManager.getInstance().getCookie(url))) {
                    Logger2.logDebug(TAG, "Cookie Received");
                }
                // Relies on onPageStarted having called CookieSyncManager.createInstance, since
                // getInstance throws before that.
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (TextUtils.isEmpty(CookieManager.getInstance().getCookie(url))) {
                    Logger2.logDebug(TAG, "onPageStarted Cookie");
                }
                // createInstance must come before any getInstance call; cookies are accepted and
                // flushed before the page loads.
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(AppUtils.getAppContext());
                CookieManager.getInstance().setAcceptCookie(true);
                cookieSyncMngr.sync();
                Logger2.logDebug(TAG, "onPageStarted : " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&|.$)", "******&"));
                // Recorded so that the error callbacks show the panel only for failures of this
                // page.
                currentUrl = url;
                // A new load clears the previous error state and brings the WebView back in front
                // of the error panel.
                hasLoadError = false;
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Non-network URLs never load in the WebView: the app's own scheme goes to
                // handleDeepLink and anything else, for example "tel:123", goes to an ACTION_VIEW
                // intent; http and https return false, so the WebView loads them.
                if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)) {
                    Uri uri = Uri.parse(url);
                    String schema = uri.getScheme();
                    if (getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(schema)) {
                        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                            ((HomeScreenActivity) getActivity()).handleDeepLink(uri, view);
                            return true;
                        }
                    } else {
                        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // With no activity attached, the intent gets FLAG_ACTIVITY_NEW_TASK.
                        if (getActivity() == null) {
                            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        AppUtils.startActivitySafely(deepLinkIntent);
                    }
                    // Also reached for the app's own scheme when the activity is not a
                    // HomeScreenActivity, in which case the URL is swallowed.
                    return true;
                }
                return false;
            }

            // API 24+ form with the same routing; a null request or null URL returns false and
            // lets the WebView load.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)) {
                        Uri uri = Uri.parse(url);
                        String schema = uri.getScheme();
                        if (getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(schema)) {
                            if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                                ((HomeScreenActivity) getActivity()).handleDeepLink(uri, view);
                                return true;
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (getActivity() == null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            AppUtils.startActivitySafely(intent);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                hasLoadError = true;
                Logger2.logDebug(TAG, "onReceivedSslError");
                // WebViewClient's default cancels the handler, so the load stops; no error panel
                // is shown here.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                Logger2.logDebug(TAG, "onReceivedHttpAuthRequest");
                hasLoadError = true;
                // handleAuthFailure returns true if it started a retry or one was already made;
                // only false shows the authentication error.
                if (!handleAuthFailure(view.getUrl())) {
                    String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                            pageTitle);
                    showError(errorMessage);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.logDebug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            // Pre-M overload; -4 and -5 are WebViewClient's authentication and
            // proxy-authentication errors, and -6, -2 and -8 are connect, host-lookup and timeout
            // errors.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Logger2.logDebug(TAG, "onReceivedError");
                Logger2.logDebug(TAG, "Error Code: " + errorCode + " Description: " + description);
                hasLoadError = true;
                String url = view.getUrl();
                // Only failures while the WebView sits on currentUrl show the panel; other codes
                // on that page leave hasLoadError set without a message.
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == -4 || errorCode == -5) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                pageTitle);
                        showError(errorMessage);
                    } else if (errorCode == -6 || errorCode == -2 || errorCode == -8) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                pageTitle);
                        showError(errorMessage);
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                Logger2.logDebug(TAG, "onReceivedHttpError");
                if (error != null) {
                    Logger2.logDebug(TAG, "Error Code: " + error.getStatusCode() + " Description: " + error.getReasonPhrase());
                }
                hasLoadError = true;
                // Handle the error
                int statusCode = 0;
                if (error != null) {
                    statusCode = error.getStatusCode();
                }

                // The request URL may be a subresource, so a 401 is judged by the WebView's page
                // URL instead.
                Uri url = request.getUrl();
                String failingUrl = url != null ? url.toString() : view.getUrl();

                // Example: a 401 on an image of page P is treated as a 401 of P and can start the
                // auth retry, while a 404 on that image does not match currentUrl and falls
                // through to super.
                if (statusCode == 401) {
                    failingUrl = view.getUrl();
                }

                if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    if (statusCode == 401) {
                        if (!handleAuthFailure(failingUrl)) {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                    pageTitle);
                            showError(errorMessage);
                        }
                    } else {

                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                pageTitle);
                        showError(errorMessage);
                    }
                } else {
                    // Failures of other resources clear the flag, so the page can still update the
                    // title and be cached in onPageFinished.
                    hasLoadError = false;
                    super.onReceivedHttpError(view, request, error);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.logDebug(TAG, "onReceivedError M");
                if (error != null) {
                    Logger2.logDebug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                hasLoadError = true;
                // Unlike the HTTP handler, this matches the WebView's current page URL rather than
                // the request URL, so any resource error while on currentUrl counts.
                String failingUrl = view.getUrl();
                int errorCode = 0;
                if (error != null) {
                    errorCode = error.getErrorCode();
                }
                if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == -4 || errorCode == -5) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                pageTitle);
                        showError(errorMessage);
                    } else if (errorCode == -6 || errorCode == -2 || errorCode == -8) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                pageTitle);
                        showError(errorMessage);
                    }
                } else {
                    super.onReceivedError(view, request, error);

                }
            }

            // Retries once with the default landing URL, turning OptionalBWToken into BWToken
            private boolean handleAuthFailure(String failingUrl) {
                Logger2.logDebug(TAG, "handelAuthFailure");
                // A second auth failure after the retry returns true, so callers stay silent
                // instead of showing the error again.
                if (authRetried) {
                    return true;
                }
                String url = getDefaultUrl();

                // The && binds tighter: a retry needs (no retry link yet, or a non-empty failing
                // URL different from currentUrl), a default URL, and retryCount at zero.
                if ((optionalTokenLink == null || !TextUtils.isEmpty(failingUrl) && !failingUrl.equalsIgnoreCase(currentUrl))
                        && url != null && retryCount.get() == 0) {
                    try {
                        authRetried = true;
                        // Example: "x?OptionalBWToken=1" becomes "x?BWToken=1"; a URL without that
                        // key is retried unchanged.
                        if (url.contains("OptionalBWToken")) {
                            url = url.replaceAll("OptionalBWToken", "BWToken");
                        }
                        Logger2.logDebug(TAG, "optionalBWToken replaced on error " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&|.$)", "******&"));
                        // Cloned so the retry URL does not overwrite landingLink.
                        optionalTokenLink = (LinkBean.Link) landingLink.clone();
                        optionalTokenLink.setUrl(url);
                        retryCount.incrementAndGet();
                        if ((getActivity() != null) && (!getActivity().isFinishing())) {
                            ((HomeScreenActivity) getActivity()).fetchContactDetails(optionalTokenLink, false, false);
                        }
                        return true;
                    } catch (CloneNotSupportedException e) {
                        Logger2.logException(TAG, "Error while clone link object", e);
                    }
                }
                return false;
            }
        });


        // A cached page is already loaded; the flag is consumed so a later initWebView, such as
        // from the toolbar action button, loads again.
        if (reuseCachedView) {
            reuseCachedView = false;
            return;
        }

        // No network, no link or an empty URL shows the "not reachable" error instead of loading.
        if (!(ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext())) ||
                landingLink == null || TextUtils.isEmpty(landingLink.getUrl())) {
            Logger2.logDebug(TAG, "no internet connection");
            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                    pageTitle);
            showError(errorMessage);

        } else {
            Logger2.logDebug(TAG, "Loading Sate in IntializeWebview : " + loading);
            // While a refresh is pending only the progress bar is shown; no fetch starts from
            // here.
            if (isLoading()) {
                setProgressVisibility(View.VISIBLE);
            } else {
                setProgressVisibility(View.VISIBLE);
                Logger2.logDebug(TAG, "decodeWebButtonLink Called in IntializeWebview with mLink" + landingLink);

                // A fresh load re-enables the single authentication retry.
                retryCount.set(0);
                authRetried = false;
                String url = PreferenceUtil.getUserString("landing_page_url_params", null);

                // A link set to "about:blank" stops here with the progress bar still visible.
                if ("about:blank".equalsIgnoreCase(landingUrl)) {
                    return;
                }
                if (!TextUtils.isEmpty(url)) {
                    if (url.contains("BWToken")) {
                        // Only the first key is renamed, for example "x?BWToken=abc" becomes
                        // "x?token=abc".
                        url = url.replaceFirst("BWToken=", "token=");
                    }
                    // With a cookie already stored for that URL the page loads directly and the
                    // activity is not asked for the link.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (!TextUtils.isEmpty(cookie)) {
                        Logger2.logDebug(TAG, "Load from stored cookie");
                        loadUrl(url);
                        updateTitle();

                        return;
                    }
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((HomeScreenActivity) getActivity()).fetchContactDetails(landingLink, true, false);
                }
            }
        }


    }

    /**
     * Takes the new link's settings but keeps the URL the WebView last finished on; for example,
     * if the old link now points to page B, B stays the URL even if the new link names the landing
     * page.
     */
    public void updateLink(LinkBean.Link homeLink) {
        String url = landingLink.getUrl();
        setLandingLink(homeLink);

        if (!TextUtils.isEmpty(url)) {
            landingLink.setUrl(url);
        }

        updateTitle();

    }

    /**
     * Stores the URL for later startups unless it is empty, "about:blank" or a "csw" link, forces
     * the target to "main" for non-"csw" links (mutating the caller's object), then keeps a clone.
     */
    public void setLandingLink(LinkBean.Link homeLink) {
        try {

            if (!TextUtils.isEmpty(homeLink.getUrl()) && !homeLink.getUrl().equals("about:blank") &&
                    !"csw".equalsIgnoreCase(homeLink.getTarget())) {
                PreferenceUtil.setUserString("landing_page_url", homeLink.getUrl());
            }
            if (!"csw".equalsIgnoreCase(homeLink.getTarget())) {
                homeLink.setTarget("main");
            }
            landingLink = (LinkBean.Link) homeLink.clone();
            landingUrl = landingLink.getUrl();
        } catch (CloneNotSupportedException e) {
            Logger2.logException(TAG, "Error while clone landing page link object", e);
        }
    }

    /**
     * Records the URL as decodedUrl only when it differs from the link's own URL, then routes
     * "csw" links through loadCallSettingUrl and all others straight to the WebView.
     */
    public void loadUrl(String decodedUrl) {
        Logger2.logDebug(TAG, "Decoded Url : " + decodedUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&|.$)", "******&"));
        if (landingLink != null && !landingLink.getUrl().equalsIgnoreCase(decodedUrl)) {
            this.decodedUrl = decodedUrl;
        }

        if (landingLink != null && landingLink.getTarget() != null &&
                landingLink.getTarget().equalsIgnoreCase("csw")) {
            loadCallSettingUrl(decodedUrl);
        } else {
            webView.loadUrl(decodedUrl);
        }
    }

    public String getDecodedUrl() {
        return decodedUrl;
    }

    /**
     * The retry button reloads the WebView's current page, not the link, and does nothing when the
     * link has no URL.
     */
    public void showError(String errorMessage) {
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (landingLink != null && !TextUtils.isEmpty(landingLink.getUrl())) {
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    webView.reload();
                }
            }
        });

    }

    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /**
     * The action button reruns initWebView, which reloads unless a cached view is pending reuse.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_action_btn:
                initWebView();
                break;
            case R.id.toolbar_close:
                ((HomeScreenActivity) getActivity()).dismissWebLinkFragment();
                break;
        }
    }

    public void initWebContent() {

    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Stores the given link itself, not a clone, and forces its target to "main" unless it is
     * "csw".
     */
    public void reloadLink(LinkBean.Link link) {
        retryCount.set(0);
        if (!"csw".equalsIgnoreCase(link.getTarget())) {
            link.setTarget("main");
        }
        landingLink = link;

        // Example: if the link still holds the URL last loaded through loadUrl, it is reset to
        // getDefaultUrl so the refetch starts from the landing page.
        if (landingLink.getUrl().equalsIgnoreCase(decodedUrl)) {
            landingLink.setUrl(getDefaultUrl());
        }

        if (landingLink != null) {
            updateTitle();
            // Fetching happens only for a pending refresh, and the flag is cleared first so a
            // second call does not refetch.
            if (isLoading()) {
                setLoading(false);
                if (!(ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext()))) {
                    Logger2.logDebug(TAG, "no internet connection");
                    String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                            pageTitle);
                    showError(errorMessage);
                } else {
                    Logger2.logDebug(TAG, "Refresh page");
                    if ((getActivity() != null) && (!getActivity().isFinishing())) {
                        ((HomeScreenActivity) getActivity()).fetchContactDetails(landingLink, false, false);
                    }
                }
            }
        } else {
            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                    pageTitle);
            showError(errorMessage);

        }
    }

    /**
     * Refreshes pageTitle from the link and shows it, or hides the title when it is empty; with
     * page titles enabled the toolbar text is left to onPageFinished.
     */
    private void updateTitle() {
        if(landingLink != null) {
            pageTitle = landingLink.getTitle();
            if (!landingLink.isUsePageTitle()) {
                if (!TextUtils.isEmpty(pageTitle)) {
                    titleView2.setText(pageTitle);
                    titleView2.setVisibility(View.VISIBLE);
                } else {
                    titleView2.setVisibility(View.GONE);
                }
            }
        }
    }

    // 100: refresh when the app comes to foreground, 101: refresh on page focus, 0: none
    private int getRefreshPolicyValue() {
        // A missing or unrecognized policy yields 0, which matches no resume reason.
        int refreshPolicyValue = 0;
        if (landingLink != null && !TextUtils.isEmpty(landingLink.getLandingPageRefreshPolicy())) {
            if (landingLink.getLandingPageRefreshPolicy().equalsIgnoreCase("appForeground")) {
                refreshPolicyValue = 100;
            } else if (landingLink.getLandingPageRefreshPolicy().equalsIgnoreCase("pageFocus")) {
                refreshPolicyValue = 101;
            }
        }
        return refreshPolicyValue;
    }

    /**
     * resumeReason is compared to the 100 or 101 codes; nothing happens while the progress bar
     * shows a load in flight.
     */
    public void refreshOnResume(int resumeReason) {
        if (getRefreshPolicyValue() == resumeReason && progressBar.getVisibility() != View.VISIBLE) {

            Logger2.logDebug(TAG, "Refresh on page focus or app comes to foreground " + resumeReason);
            setLoading(true);
            reloadLink(landingLink);

        }
    }

    /**
     * Same guard as refreshOnResume, fixed to the page-focus policy.
     */
    public void refreshOnPageFocus() {
        if (getRefreshPolicyValue() == 101 && progressBar.getVisibility() != View.VISIBLE) {
            Logger2.logDebug(TAG, "Refresh on page focus");
            setLoading(true);
            reloadLink(landingLink);
        }

    }

    /**
     * Pull-to-refresh is ignored while the progress bar is visible.
     */
    @Override
    public void onRefresh() {
        if (progressBar.getVisibility() != View.VISIBLE) {
            setLoading(true);
            reloadLink(landingLink);
        }
    }

    /**
     * Same as refreshOnPageFocus without the log line.
     */
    public void refreshOnPageFocusQuiet() {
        if (getRefreshPolicyValue() == 101 && progressBar.getVisibility() != View.VISIBLE) {

            setLoading(true);
            reloadLink(landingLink);
        }
    }

    /**
     * Skips both the policy and the progress-bar checks.
     */
    public void forceRefresh() {
        setLoading(true);
        reloadLink(landingLink);
    }

    /**
     * Prefers the config's landing URL; falls back to the current link's URL when the config has
     * none, and returns null if both are missing.
     */
    private String getDefaultUrl() {
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        String url = null;
        if (configDetailsBean != null && configDetailsBean.getDeploymentModel() != null && configDetailsBean.getDeploymentModel().getLandingPageLink() != null) {
            url = configDetailsBean.getDeploymentModel().getLandingPageLink().getUrl();
        }
        if (TextUtils.isEmpty(url) && landingLink != null) {
            url = landingLink.getUrl();
        }

        return url;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    /**
     * Goes back only when loadUrl recorded a URL and the WebView is not on it; returning false
     * lets the caller handle the back press.
     */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack() && !TextUtils.isEmpty(decodedUrl) && !decodedUrl.equalsIgnoreCase(webView.getUrl())) {
            Logger2.logDebug(TAG, "WebView back handle");
            webView.goBack();
            return true;
        }
        return false;
    }


    /**
     * Does nothing if fetchHubLoginToken returns no Observable; otherwise the work runs on the
     * background looper and results arrive on the main thread.
     */
    private void loadCallSettingUrl(final String url) {
        io.reactivex.Observable observable = AppUtils.fetchHubLoginToken(this, getActivity(), landingLink, webView, url);
        if (observable == null) {
            Logger2.logError(TAG, "CallSetting Observable is Null");
            return;
        }

        setProgressVisibility(View.VISIBLE);

        observable = observable.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(AppUtils.getBackgroundLooper()));
        observable = observable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        observable.subscribe(result -> {
            onCallSettingLoaded(url, (String) result);
        }, error -> {
            onCallSettingError((Throwable) error);
        });
    }

    /**
     * Delivered through postToActivity, which runs the load as a Runnable.
     */
    private void onCallSettingLoaded(String url, String result) throws Exception {
        postToActivity(new Runnable() {
            public void run() {
                loadHtmlContent(url, result);
            }
        });
    }

    private void loadHtmlContent(String url, String result) {
        // The request URL serves as both base and history URL, so relative links in the returned
        // HTML resolve against it.
        webView.loadDataWithBaseURL(url, result, "text/html", "UTF-8", url);
    }

    private void onCallSettingError(Throwable e) throws Exception {
        postToActivity(new Runnable() {
            public void run() {
                showLoadError(e);
            }
        });
    }

    /**
     * The exception message is logged, the progress bar is hidden and the message becomes the
     * error panel's text.
     */
    private void showLoadError(Throwable e) {
        Logger2.logException(TAG, e.getMessage(), e);
        setProgressVisibility(View.GONE);
        showError(e.getMessage());
    }

    /**
     * Hides the progress bar and shows the given text in the error panel.
     */
    @Override
    public void onPrimary(String message) {
        setProgressVisibility(View.GONE);
        showError(message);
    }

    /**
     * Runs the given URL through the same "csw" load path as loadUrl.
     */
    @Override
    public void onSecondary(String url) {
        loadCallSettingUrl(url);
    }
}
