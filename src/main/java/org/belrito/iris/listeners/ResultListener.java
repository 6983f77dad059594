/*
 * Callback returning a request code, a success flag and an untyped data object.
 */
package org.belrito.iris.listeners;

public interface ResultListener {

    void onResult(int requestCode, boolean result, Object data);
}
