/*
 * Looks up the shared views of an incoming chat row once, when the holder is built, and keeps them
 * in fields so that binding code can reach them through getters without repeated findViewById
 * calls. The view type passed in is stored as given and returned by getViewType. The constructor
 * is package-private, so holders are created from this package, for example through the broadcast
 * subclass. A getter returns null when the inflated layout has no view with that id, since
 * findViewById returns null then.
 */
package org.belrito.iris.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.util.AppUtils;

public class IncomingMessageViewHolder extends RecyclerView.ViewHolder {
    private TextView timestampGap;
    private TextView timestamp;
    private View itemDivider;
    private TextView senderName;
    private View messageRoot;
    private ImageView sendErrorImage;
    private int viewType;
    private ImageView profileImage;
    private View balloonRoot;
    private TextView timeView;

    private RelativeLayout timeGapLayout;
    private RelativeLayout incomingRoot;

    IncomingMessageViewHolder(View view, int type) {
        super(view);
        // Kept so binding code can tell which layout variant this holder was created for.
        viewType = type;
        incomingRoot = view.findViewById(R.id.incoming_root);
        profileImage = view.findViewById(R.id.chatProfile);
        timestamp = view.findViewById(R.id.timestamp);
        timeGapLayout = view.findViewById(R.id.timeGap);
        timestampGap = view.findViewById(R.id.timestampgap);
        itemDivider = view.findViewById(R.id.chatItemDivider);
        senderName = view.findViewById(R.id.senderName);
        messageRoot = view.findViewById(R.id.chatMessageRoot);
        balloonRoot = view.findViewById(R.id.baloonRootItem);
        sendErrorImage = view.findViewById(R.id.msgSendErrorImg);
        timeView = view.findViewById(R.id.timeView);
        // The send-error icon is tinted with the red color resource once at creation, so binding
        // code only has to toggle its visibility.
        AppUtils.tintImage(sendErrorImage, R.color.SymbolicRed);

    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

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

    public View getBalloonRoot() {
        return balloonRoot;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public RelativeLayout getTimeGapLayout() {
        return timeGapLayout;
    }

    public RelativeLayout getIncomingRoot() {
        return incomingRoot;
    }
}
