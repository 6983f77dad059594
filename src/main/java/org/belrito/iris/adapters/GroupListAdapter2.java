/*
 * Shows selectable groups in a RecyclerView, one row per item with the group's name and a checkbox
 * reflecting the item's selected flag. The constructor keeps a reference to the caller's list, not
 * a copy, so later edits to that list show only after the adapter is notified. Each bind reads a
 * row's name and checked state from that list by position.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.fragments.SelectGroupDialog;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.AppUtils;

public class GroupListAdapter2 extends RecyclerView.Adapter<GroupListAdapter2.GroupViewHolder> {
    Context context;
    ArrayList<SelectGroupDialog.GroupItem> groups;

    public GroupListAdapter2(Context c, ArrayList<SelectGroupDialog.GroupItem> groups) {
        context = c;
        this.groups = groups;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_gruop_list_item, parent, false);
        Drawable dr;
        // Context.getDrawable(int) exists only from API 21, so older devices fall back to the
        // Resources lookup.
        if(Build.VERSION.SDK_INT >= 21) {
            dr = context.getDrawable(R.drawable.list_selector);
        } else {
            dr = context.getResources().getDrawable(R.drawable.list_selector);
        }
        // mutate() gives this drawable its own state, so tinting it does not recolor other users
        // of the same selector resource.
        Drawable d = dr.mutate();

        DynamicBranding.tintColorDrawables(context, d, R.color.PrimaryButton, R.color.PrimaryButtonReverse);

        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        // The tinted checkbox drawable is rebuilt on every bind, including when a recycled holder
        // is reused.
        Drawable d = AppUtils.getTintedDrawable(
                R.drawable.checkbox_selector,
                R.color.PrimaryBackground
        );
        holder.getCheckBox().setButtonDrawable(d);

        // getItem returns Object, hence the cast; an out-of-range position makes ArrayList.get
        // throw IndexOutOfBoundsException.
        SelectGroupDialog.GroupItem item = (SelectGroupDialog.GroupItem) getItem(position);
        holder.getNameView().setText(item.getGroup().getName());
        holder.getCheckBox().setChecked(item.isSelected());
    }

    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the group id's int hashCode widened to long, so two different group ids with
        // equal hashes get the same item id.
        return groups.get(position).getGroup().getGroupId().hashCode();
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows instead of throwing.
        return groups != null ? groups.size() : 0;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private CheckBox checkBox;

        GroupViewHolder(@NonNull View itemView)
        {
            super(itemView);
            // The views are looked up once here and cached, so binding does no further
            // findViewById calls.
            nameView = itemView.findViewById(R.id.grpName);
            checkBox = itemView.findViewById(R.id.grpCheckBox);
        }

        public TextView getNameView() {
            return nameView;
        }

        CheckBox getCheckBox() {
            return checkBox;
        }

    }
}
