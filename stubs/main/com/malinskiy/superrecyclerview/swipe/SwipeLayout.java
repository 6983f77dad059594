// Stand-in for SuperRecyclerView's com.malinskiy.superrecyclerview.swipe.SwipeLayout
// (com.malinskiy:superrecyclerview:1.1.4 is built on the support library, not AndroidX): a row whose surface
// (the last child) is dragged left to pull out the bottom view (the first child) laid to its right, telling
// its SwipeListeners as it starts to open, opens, starts to close, closes, moves and is let go.
package com.malinskiy.superrecyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {

        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private final int minFlingVelocity;
    private boolean swipeEnabled = true;
    private int eventCounter;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth) {
            dragHelper.smoothSlideViewTo(surface, getPaddingLeft(), getPaddingTop());
        } else {
            moveSurface(getPaddingLeft() - surface.getLeft());
        }
        invalidate();
    }

    // Opens (pulls out the bottom view) or closes the row.
    public void setExpanded(boolean expanded) {
        if (expanded) {
            open(true);
        } else {
            close(true);
        }
    }

    private void open(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int left = getPaddingLeft() - getDragDistance();
        if (smooth) {
            dragHelper.smoothSlideViewTo(surface, left, getPaddingTop());
        } else {
            moveSurface(left - surface.getLeft());
        }
        invalidate();
    }

    private View getSurfaceView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    private int getDragDistance() {
        return getBottomView().getWidth();
    }

    private void moveSurface(int dx) {
        if (dx == 0) {
            return;
        }
        View surface = getSurfaceView();
        surface.offsetLeftAndRight(dx);
        getBottomView().offsetLeftAndRight(dx);
        dispatchSwipeEvent(surface.getLeft(), surface.getTop(), dx <= 0);
    }

    private void dispatchSwipeEvent(int surfaceLeft, int surfaceTop, boolean opening) {
        if (swipeListeners.isEmpty()) {
            return;
        }
        eventCounter++;
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (eventCounter == 1) {
                if (opening) {
                    listener.onStartOpen(this);
                } else {
                    listener.onStartClose(this);
                }
            }
            listener.onUpdate(this, surfaceLeft - getPaddingLeft(), surfaceTop - getPaddingTop());
        }
        if (surfaceLeft == getPaddingLeft()) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onClose(this);
            }
            eventCounter = 0;
        } else if (surfaceLeft == getPaddingLeft() - getDragDistance()) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onOpen(this);
            }
            eventCounter = 0;
        }
    }

    // Laid out closed: the surface over the whole row, the bottom view just right of it.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null) {
            View bottomView = getBottomView();
            bottomView.layout(surface.getRight(), bottomView.getTop(),
                    surface.getRight() + bottomView.getMeasuredWidth(), bottomView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragDistance();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(getPaddingLeft() - getDragDistance(), Math.min(left, getPaddingLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return getPaddingTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            getBottomView().offsetLeftAndRight(dx);
            dispatchSwipeEvent(left, top, dx <= 0);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            boolean pastHalf = releasedChild.getLeft() < getPaddingLeft() - getDragDistance() / 2;
            if (xvel < -minFlingVelocity || (xvel <= minFlingVelocity && pastHalf)) {
                open(true);
            } else {
                close(true);
            }
        }
    }
}
