/*
 * Shows a list of ServerEndpoint objects as one-line rows labeled with their provider name. Rows
 * reuse recycled views and cache the label in a ViewHolder stored as the view's tag. The count and
 * items come from the list passed to the constructor.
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
import com.belrito.android.common.branding.SsoProviders;
import com.belrito.android.xsilibrary.model.ServerEndpoint;

import java.util.List;

public class ContactListAdapter extends ArrayAdapter {
    private List<ServerEndpoint> items;
    
    public ContactListAdapter(Context context, List<ServerEndpoint> items) {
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
            // Inflated without a parent. It gets the branded background only when first created,
            // since recycled rows already carry it.
            rowView = inflater.inflate(SharedResources.Layout.list_item_general, null);
            DynamicBranding.applyViewBackground(getContext(), rowView);
            
            holder.label = (TextView)rowView.findViewById(SharedResources.Ids.text);
            
            // The tag lets a recycled row skip findViewById on later calls.
            rowView.setTag(holder);
        }
        else {
             holder = (ViewHolder)rowView.getTag();
        }

        final ServerEndpoint item = getItemAt(position);
        holder.label.setText(SsoProviders.getProviderLabel(getContext(), item));
        
        return rowView;
    }
    
    @NonNull
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getCount() {
        // Reads the list passed to the constructor, the same list handed to ArrayAdapter.
        return items.size();
    }
    
    @NonNull
    public ServerEndpoint getItemAt(int position) {
        // Throws IndexOutOfBoundsException when position is outside the list.
        return items.get(position);
    }

    private static class ViewHolder {
        TextView label;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is reported as enabled, so every row can be clicked.
        return true;
    }
}
