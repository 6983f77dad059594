/*
 * Serves avatars, conversation avatars and attachment thumbnails from native code through an
 * in-memory LruCache. The cache is keyed by contact ID, conversation ID or a composed thumbnail
 * key, and every access locks on the cache object. Uploads first re-encode the Bitmap through
 * ImageHelper with a 600-pixel limit, then pass the bytes to native methods. Change notifications
 * arrive at ImageManagerDelegateImpl, which evicts the affected entry and then informs the
 * caller's delegate, either on the given Looper's thread or immediately.
 */
package com.cisco.uc.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.Image;
import com.cisco.uc.ImageHelper;
import com.cisco.uc.ImageManager;

import java.io.ByteArrayOutputStream;

class ImageManagerImpl implements ImageManager
{
    private static final int MAX_IMAGE_DIMENSION = 600;

    private native Image getConversationAvatarNative(String conversationId);
    private native Image getAvatarNative(String userId, boolean validate);
    private native void   setDelegateNative(ImageManagerDelegateImpl delegate);
    private native void   uploadAvatarNative(byte[] image, UploadAvatarProgress progress);
    @Override
    public native void   getMessageAttachmentPreview(String conversationId, String messageId, int imageIndex, int pageNumber);
    private native Image getMessageAttachmentThumbnailNative(String conversationId, String messageId, int imageIndex);
    private native void uploadConversationAvatarNative(String conversationId, byte[] image, UploadAvatarProgress progress);
    @Override
    public native void removeConversationAvatar(String conversationId);
    // The handle member is populated by native code.
    private long m_handle;

    private ContactManagerImpl contactManager;
    private ConversationManagerImpl conversationManager;

    /**
     * Both values are in kilobytes: the cap is an eighth of the heap limit, at most 50 MB. A 256
     * MB heap gives 262144 KB / 8 = 32768 KB, while a 512 MB heap would give 65536 KB, which is
     * capped to 51200.
     */
    private final int m_maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    private final int m_cacheSize = Math.min(m_maxMemory / 8, 50*1024);

    private final LruCache<String, Image> m_cache = new LruCache<String, Image>(m_cacheSize)
    {
        @Override
        protected int sizeOf(String key, Image image)
        {
            // Each entry is measured by its decoded bitmap in kilobytes, the same unit as
            // m_cacheSize. Calling getImage here forces decoding when the image is put into the
            // cache, and a null bitmap counts as zero.
            Bitmap image_ = image.getImage();
            return (image_ != null) ? image_.getByteCount()/1024 : 0;
        }
    };

    private ImageManagerDelegateImpl imageManagerDelegate;

    @Override
    public void setDelegate(final ImageManagerDelegate delegate, Looper looper)
    {
        // The wrapper shares m_cache, so its evictions affect the getters in this class.
        // contactManager and conversationManager are passed with whatever values they hold at this
        // call.
        imageManagerDelegate = new ImageManagerDelegateImpl(delegate, contactManager, conversationManager, m_cache);
        imageManagerDelegate.delegateHandler = looper != null ? new Handler(looper) : null;

        setDelegateNative(imageManagerDelegate);
    }

    /**
     * Composes the thumbnail cache key: conversation c1, message m2 and index 3 give c1-m2-3.
     * Avatar lookups use raw IDs as keys in the same cache.
     */
    private static String formatThumbnailId(String conversationId, String messageId, int imageIndex)
    {
        return String.format("%s-%s-%d", conversationId, messageId, imageIndex);
    }

    @Override
    public Image getAvatar(String id, boolean pinContactsCache)
    {
        Image image = null;
        if(id != null)
        {
            synchronized (m_cache)
            {
                // When pinContactsCache is true, the cache lookup is skipped and native code is
                // called with validate set. The result still replaces any cached entry, so a
                // forced fetch refreshes the cache. A null id returns null without touching the
                // cache.
                if (!pinContactsCache)
                {
                  image = m_cache.get(id);
                }
                if (image == null)
                {
                     image = getAvatarNative(id, pinContactsCache);
                     if (image != null)
                        m_cache.put(id, image);
                }
            }
        }
        return image;
    }

    @Override
    public Image getConversationAvatar(String conversationId)
    {
        Image image = null;
        if(conversationId != null)
        {
            // The lookup and the native fetch run under one lock, so two callers cannot both miss
            // and fetch the same ID at once. A null native result is not cached and is tried again
            // on the next call.
            synchronized (m_cache)
            {
                image = m_cache.get(conversationId);
                if (image == null)
                {
                    image = getConversationAvatarNative(conversationId);
                    if (image != null)
                        m_cache.put(conversationId, image);
                }
            }
        }
        return image;
    }

    @Override
    public Image getMessageAttachmentThumbnail(String conversationId, String messageId, int imageIndex)
    {
        // There is no null check here, unlike the avatar getters; String.format renders a null ID
        // as the text null inside the key.
        String thumbnailId = formatThumbnailId(conversationId, messageId, imageIndex);
        synchronized (m_cache)
        {
            Image image = m_cache.get(thumbnailId);
            if (image == null)
            {
                image = getMessageAttachmentThumbnailNative(conversationId, messageId, imageIndex);
                if (image != null)
                    m_cache.put(thumbnailId, image);
            }
            return image;
        }
    }

    @Override
    public void uploadAvatar(android.graphics.Bitmap image, ImageManager.UploadAvatarProgress progress)
    {
        // Compresses and limits the bitmap through ImageHelper before the raw bytes go to native
        // code; progress is passed through unchanged.
        ByteArrayOutputStream imageData = ImageHelper.getBitmapByteStream(image, MAX_IMAGE_DIMENSION);
        uploadAvatarNative(imageData.toByteArray(), progress);
    }

    @Override
    public void uploadConversationAvatar(String conversationId, android.graphics.Bitmap image, ImageManager.UploadAvatarProgress progress)
    {
        ByteArrayOutputStream imageData = ImageHelper.getBitmapByteStream(image, MAX_IMAGE_DIMENSION);
        uploadConversationAvatarNative(conversationId, imageData.toByteArray(), progress);
    }

    /**
     * Receives its collaborators explicitly, including the shared cache. Each event builds a
     * Runnable that is posted to delegateHandler when one is set, or run at once on the current
     * thread otherwise.
     */
    private static class ImageManagerDelegateImpl
    {
        ImageManagerDelegateImpl(final ImageManagerDelegate delegate,
                                 ContactManagerImpl contactManager,
                                 ConversationManagerImpl conversationManager,
                                 LruCache<String, Image> cache)
        {
            this.delegate = delegate;
            this.contactManager = contactManager;
            this.conversationManager = conversationManager;
            this.m_cache = cache;
        }

        void onAvatarChanged(final String  contactId)
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The contact is looked up before eviction, but the cache entry is removed
                    // either way. The delegate is told only if the contact resolves.
                    Contact contact = contactManager.getContactById(contactId);
                    synchronized (ImageManagerDelegateImpl.this.m_cache)
                    {
                        m_cache.remove(contactId);
                    }
                    if (contact != null)
                    {
                        delegate.onAvatarChanged(contactId);
                    }
                }
            };

            if (delegateHandler != null)
            {
                delegateHandler.post(r);
            }
            else
            {
                r.run();
            }
        }

        void onThumbnailChanged(final String conversationId, final String messageId, final int imageIndex)
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    synchronized (ImageManagerDelegateImpl.this.m_cache)
                    {
                        // Rebuilds the same key that getMessageAttachmentThumbnail uses, so the
                        // stale thumbnail is evicted and the next request fetches it again.
                        String thumbnailId = formatThumbnailId(conversationId, messageId, imageIndex);
                        m_cache.remove(thumbnailId);
                    }
                    delegate.onThumbnailChanged(conversationId, messageId, imageIndex);
                }
            };

            if (delegateHandler != null)
            {
                delegateHandler.post(r);
            }
            else
            {
                r.run();
            }
        }

        void onThumbnailDownloadFailed(final String conversationId, final String messageId, final int imageIndex)
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Only forwards the failure and leaves the cache untouched.
                    delegate.onThumbnailDownloadFailed(conversationId, messageId, imageIndex);
                }
            };

            if (delegateHandler != null)
            {
                delegateHandler.post(r);
            }
            else
            {
                r.run();
            }
        }

        void onConversationAvatarChanged(final String conversationId)
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Follows the same pattern as onAvatarChanged: the entry is evicted by
                    // conversation ID regardless, and the delegate is notified only when the
                    // conversation still resolves.
                    Conversation conversation = conversationManager.getConversationByID(conversationId);
                    synchronized (ImageManagerDelegateImpl.this.m_cache) {
                        m_cache.remove(conversationId);
                    }
                    if (conversation != null)
                    {
                        delegate.onConversationAvatarChanged(conversationId);
                    }
                }
            };

            if (delegateHandler != null)
            {
                delegateHandler.post(r);
            }
            else
            {
                r.run();
            }
        }

        void onThumbnailPreviewChanged(final String conversationId,
                                       final String messageId,
                                       final int imageIndex,
                                       final int pageNumber,
                                       final Image thumbnailImage,
                                       final boolean hasNextPage)
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The preview image arrives with the event and is passed on without being
                    // cached.
                    delegate.onThumbnailPreviewChanged(conversationId, messageId, imageIndex, pageNumber, thumbnailImage, hasNextPage);
                }
            };

            if (delegateHandler != null)
            {
                delegateHandler.post(r);
            }
            else
            {
                r.run();
            }
        }

        /**
         * Assigned by setDelegate after construction. Null makes every event run synchronously on
         * the calling thread.
         */
        Handler delegateHandler = null;

        private final ImageManagerDelegate delegate;
        private final ContactManagerImpl contactManager;
        private final ConversationManagerImpl conversationManager;
        private final LruCache<String, Image> m_cache;
    }
}
