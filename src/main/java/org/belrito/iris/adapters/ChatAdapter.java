/*
 * Feeds a RecyclerView with a mixed list of chat messages and room-info rows. getItemViewType
 * packs each item into a type code, and onCreateViewHolder decodes that code to inflate an
 * incoming, outgoing or room-info layout. onBindViewHolder then fills the holder through the bind
 * helpers for balloon shape, background, body, sender and time. The list passed in is held by
 * reference and changed in place by addItems and clear. The search term, shared click listener and
 * highlight state apply to every row bound.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.UrlClickHandler;
import org.belrito.iris.callbacks.CalendarItem;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.TimeUtils;
import org.belrito.iris.viewholder.BroadcastMessageViewHolder;
import org.belrito.iris.viewholder.IncomingMessageViewHolder;
import org.belrito.iris.viewholder.RoomInfoViewHolder;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "org.belrito.iris.adapters.c";

    /**
     * Holds the caller's list itself, not a copy; it may be null, in which case the adapter
     * reports zero rows and getItem returns null.
     */
    private List<CalendarItem> items;
    private Context            context;

    private AvatarDrawableGenerator avatarView;
    private ContactsManager        contactStore;
    private LayoutInflater         inflater;
    /**
     * Set once in the constructor; when non-empty, bindBody highlights its first case-insensitive
     * match in each message body.
     */
    private String                 searchTerm;
    /**
     * Only ever 0 or -1 through toggleHighlight; while it is -1 the time label over a group's
     * first balloon stays hidden.
     */
    private int                    highlightState = 0;

    /**
     * Loaded once and reused; it is started on every outgoing balloon whose status is 16.
     */
    private Animation       fadeInAnimation;

    /**
     * One listener shared by room-info rows, balloons, avatars, the day header and the send-error
     * icon; views that need the message carry it as their tag.
     */
    private View.OnClickListener clickListener;

    public ChatAdapter(Context context, List<CalendarItem> items, String searchTerm, View.OnClickListener clickListener) {
        super();

        this.context = context;
        this.items = items;
        this.searchTerm = searchTerm;

        avatarView = new AvatarDrawableGenerator(context);
        contactStore = ContactsManager.getInstance();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.clickListener = clickListener;

        fadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.balloon_pending_fade_in);
        // getItemId returns the position itself, so an item's id changes whenever rows before it
        // are added or removed.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Throws on an out-of-range position when the list exists; only a null list yields null.
     */
    public CalendarItem getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View v;
        RecyclerView.ViewHolder result;

        // 0x2000 marks message rows; the low bits tell incoming (1) from outgoing (2)
        int mask = 0x2000;

        // Incoming messages arrive as 0x2000|1 = 8193 and outgoing as 0x2000|2 = 8194. The
        // room-info code 4096 is 0x1000, which has bit 0x2000 clear, so it falls to the else
        // branch.
        if ((type & mask) == mask) {
            int itemType, layoutId;

            // Only bit 1 is tested, so any message code with that bit clear is treated as
            // outgoing.
            if ((type & 1) == 1) {
                itemType = 1;
                layoutId = R.layout.chat_incoming;
            } else {
                itemType = 2;
                layoutId = R.layout.chat_outgoing;
            }
            // inflate message view
            v = inflater.inflate(layoutId, parent, false);
            // The item type 1 or 2 is stored in the holder, and onBindViewHolder reads it back to
            // decide the direction.
            result = new BroadcastMessageViewHolder(v, itemType);
        } else {
            // inflate room info view
            v = inflater.inflate(R.layout.room_info, parent, false);
            // The whole room-info row shares the adapter's click listener.
            v.setOnClickListener(clickListener);
            result = new RoomInfoViewHolder(v);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        CalendarItem item = getItem(position);

        boolean isMessage = isMessage(item);
        if (isMessage) {
            BroadcastMessageViewHolder holder = (BroadcastMessageViewHolder) vh;

            // Direction comes from the view type fixed when the holder was created, not from the
            // message again, so it matches the inflated layout.
            boolean outgoing = (holder.getViewType() == 2);
            if (outgoing && holder.getSendErrorImage() != null) {

                // Reset to GONE first because holders are recycled and may still show the icon
                // from an earlier message.
                holder.getSendErrorImage().setVisibility(View.GONE);
                // Status 8 shows the error icon, tags it with the message for the click listener
                // and clears the right-alignment rule by passing 0 as its anchor. Every other
                // status puts the rule back.
                if (((MessageBean) item).getMsgStatus().intValue() == 8) {

                    holder.getSendErrorImage().setVisibility(View.VISIBLE);
                    holder.getSendErrorImage().setOnClickListener(clickListener);
                    holder.getSendErrorImage().setTag(item);
                    ((RelativeLayout.LayoutParams) holder.getMessageRoot().getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    ((RelativeLayout.LayoutParams) holder.getMessageRoot().getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }

            MessageBean messageModel = (MessageBean) item;
            // bindBalloon sets visibility of the time, name and avatar, then bindBalloonBackground
            // picks the drawable for the same balloon position.
            bindBalloon(messageModel, holder, outgoing);
            bindBalloonBackground(messageModel, holder, outgoing);
            bindBody(messageModel, holder);
            // This adapter never shows the broadcast image, so it is hidden on every bind.
            holder.getBroadcastImage().setVisibility(View.GONE);
            holder.getIncomingRoot().setOnClickListener(clickListener);
            bindTimestamp(messageModel, holder);
        } else {
            RoomInfoViewHolder holder = (RoomInfoViewHolder) vh;
            holder.getRoomInfo().setOnClickListener(clickListener);
            MUCInfo mucInfo = (MUCInfo) item;
            RoomInfoViewHolder p = holder;
            p.bindRoomInfo(mucInfo);
            // The date header is shown only for room-info items flagged to start a new day.
            p.getTimeGapLayout().setVisibility((mucInfo.isShowDayView()) ? View.VISIBLE : View.GONE);
            holder.getTimestampGap().setText(TimeUtils.formatDate(context, item.getTimeStamp(), false));
            holder.getTimestampGap().setBackgroundColor(
                    DynamicBranding.getColor(context, R.color.ChatBackground));
            holder.getTimestampGap().setTextColor(
                    DynamicBranding.getColor(context, R.color.SecondaryContentText));
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private boolean isMessage(CalendarItem item) {
        return item instanceof MessageBean;
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        CalendarItem item = null;
        // Guards against positions past the end. A missing or null item is not a MessageBean, so
        // it gets the room-info code 4096.
        if ((items != null && items.size() > position)) {
            item = getItem(position);
        }
        boolean isMessage = isMessage(item);
        if (isMessage) {
            MessageBean messageModel = (MessageBean) item;
            // Direction is decided per message by AppUtils.isOwnMessage and encoded in the low
            // bits.
            boolean outgoing = AppUtils.isOwnMessage(messageModel);
            int position2 = (outgoing)
                    ? 2
                    : 1;
            result = 0x2000
                    | position2;

        } else {
            result = 4096;
        }

        return result;
    }

    private void bindBody(MessageBean item, BroadcastMessageViewHolder holder) {
        String body = AppUtils.unescapeHtml(item.getBody());
        if (!TextUtils.isEmpty(searchTerm)) {

            // Both strings are lower-cased so matching ignores case, and only the first hit is
            // marked. For the body "Hello World" and the term "world", index is 6 and all three
            // spans cover 6 to 11.
            int index = body.toLowerCase().indexOf(searchTerm.toLowerCase());

            if (index >= 0) {

                Spannable spannable = new SpannableString(body);
                spannable.setSpan(new BackgroundColorSpan(DynamicBranding.getColor(
                        context, android.R.color.holo_blue_dark)), index, index
                        + searchTerm.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(DynamicBranding.getColor(
                        context, R.color.PrimaryText)),
                        index, index + searchTerm.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index
                        + searchTerm.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.getChatMessage().setText(spannable);
            } else {
                holder.getChatMessage().setText(body);
            }
        } else {
            holder.getChatMessage().setText(body);
        }

        // Runs after setText so it scans the final text, whether highlighted or plain.
        Linkify.addLinks(holder.getChatMessage(), Linkify.ALL);

        // A fresh movement method on each bind; tapping a link shows the URL in a short toast.
        holder.getChatMessage().setMovementMethod(new UrlClickHandler() {
            @Override
            public void onUrlClicked(String url) {
                Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindTimestamp(MessageBean item, IncomingMessageViewHolder holder) {
        Long txtTime = item.getCreatedTs();
        // When the creation time is null, both time texts keep whatever the recycled view last
        // held.
        if (txtTime != null) {
            holder.getTimeView().setText(TimeUtils.formatTime(context, txtTime));
            holder.getTimeView().setTextColor(
                    DynamicBranding.getColor(context, R.color.SecondaryContentText));
            holder.getTimestampGap().setText(TimeUtils.formatDate(context, txtTime, false));
        }

        // The separate timestamp view is always hidden here; the time shows in the time view and
        // the day header instead.
        holder.getTimestamp().setVisibility(View.GONE);
        holder.getTimeGapLayout().setVisibility(item.isShowDayView() ? View.VISIBLE : View.GONE);
        holder.getTimestampGap().setBackgroundColor(
                DynamicBranding.getColor(context, R.color.ChatBackground));
        holder.getTimestampGap().setTextColor(
                DynamicBranding.getColor(context, R.color.SecondaryContentText));

        holder.getBalloonRoot().setOnClickListener(clickListener);
        holder.getTimeGapLayout().setOnClickListener(clickListener);
    }

    private void bindBalloon(MessageBean item, IncomingMessageViewHolder holder, boolean outgoing) {
        // balloon position 1 is the first balloon of a group
        holder.getTimeView().setVisibility(
                (highlightState == 0 && item.getBalloonPosition() == 1) ? View.VISIBLE
                        : View.GONE);
        // The sender name shows only on a group's first balloon, so follow-up balloons show no
        // name.
        holder.getSenderName().setVisibility(
                (item.getBalloonPosition() == 1) ? View.VISIBLE
                        : View.GONE);

        // Reset on every bind so a recycled view never keeps selectable text.
        holder.getSenderName().setTextIsSelectable(false);

        if (item.getBalloonPosition() == 1) {
            if (outgoing) {
                holder.getProfileImage().setVisibility(View.GONE);
                holder.getSenderName().setTextColor(
                        DynamicBranding.getColor(context, R.color.PrimaryButton));
                holder.getSenderName().setText(R.string.you);
            } else {
                holder.getProfileImage().setVisibility(View.VISIBLE);
                holder.getSenderName().setTextColor(
                        DynamicBranding.getColor(context, R.color.PrimaryContentText));
                bindSender(item, holder);
            }
        } else {
            if (!outgoing) {
                // INVISIBLE keeps the avatar's space in the layout on incoming follow-ups, while
                // outgoing rows use GONE and drop it entirely.
                holder.getProfileImage().setVisibility(View.INVISIBLE);
            } else {
                holder.getProfileImage().setVisibility(View.GONE);
            }
        }
    }

    private void bindSender(MessageBean m, IncomingMessageViewHolder holder) {
        String type = m.getType();
        String contactId;

        String displayName = null;
        String firstName = null;
        String lastName = null;
        Contact2 contact = null;
        // In group chats the sender is the participant, falling back to the from address when the
        // participant is empty. Other types use from directly.
        if (type.equalsIgnoreCase("groupchat")
                || type.equalsIgnoreCase("groupchatad")) {
            contactId = TextUtils.isEmpty(m.getParticipant()) ? m.getFrom() : m.getParticipant();
        } else {
            contactId = m.getFrom();
        }

        if (contactId != null) {
            contact = contactStore.getContact(contactId);
        }

        // The name falls back in order: the contact's display name, then the full name from
        // AppUtils, then the contact's impId.
        if (contact != null) {
            if (TextUtils.isEmpty(contact.getDisplayName())) {
                firstName = AppUtils.getFullName(contact);
            } else {
                firstName = contact.getDisplayName();
            }
            if (TextUtils.isEmpty(firstName)) {
                displayName = contact.getImpId();
            } else {
                displayName = firstName;
            }

        } else {
            if (type.equalsIgnoreCase("groupchat")
                    || type.equalsIgnoreCase("groupchatad")) {
                // A temporary participant built from the id only to ask isGuest. A guest's name
                // comes from the guest first and last fields on the message, joined by
                // AppUtils.joinName.
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(contactId);
                if (participant.isGuest()) {
                    firstName = m.getGuestFirst();
                    lastName = m.getGuestLast();
                    displayName = AppUtils.joinName(firstName, lastName);
                } else {
                    firstName = contactId;
                    displayName = contactId;
                }
            } else {
                firstName = contactId;
                displayName = contactId;
            }
        }
        holder.getSenderName().setText(displayName);
        // Only type "chat" gets the group avatar style; every other type gets the generic style.
        int type2 = AvatarDrawableGenerator.Companion.getTypeGeneric();
        if ("chat".equalsIgnoreCase(type)) {
            type2 = AvatarDrawableGenerator.Companion.getTypeGroup();
        }
        // A known contact loads its avatar from the record. Otherwise the names gathered above are
        // used, and lastName is non-null only for guests.
        if (contact != null) {
            avatarView.loadAvatarForRecord(contactId, holder.getProfileImage(), contact, type2, null);
        } else {
            avatarView.loadAvatarWithNames(contactId, holder.getProfileImage(), firstName, lastName, type2, null);
        }
        // The message is tagged onto the avatar so the shared click listener can find which
        // message was tapped.
        holder.getProfileImage().setTag(m);
        holder.getProfileImage().setOnClickListener(clickListener);
        // For SMS the loaded avatar is replaced right away by a tinted generic user drawable.
        if (type.equalsIgnoreCase("SMS")) {
            Drawable d = AppUtils.getTintedDrawable(R.drawable.avatar_user,
                    R.color.PrimaryBackground);
            holder.getProfileImage().setImageDrawable(d);
        }
    }

    private void bindBalloonBackground(MessageBean item, IncomingMessageViewHolder holder,
            boolean outgoing) {
        if (outgoing) {
            // Position 1 starts a group and 2 is a middle balloon; any other value gets the end
            // shape.
            int p = item.getBalloonPosition();
            if (p == 1) {
                // Status 16 uses the normal drawable and plays the fade-in, status 8 uses the
                // pending variant, and any other status uses the plain drawable.
                if (item.getMsgStatus().intValue() == 16) {
                    holder.getMessageRoot()
                            .setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                    holder.getMessageRoot().startAnimation(fadeInAnimation);
                } else if (item.getMsgStatus().intValue() == 8) {
                    holder.getMessageRoot().setBackgroundResource(
                            R.drawable.outgoing_chat_start_balloon_pending);
                } else {
                    holder.getMessageRoot()
                            .setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                }
            } else if (p == 2) {
                if (item.getMsgStatus().intValue() == 16) {
                    holder.getMessageRoot()
                            .setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                    holder.getMessageRoot().startAnimation(fadeInAnimation);
                } else if (item.getMsgStatus().intValue() == 8) {
                    holder.getMessageRoot().setBackgroundResource(
                            R.drawable.outgoing_chat_middle_balloon_pending);
                } else {
                    holder.getMessageRoot()
                            .setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                }
            } else {
                if (item.getMsgStatus().intValue() == 16) {
                    holder.getMessageRoot()
                            .setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                    holder.getMessageRoot().startAnimation(fadeInAnimation);
                } else if (item.getMsgStatus().intValue() == 8) {
                    holder.getMessageRoot().setBackgroundResource(
                            R.drawable.outgoing_chat_end_balloon_pending);
                } else {
                    holder.getMessageRoot()
                            .setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                }
            }

            // The balloon tint is applied after the drawable is chosen. SMS balloons take the
            // primary background color instead of the outgoing balloon color.
            if (item.getType().equalsIgnoreCase("SMS")) {
                DynamicBranding.setViewColor(
                        context, holder.getMessageRoot(), R.color.PrimaryBackground);
            } else {
                DynamicBranding.setViewColor(context, holder.getMessageRoot(),
                        R.color.OutgoingChatBalloonBackground);
            }
        } else {
            int p = item.getBalloonPosition();
            if (p == 1) {
                // Incoming balloons ignore the message status and only vary the shape by position.
                holder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_start_balloon);
            } else if (p == 2) {
                holder.getMessageRoot()
                        .setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
            } else {
                holder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_end_balloon);
            }

            DynamicBranding.setViewColor(context, holder.getMessageRoot(),
                    R.color.IncomingChatBalloonBackground);
        }

        // The divider is forced visible on every bind, and only its height varies.
        holder.getItemDivider().setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = holder.getItemDivider().getLayoutParams();
        // The first balloon of a group gets the start-divider height and every other balloon gets
        // the middle height, setting the gap above each balloon.
        layoutParams.height = (int) context.getResources().getDimension(
                (item.getBalloonPosition() == 1) ?
                        R.dimen.chat_divider_start : R.dimen.chat_divider_middle);
        holder.getItemDivider().setLayoutParams(layoutParams);
    }

    /**
     * Appends to the shared list without notifying the adapter, so the caller must signal the
     * change before the rows redraw. A null list makes this a no-op.
     */
    public void addItems(List<CalendarItem> comingItems) {
        if (items != null) {
            items.addAll(comingItems);
        }
    }

    /**
     * Empties the shared list in place, also without notifying; a null list is left as is.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Flips highlightState between 0 and -1 and rebinds every row so the time labels on first
     * balloons appear or disappear together.
     */
    public void toggleHighlight() {
        highlightState = (highlightState == -1 ? 0 : -1);
        notifyDataSetChanged();
    }
}
