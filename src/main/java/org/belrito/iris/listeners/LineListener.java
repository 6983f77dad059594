/*
 * Callback receiving the history entry chosen through onLineSelected.
 */
package org.belrito.iris.listeners;

import org.belrito.iris.datamodel.HistoryEntry;

public interface LineListener {

    void onLineSelected(HistoryEntry entry);
}
