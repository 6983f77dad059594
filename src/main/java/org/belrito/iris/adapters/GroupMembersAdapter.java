/*
 * Lists a group's member contacts as RecyclerView rows with a name, an optional location, presence
 * text and an avatar, plus a delete button revealed by swiping. onCreateViewHolder inflates the
 * row, wires the delete button to the caller's listener, and attaches a swipe listener that uses
 * the shared openSwipeLayout field to keep one row open at a time. bindMemberItem fills a row from
 * items, using ContactsManager for the directory record, presenceBeans for status, and
 * ScfModuleManager or AvatarDrawableGenerator for the photo. It then tags the delete button with
 * the member. setSwipeDisabled switches off swiping for rows bound after the call.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

public class GroupMembersAdapter extends RecyclerView.Adapter{

    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Rows to show, held as passed in; a null list counts as empty.
     */
    private List<Contact2> items;
    /**
     * Presence snapshot searched by findPresenceByJid on each bind.
     */
    private List<PresenceBean> presenceBeans;
    /**
     * When true, bindMemberItem turns swiping off for each row it binds, in addition to the
     * group-management check.
     */
    private boolean swipeDisabled;
    /**
     * Avatar source used whenever the ScfModuleManager path draws nothing.
     */
    private org.belrito.iris.customviews.AvatarDrawableGenerator avatarLoader;
    /**
     * Row that last started opening, shared by all holders; null until the first swipe.
     */
    private SwipeLayout openSwipeLayout;

    public GroupMembersAdapter(Context context, List<Contact2> items, List<PresenceBean> presenceItems, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.presenceBeans = presenceItems;
        this.clickListener = clickListener;
        avatarLoader = new AvatarDrawableGenerator(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds GroupMembersViewHolder
        // instances.
        bindMemberItem((GroupMembersViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }


    @Override
    public int getItemViewType(int position) {
        // One constant view type for every row, so all rows share one holder pool.
        return 1;
    }

    /**
     * Caches the row's views once per inflation. The mood view is hidden for good, and the delete
     * button gets its listener and red background here; only the button's tag changes per bind.
     */
    class GroupMembersViewHolder extends RecyclerView.ViewHolder{
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView presence;
        private Button deleteButton;
        private SwipeLayout swipeLayout;

        GroupMembersViewHolder(View itemView) {
            super(itemView);
            this.photo = (ImageView) itemView.findViewById(R.id.userPhoto);
            this.fullName = (TextView) itemView.findViewById(R.id.full_name);
            this.location = (TextView) itemView.findViewById(R.id.location);
            this.presence = (TextView) itemView.findViewById(R.id.presence);
            View mood = itemView.findViewById(R.id.mood);
            mood.setVisibility(View.GONE);
            this.deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            // The listener is set once per holder; the member it acts on comes from the tag
            // written in bindMemberItem.
            deleteButton.setOnClickListener(clickListener);
            deleteButton.setBackgroundColor(DynamicBranding.getColor(context, R.color.SymbolicRed));

        }


    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself. The swipe
     * listener is added once per holder, so rebinding never stacks duplicates.
     */
    public GroupMembersViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_members_list_item, parent, false);
        GroupMembersViewHolder itemHolder = new GroupMembersViewHolder(v);

        Drawable drawable;
        // Context.getDrawable exists only from API 21 onward; older devices use
        // Resources.getDrawable instead.
        if(Build.VERSION.SDK_INT >= 21) {
            drawable = context.getDrawable(R.drawable.list_selector);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.list_selector);
        }
        // mutate() gives this drawable its own state, so the tint below does not affect other
        // drawables loaded from list_selector.
        drawable = drawable.mutate();

        DynamicBranding.tintColorDrawables(context, drawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);

        itemHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Closes the previously open row before recording this one, so at most one row is
                // open. The identity check keeps a row from closing itself.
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

    public void bindMemberItem(GroupMembersViewHolder holder, int position) {
        boolean isPhotoLoaded = false;

        // Either the adapter flag or disabled group management turns swiping off. This branch only
        // ever passes false.
        if(swipeDisabled || !AppUtils.isGroupManagementEnabled()) {
            holder.swipeLayout.setSwipeEnabled(false);
        }
        // A null entry still counts as a row, but none of its views or the delete tag are written.
        Contact2 member = items.get(position);
        if(member != null) {
            String userFullName = AppUtils.getDisplayName(member);
            holder.fullName.setText(userFullName);
            // Location comes from the directory record. Text is set only when non-empty, while
            // visibility follows the same value, so stale text stays hidden. Example: a record
            // with an empty location hides the view.
            DirectoryEntry record = ContactsManager.getInstance().findDirectoryEntry(member);
            String location = null;
            if(record != null) {
                location = record.getLocation();
                if(!TextUtils.isEmpty(location)) {
                    holder.location.setText(location);
                }
            }
            holder.location.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);

            // Presence here is keyed on getResolvedImpId(). A matching bean is shown unless it is
            // hidden. A member with an id but no match gets an offline placeholder. Without
            // presence enabled or without an id, the text is hidden.
            if(AppUtils.isPresenceEnabled() && !TextUtils.isEmpty(member.getResolvedImpId()) && findPresenceByJid(member.getResolvedImpId()) != null) {
                PresenceBean presenceBean = findPresenceByJid(member.getResolvedImpId());
                PresenceManager2.getInstance().getPresenceState(presenceBean);
                if(PresenceManager2.getInstance().isPresenceHidden(presenceBean)) {
                    holder.presence.setVisibility(View.GONE);
                } else {
                    PresenceManager2.getInstance().bindPresenceText(holder.presence, presenceBean);
                    PresenceManager2.getInstance().bindPresenceIndicator(holder.presence, presenceBean, false);
                }
            } else if (AppUtils.isPresenceEnabled() && !TextUtils.isEmpty(member.getResolvedImpId())) {
                // The placeholder bean carries only the offline label, so both the indicator and
                // the text show offline.
                PresenceBean bean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
                PresenceManager2.getInstance().bindPresenceIndicator(holder.presence, bean, false);
                PresenceManager2.getInstance().bindPresenceText(holder.presence, bean);
            } else {
                holder.presence.setVisibility(View.GONE);
            }

            // The SCF avatar is used only when subscriber details exist, getCiDetailId() is
            // non-empty and getAvatar returns a bitmap. In any other case the generator below
            // draws the photo.
            if (!isPhotoLoaded && AppUtils.isScfEnabled()) {
                // Get avatar from scf module
                SubscriberDetails details = AppUtils.findSubscriberDetails(member.getUserId(), member.getResolvedImpId());
                if (details != null && !TextUtils.isEmpty(details.getCiDetailId())) {
                    Bitmap bitmap = ScfModuleManager.getInstance().getAvatar(details.getCiDetailId());
                    if (bitmap != null) {
                        isPhotoLoaded = true;
                        ScfModuleManager.getInstance().loadAvatarInto(holder.photo, member.getFirstname(), bitmap,
                                details.getCiDetailId(), details.getCiDetailEmail(), false);
                    }
                }
            }
            if (!isPhotoLoaded) {
                avatarLoader.loadAvatarForRecord(member.getResolvedImpId(), holder.photo, member,
                        AvatarDrawableGenerator.Companion.getTypeDefault(), null);
            }

            // adding tag to the delete button
            holder.deleteButton.setTag(member);

        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the first bean whose getJid() equals ppid ignoring case, or null for a null or empty
     * list or when nothing matches; for example, "ABC" matches "abc". ppid must not be null, which
     * the caller ensures by checking that it is non-empty.
     */
    private PresenceBean findPresenceByJid(String ppid) {
        if (presenceBeans != null && presenceBeans.size() > 0) {
            for (PresenceBean presenceBean : presenceBeans) {
                if (ppid.equalsIgnoreCase(presenceBean.getJid())) {
                    return presenceBean;
                }
            }
        }
        return null;
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing. With 2 members, positions 0 and 1
        // return a contact, while 2 or -1 return null.
        if (items != null && (position > -1 && items.size() > position)) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Only rows bound after this call see the new value; rows already on screen keep their swipe
     * state until they are rebound.
     */
    public void setSwipeDisabled(boolean swipeDisabled) {
        this.swipeDisabled = swipeDisabled;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts whenever rows are added or removed above.
        return position;
    }
}
