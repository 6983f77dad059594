/*
 * Binds the messages of one conversation into a RecyclerView as incoming balloons, outgoing
 * balloons or room-info rows, fetching each message by position from the ChatManager singleton.
 * getItemViewType encodes the row kind as bit flags, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder styles each row by comparing it with the message just above it, which
 * drives balloon grouping, sender and avatar visibility, the day separator and a one-time unread
 * marker. A tap on a balloon flips the shared showTimes flag and rebinds every row, and a long
 * press opens a bottom-sheet menu for copying or deleting. Attachment rows read and register
 * download state in ChatManager, and a tap on one either opens the saved file or starts a
 * download.
 */
package com.belrito.android.common.adapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.common.chat2.PageState;
import com.belrito.android.common.customviews.CircularProgressBar;
import com.belrito.android.common.giphy.GiphyViews;
import org.belrito.iris.util.ItemClickSupport;
import com.belrito.android.common.branding.DateTimeFormatter;
import com.belrito.android.common.branding.SystemMessageFormatter;
import com.belrito.android.common.spans.HtmlFormatter;
import com.belrito.android.common.viewholder.ChatMessageViewHolder;
import com.belrito.android.common.viewholder.RoomInfoViewHolder;
import com.belrito.android.common.viewholder.TimeGapViewHolder;
import com.cisco.uc.Attachment;
import com.cisco.uc.Image;
import com.cisco.uc.Message;
import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter displaying the messages of one conversation.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by every row: when true, group-start balloons also show their timestamp. Only
     * toggleTimestamps flips it, and it then rebinds the whole list.
     */
    private boolean showTimes = false;
    private Context context;
    private String conversationId;
    private LayoutInflater inflater;
    private View.OnClickListener unreadListener;
    /**
     * Sent time of the last read message. When null, bindUnreadMarker never shows the marker and
     * getUnreadPosition returns -1.
     */
    private Date lastReadDate;
    /**
     * Becomes true the first time the unread marker is bound visible, so unreadListener fires at
     * most once for the life of this adapter.
     */
    private boolean unreadNotified = false;
    /**
     * Passed to HtmlFormatter when message text is turned into a highlighted spannable.
     */
    private final String currentUserId;

    /**
     * The most recent long-press menu. It is kept so that a long press while the menu is showing
     * closes it instead of opening a second sheet.
     */
    private BottomSheetDialog contextMenuDialog;

    /**
     * Creates the adapter for the messages of the given conversation.
     *
     * @param conversationId Id of the conversation whose messages are displayed
     */
    public ChatAdapter(@NonNull Context context, @NonNull String conversationId, View.OnClickListener unreadListener, Date lastReadDate, String currentUserId) {
        super();
        this.context = context;
        this.conversationId = conversationId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.unreadListener = unreadListener;
        this.lastReadDate = lastReadDate;
        this.currentUserId = currentUserId;

        // getItemId returns the position itself, so a stable id belongs to a list slot and not to
        // a particular message.
        setHasStableIds(true);
    }

    /**
     * Reads straight from ChatManager with no local cache, so every bind and every loop bounded by
     * getItemCount calls the manager again. The position is expected to be below getItemCount.
     */
    public Message getMessageAt(int position) {
        return ChatManager.getInstance().getMessage(conversationId, position);
    }

    // BEGIN onCreateViewHolder method
    // Based on ViewType indication creates corresponding ViewHolder
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 0x2000 marks chat messages; the low bits tell incoming (1) from outgoing (2)
        if ((viewType & 0x2000) == 0x2000) {
            View rootView;
            // The 1 or 2 stored in the holder is read back in onBindViewHolder through
            // getViewType, and that decides isOutgoing there, not the message itself.
            int currentViewType = 1;
            if ((viewType & 1) == 1) {
                rootView = inflater.inflate(AppResources.Layouts.chat_incoming_scf, parent, false);
            } else {
                currentViewType = 2;
                rootView = inflater.inflate(AppResources.Layouts.chat_outgoing_scf, parent, false);
            }
            return new ChatMessageViewHolder(rootView, currentViewType);
        } else {
            // Any type without the 0x2000 flag, which in practice is the 0x1000 room-info type,
            // gets the room-info layout.
            View rootView = inflater.inflate(AppResources.Layouts.room_info_scf, parent, false);
            return new RoomInfoViewHolder(rootView);
        }
    }
    // END onCreateViewHolder method

    // BEGIN onBindViewHolder method
    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     *
     * @param position the position of the current list element to draw
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        int viewType = viewHolder.getItemViewType();
        Message currentMessage = getMessageAt(position);
        // The row above drives grouping, the day separator and the unread marker. It stays null
        // for position 0, so the first row always starts a group and always shows a date.
        Message prevMessage = null;
        if (position != 0) {
            prevMessage = getMessageAt(position - 1);

        }
        if ((viewType & 0x2000) == 0x2000) {
            ChatMessageViewHolder chatMessageViewHolder = (ChatMessageViewHolder) viewHolder;
            // The direction comes from the layout chosen at creation. getItemViewType and
            // onCreateViewHolder keep it in line with the sender e-mail check.
            boolean isOutgoing = chatMessageViewHolder.getViewType() == 2;

            // Hide the send error image for outgoing messages
            if (isOutgoing && chatMessageViewHolder.getSendErrorImage() != null) {
                chatMessageViewHolder.getSendErrorImage().setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) chatMessageViewHolder.getMessageRoot().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            // The order matters. bindBalloonStyle returns 1 for a group start or 2 for a
            // continuation, and the steps after it consume that value. updateTimeVisibility runs
            // last, so its choice of sender-name visibility overrides the one made by
            // updateSenderVisibility.
            int bubblePosition = bindBalloonStyle(currentMessage, prevMessage, chatMessageViewHolder, isOutgoing);
            updateSenderVisibility(currentMessage, chatMessageViewHolder, isOutgoing, bubblePosition);
            bindMessageContent(currentMessage, chatMessageViewHolder, isOutgoing);
            loadAvatar(currentMessage, chatMessageViewHolder.getProfileImage());
            updateTimeVisibility(chatMessageViewHolder, bubblePosition == 1);

            // All three views forward plain taps to toggleTimestamps, so a tap anywhere on the
            // balloon or its text flips the times of every row.
            chatMessageViewHolder.getChatRoot().setOnClickListener(this::onBalloonClick);
            chatMessageViewHolder.getMessageRoot().setOnClickListener(this::onBalloonClick);
            chatMessageViewHolder.getChatMessage().setOnClickListener(this::onBalloonClick);
            // LinkMovementMethod lets links inside the formatted text receive taps. The long-press
            // lambda captures the position at bind time and looks the message up again when it is
            // pressed.
            chatMessageViewHolder.getChatMessage().setMovementMethod(LinkMovementMethod.getInstance());
            chatMessageViewHolder.getChatMessage().setOnLongClickListener(v -> onBalloonLongPress(position, v));
        } else if ((viewType & 0x1000) == 0x1000) {
            RoomInfoViewHolder roomInfoViewHolder = (RoomInfoViewHolder) viewHolder;
            // Room-info rows show only the system text built by SystemMessageFormatter, with no
            // balloon, avatar or sender.
            roomInfoViewHolder.getRoomInfo().setText(SystemMessageFormatter.formatSystemMessage(currentMessage, context));
        }
        // Both holder kinds are cast here, so both ChatMessageViewHolder and RoomInfoViewHolder
        // must be TimeGapViewHolder subtypes, or the cast throws. The day separator and unread
        // marker therefore apply to chat and room-info rows alike.
        TimeGapViewHolder timeGapViewHolder = (TimeGapViewHolder) viewHolder;
        bindDateSeparator(timeGapViewHolder, currentMessage, prevMessage);

        // The first row has no message above it, so null is passed and bindUnreadMarker treats
        // that row as having nothing read above it.
        if (prevMessage != null) {
            bindUnreadMarker(timeGapViewHolder, currentMessage.getSentTime(), prevMessage.getSentTime());
        } else {
            bindUnreadMarker(timeGapViewHolder, currentMessage.getSentTime(), null);
        }
    }

    /**
     * Balloon click listener
     */
    private void onBalloonClick(View view) {
        toggleTimestamps();
    }

    /**
     * Balloon long click listener
     */
    private boolean onBalloonLongPress(int position, View view) {
        // Returning true consumes the long press, so the plain-click listener on the same text
        // view does not also toggle timestamps.
        showContextMenu(getMessageAt(position));
        return true;
    }

    /**
     * Calculate and set displays to Date separator
     */
    private void bindDateSeparator(TimeGapViewHolder timeGapViewHolder, Message currentMessage, Message prevMessage) {
        final Date currentDate = currentMessage.getSentTime();
        final Date prevDate = prevMessage != null ? prevMessage.getSentTime() : null;
        // The separator shows on the first row and wherever the calendar day changes. For example,
        // 23:50 followed by 00:10 the next day shows it, even though only twenty minutes passed.
        boolean isSeparatorVisible = prevDate == null || !isSameDay(currentDate, prevDate);
        if (isSeparatorVisible) {
            timeGapViewHolder.getTimeGap().setVisibility(View.VISIBLE);
            // The label uses the current message's time, so the separator names the day of the
            // message below it.
            String tv = DateTimeFormatter.formatRelativeDate(context, currentDate.getTime());
            timeGapViewHolder.getTimestampGap().setText(tv);
        } else {
            timeGapViewHolder.getTimeGap().setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the two dates are the same day of the year.
     */
    private boolean isSameDay(Date date1, Date date2) {
        // Calendar.getInstance uses the device's default time zone, so days split at local
        // midnight. Checking the year as well keeps, for example, 1 March of two different years
        // apart, even though both share a day-of-year number.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /**
     * Fetch and set user avatar
     */
    private void loadAvatar(Message message, ImageView profileImage) {
        // Avatar loading is fully delegated. The display name, contact id and conversation id are
        // passed so that ChatManager can fill the ImageView.
        ChatManager.getInstance().loadAvatar(profileImage, message.getContact().getDisplayName(), message.getContact().getContactId(),
                message.getConversationId());
    }

    /**
     * Global toggle for timestamps display
     */
    private void toggleTimestamps() {
        showTimes = !showTimes;
        // A full rebind is needed because showTimes is read while binding every group-start row,
        // not just the tapped one.
        notifyDataSetChanged();
    }

    /**
     * Change visibility of message Title and Time
     */
    private void updateTimeVisibility(ChatMessageViewHolder chatMessageViewHolder, boolean fullDisplay) {
        // Only group starts (fullDisplay) show the sender name, and they add the timestamp when
        // showTimes is on. Continuation rows hide both, so a run of messages shows one header.
        if (fullDisplay) {
            chatMessageViewHolder.getSenderName().setVisibility(View.VISIBLE);
            if (showTimes) {
                chatMessageViewHolder.getTimestamp().setVisibility(View.VISIBLE);
            } else {
                chatMessageViewHolder.getTimestamp().setVisibility(View.GONE);
            }
        } else {
            chatMessageViewHolder.getTimestamp().setVisibility(View.GONE);
            chatMessageViewHolder.getSenderName().setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when a menu was showing and has now been closed. showContextMenu uses this
     * so that a long press while the sheet is open just closes it.
     */
    private boolean dismissContextMenu() {
        if (contextMenuDialog == null || !contextMenuDialog.isShowing()) {
            return false;
        }

        contextMenuDialog.dismiss();
        return true;
    }

    // Item types: 3 copies the text, 4 deletes the message
    private List<ContextMenuAdapter.ChatItem> buildContextMenuItems(boolean conversationIsOwn) {
        // Copy is always the first entry. Delete is added only for the current user's own
        // messages, so the menu has either one or two rows.
        List<ContextMenuAdapter.ChatItem> data = new ArrayList<>();

        data.add(new ContextMenuAdapter.ChatItem(3, context.getString(AppResources.Strings.action_copytext)));

        if (conversationIsOwn) {
            data.add(new ContextMenuAdapter.ChatItem(4, context.getString(AppResources.Strings.action_delete)));
        }

        return data;
    }

    private void showContextMenu(Message message) {
        // If a sheet was already open, this press only closes it and builds no new menu.
        if (dismissContextMenu()) {
            return;
        }

        // A message counts as the user's own when the sender e-mail equals ChatManager's current
        // user e-mail. This is the same test getItemViewType uses to mark a row outgoing.
        boolean conversationIsOwn = message.getContact().getEmail().equals(ChatManager.getInstance().getCurrentUserEmail());
        ContextMenuAdapter menuAdapter = new ContextMenuAdapter(buildContextMenuItems(conversationIsOwn));
        // The view is inflated with no parent because the dialog supplies the parent through
        // setContentView below.
        View contentView = inflater.inflate(AppResources.Layouts.contextmenu_recyclerview, null);
        RecyclerView rv = contentView.findViewById(AppResources.Ids.recyclerView);
        // The menu background uses the data store's chat background color, resolved with the
        // inflated view's context.
        rv.setBackgroundColor(ChatManager.getInstance().getDataStore().getChatBackground(contentView.getContext()));
        rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(menuAdapter);

        // ItemClickSupport routes row taps together with the captured adapter and message, so the
        // handler knows which item and which message were chosen.
        ItemClickSupport.from(rv).setOnItemClickListener(
                (recyclerView, position, v) -> onContextMenuItemClick(menuAdapter, message, recyclerView, position, v));

        // A new dialog replaces the field on every open. That field is what dismissContextMenu
        // checks later.
        contextMenuDialog = new BottomSheetDialog(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        contextMenuDialog.setContentView(contentView, layoutParams);
        // Expanding on show makes the whole menu visible at once instead of stopping at the
        // sheet's collapsed peek height.
        contextMenuDialog.setOnShowListener(dialogInterface -> expandBottomSheet(dialogInterface));
        contextMenuDialog.show();
    }

    private void onContextMenuItemClick(ContextMenuAdapter menuAdapter, Message message, RecyclerView recyclerView, int position, View v) {
        // The sheet closes before any action runs, whichever item was tapped.
        dismissContextMenu();

        // The item's type, not its row position, selects the action. Types 3 and 4 are produced by
        // buildContextMenuItems, and a type with no case does nothing.
        ContextMenuAdapter.ChatItem chatItem = menuAdapter.getItem(position);

        switch (chatItem.getType()) {
            case 3:
                // The raw message text is copied, not the formatted or highlighted text shown in
                // the balloon.
                String copiedText = message.getMessageText();

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                // The listener is registered before setPrimaryClip so that the resulting clipboard
                // change triggers the toast. It removes itself on its first call, so later
                // clipboard changes made elsewhere show no toast.
                clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        clipboard.removePrimaryClipChangedListener(this);
                        showCopiedToast();
                    }
                });

                // Builds a single-item plain-text clip labelled "ClipBoardData".
                ClipData clip = new ClipData("ClipBoardData", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(copiedText));
                clipboard.setPrimaryClip(clip);
                break;
            case 2:
                ChatManager.getInstance().setConversationTitle(conversationId, message.getMessageId());
                break;
            case 4:
                // Delete hands the message id to ChatManager.hideConversation, and any list update
                // is left to the manager.
                ChatManager.getInstance().hideConversation(message.getMessageId());
                break;
        }
    }

    private void showCopiedToast() {
        // A short toast that confirms the copy once the clipboard reports the change.
        Toast.makeText(context, context.getString(AppResources.Strings.content_copied), Toast.LENGTH_SHORT).show();
    }

    private static void expandBottomSheet(DialogInterface dialogInterface) {
        // design_bottom_sheet is the Material library's container id inside BottomSheetDialog. If
        // that view is not found, the sheet keeps its default state.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout) bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        // The row count is whatever ChatManager.getUnreadCount returns for this conversation.
        // getItemViewType, indexOfMessage and getUnreadPosition all bound their positions by this
        // value.
        return ChatManager.getInstance()
                .getUnreadCount(conversationId);
    }

    /**
     * Determines the view type from the message type and its sender:
     * 0x1000 for room info, 0x2000 combined with 1 (incoming) or 2 (outgoing) for chat messages
     */
    @Override
    public int getItemViewType(int position) {
        // A position at or past the count gives a null message, which falls through to the
        // room-info type 0x1000.
        Message message = getItemCount() > position ? getMessageAt(position) : null;
        int viewType = 0x1000;
        // Only message types 1 and 15 become balloons. Every other type, and a missing message, is
        // shown as room info.
        if (message != null && (message.getType() == 1 || message.getType() == 15)) {
            // If the sender e-mail matches the current user, the row is outgoing, 2 | 0x2000 =
            // 0x2002. Otherwise it is incoming, 1 | 0x2000 = 0x2001.
            if (message.getContact().getEmail()
                    .equals(ChatManager.getInstance().getCurrentUserEmail())) {
                viewType = 2 | 0x2000;
            } else {
                viewType = 1 | 0x2000;
            }
        }
        return viewType;
    }

    /**
     * Calculate message content display. Assign all needed message text
     */
    private void bindMessageContent(Message currentMessage, ChatMessageViewHolder chatMessageViewHolder, boolean isOutgoing) {
        // Formatter result
        String msg = SystemMessageFormatter.formatSystemMessage(currentMessage, context);

        // Prepare attachment container
        LinearLayout attachmentWidget = chatMessageViewHolder.getAttachmentLayout();
        // Holders are recycled, so the container is cleared first. Without this, attachment views
        // from a message bound earlier would stay in the row.
        attachmentWidget.removeAllViews();

        // Attach all valid attachments
        if (currentMessage.getAttachments() != null && currentMessage.getAttachments().size() > 0) {
            // Empty text gets a placeholder only when the first attachment is not type 5. For
            // example, one file with no text shows attachment_default, and three files show
            // attachment_default_multiple.
            if (TextUtils.isEmpty(msg) && currentMessage.getAttachments().get(0).getType() != 5) {
                if (currentMessage.getAttachments().size() == 1) {
                    msg = context.getString(AppResources.Strings.attachment_default);
                } else {
                    msg = context.getString(AppResources.Strings.attachment_default_multiple);
                }
            }
            attachmentWidget.setVisibility(View.VISIBLE);

            // Each attachment becomes a generic file row. The exception is a type 5 attachment
            // when a GIF client is configured, which instead becomes an image thumbnail.
            for (int index = 0; index < currentMessage.getAttachments().size(); ++index) {
                // Attachment type 5 is shown as a thumbnail when a Giphy client is available
                if (ChatManager.getInstance().getGiphyClient() == null || currentMessage.getAttachments().get(index).getType() != 5) {
                    View child = createAttachmentView(currentMessage, index);
                    attachmentWidget.addView(child);
                } else {
                    // The container is added to the row before loadThumbnail runs, so
                    // showGifInView fills a view that is already attached. Setting it not
                    // clickable keeps the container itself from taking taps.
                    ViewGroup giphyViewLayout = createThumbnailContainer();
                    attachmentWidget.addView(giphyViewLayout);
                    loadThumbnail(giphyViewLayout, currentMessage, index);
                    giphyViewLayout.setClickable(false);
                }
            }
        } else {
            // Hide attachment area if no attachments provided
            attachmentWidget.setVisibility(View.GONE);
        }

        // Set non-empty text, either original message or defaults for empty
        // message that has attachments
        chatMessageViewHolder.getChatMessage().setText(HtmlFormatter.toHighlightedSpannable(
                chatMessageViewHolder.getChatMessage().getContext(), msg, true, this.currentUserId));

        // Set sender name or You text for own messages
        if (!ChatManager.getInstance().getCurrentUserEmail().equals(currentMessage.getContact()
                .getEmail())) {

            // For other senders, the name resolved by ChatManager from contact id and e-mail is
            // preferred. An empty result falls back to the contact's display name.
            String contactName = ChatManager.getInstance().resolveName(currentMessage.getContact().getContactId(),
                    currentMessage.getContact().getEmail());
            if (TextUtils.isEmpty(contactName)) {
                contactName = currentMessage.getContact().getDisplayName();
            }
            chatMessageViewHolder.getSenderName()
                    .setTextColor(ChatManager.getInstance().getDataStore().getSecondaryContentText(context));
            if (currentMessage.getContact().getIsExternal()) {
                String name = contactName + " ("
                        + currentMessage.getContact().getEmail()
                        .substring(currentMessage.getContact().getEmail().indexOf("@")) + ")";
                Spannable spanName = new SpannableString(name);
                spanName.setSpan(
                        new ForegroundColorSpan(ChatManager.getInstance().getDataStore().getTertiaryContentText(context)),
                        contactName.length(), name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chatMessageViewHolder.getSenderName().setText(spanName);
            } else {
                chatMessageViewHolder.getSenderName().setText(contactName);
            }
        } else {
            // Own messages show the "you" string resource instead of a name, in the same secondary
            // text color.
            chatMessageViewHolder.getSenderName().setText(AppResources.Strings.you);
            chatMessageViewHolder.getSenderName()
                    .setTextColor(ChatManager.getInstance().getDataStore().getSecondaryContentText(context));
        }

        // Set time
        chatMessageViewHolder.getTimestamp().setText(DateTimeFormatter.formatTime(currentMessage.getSentTime()));
    }

    /**
     * Works out pixel bounds for the thumbnail and passes them, with the attachment's file URL, to
     * showGifInView.
     */
    private void loadThumbnail(ViewGroup parent, Message message, int index) {
        Resources resources = context.getResources();

        int maxWidth = resources.getDimensionPixelSize(AppResources.Dimens.thumbnail_width_max);
        int maxHeight = resources.getDimensionPixelSize(AppResources.Dimens.thumbnail_height_max);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float scale = metrics.density;

        Attachment attachment = message.getAttachments().get(index);
        // Files under 2,000,000 bytes use simpleMode. For example, 1,500,000 bytes gives true and
        // 3,000,000 gives false.
        int limit = 2000000;
        boolean simpleMode = attachment.getFileSize() < limit;
        // If ChatManager has no cached image for this attachment, the maximum dimensions from
        // resources are used unchanged.
        Image image = ChatManager.getInstance().getAttachmentImage(conversationId, message.getMessageId(), index);

        if (image != null && image.getImage() != null) {
            // Fit the thumbnail bounds to the image's aspect ratio
            Bitmap content = image.getImage();
            // The bounds first shrink to the image's own size scaled by screen density, then one
            // side shrinks to keep the aspect ratio. For example, a 300x100 image at density 2
            // with maxima 400x400 gives bounds 400x200. Its ratio of 3 is above 2, so the height
            // becomes (int)(400/3) = 133, giving 400x133.
            maxWidth = Math.min(Math.round(content.getWidth() * scale), maxWidth);
            maxHeight = Math.min(Math.round(content.getHeight() * scale), maxHeight);

            float aspectRatio = content.getWidth() / (float) content.getHeight();
            if (aspectRatio > maxWidth / (float) maxHeight) {
                maxHeight = (int) (maxWidth / aspectRatio);
            } else {
                maxWidth = (int) (maxHeight * aspectRatio);
            }
        }

        GiphyViews.showGifInView(parent, context, Uri.parse(attachment.getFileUrl()),
                maxWidth, maxHeight, simpleMode);
    }

    private ViewGroup createThumbnailContainer() {
        // attachToRoot is true, so the thumbnail layout becomes a child of a fresh RelativeLayout,
        // and that wrapper is what gets added to the attachment list.
        RelativeLayout layout = new RelativeLayout(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(AppResources.Layouts.content_thumbnail, layout, true);
        return layout;
    }

    /**
     * Creates one attachment view for that specific attachment
     *
     * @param currentMessage The message that holds the collection of attachments
     * @param attachmentId   The specific attachment for this view
     */
    private View createAttachmentView(Message currentMessage, int attachmentId) {
        // The view is inflated with no parent because bindMessageContent adds it to the attachment
        // container. The image view is hidden so the generic file row shows instead.
        View vlayout = this.inflater.inflate(AppResources.Layouts.scf_attachment_chat_layout, null);
        vlayout.findViewById(AppResources.Ids.attachment_image).setVisibility(View.GONE);
        vlayout.findViewById(AppResources.Ids.attachment_default).setVisibility(View.VISIBLE);
        Attachment attachment = currentMessage.getAttachments().get(attachmentId);

        // The sanitized name is both the title shown and the file name that prepareAttachmentState
        // looks for in the download directory.
        String mediaTitle = sanitizeFileName(attachment.getDisplayName());
        ((TextView) vlayout.findViewById(AppResources.Ids.attachmentSize)).setText(formatFileSize(attachment.getFileSize()));

        // The returned state has already been corrected against the file system and registered
        // again in ChatManager, so openAttachment later finds the same state.
        PageState pageState = prepareAttachmentState(currentMessage, attachmentId, mediaTitle);

        // States: 0 not downloaded, 1 downloading, 3 saved, 4 download failed
        switch (pageState.getPosition()) {
            // A saved file shows only the "open" title, with no download icon, alert or progress.
            case 3:
                vlayout.findViewById(AppResources.Ids.attachment_download_icon)
                        .setVisibility(View.GONE);
                vlayout.findViewById(AppResources.Ids.attachment_right_alert)
                        .setVisibility(View.GONE);
                vlayout.findViewById(AppResources.Ids.circle_progress).setVisibility(View.GONE);
                ((TextView) vlayout.findViewById(AppResources.Ids.attachmentTitle)).setText(
                        context.getString(AppResources.Strings.attachment_open, mediaTitle));
                break;
            // A file that is not downloaded shows the download icon and the "download" title.
            case 0:
                vlayout.findViewById(AppResources.Ids.attachment_download_icon)
                        .setVisibility(View.VISIBLE);
                vlayout.findViewById(AppResources.Ids.attachment_right_alert)
                        .setVisibility(View.GONE);
                vlayout.findViewById(AppResources.Ids.circle_progress).setVisibility(View.GONE);
                ((TextView) vlayout.findViewById(AppResources.Ids.attachmentTitle)).setText(
                        context.getString(AppResources.Strings.attachment_download, mediaTitle));
                break;
            case 1:
                vlayout.findViewById(AppResources.Ids.attachment_download_icon)
                        .setVisibility(View.GONE);
                vlayout.findViewById(AppResources.Ids.attachment_right_alert)
                        .setVisibility(View.GONE);
                CircularProgressBar progressBar =
                        vlayout.findViewById(AppResources.Ids.circle_progress);
                // getLimit is used as the progress percentage, the same value openAttachment shows
                // with a "%" in its toast.
                progressBar.setProgress(pageState.getLimit());
                vlayout.findViewById(AppResources.Ids.circle_progress).setVisibility(View.VISIBLE);
                ((TextView) vlayout.findViewById(AppResources.Ids.attachmentTitle)).setText(
                        context.getString(AppResources.Strings.attachment_downloading, mediaTitle));
                break;
            case 4:
                // A failed download shows both the download icon and the alert, and keeps the
                // "download" title so the user can retry.
                vlayout.findViewById(AppResources.Ids.attachment_download_icon)
                        .setVisibility(View.VISIBLE);
                vlayout.findViewById(AppResources.Ids.attachment_right_alert)
                        .setVisibility(View.VISIBLE);
                vlayout.findViewById(AppResources.Ids.circle_progress).setVisibility(View.GONE);
                ((TextView) vlayout.findViewById(AppResources.Ids.attachmentTitle)).setText(
                        context.getString(AppResources.Strings.attachment_download, mediaTitle));
        }

        // The listener captures the message and attachment index, and on a tap openAttachment
        // reads the stored state again.
        vlayout.setOnClickListener(v -> this.onAttachmentClick(currentMessage, attachmentId, v));

        return vlayout;
    }

    private void onAttachmentClick(Message currentMessage, int attachmentId, View v) {
        openAttachment(currentMessage, attachmentId);
    }

    /**
     * Replaces all "special" characters with a "_" in the file name for download
     *
     * @param filename The file's name
     * @return Sanitized file name
     */
    private String sanitizeFileName(String filename) {
        // Keeps ASCII letters, digits, dots and hyphens and turns everything else into
        // underscores. For example, "my report (1).pdf" becomes "my_report__1_.pdf".
        return filename.replaceAll("[^a-zA-Z0-9.\\-]", "_");
    }

    /**
     * Formats the size of the attachment
     *
     * @param filesize The file size
     * @return A presentable file size
     */
    private String formatFileSize(long filesize) {
        // Thresholds are strict and integer division truncates. 1024 bytes shows as 1024 B, 1025
        // shows as 1 KB, 1,048,576 shows as 1024 KB, and 1,572,864 shows as 1 MB.
        if (filesize > 1024 * 1024) {
            return context.getString(AppResources.Strings.attachment_size_mb,
                    "" + (filesize / (1024 * 1024)));
        } else if (filesize > 1024) {
            return context.getString(AppResources.Strings.attachment_size_kb,
                    "" + (filesize / 1024));
        } else {
            return context.getString(AppResources.Strings.attachment_size_b, "" + filesize);
        }
    }

    /**
     * Prepares the attachment state and position
     *
     * @param currentMessage The message that holds the collection of attachments
     * @param attachmentId   The specific attachment for this view
     * @param attachmentName The file name
     * @return The page state for the entry
     */
    private PageState prepareAttachmentState(
            Message currentMessage, int attachmentId, String attachmentName) {
        PageState pageState = ChatManager.getInstance().getDownload(conversationId,
                currentMessage.getMessageId(), attachmentId);

        // With no stored entry, a fresh PageState is created, and it is registered below.
        if (pageState == null) {
            pageState = new PageState();
        }

        // For saved (3) or not-downloaded (0) entries, the file system decides. A file at download
        // directory + separator + sanitized name marks the entry saved with that path, and
        // otherwise it becomes not downloaded. Downloading (1) and failed (4) entries pass through
        // unchanged.
        if (pageState.getPosition() == 3
                || pageState.getPosition() == 0) {
            String path =
                    ChatManager.getInstance().getDownloadDirectory() + File.separator + attachmentName;
            if (new File(path).exists()) {
                pageState.setName(path);
                pageState.setPosition(3);
            } else {
                pageState.setPosition(0);
            }
        }

        // Store the updated state
        ChatManager.getInstance().registerDownload(conversationId, currentMessage.getMessageId(),
                attachmentId, pageState);

        // The same object that was just registered is returned, so the view and the manager agree
        // on the state.
        return pageState;
    }

    /**
     * Opens the attachment according to its state
     *
     * @param currentMessage The message that holds the collection of attachments
     * @param attachmentId   The specific attachment for this view
     */
    private void openAttachment(Message currentMessage, int attachmentId) {
        // Relies on the state that prepareAttachmentState registered during bind. With no entry,
        // the tap is ignored.
        PageState pageState = ChatManager.getInstance().getDownload(conversationId,
                currentMessage.getMessageId(), attachmentId);

        if (pageState == null) {
            return;
        }

        switch (pageState.getPosition()) {
            case 3:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                File file = new File(pageState.getName());
                // The MIME type is looked up from the text after the last dot. A name with no dot
                // gives lastIndexOf -1, so the whole name is used as the extension.
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                file.getName().substring(file.getName().lastIndexOf(".") + 1));

                // The authority is the package name plus ".fileprovider", which must match a
                // FileProvider declared with a path covering the download directory. The read
                // grant lets the app picked in the chooser open the content URI.
                Uri contentUri = FileProvider.getUriForFile(
                        this.context, this.context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(contentUri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(
                        intent, context.getString(AppResources.Strings.attachment_open_with)));
                break;

            // Failed and not-downloaded entries both start a download. The directory is created on
            // demand, and if it cannot be created, a toast is shown and no download starts.
            case 4:
            case 0:
                File directory = new File(ChatManager.getInstance().getDownloadDirectory());
                if (!directory.exists()) {
                    boolean success = directory.mkdirs();
                    if (!success) {
                        Toast.makeText(context,
                                context.getString(AppResources.Strings.attachment_directory_error),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The target given to ChatManager is the absolute directory path ending in a
                // separator, and the manager chooses the file name inside it.
                ChatManager.getInstance().startDownload(conversationId,
                        currentMessage.getMessageId(), attachmentId, directory.getAbsolutePath() + File.separator);
                break;

            case 1:
                // While a download is running, a tap only reports the current percentage, taken
                // from getLimit.
                Toast.makeText(context,
                        context.getString(AppResources.Strings.attachment_download_progress,
                                pageState.getLimit()+"%"),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Apply visibility for avatar and sender name
     */
    private void updateSenderVisibility(Message currentMessage, ChatMessageViewHolder chatMessageViewHolder, boolean isOutgoing, int bubblePosition) {
        // At a group start, incoming rows show the avatar and outgoing rows hide it. On
        // continuation rows, the incoming avatar is INVISIBLE so it keeps its space and the text
        // stays aligned under it, while outgoing rows use GONE.
        if (bubblePosition == 1) {
            if (isOutgoing) {
                chatMessageViewHolder.getProfileImage().setVisibility(View.GONE);
            } else {
                chatMessageViewHolder.getProfileImage().setVisibility(View.VISIBLE);
                // The sender name is forced visible only outside one-to-one conversations, judged
                // by the conversation held in ChatManager's read marker.
                if (!ChatManager.getInstance().getReadMarker(currentMessage.getConversationId()).getConversation().getOneToOne()) {
                    chatMessageViewHolder.getSenderName().setVisibility(View.VISIBLE);
                }
            }
        } else {
            chatMessageViewHolder.getProfileImage().setVisibility(isOutgoing ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * Chooses the start or middle balloon drawable for the message's direction, applies the data
     * store's color for that direction, and returns the bubble position for the later bind steps.
     */
    private int bindBalloonStyle(Message currentMessage, Message prevMessage, ChatMessageViewHolder chatMessageViewHolder, boolean isOutgoing) {
        int bubblePosition = getBubblePosition(currentMessage, prevMessage);
        if (isOutgoing) {
            if (bubblePosition == 1) {
                chatMessageViewHolder.getMessageRoot().setBackgroundResource(AppResources.Drawables.outgoing_chat_start_balloon);
            } else {
                chatMessageViewHolder.getMessageRoot().setBackgroundResource(AppResources.Drawables.outgoing_chat_middle_balloon);
            }
        } else {
            if (bubblePosition == 1) {
                chatMessageViewHolder.getMessageRoot().setBackgroundResource(AppResources.Drawables.incoming_chat_start_balloon);
            } else {
                chatMessageViewHolder.getMessageRoot().setBackgroundResource(AppResources.Drawables.incoming_chat_middle_balloon);
            }
        }
        ChatManager.getInstance().getDataStore().setViewBackgroundColor(context, chatMessageViewHolder.getMessageRoot(), isOutgoing);
        chatMessageViewHolder.getItemDivider().setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = chatMessageViewHolder.getItemDivider().getLayoutParams();
        // The divider height comes from one of two dimension resources, chosen by group start or
        // continuation. setLayoutParams is called again so the changed height is applied to the
        // view.
        params.height = (int) context.getResources().getDimension(bubblePosition == 1 ? AppResources.Dimens.chat_divider_start : AppResources.Dimens.chat_divider_middle);
        chatMessageViewHolder.getItemDivider().setLayoutParams(params);

        return bubblePosition;
    }

    /**
     * Calculating balloon position in the group: 1 for the start of a group, 2 for the middle
     */
    private int getBubblePosition(@NonNull Message current, @Nullable Message previous) {
        // A message starts a group (1) when it is first, more than an hour after the previous one,
        // from another sender, or either message is not a balloon type. Otherwise it continues the
        // group (2). For example, the same sender at 10:00 and then 10:45 gives 2, and 10:00 then
        // 11:01 gives 1.
        if (previous == null || isLongGap(previous, current) || isSenderBreak(previous, current)) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns true if the sender contact id of the two messages is different
     * or either message is not a chat message
     */
    private boolean isSenderBreak(@NonNull Message current, @NonNull Message next) {
        // && binds tighter than ||, so the expression is true when the contact ids differ, or the
        // first message's type is neither 1 nor 15, or the second's is neither. A room-info row
        // therefore never joins a balloon group.
        return !current.getContact().getContactId()
                .equals(next.getContact().getContactId()) || current.getType() != 1 && current.getType() != 15 || next.getType() != 1 && next.getType() != 15;
    }

    /**
     * Returns true if the absolute time gap is more than one hour
     */
    private boolean isLongGap(@NonNull Message current, @NonNull Message next) {
        // 3,600,000 ms is one hour. The comparison is strict, so a gap of exactly one hour still
        // groups, and Math.abs makes the order of the arguments irrelevant.
        return Math.abs(current.getSentTime().getTime() - next.getSentTime().getTime()) > 3600000L;
    }

    // Returns position of the message with the given id, or -1
    public int indexOfMessage(String targetMessageId) {
        // A linear scan that calls ChatManager once per position until the id matches, so its cost
        // grows with the row count.
        for (int index = 0; index < this.getItemCount(); ++index) {
            if (getMessageAt(index).getMessageId().equals(targetMessageId)) {
                return index;
            }
        }
        return -1;
    }

    private void bindUnreadMarker(TimeGapViewHolder viewHolder, Date currentMsgDate, Date nextDate) {
        // The marker goes on a message newer than lastReadDate whose row above is not newer, or
        // that has no row above. For example, with lastRead 10:00, a row at 10:05 below 09:59
        // shows it, and the next row at 10:07 below 10:05 does not.
        boolean needLastSeen = lastReadDate != null &&
                currentMsgDate.getTime() > lastReadDate.getTime() &&
                (nextDate == null || nextDate.getTime() <= lastReadDate.getTime());

        if (needLastSeen) {
            viewHolder.getLastSeen().setVisibility(View.VISIBLE);
            // The listener fires only on the first bind that shows the marker, with the marker
            // view as its argument. Later binds only toggle visibility.
            if (!unreadNotified) {
                unreadNotified = true;
                unreadListener.onClick(viewHolder.getLastSeen());
            }
        } else {
            viewHolder.getLastSeen().setVisibility(View.GONE);
        }
    }

    public int getUnreadPosition() {
        // Looks for a message whose sent time equals lastReadDate to the millisecond and returns
        // the position after it, or its own position if it is the last row. No exact match gives
        // -1. For example, with 5 rows and the match at index 2 the result is 3, and at index 4 it
        // is 4.
        if (lastReadDate == null) return -1;
        int cnt = getItemCount();
        for (int index = 0; index < cnt; index++) {
            Message message = getMessageAt(index);
            if (message.getSentTime().getTime() == lastReadDate.getTime()) {
                int position;
                if (index == cnt - 1) {
                    position = index;
                } else {
                    position = index + 1;
                }
                return position;
            }
        }
        return -1;
    }

    public boolean isUnreadNotified() {
        // Lets the host tell whether the unread listener has already fired.
        return unreadNotified;
    }

    public void refresh() {
        // A full rebind for changes made in ChatManager, since the adapter holds no copy of the
        // messages.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Because ids are positions, a message inserted above shifts every later message onto a
        // different id, while the slot keeps its id.
        return position;
    }
}
