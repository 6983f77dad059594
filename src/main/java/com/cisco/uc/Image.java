/*
 * Image value: a bitmap with its MIME type, plus a 600 bound constant.
 */
package com.cisco.uc;

import android.graphics.Bitmap;

public interface Image {
  int maxBitmapDimension = 600;
  Bitmap getImage();
  String getMimeType();
}
