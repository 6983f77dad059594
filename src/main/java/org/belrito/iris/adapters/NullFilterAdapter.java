/*
 * Merge adapter that implements Filterable but has no filter, so getFilter always returns null.
 */
package org.belrito.iris.adapters;

import android.widget.Filter;
import android.widget.Filterable;

/**
 * Adapter with an empty Filterable implementation.
 */
public class NullFilterAdapter extends com.commonsware.cwac.merge.MergeAdapter implements Filterable {

    @Override
    public Filter getFilter() {
        return null;
    }
}
