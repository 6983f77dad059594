/*
 * Shows a list of Group objects as swipeable RecyclerView rows. Each row has the group name, up to
 * three member avatars, an ellipse marker for larger groups, and a delete button revealed by
 * swiping. onCreateViewHolder inflates the row, prepares a tinted selector drawable, and attaches
 * a swipe listener that uses the shared openSwipeLayout field to keep only one row open.
 * bindGroupItem then fills the holder from groups at the given position, choosing which photo
 * slots to show from the member count. Deletion is left to the caller's click listener, which gets
 * the Group from the delete button's tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.AppUtils;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Rows to show, held as passed in; may be null, which getItemCount treats as an empty list.
     */
    private List<Group> groups;
    /**
     * Draws member avatars into the three photo slots.
     */
    private AvatarDrawableGenerator avatarLoader;
    private View.OnClickListener clickListener;
    /**
     * Row that last started opening, shared across all holders so that opening one row closes the
     * other; null until the first swipe.
     */
    private SwipeLayout openSwipeLayout;

    public GroupListAdapter(Context context, List<Group> groups, View.OnClickListener clickListener) {
        this.context = context;
        this.groups = groups;
        this.avatarLoader = new AvatarDrawableGenerator(context);
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds GroupViewHolder instances.
        bindGroupItem((GroupViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }


    @Override
    public int getItemViewType(int position) {
        // One constant view type for every row, so all rows share one holder pool.
        return 1;
    }

    /**
     * Caches the row's views once per inflation and exposes them through getters used by
     * bindGroupItem. The ellipse tint and the red delete background depend only on branding, not
     * on the group, so they are applied here instead of at bind.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView groupName;
        private ImageView groupPhoto;
        private ImageView groupPhoto1;
        private ImageView groupPhoto2;
        private ImageView ellipse;
        private Button deleteButton;
        private SwipeLayout swipeLayout;

        GroupViewHolder(View itemView) {
            super(itemView);
            this.groupName = (TextView) itemView.findViewById(R.id.group_name);
            this.groupPhoto = (ImageView) itemView.findViewById(R.id.groupPhoto);
            this.groupPhoto1 = (ImageView) itemView.findViewById(R.id.groupPhoto1);
            this.groupPhoto2 = (ImageView) itemView.findViewById(R.id.groupPhoto2);
            this.ellipse = (ImageView) itemView.findViewById(R.id.elipse);
            // Tints the same R.id.elipse view that is stored in ellipse above, using the
            // PrimaryBackground colour.
            AppUtils.tintImage((ImageView) itemView.findViewById(R.id.elipse), R.color.PrimaryBackground);
            this.deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            this.deleteButton.setBackgroundColor(DynamicBranding.getColor(context, R.color.SymbolicRed));
            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
        }

        ImageView getEllipse() {
            return ellipse;
        }

        ImageView getGroupPhoto1() {
            return groupPhoto1;
        }

        ImageView getGroupPhoto2() {
            return groupPhoto2;
        }

        public TextView getGroupName() {
            return groupName;
        }

        ImageView getGroupPhoto() {
            return groupPhoto;
        }

        public Button getDeleteButton() {
            return deleteButton;
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself. The swipe
     * listener is added here, once per holder, so rebinding never adds duplicates.
     */
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_list_item, parent, false);
        GroupViewHolder itemHolder = new GroupViewHolder(v);

        Drawable drawable;
        // Context.getDrawable exists only from API 21 onward; older devices go through
        // Resources.getDrawable instead.
        if(Build.VERSION.SDK_INT >= 21) {
            drawable = context.getDrawable(R.drawable.list_selector);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.list_selector);
        }
        // mutate() gives this drawable its own state, so the tint below does not change other
        // drawables loaded from list_selector.
        drawable = drawable.mutate();

        // Colours the drawable with the branding's PrimaryButton and PrimaryButtonReverse colours.
        DynamicBranding.tintColorDrawables(context, drawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);

        itemHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Closes the previously open row before recording this one, so at most one row is
                // open. The identity check keeps a row from closing itself.
                if(openSwipeLayout != null && openSwipeLayout != layout) {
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

    /**
     * Fills one row, with the member count choosing the photo layout. No members shows no photos,
     * 1 fills the first slot, 2 fills the first two, and 3 or more fill all three, with more than
     * 3 also showing the ellipse. Example: 4 members fill three slots and show the ellipse, while
     * exactly 3 fill three slots and hide it.
     */
    public void bindGroupItem(GroupViewHolder holder, int position) {
        Group group = groups.get(position);
        holder.getGroupName().setText(group.getName());
        // Swiping, and so the delete button, is available only when group management is enabled.
        // It is set on every bind so a recycled holder follows the current setting.
        holder.swipeLayout.setSwipeEnabled(AppUtils.isGroupManagementEnabled());
        // The shared listener finds the group to delete through this tag.
        holder.getDeleteButton().setOnClickListener(clickListener);
        holder.getDeleteButton().setTag(group);


        // A null member list and an empty one both land in the final else, which hides every photo
        // slot and the ellipse.
        if(group.getMembers() != null && group.getMembers().size() > 0) {
            // Members are cast to GroupMember at each read. A slot is made visible and loaded only
            // when that member has a Contact, whose resolved IMP id and record feed the avatar
            // loader.
            if (group.getMembers().size() >= 3) {

                // use ellipse image for more members dots
                if (((GroupMember) group.getMembers().get(0)).getContact() != null) {
                    holder.getGroupPhoto().setVisibility(View.VISIBLE);
                    avatarLoader.loadAvatarForRecord(((GroupMember) group.getMembers().get(0)).getContact().getResolvedImpId(), holder.getGroupPhoto(), ((GroupMember) group.getMembers().get(0)).getContact(), AvatarDrawableGenerator.Companion.getTypeDefault(), null);
                }
                if (((GroupMember) group.getMembers().get(1)).getContact() != null) {
                    holder.getGroupPhoto1().setVisibility(View.VISIBLE);
                    avatarLoader.loadAvatarForRecord(((GroupMember) group.getMembers().get(1)).getContact().getResolvedImpId(), holder.getGroupPhoto1(), ((GroupMember) group.getMembers().get(1)).getContact(), AvatarDrawableGenerator.Companion.getTypeDefault(), null);
                }
                if (((GroupMember) group.getMembers().get(2)).getContact() != null) {
                    holder.getGroupPhoto2().setVisibility(View.VISIBLE);
                    avatarLoader.loadAvatarForRecord(((GroupMember) group.getMembers().get(2)).getContact().getResolvedImpId(), holder.getGroupPhoto2(), ((GroupMember) group.getMembers().get(2)).getContact(), AvatarDrawableGenerator.Companion.getTypeDefault(), null);
                }
                // Exactly 3 members fit the three slots, so the ellipse appears only from 4
                // members up.
                if (group.getMembers().size() > 3) {
                    holder.getEllipse().setVisibility(View.VISIBLE);
                } else {
                    holder.getEllipse().setVisibility(View.GONE);
                }

            } else if (group.getMembers().size() == 2) {
                // With 2 members, the third slot and the ellipse are hidden first, then the first
                // two slots are filled.
                holder.getEllipse().setVisibility(View.GONE);
                holder.getGroupPhoto2().setVisibility(View.GONE);

                if (((GroupMember) group.getMembers().get(0)).getContact() != null) {
                    holder.getGroupPhoto().setVisibility(View.VISIBLE);
                    avatarLoader.loadAvatarForRecord(((GroupMember) group.getMembers().get(0)).getContact().getResolvedImpId(), holder.getGroupPhoto(), ((GroupMember) group.getMembers().get(0)).getContact(), AvatarDrawableGenerator.Companion.getTypeDefault(), null);
                }
                if (((GroupMember) group.getMembers().get(1)).getContact() != null) {
                    holder.getGroupPhoto1().setVisibility(View.VISIBLE);
                    avatarLoader.loadAvatarForRecord(((GroupMember) group.getMembers().get(1)).getContact().getResolvedImpId(), holder.getGroupPhoto1(), ((GroupMember) group.getMembers().get(1)).getContact(), AvatarDrawableGenerator.Companion.getTypeDefault(), null);
                }
            } else {
                // Single member: the second and third slots and the ellipse are hidden, leaving
                // only the first slot.
                holder.getEllipse().setVisibility(View.GONE);
                holder.getGroupPhoto1().setVisibility(View.GONE);
                holder.getGroupPhoto2().setVisibility(View.GONE);

                if (((GroupMember) group.getMembers().get(0)).getContact() != null) {
                    holder.getGroupPhoto().setVisibility(View.VISIBLE);
                    avatarLoader.loadAvatarForRecord(((GroupMember) group.getMembers().get(0)).getContact().getResolvedImpId(), holder.getGroupPhoto(), ((GroupMember) group.getMembers().get(0)).getContact(), AvatarDrawableGenerator.Companion.getTypeDefault(), null);
                }
            }
        } else {
            holder.getGroupPhoto().setVisibility(View.GONE);
            holder.getGroupPhoto1().setVisibility(View.GONE);
            holder.getGroupPhoto2().setVisibility(View.GONE);
            holder.getEllipse().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return groups != null ? groups.size() : 0;
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing. With 3 groups, positions 0 to 2
        // return a group, while 3 or -1 return null.
        if (groups != null && (position > -1 && groups.size() > position)) {
            return groups.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts whenever rows are added or removed above.
        return position;
    }
}
