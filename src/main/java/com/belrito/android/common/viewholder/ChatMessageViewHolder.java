/*
 * Holds the views of one chat message row, looked up once by id, and applies branding colors from
 * the chat data store's color scheme when it is built. Adapter code then reads the views through
 * the getters to bind data. The superclass constructor runs first and styles the time-gap and
 * last-seen parts of the same row.
 */
package com.belrito.android.common.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;

public class ChatMessageViewHolder extends TimeGapViewHolder {

    private RelativeLayout chatRoot;
    private TextView chatMessage;
    private LinearLayout attachmentLayout;
    private TextView timestamp;
    private View itemDivider;
    private TextView senderName;
    private View messageRoot;
    private ImageView sendErrorImage;
    private ImageView profileImage;
    /**
     * The adapter view type passed in at creation, returned unchanged by getViewType.
     */
    private int viewType;

    public ChatMessageViewHolder(View view, int viewType) {
        super(view);
        ColorScheme colorScheme = ChatManager.getInstance().getDataStore();
        this.viewType = viewType;
        profileImage = view.findViewById(AppResources.Ids.chatProfile);
        timestamp = view.findViewById(AppResources.Ids.timestamp);
        // Colors are read once, here. A later change to the scheme affects only holders created
        // afterwards.
        timestamp.setTextColor(colorScheme.getSecondaryContentText(view.getContext()));
        itemDivider = view.findViewById(AppResources.Ids.chatItemDivider);
        senderName = view.findViewById(AppResources.Ids.senderName);
        messageRoot = view.findViewById(AppResources.Ids.chatMessageRoot);
        sendErrorImage = view.findViewById(AppResources.Ids.msgSendErrorImg);
        chatRoot = view.findViewById(AppResources.Ids.chat_root);
        chatMessage = view.findViewById(AppResources.Ids.chatMessage);
        // Starting state: the text is shown and the attachment area is GONE, so it takes no space
        // until it is made visible.
        chatMessage.setVisibility(View.VISIBLE);
        // Links use the same primary content color as the text, so they get no separate color.
        final int chatTextColor = colorScheme.getPrimaryContentText(view.getContext());
        chatMessage.setTextColor(chatTextColor);
        chatMessage.setLinkTextColor(chatTextColor);
        attachmentLayout = view.findViewById(AppResources.Ids.attachment_layout);
        attachmentLayout.setVisibility(View.GONE);
    }

    public RelativeLayout getChatRoot() {
        return chatRoot;
    }

    public TextView getChatMessage() {
        return chatMessage;
    }

    public LinearLayout getAttachmentLayout() { return attachmentLayout; }

    public TextView getTimestamp() {
        return timestamp;
    }

    public View getItemDivider() {
        return itemDivider;
    }

    public TextView getSenderName() {
        return senderName;
    }

    public View getMessageRoot() {
        return messageRoot;
    }

    public ImageView getSendErrorImage() {
        return sendErrorImage;
    }

    public ImageView getProfileImage() {
        return profileImage;
    }

    public int getViewType() {
        return viewType;
    }
}
