package com.belrito.rest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native REST engine behind Manager (libREST): sends each request over HTTP with OkHttp to the
 * domain of its Settings and calls the callback exactly once, on a worker thread, with the raw body and the
 * lower-case response headers. Error 0 = 2xx, 3 = 401, else the HTTP status (or -1 when nothing answered).
 * The 4th argument is the Content-Type and the 5th the method id, as XsiClient passes them.
 */
@DoNotInstrument
@Implements(Manager.class)
public class ShadowManager {
    private static final String[] METHODS = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};
    private Settings settings;
    private OkHttpClient http;

    @Implementation
    protected boolean initInstance(Settings settings) {
        this.settings = settings;
        http = new OkHttpClient.Builder()
                .callTimeout(settings.getRequestTimeout(), java.util.concurrent.TimeUnit.MILLISECONDS).build();
        return true;
    }

    @Implementation
    protected boolean sendRequest(String path, String[] hKeys, String[] hVals, String body, String contentType,
                                  int method, boolean keepTCPConnection, IResultCallback callback) {
        Request.Builder rb = new Request.Builder()
                .url((settings.getSslEnabled() ? "https://" : "http://") + settings.getDomain() + path);
        for (int i = 0; hKeys != null && i < hKeys.length; i++) rb.header(hKeys[i], hVals[i]);
        if (settings.getUserAgent() != null) rb.header("User-Agent", settings.getUserAgent());
        if (settings.getPassword() != null) {
            int auth = settings.getAuthentication();
            rb.header("Authorization", auth == Settings.AUTHENTICATION_TOKEN || auth == Settings.AUTHENTICATION_DEVICE_TOKEN
                    ? "Bearer " + settings.getPassword()
                    : Credentials.basic(settings.getUserName() == null ? "" : settings.getUserName(), settings.getPassword()));
        }
        String m = METHODS[method];
        RequestBody rqBody = body != null || m.equals("POST") || m.equals("PUT")
                ? RequestBody.create(contentType == null ? null : MediaType.parse(contentType), body == null ? "" : body) : null;
        final Request request = rb.method(m, rqBody).build();
        new Thread(() -> {
            int error = -1;
            byte[] data = new byte[0];
            Map<String, String> headers = new HashMap<>();
            try (Response r = http.newCall(request).execute()) {
                data = r.body() != null ? r.body().bytes() : data;
                for (String name : r.headers().names()) headers.put(name.toLowerCase(), r.header(name));
                error = r.isSuccessful() ? 0 : r.code() == 401 ? 3 : r.code();
            } catch (Exception e) {
                // nothing answered: error stays -1
            }
            callback.onRequestFinished(error, new Variant(data), data.length, headers);
        }, "REST").start();
        return true;
    }
}
