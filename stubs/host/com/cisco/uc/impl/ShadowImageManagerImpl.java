package com.cisco.uc.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native image manager of the Webex/Spark engine (libuc_wrapper and the avatar service, not to be
 * had): an uploaded avatar is kept in SparkEngine as the user's (another user's as he sets it), handed back by
 * getAvatar and announced through the ImageManagerDelegateImpl it is handed. Attachment thumbnails are absent (null).
 */
@DoNotInstrument
@Implements(ImageManagerImpl.class)
public class ShadowImageManagerImpl {
    SparkEngine engine;

    @Implementation
    protected void setDelegateNative(@ClassName("com.cisco.uc.impl.ImageManagerImpl$ImageManagerDelegateImpl") Object delegate) {
        engine.imageDelegate = delegate;
    }

    @Implementation
    protected void uploadAvatarNative(byte[] image, final ImageManager.UploadAvatarProgress progress) {
        if (engine.self == null) {
            SparkEngine.post(() -> progress.onStatusChange(ImageManager.UploadAvatarProgress.UploadStatus_Failed, 0));
            return;
        }
        final String selfId = engine.self.getContactId();
        engine.avatars.put(selfId, image);
        SparkEngine.post(() -> {
            progress.onStatusChange(ImageManager.UploadAvatarProgress.UploadStatus_Completed, 100);
            SparkEngine.call(engine.imageDelegate, "onAvatarChanged", selfId);
        });
    }

    @Implementation
    protected Image getAvatarNative(String userId, boolean validate) {
        final byte[] bytes = engine.avatars.get(userId);
        return bytes == null ? null : new Image() {
            @Override
            public Bitmap getImage() {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

            @Override
            public String getMimeType() {
                return "image/jpeg";
            }
        };
    }
}
