/*
 * Holds the room-activity row of a chat list and fills its text from the room activity HTML that
 * MucManager builds for a MUCInfo item. The time-gap views are only looked up here and are left
 * for the adapter to set.
 */
package org.belrito.iris.viewholder;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.call.MucManager;
import org.belrito.iris.datamodel.db.MUCInfo;

public class RoomInfoViewHolder extends RecyclerView.ViewHolder {

    private TextView roomInfo;

    private RelativeLayout timeGapLayout;
    private TextView timestampGap;

    public RoomInfoViewHolder(View view) {
        super(view);

        // The cast is redundant with the generic findViewById but harmless.
        roomInfo = (TextView) view.findViewById(R.id.roomInfoView);
        timeGapLayout = view.findViewById(R.id.timeGap);
        timestampGap = view.findViewById(R.id.timestampgap);
    }

    public TextView getRoomInfo() {
        return roomInfo;
    }

    /**
     * Renders the activity HTML as styled text; on API 24 and later the compact mode flag is
     * passed, and older versions use the single-argument fromHtml because the flagged overload
     * does not exist there.
     */
    public void bindRoomInfo(MUCInfo item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            roomInfo.setText(Html.fromHtml(MucManager.getInstance().buildActivityText(item), Html.FROM_HTML_MODE_COMPACT));
        } else {
            roomInfo.setText(Html.fromHtml(MucManager.getInstance().buildActivityText(item)));
        }
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

    public RelativeLayout getTimeGapLayout() {
        return timeGapLayout;
    }
}
