/*
 * Extends the incoming message holder with a broadcast icon and a message text view, and forces
 * both to be visible whenever a holder is built, whatever the layout's default visibility.
 */
package org.belrito.iris.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.voicemanagercloud.app.android.R;

public class BroadcastMessageViewHolder extends IncomingMessageViewHolder {

    private ImageView broadcastImage;

    private TextView chatMessage;

    public BroadcastMessageViewHolder(View view, int type) {
        super(view, type);

        // Both views are made visible right after lookup, so every broadcast row shows the icon
        // and text even when recycled.
        broadcastImage = view.findViewById(R.id.chatBroadcast);
        broadcastImage.setVisibility(View.VISIBLE);
        chatMessage = view.findViewById(R.id.chatMessage);
        chatMessage.setVisibility(View.VISIBLE);
    }

    public TextView getChatMessage() {
        return chatMessage;
    }

    public ImageView getBroadcastImage() {
        return broadcastImage;
    }

}
