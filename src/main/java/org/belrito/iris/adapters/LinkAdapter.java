/*
 * Displays a list of link entries in a RecyclerView, one row per link showing its title and
 * description. onCreateViewHolder and onBindViewHolder hand off to createHolder and bindLink, and
 * the list given to the constructor is stored as is and read on every bind and count.
 */
package org.belrito.iris.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.voicemanagercloud.app.android.R;

import java.util.List;

public class LinkAdapter extends RecyclerView.Adapter {
    private List<LinkBean.Link> links;

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bindLink((LinkViewHolder) holder, position);}

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return createHolder(parent, viewType); }

    public LinkAdapter(List<LinkBean.Link> items) { links = items; }

    public LinkViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_childitem, parent, false);
        return new LinkViewHolder(view);
    }

    /**
     * An empty or null title or description sets its view to GONE, so that line takes no space.
     * Each branch sets visibility both ways because a recycled holder may still carry the state of
     * an earlier link.
     */
    public void bindLink(final LinkViewHolder holder, int position) {
        LinkBean.Link linkItem = links.get(position);
        String label = linkItem.getTitle();
        String description = linkItem.getDescription();
        if (!TextUtils.isEmpty(label)) {
            holder.titleView.setText(label);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
    }

    public Object getItem(int position) { return links.get(position); }

    @Override public int getItemCount() { return links.size(); }

    /**
     * Ids are positions, so an item's id changes when items before it are inserted or removed.
     */
    @Override public long getItemId(int position) { return position; }

    /**
     * Keeps the row's two text views so bindLink avoids repeated findViewById lookups.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder {
        private TextView descriptionView;
        private TextView titleView;

        LinkViewHolder(View linkView) {
            super(linkView);
            titleView = (TextView) linkView.findViewById(R.id.label);
            descriptionView = (TextView) linkView.findViewById(R.id.description);
        }
    }
}
