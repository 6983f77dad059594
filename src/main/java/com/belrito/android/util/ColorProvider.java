package com.belrito.android.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours of the call screens' buttons. The default is the theme's accent colour; the app sets its own provider.
 */
public class ColorProvider {

    public int getButtonColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Dialog buttons are text buttons in the button colour. */
    public int getButtonTextColor(Context context) {
        return getButtonColor(context);
    }
}
