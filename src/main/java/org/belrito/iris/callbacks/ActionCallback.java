/*
 * One-method callback: run takes no arguments and returns nothing.
 */
package org.belrito.iris.callbacks;

public interface ActionCallback {
    void run();
}
