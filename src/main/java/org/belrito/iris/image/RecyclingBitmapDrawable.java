/*
 * Counts users of a BitmapDrawable through setInUse and recycles its Bitmap only when the use
 * count and display count are both zero or below and the drawable is marked cached.
 */
package org.belrito.iris.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    private boolean cached;
    private int displayCount;
    private int refCount;

    public void setInUse(boolean setInUse) {
        synchronized (this) {
            if (setInUse) {
                refCount++;
            } else {
                refCount--;
            }
        }

        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // Example: setInUse(true) twice then setInUse(false) once leaves refCount at 1, so nothing
        // is recycled; hasValidBitmap then keeps a null or already recycled Bitmap from being
        // recycled again.
        if (refCount > 0 || displayCount > 0 || !cached) {
            return;
        }
        if (hasValidBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

}
