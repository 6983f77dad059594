/*
 * Lists phone numbers to choose from below one header row and reports taps to the listener passed
 * in. Position 0 is the header and position p shows items.get(p - 1), so the count is size + 1, or
 * 0 for an empty list. isSelectable tells ItemSelectionChecker callers that the header cannot be
 * picked.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.datamodel.SelectNumberListItem;
import org.belrito.iris.util.DynamicBranding;

/**
 * Adapter for the number selection list with a sticky header
 */
public class SelectNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionChecker {

    private Context context;
    private List<SelectNumberListItem> items;
    /**
     * Must be non-null, since onItemClick calls it directly on each tap.
     */
    private final OnNumberSelectedListener listener;

    public SelectNumberAdapter(Context context, List<SelectNumberListItem> items, OnNumberSelectedListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {  // View Header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_sticky_header, parent, false);
            return new StickyHeaderHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.numbers_list_item, parent, false);
            return new SelectNumberHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof StickyHeaderHolder) {
            StickyHeaderHolder stickyHeaderHolder = (StickyHeaderHolder) holder;
            stickyHeaderHolder.header.setText(R.string.selectnumber);
        } else if (holder instanceof SelectNumberHolder) {
            // Header offset: position 2 shows items.get(1).
            SelectNumberListItem item = items.get(position - 1);
            SelectNumberHolder selectNumberHolder = (SelectNumberHolder) holder;
            // The type label takes the branding colour resolved for AccentText, looked up each
            // time a row binds.
            selectNumberHolder.type.setTextColor(DynamicBranding.getColor(context, R.color.AccentText));
            selectNumberHolder.type.setText(item.getName());
            selectNumberHolder.number.setText(item.getNumber());

            // The click listener is replaced on every bind, so a recycled row reports the item it
            // was last bound to.
            selectNumberHolder.itemView.setOnClickListener(v -> onItemClick(item, v));
        }
    }

    private void onItemClick(SelectNumberListItem number, View v) {
        listener.onNumberSelected(number);
    }
    @Override
    public int getItemCount() {
        // For 2 numbers this gives 3; with none it gives 0, and the header disappears too.
        return items.size() > 0 ? items.size() + 1 : 0;
    }

    @Override
    public boolean isSelectable(View v, int position) {
        // The header at 0 is not selectable; every other position is.
        return position == 0 ? false : true;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 picks the header layout in onCreateViewHolder; all other positions get type 1.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    /**
     * Implemented by the caller to receive the item the user tapped.
     */
    public interface OnNumberSelectedListener {
        void onNumberSelected(SelectNumberListItem item);
    }

    class StickyHeaderHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.messages_header) TextView header;

        StickyHeaderHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    class SelectNumberHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.type)
        TextView type;
        @BindView(R.id.number)
        TextView number;

        SelectNumberHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
