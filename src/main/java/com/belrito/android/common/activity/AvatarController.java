package com.belrito.android.common.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * The remote party's picture on the call screen: the image the app gives for the call, else the layout's
 * default picture.
 */
public class AvatarController {

    private Drawable defaultAvatar;
    private Call shownCall;

    /** Shows the default picture (the one the view has from its layout). */
    public void resetAvatar(ImageView view) {
        if (defaultAvatar == null) {
            defaultAvatar = view.getDrawable();
        } else {
            view.setImageDrawable(defaultAvatar);
        }
        shownCall = null;
    }

    public void updateAvatar(Call call, ImageView view) {
        if (call == shownCall) {
            return;
        }
        shownCall = call;
        Bitmap image = CallController.getInstance().getCallNotificationDisplayImage(call);
        if (image != null) {
            view.setImageBitmap(image);
        } else {
            view.setImageDrawable(defaultAvatar);
        }
    }
}
