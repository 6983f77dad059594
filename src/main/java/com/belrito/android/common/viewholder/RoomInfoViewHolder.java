/*
 * Holds the room-info text view of a chat list row and colors it with the tertiary content color
 * from the chat data store's scheme. The superclass styles the row's time-gap and last-seen views.
 */
package com.belrito.android.common.viewholder;

import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.chat2.ChatManager;

@SuppressWarnings("WeakerAccess")
public class RoomInfoViewHolder extends TimeGapViewHolder {

    private TextView roomInfo;

    public RoomInfoViewHolder(View view) {
        super(view);
        roomInfo = view.findViewById(AppResources.Ids.roomInfoView);
        roomInfo.setTextColor(ChatManager.getInstance().getDataStore().getTertiaryContentText(view.getContext()));
    }

    public TextView getRoomInfo() {
        return roomInfo;
    }
}
