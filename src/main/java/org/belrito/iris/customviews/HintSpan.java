/*
 * A TextAppearanceSpan subtype that adds nothing and forwards family, style, size and both color
 * lists to its parent.
 */
package org.belrito.iris.customviews;

import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;

public class HintSpan extends TextAppearanceSpan {

    public HintSpan(String family, int style, int size, ColorStateList color, ColorStateList linkColor) {
        super(family, style, size, color, linkColor);
    }

}
