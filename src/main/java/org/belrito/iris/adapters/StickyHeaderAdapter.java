/*
 * Supplies section headers for a sticky-header RecyclerView decoration, sorting rows into a
 * quick-results section and a directory section through getHeaderId. The library's create and bind
 * callbacks delegate to createViewHolder and bindHeader, and the filter indicator shows whenever a
 * non-empty filter has been set. The list given to the constructor is kept by reference, not
 * copied, so header ids follow whatever the list holds when they are requested.
 */
package org.belrito.iris.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.datamodel.PhoneNumbers;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public class StickyHeaderAdapter implements StickyHeadersAdapter<RecyclerView.ViewHolder> {

    private List<DirectoryEntry> items;
    private String filter;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((StickyHeaderViewHolder) holder, position);
    }

    public StickyHeaderAdapter(List<DirectoryEntry> items) {
        this.items = items;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public StickyHeaderViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_sticky_header, parent, false);
        return new StickyHeaderViewHolder(view);
    }

    public void bindHeader(StickyHeaderViewHolder vh, int position) {
        // Any id other than 1, including -1 for a position with no entry, gets the directory
        // title.
        if (getHeaderId(position) == 1L) {
            vh.title.setText(R.string.quick_results);
        } else {
            vh.title.setText(R.string.directory);
        }
        if (TextUtils.isEmpty(filter)) {
            vh.filterView.setVisibility(View.GONE);
        } else {
            vh.filterView.setVisibility(View.VISIBLE);
        }
    }

    // Header id: 1 for quick results, 2 for directory, -1 when there is no item
    @Override
    public long getHeaderId(int position) {
        // Example: a local entry or a PhoneNumbers entry returns 1. A remote entry with id "-100"
        // or "-300" also returns 1, so those placeholders stay under quick results, while one with
        // id "-200" returns 2.
        if (items == null || items.size() == 0 || position >= items.size()) {
            return -1;
        }
        DirectoryEntry item = items.get(position);
        if (item instanceof PhoneNumbers) {
            return 1;
        } else if (item.isLocal()) {
            return 1;
        } else if (item.getId() != null && (item.getId().equalsIgnoreCase("-100") ||
                item.getId().equalsIgnoreCase("-300"))) {
            return 1;
        } else {
            return 2;
        }
    }

    class StickyHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private View filterView;

        StickyHeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.messages_header);
            filterView = (View) view.findViewById(R.id.messages_header_id);
            // Header colors come from DynamicBranding and are applied once, when the holder is
            // created.
            title.setTextColor(DynamicBranding.getColor(AppUtils.getAppContext(),
                    R.color.HeadersText));
            title.setBackgroundColor(DynamicBranding.getColor(AppUtils.getAppContext(),
                    R.color.HeadersBackground));
        }
    }
}
