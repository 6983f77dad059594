package org.belrito.iris.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Avatars and pictures in memory (a share of the app's heap), with the file each came from so an
 * evicted one is read again, and evicted bitmaps kept for re-use by the decoder.
 */
public class ImageCache {

    private final Context context;
    private final LruCache<String, BitmapDrawable> memoryCache;
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<>());

    /** The cache's settings. */
    public static class Builder {
        private final Context context;
        private final String uniqueName;
        private float memoryCachePercent = 0.1f;

        public Builder(Context context, String uniqueName) {
            this.context = context.getApplicationContext();
            this.uniqueName = uniqueName;
        }

        /** The share of the heap the memory cache may take (0.01 to 0.8). */
        public void setMemoryCachePercent(float percent) {
            memoryCachePercent = Math.max(0.01f, Math.min(0.8f, percent));
        }
    }

    public ImageCache(Builder builder) {
        context = builder.context;
        int kilobytes = Math.round(builder.memoryCachePercent * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, BitmapDrawable>(kilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable old, BitmapDrawable replaced) {
                if (old.getBitmap().isMutable()) {
                    reusableBitmaps.add(new SoftReference<>(old.getBitmap()));
                }
            }
        };
    }

    /** Caches the picture; uid is the file it was stored in (if any). */
    public void addBitmap(String id, BitmapDrawable drawable, String uid, String hashToken, Long lastModified) {
        if (id == null || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        memoryCache.put(id, drawable);
        if (uid != null && new File(uid).isFile()) {
            files.put(id, uid);
        }
    }

    public BitmapDrawable getBitmap(String id) {
        if (id == null) {
            return null;
        }
        BitmapDrawable drawable = memoryCache.get(id);
        String path = files.get(id);
        if (drawable == null && path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                memoryCache.put(id, drawable);
            }
        }
        return drawable;
    }

    /** Drops the picture; with cancel its file is forgotten too (the picture was replaced or removed). */
    public void removeBitmap(String id, boolean cancel) {
        if (id == null) {
            return;
        }
        memoryCache.remove(id);
        if (cancel) {
            files.remove(id);
        }
    }

    /** An evicted bitmap the decoder can decode into (same size or larger, as inBitmap requires). */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> it = reusableBitmaps.iterator();
            while (it.hasNext()) {
                Bitmap bitmap = it.next().get();
                if (bitmap == null || !bitmap.isMutable()) {
                    it.remove();
                } else if (canUseForInBitmap(bitmap, options)) {
                    it.remove();
                    return bitmap;
                }
            }
        }
        return null;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        int sample = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sample;
        int height = options.outHeight / sample;
        Bitmap.Config config = options.inPreferredConfig != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888;
        int bytesPerPixel = config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2
                : config == Bitmap.Config.ALPHA_8 ? 1 : 4;
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }
}
