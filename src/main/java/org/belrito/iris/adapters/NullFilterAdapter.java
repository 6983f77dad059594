package org.belrito.iris.adapters;

import android.widget.Filter;
import android.widget.Filterable;

/**
 * Adapter with an empty Filterable implementation.
 */
public class NullFilterAdapter extends com.a.a.a.a_2 implements Filterable {

    @Override
    public Filter getFilter() {
        return null;
    }
}
