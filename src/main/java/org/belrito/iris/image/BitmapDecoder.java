package org.belrito.iris.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

import org.belrito.iris.util.AppUtils;

public class BitmapDecoder extends DecoderBase {

    /**
     * Decodes in two passes. The first reads only the image bounds; the second decodes pixels at
     * the sample size chosen from those bounds.
     */
    public static Bitmap decodeSampledBitmap(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, ImageCache cache) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode would also return bounds only and no bitmap.
        options.inJustDecodeBounds = false;

        // Bitmap reuse through inBitmap needs API level 11 or later.
        if (AppUtils.isApiLevelAtLeast11()) {
            applyReusableBitmap(options, cache);
        }

        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    @TargetApi(11)
    private static void applyReusableBitmap(BitmapFactory.Options options, ImageCache cache) {
        // A reused bitmap must be mutable, so this is set even when no cache or reusable bitmap is
        // found.
        options.inMutable = true;
        if (cache != null) {
            Bitmap inBitmap = cache.getReusableBitmap(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * Returns a power of two, and 1 when the image already fits in both dimensions. Example:
     * 4000x3000 with request 500x500. The halves are 2000x1500, and the first loop stops at 4
     * (2000/4 = 500 is not > 500). Then pixels 12,000,000/4 = 3,000,000 against a cap of 500,000,
     * and the second loop doubles to 32 (375,000).
     */
    public static int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // Also check the total pixel count, for images with an unusual aspect ratio,
            // and keep doubling inSampleSize until it is within the cap.
            long totalPixels = (long) width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down further
            final long totalReqPixelsCap = (long) reqWidth * reqHeight * 2L;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

}
