/*
 * Shows the call settings web page in a WebView. It does not open the URL directly: it first POSTs
 * a JSON payload to the settings URL and then renders the HTML that comes back. The URL comes from
 * a string resource in ML mode, or else from HttpManager's config details. A hub token from
 * XsiSessionManager is sent in that payload along with user, device, service, branding and
 * parameter data. The POST runs on the app's background looper through an RxJava chain, and the
 * reply is drawn on the main thread with the settings URL as its base. The WebViewClient callbacks
 * and the POST share one retry counter: the first authentication failure on the current page
 * reloads the whole flow, while later failures and unreachable-server codes replace the page with
 * a small HTML error message.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.res.TypedArray;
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
import android.view.inputmethod.InputMethodManager;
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
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.voicemanagercloud.app.android.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the call settings WebView. Loading starts from initViews during onViewCreated, so the
 * layout must already be inflated before any network or WebView work begins.
 */
public class WebCallSettingsFragment extends BaseFragment
{
    /**
     * Receives both the server's settings HTML (through loadHtml) and the locally built error page
     * (through showErrorPage), so whichever of them loads last is what the user sees.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Kept only so hideKeyboard can reach a window token when the fragment is destroyed.
     */
    private View rootView;
    /**
     * JSON payload built from the latest hub token. The OkHttp POST body reads it, and loadHtml
     * checks it for null before rendering the reply.
     */
    private String requestBody;
    /**
     * Log tag passed to every Logger2 call in this class.
     */
    public final static String TAG = "p";
    /**
     * URL of the main page most recently started in the WebView. The error callbacks compare the
     * failing URL against it so that they only act on failures of the page itself.
     */
    private String currentUrl;
    /**
     * One-shot retry flag shared by the WebView auth errors, the HTTP 401/403 handler and the
     * POST's 401 branch. It goes from 0 to 1 on the first retry. Nothing in this class lowers it
     * again, so after one retry every later authentication failure goes straight to the error
     * page.
     */
    private AtomicInteger retryCount = new AtomicInteger();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reports the screen view to analytics once per fragment creation, before any view exists.
        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is turned on only for phones; on tablets the isTablet resource is true
        // and no menu is requested.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        // The returned view is also kept in rootView for later keyboard hiding.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // initViews also starts the network load, so the three calls after it run while the token
        // fetch may already be in progress.
        initViews(view);
        initState();
        initListeners();
        initData();
    }

    @Override
    public void onDestroy()
    {
        // Hides the soft keyboard before the base class tears down, while rootView can still
        // supply a window token.
        hideKeyboard();
        super.onDestroy();
    }

    public void initViews(View view)
    {
        // Sets up the toolbar before setting its title, so the title texts have a toolbar to land
        // on.
        getToolbar2();
        String title = getString(R.string.call_settings);
        setToolbarTexts(title, null, null, null, null);

        progressBar = view.findViewById(R.id.progressBar);

        webView = view.findViewById(R.id.webview);
        // Clients and settings are attached before loadCallSettingsUrl so that the first page load
        // already reports progress and errors through them.
        configureWebView();

        loadCallSettingsUrl();
    }

    private void configureWebView()
    {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // File and content access are all turned off, while JavaScript, DOM storage and multiple
        // windows are turned on for the settings page.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        // Uses the same user agent string that the OkHttp POST sends, so the server sees one
        // client for both the POST and the rendered page.
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());

        // Hardware layers are used from KitKat on; older releases fall back to software rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // Returning true marks the console message as handled, so it is written only
                // through Logger2 with its source, text and line.
                Logger2.logDebug(TAG, "Webview->Console " +
                        "sourceId:" +
                        consoleMessage.sourceId() +
                        "\nmsg:" +
                        consoleMessage.message() +
                        "\n line:" +
                        consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // Popup requests are served by a fresh WebView built on the application context.
                // That WebView is handed back through the transport message, and sendToTarget lets
                // the engine load the new window's content into it.
                ViewGroup viewGroup = (ViewGroup) webView.getParent();
                WebView newBrowser = new WebView(AppUtils.getAppContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newBrowser);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Logger2.logDebug(TAG, "onPageFinished, URL : " + url);
                // Hides the spinner once any page finishes, including the error page loaded
                // through loadDataWithBaseURL.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Logger2.logDebug(TAG, "onPageStarted : " + url);
                // Records the URL first, so that error callbacks for this load can match
                // view.getUrl() against it.
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                Logger2.logDebug(TAG,"onReceivedSslError");
                // Defers to the default handling, which cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                Logger2.logDebug(TAG,"onReceivedHttpAuthRequest");
                // The retry happens only when nothing has been retried yet and the view's URL
                // matches currentUrl, ignoring case. For example, the first request retries with
                // retryCount going from 0 to 1, and a second request shows the
                // authentication-failed message.
                String url = view.getUrl();
                // Retry once for the current page, then show the error page.
                if (retryCount.get() == 0 && (url != null) && (url.equalsIgnoreCase(currentUrl)))
                {
                    retryCount.incrementAndGet();
                    // Restarts the whole flow (URL lookup, token fetch and POST) rather than
                    // reloading the WebView, so that a fresh token is used.
                    loadCallSettingsUrl();
                }
                else
                {
                   // The error string is a format with one slot, filled with the localized call
                   // settings title; the same pattern is used for every error message in this
                   // class.
                   String description = String.format(
                           AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                           AppUtils.getAppContext().getString(R.string.call_settings));
                    showErrorPage(description);
                }

            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm,@Nullable String account, String args)
            {
                Logger2.logDebug(TAG,"onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);

            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Logger2.logDebug(TAG,"onReceivedError");
                Logger2.logDebug(TAG,"Error Code: " + errorCode + " Description: " + description);
                // Legacy error callback for older releases. Only errors on the page matching
                // currentUrl are handled here; anything else goes to the default implementation.
                String url = view.getUrl();
                if ((url != null) && (url.equalsIgnoreCase(currentUrl)))
                {
                    switch (errorCode)
                    {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            // The first auth or proxy-auth failure reloads through the token flow;
                            // a second one shows the authentication-failed page.
                            if (retryCount.get() == 0)
                            {
                                retryCount.incrementAndGet();
                                loadCallSettingsUrl();
                            }
                            else
                            {
                                String description_1 = String.format(
                                        AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                        AppUtils.getAppContext().getString(R.string.call_settings));
                                showErrorPage(description_1);
                            }
                            break;
                        // Timeout, host lookup and connect failures all map to the not-reachable
                        // message. Other error codes on the current page fall out of the switch
                        // with no visible change.
                        case WebViewClient.ERROR_TIMEOUT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_CONNECT:
                            String description_2 = String.format(
                                    AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                    AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(description_2);
                            break;
                    }
                }
                else
                {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                Logger2.logDebug(TAG,"onReceivedHttpError");
                if (errorResponse != null)
                {
                    Logger2.logDebug(TAG,"Error Code: " + errorResponse.getStatusCode() + " Description: " +
                            errorResponse.getReasonPhrase());
                }
                String url;
                // Uses the failing request's own URL when present, so an error on a sub-resource,
                // for example an image, does not match currentUrl unless it is the page itself.
                Uri request_url = request.getUrl();
                if (request_url != null)
                {
                    url = request_url.toString();
                }
                else
                {
                    url = view.getUrl();
                }
                // Stays 0 when no response is given, and 0 matches neither the 401/403 case nor
                // the 404/5xx range, so nothing is shown.
                int errorCode = 0;
                if (errorResponse != null)
                {
                    errorCode = errorResponse.getStatusCode();
                }
                if ((url != null) && (url.equalsIgnoreCase(currentUrl)))
                {
                    switch (errorCode)
                    {
                        // 401 and 403 share the single retry: the first one reloads through the
                        // token flow, and the next one shows the authentication-failed message.
                        case 401:
                        case 403:
                            if (retryCount.get() == 0)
                            {
                                retryCount.incrementAndGet();
                                loadCallSettingsUrl();
                            }
                            else
                            {
                                String description = String.format(
                                        AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                        AppUtils.getAppContext().getString(R.string.call_settings));
                                showErrorPage(description);
                            }
                            break;
                        default:
                            // Any 5xx code or a 404 shows the not-reachable page. For example, 503
                            // shows the error page, while 400 or 302 leave the page unchanged.
                            if (((errorCode >= 500) && (errorCode <= 599)) || errorCode == 404)
                            {
                                String description = String.format(
                                        AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                        AppUtils.getAppContext().getString(R.string.call_settings));
                                showErrorPage(description);
                            }
                            break;
                    }
                }
                else
                {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                Logger2.logDebug(TAG,"onReceivedError M");
                if (error != null)
                {
                    Logger2.logDebug(TAG,"Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                // Request-based variant for Marshmallow and later. It reads the code from
                // WebResourceError and then follows the same mapping as the legacy callback.
                String url = view.getUrl();
                int errorCode = 0;
                if (error != null)
                {
                    errorCode = error.getErrorCode();
                }
                // Only the current page is handled here; errors on other URLs go to the default
                // implementation.
                if ((url != null) && (url.equalsIgnoreCase(currentUrl)))
                {
                    switch (errorCode)
                    {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (retryCount.get() == 0)
                            {
                                retryCount.incrementAndGet();
                                loadCallSettingsUrl();
                            }
                            else
                            {
                                String description_1 = String.format(
                                        AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                        AppUtils.getAppContext().getString(R.string.call_settings));
                                showErrorPage(description_1);
                            }
                            break;
                        case WebViewClient.ERROR_TIMEOUT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_CONNECT:
                            String description_2 = String.format(
                                    AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                    AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(description_2);
                            break;
                    }
                }
                else
                {
                    super.onReceivedError(view, request, error);
                }
            }
        });

    }

    public void showErrorPage(String errorMessage)
    {
        Logger2.logDebug(TAG,"Hub::log Loading error view with errorMessage (" +
                errorMessage + " )");
        // Builds a minimal white page around the given message. The document is left unclosed
        // after the paragraph, and the page is loaded without a base URL.
        String htmlTemplate = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">" +
                "<div>" +
                "<p>" + errorMessage + "</p></div>";
        // Because this content replaces the WebView's page, an error shown here also ends any
        // earlier page load, and onPageFinished then hides the spinner.
        webView.loadDataWithBaseURL(null, htmlTemplate, "text/html", "UTF-8", null);
    }

    private void setProgressVisibility(int visibility)
    {
        progressBar.setVisibility(visibility);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment,
            Toolbar.OnMenuItemClickListener menuItemClickListener)
    {
        // Inflates the main menu into the dialog toolbar and runs onPrepareOptionsMenu at once, so
        // that item states match the fragment's menu before first display.
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        // Sets the back-arrow icon with a null click listener, which leaves the navigation click
        // to the toolbar's own handling.
        dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item)
    {
        // Routes toolbar menu clicks to the fragment's normal options-item handling.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean value, int drawableRes, View.OnClickListener navigationListener)
    {
        // Casts the host to HomeScreenActivity, so this fragment expects to run inside that
        // activity.
        HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
        homeScreenActivity.setSlidingState(value, navigationListener, R.drawable.action_top_nav_arrow);
    }

    private void loadCallSettingsUrl()
    {
        String callSettingsUrl = null;
        // ML mode takes the URL from a string resource; otherwise it comes from the server config
        // details, when those have been loaded.
        if (AppUtils.isMlMode())
        {
            callSettingsUrl = getString(R.string.webCallSettingsUrl);
        }
        else
        {
            if (HttpManager.getInstance().getConfigDetails() != null)
            {
                callSettingsUrl = HttpManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
            }
        }

        // A null or empty URL is normalized to an empty string, so fetchLoginTokenAndLoad always
        // receives a non-null value.
        if (TextUtils.isEmpty(callSettingsUrl))
        {
            callSettingsUrl = "";
        }

        fetchLoginTokenAndLoad(callSettingsUrl);
    }

    private void fetchLoginTokenAndLoad(String url)
    {
        // Checks connectivity before subscribing, so when the device is offline the not-reachable
        // page shows at once and no token is requested.
        if (!ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext()))
        {
            Logger2.logDebug(TAG,"no internet connection");
            String description = String.format(
                    AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                    AppUtils.getAppContext().getString(R.string.call_settings));
            showErrorPage(description);
            return;
        }

        Logger2.logDebug(TAG,"fetch login token");
        // The spinner stays up until onPageFinished, or until showLoadError hides it.
        setProgressVisibility(View.VISIBLE);

        //Create an observable
        io.reactivex.Observable<String> loadUrl = XsiSessionManager.getInstance().observeHubToken().flatMap(
                new io.reactivex.functions.Function<String, io.reactivex.ObservableSource<String>>()
                {
                    @Override
                    public io.reactivex.ObservableSource<String> apply(String token)
                            throws Exception
                    {
                        return authenticateWithToken(token);
                    }

                    io.reactivex.Observable<String> authenticateWithToken(String token)
                    {
                        // A non-empty token is required. It is baked into requestBody, which is a
                        // field and not a local, so that loadHtml can later check that a payload
                        // was built.
                        if (!TextUtils.isEmpty(token))
                        {
                            Logger2.logDebug(TAG,"Hub::log authenticateHubUser token received");

                            requestBody = buildSettingsJson(token);

                            io.reactivex.Observable<String> authenticate = io.reactivex.Observable.create(
                                    new io.reactivex.ObservableOnSubscribe<String>()
                                    {
                                        @Override
                                        public void subscribe(io.reactivex.ObservableEmitter<String> emitter)
                                                throws Exception
                                        {
                                            // Runs when the chain is subscribed, which is on the
                                            // background looper set below, so the blocking OkHttp
                                            // call stays off the main thread.
                                            performAuthRequest(url, emitter);
                                        }

                                        // The html parameter holds the URL given to
                                        // fetchLoginTokenAndLoad, which is either the settings URL
                                        // or a redirect location.
                                        private void performAuthRequest(String html,
                                                io.reactivex.ObservableEmitter<String> emitter)
                                                throws Exception
                                        {

                                            // Cookies set by the POST are kept in shared
                                            // preferences through the WebView's context, and the
                                            // jar is created anew on each attempt.
                                            PersistentCookieJar cookieJar = new PersistentCookieJar(
                                                    new SetCookieCache(),
                                                    new SharedPrefsCookiePersistor(
                                                            webView.getContext()));

                                            // Derived from the shared HttpManager client, with the
                                            // cookie jar added and redirects turned off, so 3xx
                                            // replies reach the code below instead of being
                                            // followed automatically.
                                            OkHttpClient mHttpClient =
                                                    AppUtils.newHttpClientBuilder(
                                                    HttpManager.getInstance()
                                                                    .getHttpClient())
                                                            .cookieJar(cookieJar)
                                                            .followRedirects(false).build();

                                            RequestBody body = RequestBody.create(
                                                    MediaType.parse("application/json; charset=utf-8"),
                                                    requestBody);
                                            Request.Builder builder = new Request.Builder();

                                            // POSTs the JSON with the protocol-version header from
                                            // resources and the same user agent as the WebView.
                                            Request request =
                                                    builder.url(html).
                                                            post(body)
                                                            .header("X-BELRITO-PROTOCOL-VERSION",
                                                            getString(R.string.x_belrito_protocol_version))
                                                            .header("User-Agent",
                                                            AppUtils.getUserAgent())
                                                            .build();

                                            Response response = null;
                                            try
                                            {
                                                response = mHttpClient.newCall(request).execute();
                                                if (!response.isSuccessful())
                                                {
                                                    String errorMessage = response.message();
                                                    // On a 401 the first time, the whole load restarts
                                                    // with a fresh token. The current stream still falls
                                                    // through to onError with the server's reason
                                                    // phrase.
                                                    if (response.code() == 401)
                                                    {
                                                        if (retryCount.get() == 0)
                                                        {
                                                            retryCount.incrementAndGet();
                                                            loadCallSettingsUrl();
                                                        }
                                                    }
                                                    else if ((response.code() == 301) ||
                                                            (response.code() == 302) ||
                                                            (response.code() == 307))
                                                    {
                                                        // For 301, 302 or 307, a Location that differs from
                                                        // the current URL (ignoring case) starts a new token
                                                        // fetch and POST to that address. This stream then
                                                        // returns without emitting anything.
                                                        String redirectLocation = response
                                                                .header(
                                                                "Location");
                                                        Logger2.logDebug(TAG,"URL Redirect " +
                                                                response.code() + " new location " + redirectLocation);
                                                        if ((redirectLocation != null)
                                                                && !redirectLocation
                                                                .equalsIgnoreCase(
                                                                html))
                                                        {
                                                            fetchLoginTokenAndLoad(
                                                                    redirectLocation);
                                                            return;
                                                        }
                                                    }
                                                    else if (((response.code() >= 500) &&
                                                            (response.code() <= 599)) || response.code() == 404 ||
                                                            response.code() == 405)
                                                    {
                                                        errorMessage = String.format(
                                                                AppUtils.
                                                                        getAppContext()
                                                                        .getString(R.
                                                                        string.hub_not_reachable_error),
                                                                AppUtils.getAppContext()
                                                                        .getString(R.
                                                                        string.call_settings));
                                                    }
                                                    // Every unsuccessful reply that did not redirect
                                                    // ends up here; the message becomes the error page
                                                    // text in showLoadError.
                                                    emitter.onError(new Exception(errorMessage));
                                                }
                                                else
                                                {
                                                    // The body is read fully into a string before the
                                                    // finally block closes the response, which would
                                                    // otherwise cut the read short.
                                                    final String htmlStr = response.body().string();
                                                    emitter.onNext(htmlStr);
                                                    emitter.onComplete();
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                Logger2.logException(TAG,e.getMessage(), e);
                                                // Network failures such as timeouts reach the
                                                // subscriber's error path with the exception's own
                                                // message.
                                                emitter.onError(e);
                                            }
                                            finally
                                            {
                                                if (response != null)
                                                {
                                                    // Closes the response on every path, including the
                                                    // early return after a redirect, so the connection
                                                    // is released.
                                                    response.close();
                                                }
                                            }
                                        }

                                    }
                            );
                            return authenticate;
                        }
                        return null;
                    }
                }
        );

        // Network work runs on the app's background looper, and results are delivered on the main
        // thread to touch the WebView.
        loadUrl = loadUrl.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(AppUtils.getBackgroundLooper()));
        loadUrl = loadUrl.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        loadUrl.subscribe(new io.reactivex.functions.Consumer<String>()
        {
            @Override
            public void accept(final String html)
                    throws Exception
            {
                // The rendered HTML gets the request URL as its base, so relative links and
                // scripts resolve against the settings server.
                loadHtml(url, html);
            }
        }, new io.reactivex.functions.Consumer<Throwable>()
        {

            @Override
            public void accept(Throwable t)
                    throws Exception
            {
                // Any error in the chain, including a failing token stream, ends in the error page
                // through postError.
                postError(t);

            }
        });
    }

    private void loadHtml(final String baseUrl, final String html) throws Exception
    {
        // Posted through the activity so that the WebView is touched on the UI side even when this
        // is called off the main looper.
        postToActivity(new Runnable()
        {

            @Override
            public void run()
            {
                if (requestBody != null)
                {
                    // The base URL is also the history URL, so the back history entry shows the
                    // settings address instead of a data URL.
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
                }
            }

        });
    }

    private void postError(Throwable t)
            throws Exception
    {
        postToActivity(() -> showLoadError(t));
    }

    private void showLoadError(Throwable t)
    {
        // The exception message is both logged and used as the page text; for HTTP failures it is
        // the reason phrase or the localized message set in performAuthRequest.
        Logger2.logException(TAG, t.getMessage(), t);
        setProgressVisibility(View.GONE);
        showErrorPage(t.getMessage());

    }

    private String buildSettingsJson(String hubToken)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Any JSONException stops the remaining puts, but the partly built object is still
            // returned. For example, a failure while adding branding leaves the user and platform
            // keys in the payload without branding or parameters.
            jsonObject.put("userId", XsiSessionManager.getInstance().getUserProfile().getUserId());
            // The token is sent inside the JSON with a BroadWorksSSO prefix rather than as an HTTP
            // header.
            jsonObject.put("authorization", "BroadWorksSSO " + hubToken);
            jsonObject.put("appName", getString(R.string.internal_app_name));
            jsonObject.put("appVersion", getString(R.string.internal_app_version));
            // Falls back to an empty string when no phone number is stored.
            jsonObject.put("deviceMobileNo", PreferenceUtil.getUserPhoneNumber(""));
            jsonObject.put("language", Locale.getDefault().toString());

            String platform;
            // Platform is android_Tab when the isTablet resource is true, and android_Mob
            // otherwise.
            if (getResources().getBoolean(R.bool.isTablet))
            {
                platform = "android_Tab";
            }
            else
            {
                platform = "android_Mob";
            }

            jsonObject.put("platform", platform);
            putServices(jsonObject);

            JSONObject brandingObject = new JSONObject();

            //font fontStyle.
            TypedArray a = getActivity().
                    obtainStyledAttributes(R.style.AppTheme, new int[] { android.R.attr.fontFamily });
            String fontName = a.getString(0);
            a.recycle();
            brandingObject.put("fontStyle", fontName);

            //font size
            JSONObject fontSizeObject = new JSONObject();
            // Converts each dimension from pixels back to scaled pixels by dividing by
            // scaledDensity. For example, 42 px at a scaledDensity of 3.0 gives 14.
            float fontSize = getResources().getDimension(R.dimen.RestrictiveButtonStyle)/getResources()
                    .getDisplayMetrics().scaledDensity;
            fontSizeObject.put("RestrictiveButtonStyle", fontSize);
            fontSize = getResources().getDimension(R.dimen.RestrictiveLabelStyle)/getResources()
                    .getDisplayMetrics().scaledDensity;
            fontSizeObject.put("RestrictiveLabelStyle", fontSize);
            fontSize = getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)/getResources()
                    .getDisplayMetrics().scaledDensity;
            fontSizeObject.put("RestrictiveSmallLabelStyle", fontSize);
            brandingObject.put("fontSize", fontSizeObject);

            //theme colors.
            JSONObject colorObject = new JSONObject();
            // Theme colors are sent as hex strings from AppUtils, keyed by their resource names.
            colorObject.put("PrimaryButton", AppUtils.getHexColor(R.color.PrimaryButton));
            colorObject.put("ContentBackground", AppUtils.getHexColor(R.color.ContentBackground));

            colorObject.put("ControlBackground", AppUtils.getHexColor(R.color.ControlBackground));
            colorObject.put("PrimaryBackground", AppUtils.getHexColor(R.color.PrimaryBackground));

            colorObject.put("PrimaryText", AppUtils.getHexColor(R.color.PrimaryText));
            colorObject.put("PrimaryContentText", AppUtils.getHexColor(R.color.PrimaryContentText));
            colorObject.put("SecondaryContentText", AppUtils.getHexColor(R.color.SecondaryContentText));
            colorObject.put("TertiaryContentText", AppUtils.getHexColor(R.color.TertiaryContentText));
            colorObject.put("DimmedText", AppUtils.getHexColor(R.color.DimmedText));
            colorObject.put("Separators", AppUtils.getHexColor(R.color.Separators));
            colorObject.put("SymbolicGreen", AppUtils.getHexColor(R.color.SymbolicGreen));
            colorObject.put("SymbolicRed", AppUtils.getHexColor(R.color.SymbolicRed));

            brandingObject.put("color", colorObject);
            jsonObject.put("branding", brandingObject);
            // Config parameters are added last at the top level, so a parameter whose key matches
            // an earlier field such as language or platform replaces that field.
            putParameters(jsonObject);
        }
        catch (JSONException e)
        {
            Logger2.logException(TAG,"Error while create call settings param", e);
        }

        return jsonObject.toString();
    }

    private void putServices(JSONObject jsonObject)
    {
        // Adds a services array only when config details exist and list at least one service;
        // otherwise the key is left out entirely.
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if (configDetailsBean != null)
        {
            List<ServiceSettings> services = configDetailsBean.getServices();
            if (services != null && services.size() > 0)
            {
                try
                {
                    JSONArray statusArray = new JSONArray();
                    for (ServiceSettings bean : services)
                    {
                        // A failure on one service is logged and skipped, so the remaining
                        // services are still added.
                        try
                        {
                            String name = bean.getName();
                            boolean visibility = bean.isVisible();
                            JSONObject obj = new JSONObject();
                            obj.put("name", name);
                            obj.put("visible", visibility);
                            statusArray.put(obj);
                        }
                        catch (JSONException e1)
                        {
                            Logger2.logException(TAG, e1.getMessage(), e1);
                        }

                    }
                    jsonObject.put("services", statusArray);
                }
                catch (JSONException e)
                {
                    Logger2.logException(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void putParameters(JSONObject jsonObject)
    {
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if (configDetailsBean != null)
        {
            // Each parameter is typed by its type string, ignoring case. For example, type Integer
            // with value 30 gives the number 30, type decimal with 1.5 gives 1.5, type boolean
            // with yes gives false, and any other type keeps the value as a string.
            List<CallSettingParameter> parameters = configDetailsBean.getParameters();
            if (parameters != null && parameters.size() > 0)
            {
                for (CallSettingParameter bean : parameters)
                {
                    try
                    {
                        String key = bean.getKey();
                        String value = bean.getValue();
                        String type = bean.getType();
                        // Parameters with a null value or a null type are skipped.
                        if (value != null && type != null)
                        {
                            switch (type.toLowerCase())
                            {
                                case "integer":
                                    jsonObject.put(key, Long.parseLong(value));
                                    break;
                                case "decimal":
                                    jsonObject.put(key, Double.parseDouble(value));
                                    break;
                                case "boolean":
                                    jsonObject.put(key, Boolean.parseBoolean(value));
                                    break;
                                default:
                                    jsonObject.put(key, value);
                                    break;
                            }
                        }

                    }
                    catch (JSONException e)
                    {
                        Logger2.logException(TAG, e.getMessage(), e);
                    }
                }
            }
        }

    }

    private void hideKeyboard()
    {
        try
        {
            InputMethodManager imm =
                    (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            Logger2.logException(TAG,"", e);
        }
    }

    public void initState()
    {

    }

    public void initListeners()
    {

    }

    public void initData()
    {
    }

}
