/*
 * Callback that receives one boolean through onStateChanged.
 */
package org.belrito.iris.listeners;

public interface BooleanListener {

    void onStateChanged(boolean args);
}
