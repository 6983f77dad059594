/*
 * Base holder for chat list rows that carry a time-gap divider and a last-seen marker. It finds
 * these views and colors them from the chat data store's color scheme, and the chat message and
 * room info holders extend it.
 */
package com.belrito.android.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;

public class TimeGapViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout timeGap;
    private RelativeLayout lastSeen;
    private TextView timestampGap;

    public TimeGapViewHolder(View view) {
        // Every layout given to this holder or its subclasses must contain the time-gap and
        // last-seen ids, because the styling below calls methods on each lookup result without a
        // null check.
        super(view);
        ColorScheme colorScheme = ChatManager.getInstance().getDataStore();
        Context context = view.getContext();

        timeGap = view.findViewById(AppResources.Ids.timeGap);
        lastSeen = view.findViewById(AppResources.Ids.last_seen);
        timestampGap = view.findViewById(AppResources.Ids.timestampgap);
        timestampGap.setTextColor(colorScheme.getSecondaryContentText(context));
        timestampGap.setBackgroundColor(colorScheme.getChatBackground(context));
        view.findViewById(AppResources.Ids.timeGapBackground).setBackgroundColor(colorScheme.getSeparators(context));
        // The last-seen line and its label both use the primary button color.
        view.findViewById(AppResources.Ids.last_seen_background).setBackgroundColor(colorScheme.getPrimaryButton(context));
        TextView lastSeenText = view.findViewById(AppResources.Ids.last_seen_text);
        lastSeenText.setTextColor(colorScheme.getPrimaryButton(context));
        lastSeenText.setBackgroundColor(colorScheme.getChatBackground(context));
    }

    public RelativeLayout getTimeGap() {
        return timeGap;
    }

    public RelativeLayout getLastSeen() {
        return lastSeen;
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

}
