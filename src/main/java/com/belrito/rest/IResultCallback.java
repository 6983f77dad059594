package com.belrito.rest;

import java.util.Map;

/**
 * Called by the native REST manager when a request finished: the HTTP status (or an error), the body, its size
 * and the response headers.
 */
public interface IResultCallback {

    void onRequestFinished(int error, Variant content, int contentSize, Map<String, String> headers);
}
