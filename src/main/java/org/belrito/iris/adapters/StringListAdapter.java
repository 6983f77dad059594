/*
 * Shows a list of strings, one per row in the same layout, and passes row taps back through an
 * optional listener. Each holder keeps a reference to its adapter and asks it for the current
 * listener at click time, passing its adapter position. Every row view also gets the id given to
 * the constructor.
 */
package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter {
    /**
     * Each holder reads this on click, and taps do nothing while it is null.
     */
    private StringListAdapter.OnItemClickListener listener;
    private List<String> items;
    /**
     * Set as the view id of every bound row, so all rows share the same id.
     */
    private int viewId;

    /**
     * ListAdapter constructor
     *
     * @param items List of strings to be displayed on the list
     */
    public StringListAdapter(List<String> items, int viewId) {
        this.items = items;
        this.viewId = viewId;
    }

    @Override
    public StringListAdapter.StringItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast to StringItemHolder holds.
        bindHolder((StringListAdapter.StringItemHolder) holder, position);
    }

    public StringListAdapter.StringItemHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_login_info_item, parent, false);
        return new StringListAdapter.StringItemHolder(itemView, this);
    }

    public void bindHolder(StringListAdapter.StringItemHolder holder, int position) {
        String item = items.get(position);
        holder.setText(item);
        holder.itemView.setId(viewId);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public StringListAdapter.OnItemClickListener getListener() {
        return this.listener;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    /**
     * StringItemHolder class
     */
    public static class StringItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        private StringListAdapter adapter;

        public StringItemHolder(View itemView, StringListAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;

            // The layout must contain a TextView with the id textView, or setText fails.
            textView = (TextView) itemView.findViewById(R.id.textView);

        }

        public void setText(final String text) {
            textView.setText(text);
        }

        @Override
        public void onClick(View v) {
            StringListAdapter.OnItemClickListener listener = this.adapter.getListener();
            if (listener != null) {
                // The position is read at click time, so it reflects moves since binding; it can
                // be NO_POSITION (-1) during layout changes.
                int position = this.getAdapterPosition();
                listener.onItemClick(this, position);
            }

        }

    }

    /**
     * OnItemClickListener interface
     */
    public interface OnItemClickListener {
        void onItemClick(StringListAdapter.StringItemHolder holder, int position);
    }
}
