package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.LinkRecord;

/**
 * The drawer menu of the home screen: the user's presence header at position 0 (the list's placeholder
 * record 0 that HomeScreenActivity.loadSliderItems puts first), then one row per LinkRecord of R.array.leftslidemenu (key = action id, kind = label string, rank = icon drawable;
 * kind 0 = divider; the "use VoIP" row carries a switch).
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface MenuActionListener {
        void onMenuAction(int position, int actionId, FragmentManager manager, View view);

        void onMenuItemClicked(int slot);

        void onStateChanged();
    }

    private static final int TYPE_PRESENCE = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_DIVIDER = 2;
    private static final int TYPE_SWITCH = 3;

    private final Context context;
    private final ArrayList<LinkRecord> items;
    private final MenuActionListener listener;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private boolean presenceEnabled = true;
    private PresenceHolder presenceHolder;

    public MenuAdapter(Context context, ArrayList<LinkRecord> items, MenuActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public void setPresenceEnabled(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
        notifyItemChanged(0);
    }

    public PresenceHolder getPresenceHolder() {
        return presenceHolder;
    }

    public int indexOfItemId(int menuId) {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0 && items.get(i).getKey() == menuId) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    public LinkRecord findItemById(int menuId) {
        int position = indexOfItemId(menuId);
        return position == RecyclerView.NO_POSITION ? null : items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_PRESENCE;
        LinkRecord record = items.get(position);
        if (record.getKey() == context.getResources().getInteger(R.integer.menu_use_voip)) return TYPE_SWITCH;
        return record.getKind() == 0 && record.getLink() == null ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_PRESENCE:
                presenceHolder = new PresenceHolder(inflater.inflate(R.layout.user_profile_header_presence_view, parent, false));
                return presenceHolder;
            case TYPE_DIVIDER:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.prefitem_with_separator, parent, false)) { };
            case TYPE_SWITCH:
                return new ItemHolder(inflater.inflate(R.layout.prefitem_with_switch, parent, false));
            default:
                return new ItemHolder(inflater.inflate(R.layout.list_item_general, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PresenceHolder) {
            holder.itemView.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
            return;
        }
        if (!(holder instanceof ItemHolder)) return;
        final LinkRecord record = items.get(position);
        ItemHolder item = (ItemHolder) holder;
        item.itemView.setVisibility(record.isVisible() ? View.VISIBLE : View.GONE);
        if (record.getLink() != null) {
            item.label.setText(record.getLink().getTitle());
        } else if (record.getKind() != 0) {
            item.label.setText(record.getKind());
        }
        if (item.subLabel != null) {
            item.subLabel.setText(record.getSubtitle() != 0 ? context.getString(record.getSubtitle()) : null);
            item.subLabel.setVisibility(record.getSubtitle() != 0 ? View.VISIBLE : View.GONE);
        }
        if (record.getRank() != 0) {
            item.label.setCompoundDrawablesRelativeWithIntrinsicBounds(record.getRank(), 0, 0, 0);
        }
        item.itemView.setTag(record);
        item.itemView.setOnClickListener(v -> {
            listener.onMenuItemClicked(holder.getAdapterPosition());
            if (clickListener != null) clickListener.onClick(v);
        });
        item.itemView.setOnLongClickListener(longClickListener);
        if (item.slideSwitch != null) {
            item.slideSwitch.setOnCheckedChangeListener(null);
            item.slideSwitch.setChecked(record.isActive());
            item.slideSwitch.setTag(R.id.preference_slideswitch, position);
            item.slideSwitch.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final SwitchCompat slideSwitch;
        final TextView subLabel;

        ItemHolder(View view) {
            super(view);
            subLabel = view.findViewById(R.id.subLabel);
            TextView text = view.findViewById(R.id.text);
            label = text != null ? text : (TextView) view.findViewById(R.id.label);
            slideSwitch = view.findViewById(R.id.slideswitch);
        }
    }

    /** The user's name, photo and latest presence note at the top of the drawer. */
    public static class PresenceHolder extends RecyclerView.ViewHolder {
        private final TextView userName;
        private final TextView presence;
        private final ImageView userPhoto;

        PresenceHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.userName);
            presence = view.findViewById(R.id.presence);
            userPhoto = view.findViewById(R.id.userPhoto);
        }

        public void setDisplayName(String name) {
            userName.setText(name);
        }

        public void setVisibility(int visibility) {
            itemView.setVisibility(visibility);
        }

        public void bindNotification(Context context, HistoryEntry entry) {
            presence.setText(entry == null ? null : TextUtils.isEmpty(entry.getTitle()) ? entry.getDetail() : entry.getTitle());
        }

        public void updateAvatar(Context context) {
            userPhoto.setImageResource(R.drawable.profile_chat);
        }
    }
}
