/*
 * A LinearLayoutManager whose constructors forward their arguments unchanged. Its only change is
 * reporting no support for predictive item animations, so RecyclerView skips the pre-layout pass
 * those animations use.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class SquaredLinearLayoutManager extends LinearLayoutManager {

    public SquaredLinearLayoutManager(Context context) {
        super(context);
    }

    public SquaredLinearLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
