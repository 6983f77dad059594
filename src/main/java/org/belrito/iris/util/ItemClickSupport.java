/*
 * Adds item-level click and long-click callbacks to a RecyclerView. One instance is bound to each
 * RecyclerView through a view tag. It puts shared View listeners on each child as the child
 * attaches. Those listeners map the clicked view back to its adapter position and pass it to the
 * registered item listeners.
 */
package org.belrito.iris.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item listener is checked at click time, so setting it to null stops delivery
            // even though the view keeps this listener.
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while adapter updates
                // are pending. That value is passed on unchanged, so listeners must handle -1.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long press unconsumed when no item listener is set.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener
        = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // View listeners are installed only if the item listener exists when the child
                // attaches. Register item listeners before children are laid out, because children
                // already attached are not updated.
                if (itemClickListener != null) {
                    view.setOnClickListener(clickListener);
                }
                if (itemLongClickListener != null) {
                    view.setOnLongClickListener(longClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                //no need for implementation
            }
        };

    private ItemClickSupport(RecyclerView recyclerView) {

        this.recyclerView = recyclerView;
        // The tag lets from() find this instance again. Repeated from() calls on the same
        // RecyclerView therefore share one instance, and the attach listener is added once.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport from(RecyclerView recyclerView) {

        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener onItemClickListener) {

        itemClickListener = onItemClickListener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {

        itemLongClickListener = onItemLongClickListener;
        return this;
    }
}
