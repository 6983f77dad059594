/*
 * Callback that receives a single integer status code as a result.
 */
package org.belrito.iris.http;

public interface StateListener {
    void onResult(int statusCode);
}
