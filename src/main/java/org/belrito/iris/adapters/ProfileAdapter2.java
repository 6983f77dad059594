/*
 * Renders a profile screen as a RecyclerView of mixed rows, one per BuddyEntry, with the row
 * layout chosen by the entry's kind. The rows are a header with photo, name and presence, an
 * availability line, a presence checkbox, detail rows with call or map actions, room shortcuts and
 * a location label. getItemViewType returns the kind and onCreateViewHolder inflates the matching
 * layout and holder. onBindViewHolder then fills the holder from the entry plus app-wide
 * singletons for presence, connectivity, feature flags, dialing and rooms. Interactive views all
 * report to the single click listener passed in, and some carry the entry as their tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.FeatureFlags;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.BuddyEntry;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

import java.util.ArrayList;

public class ProfileAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionChecker {
    private Context context;
    private View.OnClickListener clickListener;
    private AvatarDrawableGenerator photoLoader;
    private ArrayList<BuddyEntry> items;

    public ProfileAdapter2(Context context, ArrayList<BuddyEntry> items, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        // One avatar generator per adapter, reused on every header bind to load the contact photo.
        photoLoader = new AvatarDrawableGenerator(context);
    }

    /**
     * Creates new views (invoked by the layout manager)
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kinds 0 to 5 map to the header, availability, checkbox, profile item, room shortcut and
        // location layouts. Any other value, including the -1 from getItemViewType, falls back to
        // the room shortcut layout and holder.
        switch (viewType) {
            case 0:
                // create a new view
                View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_header_presence_view, parent, false);
                return new HeaderViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_availability, parent, false);
                return new AvailabilityViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item, parent, false);
                return new CheckboxViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
                return new ProfileItemViewHolder(view);
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_shortcuts, parent, false);
                return new RoomViewHolder(view);
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_location, parent, false);
                return new LocationViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_shortcuts, parent, false);
                return new RoomViewHolder(view);
        }

    }

    /**
     * Returns the view type of the item at position for the purposes of view recycling.
     *
     * @param position of item
     */
    @Override public int getItemViewType(int position) {
        // Returns -1 instead of throwing for a null list or an out-of-range position. Otherwise
        // the entry's kind is the view type, so kinds must match the cases handled by
        // onCreateViewHolder and onBindViewHolder.
        if (items != null && position > -1 && position < items.size()) {
            BuddyEntry entry = items.get(position);
            return entry.getKind();
        } else {
            return -1;
        }
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row except the header reports as selectable.
     */
    @Override public boolean isSelectable(View view, int position) {
        return getItemViewType(position) != 0;
    }

    /**
     * Replaces the contents of a view (invoked by the layout manager)
     * Called by RecyclerView to display the data at the specified position.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        int viewType = getItemViewType(position);
        // Unlike getItemViewType, getItem does no range check, so position must be valid here.
        BuddyEntry buddyEntry = (BuddyEntry)getItem(position);

        if(viewType == 0) {
            boolean presenceComponentAvailable = AppUtils.isPresenceComponentPresent();

            HeaderViewHolder holder = (HeaderViewHolder) vh;
            holder.getNameText().setText(AppUtils.getDefaultDisplayName(buddyEntry.getContact()));
            photoLoader.loadAvatarIfPresent(buddyEntry.getContact(), holder.getPhotoView(), AvatarDrawableGenerator.Companion.getTypeUser(), null);

            // Presence comes from the SCF module's bean for the current user id when
            // isPresenceAvailable is true, and from PresenceManager2 otherwise. The full presence
            // block is shown only when that bean is non-null and the presence component is
            // present.
            PresenceBean presence = null;
            if(AppUtils.isPresenceAvailable()) {
                presence = ScfModuleManager.getInstance().getPresenceBean(ScfModuleManager.getInstance().getUserId());
            }
            else {
                presence = PresenceManager2.getInstance().getPresence();
            }
            if ((presence != null) && presenceComponentAvailable) {
                holder.getPresenceRoot().setOnClickListener(clickListener);
                if (!ConnectivityHelper.getInstance().isNetworkConnected(context)) {
                    // With no network connection the bean is replaced by createOfflinePresence's
                    // result. Location and mood below read the replaced bean.
                    presence = AppUtils.createOfflinePresence(presence);
                }
                holder.getPresenceText().setVisibility(View.VISIBLE);
                holder.getPresenceArrow().setVisibility(View.VISIBLE);
                PresenceBean shownPresence;
                // An empty show value is displayed as the pending label. The icon is taken from
                // shownPresence, so text and icon always come from the same bean.
                if (!TextUtils.isEmpty(presence.getShow())) {
                    PresenceManager2.getInstance().showStatus(holder.getPresenceText(), presence, true);
                    shownPresence = presence;
                } else {
                    shownPresence = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));
                    PresenceManager2.getInstance().showStatus(holder.getPresenceText(), shownPresence, false);

                }
                holder.getPresenceText().setCompoundDrawablesWithIntrinsicBounds(PresenceManager2.getStatusIcon(shownPresence), null, null, null);

                String statusLocation = PresenceManager2.getInstance().formatLocation(presence);
                // When formatLocation yields nothing, the location view is hidden and its compound
                // drawables cleared, so a recycled header does not keep an earlier location icon.
                if (!TextUtils.isEmpty(statusLocation)) {
                    holder.getLocationText().setVisibility(View.VISIBLE);
                    holder.getLocationText().setText(statusLocation);
                } else {
                    holder.getLocationText().setVisibility(View.GONE);
                    holder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }

                // presence status
                if (FeatureFlags.getInstance() != null && FeatureFlags.getInstance().getPresenceAggregation()) {

                    holder.getMoodText().setVisibility(View.VISIBLE);

                    String status = presence.getStatus();
                    if (!TextUtils.isEmpty(status)) {
                        holder.getMoodText().setText(TextFormatter.formatStatus(status));
                        holder.getMoodText().setVisibility(View.VISIBLE);

                    } else {
                        holder.getMoodText().setVisibility(View.GONE);
                    }

                    holder.getMoodText().setOnClickListener(clickListener);
                } else {
                    holder.getMoodText().setVisibility(View.GONE);
                    holder.getHeaderPart().setPadding(holder.getHeaderPart().getPaddingLeft(), holder.getHeaderPart().getPaddingTop(), holder.getHeaderPart().getPaddingRight(), holder.getHeaderPart().getPaddingLeft());
                }
                holder.getPhotoView().setOnClickListener(clickListener);
            } else {
                // Reached when there is no bean or no presence component. Without the component,
                // the presence text and arrow are hidden. With it, the text shows pending if the
                // message gateway is valid and offline otherwise. The photo gets the listener
                // unless the app is in limited mode.
                if (!presenceComponentAvailable) {
                    holder.getPresenceText().setVisibility(View.GONE);
                    holder.getPresenceArrow().setVisibility(View.GONE);
                } else {
                    presence = new PresenceBean(PresenceManager2.getPresenceLabel(AppUtils.isMessageGatewayValid() ? PresenceBean.PresenceState.PRESENCE_PENDING : PresenceBean.PresenceState.PRESENCE_OFFLINE));
                    holder.getPresenceText().setText(presence.getShowValue());
                }

                holder.getPhotoView().setOnClickListener(!AppUtils.isLimitedMode()? clickListener:null);
                holder.getLocationText().setVisibility(View.GONE);
                holder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
        } else if(viewType == 1) {
            AvailabilityViewHolder availabilityViewHolder = (AvailabilityViewHolder) vh;
            // The availability text is dimmed to 60% opacity while offline and set back to full
            // opacity online; both cases are set because holders are reused.
            if (ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext())) {
                availabilityViewHolder.getAvailabilityText().setAlpha(1);
            } else {
                availabilityViewHolder.getAvailabilityText().setAlpha(0.6f);
            }
            availabilityViewHolder.getAvailabilityText().setText(buddyEntry.getName());
        } else if(viewType == 2) {
            CheckboxViewHolder checkboxViewHolder = (CheckboxViewHolder) vh;
            // Rebuilds the tinted selector drawable on each bind. The title shows the current
            // presence from the same source choice as the header, and the check state mirrors the
            // entry's flag.
            Drawable drawable = AppUtils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryButton);
            checkboxViewHolder.getCheckBox().setButtonDrawable(drawable);
            PresenceBean presence = null;
            if(AppUtils.isPresenceAvailable()) {
                presence = ScfModuleManager.getInstance().getPresenceBean(ScfModuleManager.getInstance().getUserId());
            }
            else {
                presence = PresenceManager2.getInstance().getPresence();
            }
            PresenceManager2.getInstance().showStatus(checkboxViewHolder.getTitleText(), presence, true);
            if(buddyEntry.isChecked()) {
                checkboxViewHolder.getCheckBox().setChecked(true);
            } else
                checkboxViewHolder.getCheckBox().setChecked(false);
        } else if(viewType == 3) {
            ProfileItemViewHolder holder = (ProfileItemViewHolder) vh;

            AppUtils.tintImage(holder.getCallIcon(), R.color.PrimaryButton);
            AppUtils.tintImage(holder.getVideoCallIcon(), R.color.PrimaryButton);
            AppUtils.tintImage(holder.getCommonImage(), R.color.PrimaryButton);

            holder.getVideoCallIcon().setVisibility(View.GONE);
            // For detail rows, getCount holds a string resource id used as the title and getLabel
            // holds the value text. The title id also picks the action: profile_dial_in gets call
            // icons, profile_address gets a location icon, and any other id hides the call icon.
            holder.getTitleText().setText(buddyEntry.getCount());
            holder.getTitleText().setTextColor(DynamicBranding.getColor(context, R.color.AccentText));
            holder.getValueText().setText(buddyEntry.getLabel());
            if (buddyEntry.getCount() == R.string.profile_dial_in) {
                // The dial-in value is compared case-insensitively with the localized unavailable
                // string. On a match the icons and value are dimmed and the click listeners
                // removed; otherwise they are tinted normally and made clickable.
                if (buddyEntry.getLabel().equalsIgnoreCase(context.getString(R.string.unavailable))) {
                    Drawable drawable = holder.getCallIcon().getDrawable();
                    if(drawable != null)
                    {
                        // mutate gives this drawable its own state before tinting, so the dimmed
                        // tint does not spread to other views that share the same drawable
                        // resource.
                        drawable.mutate();
                        AppUtils.tintDrawable(drawable, R.color.DimmedText);
                    }


                    drawable = holder.getVideoCallIcon().getDrawable();
                    if(drawable != null)
                    {
                        drawable.mutate();
                        AppUtils.tintDrawable(drawable, R.color.DimmedText);
                    }
                    holder.getValueText().setTextColor(DynamicBranding.getColor(context, R.color.DimmedText));

                    holder.getCallIcon().setOnClickListener(null);
                    holder.getVideoCallIcon().setOnClickListener(null);
                } else {
                    AppUtils.tintImage(holder.getCallIcon(), R.color.PrimaryButton);
                    holder.getValueText().setTextColor(DynamicBranding.getColor(context, R.color.PrimaryContentText));

                    holder.getCallIcon().setOnClickListener(clickListener);
                    holder.getVideoCallIcon().setOnClickListener(clickListener);
                }
                holder.getCallIcon().setVisibility(View.VISIBLE);

                // The video icon shows only when isCallAllowed(false) is true and is tagged with
                // the entry only then. The call icon is always tagged, so the listener can get the
                // entry from either.
                if (DialManager.getInstance().isCallAllowed(false)) {
                    holder.getVideoCallIcon().setVisibility(View.VISIBLE);
                    holder.getVideoCallIcon().setTag(buddyEntry);
                } else {
                    holder.getVideoCallIcon().setVisibility(View.GONE);
                }
                holder.getCallIcon().setTag(buddyEntry);
            } else if (buddyEntry.getCount() == R.string.profile_address) {
                if (holder.getCommonImage() != null) {
                    // The address row reuses commonImage as a tinted location icon and reassigns
                    // the view's id to 11. The id stays changed if the holder is later reused.
                    Drawable d = AppUtils.getTintedDrawable(R.drawable.location_icon, R.color.PrimaryButton);
                    d.mutate();
                    holder.getCommonImage().setImageDrawable(d);
                    holder.getCommonImage().setId(11);
                    holder.getCommonImage().setVisibility(View.VISIBLE);
                    holder.getCommonImage().setTag(buddyEntry);
                    holder.getCommonImage().setOnClickListener(clickListener);
                }
            } else {
                holder.getCallIcon().setVisibility(View.GONE);
            }
        } else if(viewType == 4) {
            RoomViewHolder holder = (RoomViewHolder) vh;

            // The room type for the signed-in username decides what shows. Type 2 shows only the
            // join action, labeled join, and returns early, skipping the call room and join/leave
            // logic below. Type 1 shows the join action next to the rest, and any other type hides
            // it.
            int selfRoomType = RoomManager.getInstance().getRoomTypeFor(HttpManager.getInstance().getUsername());

            // room type 2 shows only the join button
            if (selfRoomType == 2) {

                holder.joinRoomRoot.setVisibility(View.VISIBLE);
                holder.callRoomRoot.setVisibility(View.GONE);
                holder.getJoinRoomButton().setOnClickListener(clickListener);
                holder.joinMyRoomText.setText(R.string.join_room);
                holder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
                ImageView join_room = holder.getJoinRoomButton().findViewById(R.id.join_room);
                AppUtils.tintImage(join_room, R.color.PrimaryButton);
                return;

            } else if (selfRoomType == 1) {

                holder.joinRoomRoot.setVisibility(View.VISIBLE);

            } else {

                holder.joinRoomRoot.setVisibility(View.GONE);
            }

            DirectoryEntry selfContact = ContactsManager.getInstance().getCurrentUser();
            // The call room action appears only when the room manager allows showing the current
            // user's room for calls and the service is available for the username.
            if (RoomManager.getInstance().canShowMyRoomForCall(selfContact) && AppUtils.isServiceAvailable(HttpManager.getInstance().getUsername())) {
                holder.callRoomRoot.setVisibility(View.VISIBLE);
            } else {
                holder.callRoomRoot.setVisibility(View.GONE);
            }
            if(holder.getCallRoomButton() !=null) {
                ImageView call_room = holder.getCallRoomButton().findViewById(R.id.call_room);
                AppUtils.tintImage(call_room, R.color.PrimaryButton);
                holder.getCallRoomButton().setOnClickListener(clickListener);
            }

            holder.getJoinRoomButton().setOnClickListener(clickListener);
            if (holder.getJoinRoomButton() != null) {
                String roomItem = RoomManager.getInstance().getChatId(buddyEntry.getContact().getId(), buddyEntry.getContact().getImpId());
                ImageView joinRoomIcon =  holder.getJoinRoomButton().findViewById(R.id.join_room);
                AppUtils.tintImage(joinRoomIcon, R.color.PrimaryButton);
                // The join action reads leave when MucManager already has the room whose chat id
                // comes from the contact's id and impId, and join otherwise.
                if (MucManager.getInstance().hasRoom(roomItem)) {
                    holder.joinMyRoomText.setText(R.string.menu_leave_room);
                    holder.joinRoomIcon.setImageResource(R.drawable.side_menu_leave_my_room);
                } else {
                    holder.joinMyRoomText.setText(R.string.join_room);
                    holder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
                }
                ImageView join_room = holder.getJoinRoomButton().findViewById(R.id.join_room);
                AppUtils.tintImage(join_room, R.color.PrimaryButton);
            }
        }
        else if(viewType == 5) {
            // Location rows only force the label visible; its color is set once in the holder
            // constructor.
            LocationViewHolder holder = (LocationViewHolder)vh;
            holder.getLabelText().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override public long getItemId(int position) {return position; }

    /**
     * Inner, non-static holder because its constructor uses the adapter's context for the photo's
     * content description; lookups run once per inflated header.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView;
        private TextView nameText;
        private TextView presenceText;
        private TextView locationText;
        private TextView moodText;
        private RelativeLayout headerPart;
        private RelativeLayout presenceRoot;
        private ImageView presenceArrow;

        HeaderViewHolder(View view) {
            super(view);

            photoView = (ImageView) view.findViewById(R.id.userPhoto);
            photoView.setContentDescription(context.getString(R.string.ctd_userPhoto));
            nameText = (TextView) view.findViewById(R.id.userName);
            presenceText = (TextView) view.findViewById(R.id.presence);
            locationText = (TextView) view.findViewById(R.id.location);
            moodText = (TextView) view.findViewById(R.id.mood);
            headerPart = (RelativeLayout) view.findViewById(R.id.list_header_part1);
            presenceRoot = (RelativeLayout) view.findViewById(R.id.presence_root);
            presenceArrow = (ImageView) view.findViewById(R.id.presence_arrow);
        }

        TextView getMoodText() { return moodText; }

        public TextView getNameText() { return nameText; }

        public TextView getPresenceText() { return presenceText; }

        TextView getLocationText() { return locationText; }

        ImageView getPhotoView() { return photoView; }

        View getHeaderPart() { return headerPart; }

        RelativeLayout getPresenceRoot() { return presenceRoot; }

        ImageView getPresenceArrow() { return presenceArrow; }
    }

    public class RoomViewHolder extends RecyclerView.ViewHolder {

        private View callRoomRoot;
        private View callRoomButton;
        private TextView callMyRoomText;
        private View joinRoomRoot;
        private View joinRoomButton;
        private TextView joinMyRoomText;
        private ImageView joinRoomIcon;

        RoomViewHolder(View view) {
            super(view);

            callRoomRoot = view.findViewById(R.id.callRoomRootId);
            callMyRoomText = (TextView) view.findViewById(R.id.call_my_room);
            // This label is chosen once, when the holder is created, from isPresenceHidden and is
            // never rebound. A later change to that setting shows only in newly created holders.
            callMyRoomText.setText(AppUtils.isPresenceHidden()?R.string.join_room:R.string.call_room);
            joinRoomRoot = view.findViewById(R.id.joinRoomRootId);
            callRoomButton = view.findViewById(R.id.callRoomId);
            joinRoomButton = view.findViewById(R.id.joinRoomId);
            joinMyRoomText = (TextView) view.findViewById(R.id.join_my_room);
            joinRoomIcon = (ImageView) view.findViewById(R.id.join_room);
        }

        public View getCallRoomButton() {
            return callRoomButton;
        }

        public View getJoinRoomButton() {
            return joinRoomButton;
        }
    }

    public class ProfileItemViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView valueText;
        private ImageView callIcon;
        private ImageView commonImage;
        private ImageView videoCallIcon;

        ProfileItemViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.title);
            valueText = (TextView) view.findViewById(R.id.value);
            callIcon = (ImageView) view.findViewById(R.id.profile_call);
            commonImage = (ImageView) view.findViewById(R.id.commonImage);
            videoCallIcon = (ImageView) view.findViewById(R.id.profile_video_call);
        }

        ImageView getCommonImage() {
            return commonImage;
        }

        public ImageView getCallIcon() {
            return callIcon;
        }

        public TextView getTitleText() { return titleText; }

        public TextView getValueText() {return  valueText; }

        ImageView getVideoCallIcon() {
            return videoCallIcon;
        }
    }

    /**
     * Text color comes from branding once at creation, since binds never change it.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView labelText;

        LocationViewHolder(View view) {
            super(view);

            labelText = (TextView) view.findViewById(R.id.label);
            labelText.setTextColor(DynamicBranding.getColor( context, R.color.PrimaryButton ));
        }

        public TextView getLabelText(){
            return labelText;
        }
    }

    /**
     * The branding color is applied once here; binds only change the text and its opacity.
     */
    public class AvailabilityViewHolder extends RecyclerView.ViewHolder {

        private TextView availabilityText;

        AvailabilityViewHolder(View view) {
            super(view);
            availabilityText = (TextView) view.findViewById(R.id.availability);
            availabilityText.setTextColor(DynamicBranding.getColor( context, R.color.PrimaryButton ));
        }

        public TextView getAvailabilityText(){
            return availabilityText;
        }
    }

    /**
     * Holds the title and checkbox of a presence row; the checkbox's drawable and check state are
     * set on each bind.
     */
    public class CheckboxViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private CheckBox checkBox;

        CheckboxViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.title);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        }

        TextView getTitleText(){
            return titleText;
        }

        CheckBox getCheckBox(){
            return checkBox;
        }
    }
}
