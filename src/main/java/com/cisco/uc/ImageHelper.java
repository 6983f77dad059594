/*
 * Downscales a bitmap to fit a square bound and returns its JPEG bytes at quality 50.
 */
package com.cisco.uc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageHelper {
  public static ByteArrayOutputStream getBitmapByteStream(Bitmap image, int maxBitmapDimension) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    if(image.getWidth() > maxBitmapDimension || image.getHeight() > maxBitmapDimension) {
      float width = maxBitmapDimension;
      float height = maxBitmapDimension;
      float ar = (float) image.getWidth() / (float) image.getHeight();
      // Example with bound 600: 1200x800 gives ar 1.5, so 600x400; 800x1200 gives ar 0.667, so
      // 400x600; a square gives 600x600.
      if (ar > 1) {
        height /= ar;
      } else {
        width *= ar;
      }
      Bitmap scaledImage =  Bitmap.createScaledBitmap(image, (int) width, (int) height, true);
      scaledImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);
    } else {
      image.compress(Bitmap.CompressFormat.JPEG, 50, bos);
    }
    return bos;
  }
}
