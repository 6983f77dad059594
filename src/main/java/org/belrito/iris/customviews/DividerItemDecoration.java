package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.ItemSelectionChecker;

/**
 * Draws a divider under each row of a RecyclerView: a drawable, or a color band of a given height
 * (optionally skipping rows the adapter says are not selectable, or the rows under a sticky header).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private int height = -1;
    private ItemSelectionChecker checker;
    private int headerHeight;

    public DividerItemDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
    }

    public DividerItemDecoration(Context context, int drawableRes, ItemSelectionChecker checker) {
        this(context, drawableRes);
        this.checker = checker;
    }

    public DividerItemDecoration(Context context, int colorRes, int heightRes) {
        divider = new ColorDrawable(ContextCompat.getColor(context, colorRes));
        height = context.getResources().getDimensionPixelSize(heightRes);
    }

    public DividerItemDecoration(Context context, int colorRes, int heightRes, int headerHeight) {
        this(context, colorRes, heightRes);
        this.headerHeight = headerHeight;
    }

    private int dividerHeight() {
        return height >= 0 ? height : divider.getIntrinsicHeight();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (checker != null && !checker.isSelectable(child, parent.getChildAdapterPosition(child))) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            if (top < headerHeight) continue;
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(c);
        }
    }
}
