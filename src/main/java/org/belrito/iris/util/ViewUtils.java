/*
 * Window and view helpers: one keeps a bottom sheet's peek height equal to its content view's
 * height, and the other lets a window draw system bar backgrounds.
 */
package org.belrito.iris.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ViewUtils {

    public static void syncPeekHeight(final View view) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive would throw, so the method
        // returns early.
        if (!vto.isAlive()) {
            return;
        }
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int peekHeight = view.getMeasuredHeight();
                // The parent view must carry a BottomSheetBehavior, or from throws.
                BottomSheetBehavior behavior = (BottomSheetBehavior) BottomSheetBehavior.from((View) view.getParent());
                behavior.setPeekHeight(peekHeight);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTranslucentWindow(Window window) {
        // The flag only exists from Lollipop on, so older versions are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }
}
