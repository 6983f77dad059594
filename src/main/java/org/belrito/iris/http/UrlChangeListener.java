/*
 * Callback that receives a new base URL. ConnectHttpInterceptor calls it whenever it retries a
 * request on another host.
 */
package org.belrito.iris.http;

public interface UrlChangeListener {

    public void onUrlChanged(String url);
}
