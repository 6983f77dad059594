/*
 * Wraps one process-wide ImageCache behind a lazily created singleton and forwards add, get and
 * remove calls to it with debug logging. The first getInstance call with a non-null Context
 * creates both the manager and the cache; later calls return the same manager. clearInstance drops
 * the manager on a background thread, so the next getInstance builds a fresh manager and cache.
 */
package org.belrito.iris.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belrito.android.log.Logger2;

public class ImageCacheManager {

    private static ImageCache cache;
    private static ImageCacheManager instance;

    public static ImageCacheManager getInstance(Context context) {
        // A null Context before the first creation returns null, so callers must check the result.
        if (instance == null && context != null) {
            instance = new ImageCacheManager();
            cache = instance.createCache(context);
        }
        return instance;
    }

    public static void clearInstance() {
        if (cache != null) {
            // The reset runs asynchronously, so getInstance called right after may still return
            // the old manager; the static cache is not cleared and stays in use until a new one
            // replaces it.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    instance = null;
                }
            });
            t.start();
        }
    }

    private ImageCache createCache(Context context) {
        ImageCache.Builder cacheParams;
        // Set up cache size and location
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int screenHeight = outMetrics.heightPixels;
        int screenWidth = outMetrics.widthPixels;
        int maxImageDim = screenHeight > screenWidth ? screenHeight : screenWidth;
        maxImageDim = maxImageDim / 2;

        cacheParams = new ImageCache.Builder(context, "images");
        cacheParams.setMemoryCachePercent(0.25f); // Set memory cache to 25% of mem
        cache = new ImageCache(cacheParams);
        return cache;
    }

    public void removeBitmap(String imageId, boolean cancel) {
        if (cache != null) {
            Logger2.logDebug("ImageLoadManager", "[ImageLoader] Removing the Bitmap Image from the Cache for the ID:" + imageId);
            cache.removeBitmap(imageId, cancel);
        }
    }

    public void addBitmap(String imageId, BitmapDrawable drawable, String uid, String hashToken, Long lastModified) {
        if (cache != null) {
            Logger2.logDebug("ImageLoadManager", "[ImageLoader] Adding the Bitmap Image to the Cache for the ID:" + imageId);
            // Removes any existing entry first, without cancelling, so adding under an existing ID
            // replaces the old drawable.
            cache.removeBitmap(imageId, false);
            cache.addBitmap(imageId, drawable, uid, hashToken, lastModified);
        } else {
            Logger2.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
        }
    }

    /**
     * Returns null when no cache exists; otherwise the result comes straight from
     * ImageCache.getBitmap.
     */
    public BitmapDrawable getBitmap(String imageId) {
        if (cache != null) {

            Logger2.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is trying to load the image -  ID :" + imageId);
            return cache.getBitmap(imageId);

        } else {
            Logger2.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
            return null;
        }
    }
}
