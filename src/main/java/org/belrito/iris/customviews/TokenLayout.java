/*
 * A LinearLayout whose selected state also drives the trailing icon of its child name text view.
 * Selecting shows the clear icon on the right, tinted with the tertiary content color. Deselecting
 * removes every compound drawable on that view. The name view is looked up on each call, so it
 * must be present before either method runs.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.util.AppUtils;

public class TokenLayout extends LinearLayout {

    public TokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        TextView name = findViewById(R.id.name);
        if (selected) {
            Drawable clearIcon = AppUtils.getTintedDrawable(R.drawable.clear_icon, R.color.TertiaryContentText);
            name.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Changes only the text color; the clear icon keeps its own tint.
     */
    public void setNameColor(int color) {
        TextView tv = findViewById(R.id.name);
        tv.setTextColor(color);
    }
}
