/*
 * Generic callback that hands over a loaded list of items of type T.
 */
package org.belrito.iris.listeners;

import java.util.List;

public interface ListCallback<T> {

    void onListLoaded(List<T> itemList);
}
