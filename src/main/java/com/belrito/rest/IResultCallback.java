package com.belrito.rest;

import java.util.Map;

/**
 * Receives the result of a request sent through {@link Manager#sendRequest}: the error (0 when none),
 * the body, its size and the response headers (lower-case names).
 */
public interface IResultCallback {

    void onRequestFinished(int error, Variant content, int contentSize, Map<String, String> headers);
}
