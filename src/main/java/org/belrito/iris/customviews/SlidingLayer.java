package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that slides in over the screen from the edge it sticks to, and out again
 * (after the wunderlist SlidingLayer, whose STICK_TO_* values the callers pass).
 */
public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -4;
    public static final int STICK_TO_MIDDLE = -5;

    public interface SlidingListener {
        void onLayerOpen();

        void onLayerClose();

        void onLayerOpened();

        void onLayerClosed();
    }

    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isOpen() {
        return opened;
    }

    public void open(boolean smoothAnimation) {
        openLayer(smoothAnimation);
    }

    public void close(boolean smoothAnimation) {
        closeLayer(smoothAnimation);
    }

    public void openLayer(boolean smoothAnimation) {
        opened = true;
        setVisibility(VISIBLE);
        moveOut();
        if (smoothAnimation) animate().translationX(0).translationY(0).alpha(1f).withEndAction(null).start();
        else {
            setTranslationX(0);
            setTranslationY(0);
            setAlpha(1f);
        }
    }

    public void closeLayer(boolean smoothAnimation) {
        opened = false;
        if (smoothAnimation) {
            animate().cancel();
            float dx = offsetX(), dy = offsetY();
            animate().translationX(dx).translationY(dy).alpha(stickTo == STICK_TO_MIDDLE ? 0f : 1f)
                    .withEndAction(() -> { if (!opened) setVisibility(INVISIBLE); }).start();
        } else {
            setVisibility(INVISIBLE);
        }
    }

    private void moveOut() {
        animate().cancel();
        setTranslationX(offsetX());
        setTranslationY(offsetY());
        if (stickTo == STICK_TO_MIDDLE) setAlpha(0f);
    }

    private float offsetX() {
        return stickTo == STICK_TO_RIGHT ? getWidth() : stickTo == STICK_TO_LEFT ? -getWidth() : 0;
    }

    private float offsetY() {
        return stickTo == STICK_TO_BOTTOM ? getHeight() : stickTo == STICK_TO_TOP ? -getHeight() : 0;
    }
}
