package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.belrito.app.res.AppResources;

import java.util.List;

/**
 * Adapter showing {@link ListItem}s in a ListView
 */
public class ListItemAdapter extends ArrayAdapter {

    /**
     * Same list that is given to ArrayAdapter. getCount, getItem and isEnabled read it directly,
     * so changes must be followed by notifyDataSetChanged().
     */
    private List<ListItem> items;

    @Override
    public Object getItem(int position) {
        // Returns the ListItem at that position; an out-of-range position throws.
        return getListItem(position);
    }

    /**
     * Constructor of a list item adapter
     *
     * @param context Context
     * @param items   List of items
     */
    public ListItemAdapter(Context context, List<ListItem> items) {
        super(context, AppResources.ResourceLayouts.list_item_general, items);
        this.items = items;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, so the root's layout params from the layout file are not
            // applied.
            view = inflater.inflate(AppResources.ResourceLayouts.list_item_general, null);

            holder.textView = (TextView) view.findViewById(AppResources.ResourceIds.text);

            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row carries its holder as tag, so its views are not looked up again.
            holder = (ViewHolder) view.getTag();
        }

        ListItem item = items.get(position);

        holder.textView.setText(item.getText());
        // Disabled items show disabled text. isEnabled below also keeps the ListView from treating
        // them as clickable.
        holder.textView.setEnabled(item.isEnabled());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Get the list item by position
     *
     * @param position Position of the element to retrieve
     * @return ListItem Element that has been found
     */
    public ListItem getListItem(int position) {
        return items.get(position);
    }

    /**
     * Holds the views of a list row
     */
    private static class ViewHolder {

        /**
         * Text view showing the item text
         */
        TextView textView;
    }
}
