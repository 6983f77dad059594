/*
 * Callback receiving a primary and a secondary string through separate methods.
 */
package org.belrito.iris.callbacks;

public interface TextCallback {
    void onPrimary(String primaryText);

    void onSecondary(String secondaryText);
}
