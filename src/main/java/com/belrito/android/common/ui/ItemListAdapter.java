/*
 * Shows ListItem objects as one-line rows, using a ViewHolder cached in each row's tag so recycled
 * rows skip findViewById. Each item's enabled flag drives both the label's enabled look and
 * whether ListView treats the row as selectable.
 */
package com.belrito.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.shared.common.ui.res.SharedResources;

import com.belrito.android.common.branding.DynamicBranding;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter {
    private List<ListItem> items;
    
    public ItemListAdapter(Context context, List<ListItem> items) {
        super(context, SharedResources.Layout.list_item_general, items);
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        
        if (rowView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(SharedResources.Layout.list_item_general, null);
            // The background is applied only on first inflation; recycled rows keep it.
            DynamicBranding.applyViewBackground(getContext(), rowView);
            
            holder.label = (TextView)rowView.findViewById(SharedResources.Ids.text);
            
            rowView.setTag(holder);
        }
        else {
             holder = (ViewHolder)rowView.getTag();
        }

        final ListItem item = items.get(position);
        holder.label.setText(item.getText());
        // Set on every bind, because a recycled row may have shown a disabled item before.
        holder.label.setEnabled(item.isEnabled());
        
        return rowView;
    }
    
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public boolean isEnabled(int position) {
        final ListItem item = items.get(position);
        // ListView does not let rows that report false here be clicked or selected.
        return item.isEnabled();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    public ListItem getItemAt(int position) {
        // Throws IndexOutOfBoundsException for positions outside the list.
        return items.get(position);
    }

    private static class ViewHolder {
        TextView label;
    }
}
