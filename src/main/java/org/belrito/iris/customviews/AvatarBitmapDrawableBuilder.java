package org.belrito.iris.customviews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.util.AppUtils;

/**
 * Builds the round avatars of AvatarDrawableGenerator: a picture (or, for a resource, the icon as it is) or the
 * initials on a coloured disc, with the contact's presence indicator at the lower right.
 */
public class AvatarBitmapDrawableBuilder {

    private int size;
    private Drawable drawable;
    private PresenceBean presence;
    private int avatarType;

    public static AvatarBitmapDrawableBuilder builder() {
        return new AvatarBitmapDrawableBuilder();
    }

    public static AvatarBitmapDrawableBuilder withSize(int size) {
        AvatarBitmapDrawableBuilder builder = new AvatarBitmapDrawableBuilder();
        builder.size = size;
        return builder;
    }

    public static AvatarBitmapDrawableBuilder fromBitmap(Drawable drawable) {
        return builder().drawable(drawable);
    }

    public AvatarBitmapDrawableBuilder drawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public AvatarBitmapDrawableBuilder presence(PresenceBean presence) {
        this.presence = presence;
        return this;
    }

    public AvatarBitmapDrawableBuilder avatarType(int avatarType) {
        this.avatarType = avatarType;
        return this;
    }

    public Drawable build() {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return withPresence(avatarType == AvatarDrawableGenerator.Companion.getTypeResource() ? bitmap : AppUtils.makeCircular(bitmap));
    }

    public Drawable buildWithLetter(String text, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(AppUtils.getInitials(text), size / 2f, (size - paint.ascent() - paint.descent()) / 2f, paint);
        return withPresence(bitmap);
    }

    private Drawable withPresence(Bitmap avatar) {
        Drawable indicator = PresenceManager2.getStatusDrawable(presence, 0);
        if (indicator != null) {
            int side = avatar.getWidth() / 3;
            indicator.setBounds(avatar.getWidth() - side, avatar.getHeight() - side, avatar.getWidth(), avatar.getHeight());
            indicator.draw(new Canvas(avatar));
        }
        return new BitmapDrawable(AppUtils.getAppContext().getResources(), avatar);
    }
}
