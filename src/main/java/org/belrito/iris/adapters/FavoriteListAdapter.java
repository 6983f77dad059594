/*
 * Adapts a list of Contact2 favorites into swipeable RecyclerView rows, each showing a name, an
 * optional location, presence text, an avatar, and chat and call buttons revealed by swiping.
 * onCreateViewHolder inflates a row and attaches a swipe listener; onBindViewHolder then fills it
 * from items at that position. To fill it, bindFavoriteItem asks ContactsManager for the directory
 * record, searches presenceBeans for a status, and draws the photo with ScfModuleManager or
 * AvatarDrawableGenerator. All holders share the openSwipeLayout field, so opening one row closes
 * the one opened before it. Both buttons report to the single click listener supplied by the
 * caller, which reads the Contact2 from the button's tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.AppUtils;

import java.util.List;

public class FavoriteListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Rows to show, kept by reference exactly as passed in; every bind and count reads it, so the
     * caller owns any change to it.
     */
    private List<Contact2> items;
    private View.OnClickListener clickListener;
    /**
     * Presence snapshot searched linearly on each bind; when it is null or empty no bean is ever
     * found, and rows fall back to the offline or hidden presence cases.
     */
    private List<PresenceBean> presenceBeans;

    /**
     * Avatar source used whenever the ScfModuleManager path draws nothing.
     */
    private AvatarDrawableGenerator avatarLoader;
    /**
     * Row that most recently started opening, shared by every holder this adapter created so that
     * only one row stays open; null until the first swipe.
     */
    private SwipeLayout openSwipeLayout;

    public FavoriteListAdapter(Context context, List<Contact2> items, List<PresenceBean> presenceItems, View.OnClickListener clickListener) {
        this.items = items;
        this.presenceBeans = presenceItems;
        this.clickListener = clickListener;
        this.context = context;
        this.avatarLoader = new AvatarDrawableGenerator(context);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds FavoriteViewHolder instances.
        bindFavoriteItem((FavoriteViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFavoriteViewHolder(parent, viewType);
    }



    @Override
    public int getItemViewType(int position) {
        // Every row returns the same constant type, so all rows share one holder pool and
        // onBindViewHolder never receives another holder class.
        return 1;
    }

    /**
     * Looks up the row's views once per inflation. The mood view is hidden for good and the call
     * button colour is fixed here; all per-contact state is written in bindFavoriteItem.
     */
    class FavoriteViewHolder extends RecyclerView.ViewHolder{
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView presence;
        private Button chatButton, callButton;
        private SwipeLayout swipeLayout;

        FavoriteViewHolder(View itemView) {
            super(itemView);
            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            this.photo = (ImageView) itemView.findViewById(R.id.userPhoto);
            this.fullName = (TextView) itemView.findViewById(R.id.full_name);
            this.location = (TextView) itemView.findViewById(R.id.location);
            this.presence = (TextView) itemView.findViewById(R.id.presence);
            View mood = itemView.findViewById(R.id.mood);
            mood.setVisibility(View.GONE);
            this.chatButton = (Button) itemView.findViewById(R.id.swipeChat);
            this.callButton = (Button) itemView.findViewById(R.id.swipeCall);
            this.callButton.setBackgroundColor(DynamicBranding.getColor(context, R.color.TertiaryBackground));
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself. The swipe
     * listener is added here, once per holder, so rebinding never stacks duplicate listeners.
     */
    public FavoriteViewHolder createFavoriteViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_list_item, parent, false);
        FavoriteViewHolder itemHolder = new FavoriteViewHolder(v);
        itemHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Closes the previously open row before recording the new one, so at most one row
                // is open at a time. The identity check keeps a row from closing itself when it is
                // already the recorded one.
                if (openSwipeLayout != null && openSwipeLayout != layout) {
                    openSwipeLayout.close(true);
                }
                openSwipeLayout = layout;
            }

            // The remaining callbacks are required by the interface and do nothing here.
            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int x, int y) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float v, float v1) {

            }
        });
        return itemHolder;
    }

    public void bindFavoriteItem(FavoriteViewHolder holder, int position) {
        // Swipe is turned on at every bind, so a recycled holder ends up swipeable whatever state
        // it was left in.
        holder.swipeLayout.setSwipeEnabled(true);
        holder.chatButton.setBackgroundColor(DynamicBranding.getColor(context, R.color.ChatIndicator));
        // Both buttons share the caller's listener; the Contact2 stored as each button's tag below
        // is how that listener tells which row was tapped.
        holder.chatButton.setOnClickListener(clickListener);
        holder.callButton.setOnClickListener(clickListener);
        boolean isPhotoLoaded = false;
        Contact2 recent =  items.get(position);
        holder.callButton.setTag(recent);
        holder.chatButton.setTag(recent);

        // Chat is offered only when getResolvedImpId() is non-empty. Both branches set visibility,
        // so a recycled row does not keep the previous contact's state.
        if(TextUtils.isEmpty(recent.getResolvedImpId())) {
            holder.chatButton.setVisibility(View.GONE);
        } else {
            holder.chatButton.setVisibility(View.VISIBLE);
        }

        // A null directory record, or one without a formatted number, hides the call button; only
        // contacts with a number in the directory can be called from the row.
        DirectoryEntry record = ContactsManager.getInstance().findDirectoryEntry(recent);
        if(record == null || TextUtils.isEmpty(record.getFormattedNumber())) {
            holder.callButton.setVisibility(View.GONE);
        } else {
            holder.callButton.setVisibility(View.VISIBLE);
        }

        // Text is written only when non-empty, but visibility follows the same value, so any stale
        // text in a recycled row stays hidden. Example: a null record leaves location null, which
        // gives GONE.
        String location = null;
        if(record != null) {
            location = record.getLocation();
            if(!TextUtils.isEmpty(location)) {
                holder.location.setText(location);
            }
        }
        holder.location.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);

        // There are three presence cases. A bean matched on getContactId() is either hidden or
        // bound. Otherwise, a contact with a resolved IMP id gets an offline placeholder. Anything
        // else, including presence being disabled, hides the text. In the first case the lookup
        // runs twice: once in the test and once for the value.
        if(AppUtils.isPresenceEnabled() && !TextUtils.isEmpty(recent.getContactId()) && findPresenceByJid(recent.getContactId()) != null) {
            PresenceBean presenceBean = findPresenceByJid(recent.getContactId());
            if(PresenceManager2.getInstance().isPresenceHidden(presenceBean)) {
                holder.presence.setVisibility(View.GONE);
            } else {
                PresenceManager2.getInstance().bindPresenceText(holder.presence, presenceBean);
                PresenceManager2.getInstance().bindPresenceIndicator(holder.presence, presenceBean, false);
            }
        } else if (AppUtils.isPresenceEnabled() && !TextUtils.isEmpty(recent.getResolvedImpId())) {
            // The placeholder bean carries only the offline label, so both the indicator and the
            // text show offline.
            PresenceBean bean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
            PresenceManager2.getInstance().bindPresenceIndicator(holder.presence, bean, false);
            PresenceManager2.getInstance().bindPresenceText(holder.presence, bean);
        } else {
            holder.presence.setVisibility(View.GONE);
        }

        String userFullName = AppUtils.getDisplayName(recent);
        holder.fullName.setText(userFullName);

        // The ScfModuleManager bitmap is used only when subscriber details exist, getCiDetailId()
        // is non-empty and getAvatar returns non-null. Every other outcome leaves isPhotoLoaded
        // false.
        if (AppUtils.isScfEnabled()) {
            // Get avatar from scf module
            SubscriberDetails details = AppUtils.findSubscriberDetails(recent.getUserId(), recent.getResolvedImpId());
            if (details != null && !TextUtils.isEmpty(details.getCiDetailId())) {
                Bitmap bitmap = ScfModuleManager.getInstance().getAvatar(details.getCiDetailId());
                if (bitmap != null) {
                    isPhotoLoaded = true;
                    ScfModuleManager.getInstance().loadAvatarInto(holder.photo, recent.getFirstname(), bitmap,
                            details.getCiDetailId(), details.getCiDetailEmail(), false);
                }
            }
        }
        // The generator runs whenever the SCF path drew nothing, so one of the two loaders is
        // called on every bind.
        if (!isPhotoLoaded) {
            avatarLoader.loadAvatarForRecord(recent.getResolvedImpId(), holder.photo, recent,
                    AvatarDrawableGenerator.Companion.getTypeDefault(), null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the first bean whose getJid() equals ppid ignoring case, skipping null entries; for
     * example, "ABC" matches "abc". A null or empty list, or no match, gives null. ppid must not
     * be null; the caller checks that it is non-empty first.
     */
    private PresenceBean findPresenceByJid(String ppid) {
        if (presenceBeans != null && presenceBeans.size() > 0) {
            for (PresenceBean presenceBean : presenceBeans) {
                if (presenceBean != null && ppid.equalsIgnoreCase(presenceBean.getJid())) {
                    return presenceBean;
                }
            }
        }
        return null;
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing. With 5 items, positions 0 to 4
        // return rows, while 5 or -1 return null.
        if (items != null &&  (position > -1 && items.size() > position)) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable: removing row 0 shifts every later
        // row's id down by one.
        return position;
    }
}
