/*
 * Callback receiving one selected string, whose parameter is named number.
 */
package org.belrito.iris.listeners;

public interface StringListener {

    void onStringSelected(String number);
}
