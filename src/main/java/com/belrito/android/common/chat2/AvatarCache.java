package com.belrito.android.common.chat2;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cisco.uc.SearchResult;

/**
 * Store of avatar bitmaps keyed by string, with contact search results kept alongside to resolve
 * avatars.
 */
public interface AvatarCache {

    Bitmap getCachedAvatar(String key);

    /**
     * Returns the cache directory.
     */
    String getCacheDirectory();

    /**
     * Loads avatar bitmap into corresponding holder.
     */
    void loadAvatarInto(ImageView view, String key, Bitmap resource, String defName, String defHandle, boolean circle);

    /**
     * Prunes cache.
     */
    void pruneCache();

    /**
     * Loads cache.
     */
    void loadCache();

    void clearCache();

    boolean isReady();

    void saveCache();

    /**
     * Sets cache size.
     */
    void setCacheSize(int size);

    void putAvatarBitmap(String key, Bitmap bitmap);

    Bitmap getAvatarBitmap(String key);

    /**
     * Searches for user profile resources.
     */
    FeatureFlags findContact(String extension, String handle);

    /**
     * Saves search results to be used in cache.
     */
    void storeSearchResults(String handle, SearchResult[] results);

    /**
     * Resolves avatar resource location.
     */
    String resolveAvatarUrl(String peerJid, String remoteJid);

    /**
     * Invalidates the storage.
     */
    void invalidateCache();
}
