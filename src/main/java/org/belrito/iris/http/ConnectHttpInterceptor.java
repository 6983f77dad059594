/*
 * Wraps each HTTP request to log its response with secrets masked and, when a host filter is set,
 * to move failed requests to the next DNS host. With logging on, intercept reads the whole body,
 * records whether it is JSON, and sends a masked copy to the log. It then returns a rebuilt
 * response, because the original body can only be read once. In load-balanced mode, a network
 * failure asks DnsResolver for the next SRV host and rewrites the request URL. The loop repeats
 * until a request succeeds or no untried host is left, and UrlChangeListener is told each new base
 * URL.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.AppUtils;

public class ConnectHttpInterceptor implements Interceptor {

    /**
     * When non-empty, switches on the failover loop. It is also matched with contains against the
     * failing host to decide whether another host may be tried.
     */
    private String hostFilter;
    private UrlChangeListener listener;

    /**
     * Instance state shared between calls. intercept must set it from the current response before
     * maskSensitive reads it to choose JSON or XML masking.
     */
    private ContentFormat contentFormat;

    public enum ContentFormat {
        XML,
        JSON
    }

    public void setListener(UrlChangeListener listener) {
        this.listener = listener;
    }

    public void setHostFilter(String hostFilter) {
        this.hostFilter = hostFilter;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request  = chain.request();
        Response response = null;
        boolean loadBalanced =  (!TextUtils.isEmpty(hostFilter));

        if(loadBalanced) {
            // Each pass sends the current request once. The loop ends only by returning a response
            // or throwing, and a network failure rewrites the request to a new host for the next
            // pass.
            while (true) {
                try {
                    response = chain.proceed(request);
                    LogManager logManager = LogManager.getInstance();
                    if(logManager != null && logManager.isEnabled()) {
                        // Reads and consumes the body, so it has to be replaced before the
                        // response is returned.
                        String res = response.body().string();
                        String url = request.url().toString().toLowerCase();
                        contentFormat = detectContentFormat(response.body().contentType());
                        Logger2.logDebug("ConnectHttpInterceptor", " " + request.method() + " " + url);
                        Logger2.logDebug("ConnectHttpInterceptor", maskSensitive(url, res));

                        // Builds a fresh body from the buffered text with the same content type,
                        // since OkHttp bodies can be read only once.
                        ResponseBody body = ResponseBody.create(response.body().contentType(), res);
                        // A success clears the visit marks so the next failure can again try every
                        // host.
                        DnsResolver.resetVisits();
                        return response.newBuilder().body(body).build();
                    }
                    // Request tracking runs only on this path, when logging is off, because the
                    // logging branch has already returned.
                    Analytics.getInstance().getTracker().trackRequest(request.method(), request.url().toString(), response.code() == 200 ? "OK" : "error", ""+response.code());
                    DnsResolver.resetVisits();
                    return response;
                } catch (UnknownHostException e) {
                    Logger2.logException("ConnectHttpInterceptor", e.getMessage(), e);
                } catch (IOException e) {
                    Logger2.logException("ConnectHttpInterceptor", e.getMessage(), e);
                } catch (Exception e) {
                    // Any other exception closes a response that may already be open and is
                    // rethrown wrapped in an IOException.
                    Logger2.logException("ConnectHttpInterceptor", e.getMessage(), e);
                    if (response != null) {
                        response.close();
                    }
                    throw new IOException(e);
                }
                Logger2.logDebug("ConnectHttpInterceptor", "Request url :: " + request.url());
                String currentHost = request.url().host();
                // Retries when the record after the current host is still unvisited. It also
                // retries when the filter names this host and DNS returned anything but exactly
                // one record.
                if (DnsResolver.markVisitAndCheckNext(currentHost) || (hostFilter.contains(currentHost) && (DnsResolver.getRecordCount() != 1))) {
                    String nextBaseUrl = DnsResolver.resolveBaseUrl(currentHost);
                    Logger2.logDebug("ConnectHttpInterceptor", "Next url :: " + nextBaseUrl);
                    String currentUrl = request.url().toString();
                    Logger2.logDebug("ConnectHttpInterceptor", "Current url :: " + currentUrl);
                    StringBuilder builder = new StringBuilder();
                    URL url = new URL(currentUrl);
                    builder.append(nextBaseUrl);
                    // getFile keeps the path and query. For example, a failed call to
                    // /v2/user?id=1 keeps /v2/user?id=1 on the new base URL.
                    builder.append(url.getFile());
                    Logger2.logDebug("ConnectHttpInterceptor", "Retry request url :: " + builder.toString());
                    // Starts from the chain's original request so method, headers and body stay
                    // the same and only the URL changes.
                    request = chain.request().newBuilder().url(builder.toString()).build();
                    if (null != listener) {
                        listener.onUrlChanged(nextBaseUrl);
                    }
                } else {
                    // Calling markVisitAndCheckNext again here only re-marks the same host as
                    // visited.
                    Logger2.logDebug("ConnectHttpInterceptor", "Request stoped - " + !DnsResolver.markVisitAndCheckNext(currentHost) + "-" + !hostFilter.contains(currentHost) + " - " +DnsResolver.getRecordCount());
                    throw new IOException("Request stopped for host " + currentHost);
                }
            }

        } else {
            // Without a host filter the request is tried once, and every exception is logged and
            // rethrown unchanged.
            String res = null;
            try {
                response = chain.proceed(request);
                LogManager logManager = LogManager.getInstance();
                if (logManager != null && logManager.isEnabled()) {
                    res = response.body().string();
                    String url = request.url().toString().toLowerCase();
                    contentFormat = detectContentFormat(response.body().contentType());

                    Logger2.logDebug("ConnectHttpInterceptor", maskSensitive(url, res));

                    ResponseBody body = ResponseBody.create(response.body().contentType(), res);
                    return response.newBuilder().body(body).build();
                }
            } catch (UnknownHostException e) {
                Logger2.logException("ConnectHttpInterceptor", e.getMessage(), e);
                throw e;
            } catch (IOException e) {
                Logger2.logException("ConnectHttpInterceptor", e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                Logger2.logException("ConnectHttpInterceptor", e.getMessage(), e);
                throw e;
            }

            // With logging off, the original, unread response is returned.
            return response;
        }
    }


    // Masks sensitive values of the response before it is logged.
    private String maskSensitive(String url, String res) {
        // Any URL containing subscriberdetails logs no body at all. Only URLs containing the
        // listed fragments are masked, and every other URL logs the body unchanged. The checks run
        // on the lower-cased URL.
        String valueToMask = res;
        if (url.contains("subscriberdetails")) {
            return "Got Response **** for " + url;
        }

        if (url.contains("myroom/start") || url.contains("bwauthenticate") || url.contains("clientconfig") ||url.contains(AppUtils.getConfigFileName())|| url.contains("changelog") || url.contains("vcard")|| url.contains("contactstorage") || url.contains("/directories/enterprise") || url.contains("config")) {
            if(contentFormat == ContentFormat.JSON) {
                StringBuilder builder = new StringBuilder();
                builder.append("password|authToken|token|ucaas_auth_token|ucaas_refresh_token|xspLoginToken|hubLoginToken|vcard|contactstorage|muc#conferencedialinnumber|muc#conferenceID|muc#hashed_room_name|muc#seed");
                // An invalid_token body also hides error_description, and a changelog URL also
                // hides body fields.
                if(valueToMask.indexOf("invalid_token") != -1)
                    builder.append("|error_description");
                if(url.indexOf("changelog") != -1)
                    builder.append("|body");
                // Group 4 is the quoted value of any listed key, matched without regard to case.
                // For example, {"authToken" : "abc"} is logged as {"authToken" : "xxx"}. The final
                // replaceAll turns CR plus whitespace plus LF into a single newline.
                String pattern = "(?i)(\"\\s*(?:" + builder.toString() + ")\\s*\")(\\s*:\\s*)(\\s*\")(.*?)(\")";
                StringBuilder replacement = new StringBuilder("xxx");
                // res field will be replaced and will have the value that is going to be logged.
                res = replaceGroup(valueToMask, pattern, 4, replacement.toString()).replaceAll("\\r\\s*\\n", "\n");
            } else {
                if(url.contains("config")) {
                    // For non-JSON config responses, everything between the opening config tag and
                    // the closing tag is replaced with xxx.
                    res = replaceGroup(valueToMask, "\\<config .*\\>((.|\\n)*)\\<\\/config\\>", 1, "xxx").replaceAll("\\r\\s*\\n", "\n");
                }else{
                // Other XML responses keep their tags and hide only the text of password,
                // authToken, token and enterpriseDirectory elements. For example,
                // <token>abc</token> becomes <token>xxx</token>.
                res = replaceGroup(valueToMask, "(?i)(\\<\\s*(?:password|authToken|token|enterpriseDirectory)\\s*>)(.*?)(\\<\\/\\s*(?:password|authToken|token|enterpriseDirectory)\\s*>)", 2, "xxx").replaceAll("\\r\\s*\\n", "\n");
                }
            }
        }

        return res;
    }

    /**
     * Returns source with only the chosen group of each match replaced, leaving the rest of each
     * match in place. The group must take part in every match, since its start and end positions
     * are used to cut the text.
     */
    public static String replaceGroup(String source, String regex, int group, String replacement)
    {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);
        StringBuffer result = new StringBuffer();
        int lastEnd = 0;

        while(matcher.find())
        {
            // Copies the text from the end of the previous replaced group up to the start of this
            // one.
            result.append(source.substring(lastEnd, matcher.start(group)));
            lastEnd = matcher.end(group);
            result.append(replacement);
        }

        // Appends the text after the last match, or the whole source when nothing matched.
        result.append(source.substring(lastEnd));

        return result.toString();
    }

    private ContentFormat detectContentFormat(MediaType mediaType) {
        // A null media type, or any type without "json" in its name, is treated as XML.
        if(mediaType != null && mediaType.toString().toLowerCase().contains("json")) {
            return ContentFormat.JSON;
        } else {
            return ContentFormat.XML;
        }
    }
}
