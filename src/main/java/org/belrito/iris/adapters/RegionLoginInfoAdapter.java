/*
 * Lists LoginInfo entries by their user text and reports taps through RegionClickListener. Each
 * holder keeps a reference to its adapter and reads the listener field at click time, so taps do
 * nothing while that field is null. The receiver can turn the reported position back into an entry
 * with getRegion.
 */
package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.datamodel.LoginInfo;

public class RegionLoginInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<LoginInfo> items;

    private RegionClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRegion((RegionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRegionViewHolder(parent, viewType);
    }
    
    public RegionLoginInfoAdapter(List<LoginInfo> items) {
        this.items = items;
    }

    public RegionViewHolder createRegionViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_login_info_item, parent, false);
        // The holder is given the adapter so that its click handler can read the current listener.
        return new RegionViewHolder(v, this);
    }

    public void bindRegion(RegionViewHolder viewHolder, int position) {
        final LoginInfo item = items.get(position);
        viewHolder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private RegionClickListener getListener() {
        return listener;
    }

    /**
     * Throws an index error for any position outside the list.
     */
    public LoginInfo getRegion(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so an entry's id changes when the list is reordered.
        return position;
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RegionLoginInfoAdapter adapter;
        TextView textView;
        RegionViewHolder(View itemView, RegionLoginInfoAdapter adapter) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.adapter = adapter;

            textView = itemView.findViewById(R.id.textView);
        }

        public void bind(LoginInfo item) {
            textView.setText(item.getUser());
        }

        @Override
        public void onClick(View v) {
            // The listener is looked up on every click instead of being cached in the holder.
            RegionClickListener listener = adapter.getListener();
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while a row is being
                // removed, and getRegion would reject that value.
                listener.onRegionClick(this, getAdapterPosition());
            }
        }
    }
    
    public interface RegionClickListener {
        void onRegionClick(RegionViewHolder holder, int position);
    }
}
