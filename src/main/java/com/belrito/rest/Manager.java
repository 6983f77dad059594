/*
 * Java front end for a native REST client. The constructor builds the native instance from
 * Settings and throws if that fails. sendRequest flattens a header map into parallel key and value
 * arrays before handing the call to native code. A static CookieStore can be shared with native
 * code: setting it also sets the native shared-storage flag, and getCookiesForUrl and
 * setCookiesForUrl translate between name=value strings and HttpCookie entries in that store.
 */
package com.belrito.rest;

import com.belrito.core.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class Manager {

	private long m_handle;

    private native boolean sendRequest (
            String path,
            String[] hKeys,
            String[] hVals,
            String body,
            String method,
            int timeout,
            boolean keepTCPConnection,
            IResultCallback callback);

    private native boolean initInstance (Settings settings);
    
    public native void networkAvailable();
    public native void networkUnavailable();

    public native boolean isMessageLoggingEnabled();
    public native void enableMessageLogging(boolean enable);

    public native void release();

    public Manager(Settings settings) throws Exception
    {
    	if (!initInstance(settings)) {
            throw new Exception("Can't initilize the Manager");
        }
    }

    public boolean sendRequest (
            String path,
            Map <String, String> headers,
            String body,
            String method,
            int timeout,
            IResultCallback callback) {
        // Defaults keepTCPConnection to false.
        return sendRequest (path, headers, body, method, timeout, false, callback);
    }

    public boolean sendRequest (
            String path,
            Map <String, String> headers,
            String body,
            String method,
            int timeout,
            boolean keepTCPConnection,
            IResultCallback callback) {
        // A null or empty map leaves both arrays null, so native code gets null rather than
        // zero-length arrays.
        int hKeysSize = (headers == null ? 0 : headers.size());
    	String [] hKeys = null;
    	String [] hVals = null;

    	if (hKeysSize > 0) {
    	    hKeys = new String[hKeysSize];
    	    hVals = new String[hKeysSize];

    	    int index = 0;
    	    // Keys and values share each index: for example, {Accept=text/plain} gives hKeys
    	    // [Accept] and hVals [text/plain]. The order follows the map's iteration order.
    	    for (Map.Entry<String, String> entry : headers.entrySet()) {
                hKeys[index] = entry.getKey();
                hVals[index] = entry.getValue();
                index++;
            }
        }

        return sendRequest (
                path,
                hKeys,
                hVals,
                body,
                method,
                timeout,
                keepTCPConnection,
                callback);
    }

    public static void debugHelper() {}

    // HTTP methods
    public static final int OPTIONS = 0;
    public static final int GET = 1;
    public static final int HEAD = 2;
    public static final int POST = 3;
    public static final int PUT = 4;
    public static final int DELETE = 5;
    public static final int TRACE = 6;
    public static final int CONNECT = 7;

    private native static boolean isUseSharedCookieStorage();
    private native static void setUseSharedCookieStorage(boolean use);

    static CookieStore cookieStore;

    /**
     * Returns the store only when the native flag is on and a store is set; otherwise it returns
     * null.
     */
    public static CookieStore getCookieStore() {
        if (isUseSharedCookieStorage() && (cookieStore != null))
            return cookieStore;
        else
            return null;
    }

    public static void setCookieStore(CookieStore cookieStore) {
        Manager.cookieStore = cookieStore;
        // The native flag follows the argument, so passing null turns shared storage off.
        if(cookieStore != null)
            setUseSharedCookieStorage(true);
        else
            setUseSharedCookieStorage(false);
    }

    private static String[] getCookiesForUrl(String url)
    {
        if (cookieStore == null)
            Logger.d(TAG, "getCookiesForUrl invalid cookieStore");
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.d(TAG, "getCookiesForUrl invalid url: " + url);
            return null;
        }

        // Cookies come back as name=value strings: for example, a cookie sid with value 42 gives
        // "sid=42". No cookies gives null, not an empty array.
        List<HttpCookie> cookies = cookieStore.get(uri);
        if (cookies.size() > 0)
        {
            // Convert cookies to string array
            String[] res = new String[cookies.size()];

            int index = 0;
            for (HttpCookie cookie : cookies)
            {
                res[index] = String.format("%s=%s", cookie.getName(), cookie.getValue());
                index++;
            }

            Logger.d(TAG, String.format("getCookiesForUrl %s return  %d cookies", url, res.length));

            return res;
        }

        return null;
    }

    private static void setCookiesForUrl(String url, String [] cookies)
    {
        if (cookieStore == null)
            Logger.d(TAG, "setCookiesForUrl invalid cookieStore");
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.d(TAG, "setCookiesForUrl invalid url: " + url);
            return;
        }

        for (String cookie : cookies)
        {
            // Splits at the first '=', so "a=b=c" gives name a and value b=c; entries with no '='
            // are skipped.
            int index = cookie.indexOf("=");
            if (index < 0)
                continue;

            String name = cookie.substring(0, index);
            String value = cookie.substring(index + 1);

            HttpCookie httpCookie = new HttpCookie(name, value);
            httpCookie.setDomain(uri.getHost());
            // The path gets a trailing slash: "/api" becomes "/api/", and an empty path becomes
            // "/".
            httpCookie.setPath(uri.getPath().concat("/"));
            // Discard marks each cookie as session-only, to be dropped when the session ends.
            httpCookie.setDiscard(true);

            cookieStore.add(uri, httpCookie);
        }

        // Additional logging
        getCookiesForUrl(url);
        Logger.d(TAG, "setCookiesForUrl");
    }

    static {
        // All four libraries load when the class is first used, before any native method here can
        // be called.
        System.loadLibrary("json");
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("REST");
    }

    private static final String TAG = "rest.Manager";
}
