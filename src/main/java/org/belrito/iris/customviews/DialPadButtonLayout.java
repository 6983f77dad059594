package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** One key of the dial pad; Dialpad sizes each key to a square of the given dimension. */
public class DialPadButtonLayout extends FrameLayout {

    public DialPadButtonLayout(Context context) {
        super(context);
    }

    public DialPadButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonDimension(int dimension) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) return;
        params.width = dimension;
        params.height = dimension;
        setLayoutParams(params);
    }
}
