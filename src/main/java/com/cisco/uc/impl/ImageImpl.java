/*
 * Wraps a native image object and decodes its bytes into a Bitmap on the first getImage call,
 * sampling and then scaling the result so that neither side exceeds 600 pixels. The decoded bitmap
 * is kept in m_bitmap and returned on later calls. Because getImage is synchronized, concurrent
 * first calls decode only once.
 */
package com.cisco.uc.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cisco.uc.Image;

class ImageImpl implements Image
{
    private static final int MAX_IMAGE_DIMENSION = 600;

    // The handle member is populated by native code.
    protected long m_handle;

    private final native char[] getImageBufferNative();
    private final native String getMimeTypeNative();
    public native void destructor();

    /**
     * Set once the first decode attempt finishes, even when decoding produced null, so later calls
     * return the stored result without asking native code again.
     */
    private boolean m_imageLoaded;
    private Bitmap m_bitmap;

    @Override
    protected void finalize()
    {
        destructor();
    }

    @Override
    public String getMimeType()
    {
        return getMimeTypeNative();
    }

    @Override
    public synchronized android.graphics.Bitmap getImage()
    {
        if (!m_imageLoaded)
        {
            final char bufferChars[] = getImageBufferNative();
            byte[] bufferBytes = new byte[bufferChars.length];
            // Each char is narrowed to its low 8 bits, one byte per char, to rebuild the encoded
            // image bytes.
            for (int i = 0; i < bufferBytes.length; i++) { bufferBytes[i] = (byte)bufferChars[i]; }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            // In this bounds-only pass no pixels are allocated; only outWidth and outHeight are
            // filled in, and they are -1 if the data cannot be decoded, which leads to the plain
            // decode branch.
            BitmapFactory.decodeByteArray(bufferBytes, 0, bufferBytes.length, bitmapOptions);
            int imageWidth = bitmapOptions.outWidth;
            int imageHeight = bitmapOptions.outHeight;
            if (imageWidth > MAX_IMAGE_DIMENSION || imageHeight > MAX_IMAGE_DIMENSION)
            {
                bitmapOptions.inJustDecodeBounds = false;
                float largerDimension = imageWidth > imageHeight ? imageWidth : imageHeight;
                bitmapOptions.inSampleSize = 1;

                // Doubles inSampleSize while halving the larger side still leaves it above 600.
                // For 2400x1800, 1200 > 600 gives size 2 and a larger side of 1200; 600 is not
                // above 600, so the loop stops at 2.
                while (true)
                {
                    float dimensionAfterSampling = largerDimension / 2;
                    if (dimensionAfterSampling > MAX_IMAGE_DIMENSION)
                    {
                        bitmapOptions.inSampleSize *= 2;
                        largerDimension = dimensionAfterSampling;
                    }
                    else
                        break;
                }

                m_bitmap = BitmapFactory.decodeByteArray(bufferBytes, 0, bufferBytes.length, bitmapOptions);
                // Sampling only gets within a factor of two, so a final scale by 600 over the
                // sampled larger side follows. Continuing the example, 1200x900 becomes 600x450,
                // and a 1000x500 image at size 1 scales by 0.6 to 600x300.
                if (m_bitmap.getWidth() > MAX_IMAGE_DIMENSION || m_bitmap.getHeight() > MAX_IMAGE_DIMENSION)
                {
                    float scale = MAX_IMAGE_DIMENSION / largerDimension;
                    m_bitmap = Bitmap.createScaledBitmap(m_bitmap,
                                                         (int) (m_bitmap.getWidth() * scale),
                                                         (int) (m_bitmap.getHeight() * scale),
                                                         true);
                }
            }
            else
            {
                m_bitmap = BitmapFactory.decodeByteArray(bufferBytes, 0, bufferBytes.length);
            }

            Log.d("Image", String.format("Image Buffer size: %d", bufferBytes.length));
            m_imageLoaded = true;
        }
        return  m_bitmap;
    }
}
