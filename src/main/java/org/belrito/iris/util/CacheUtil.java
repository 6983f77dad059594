package org.belrito.iris.util;

import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.image.ImageCacheManager;

/** Empties the app's in-memory caches of contacts, caller names and images (at login and sign-out). */
public class CacheUtil {

    public static void clearCache() {
        ContactsManager.getInstance().clearContactCache();
        ContactNameCache.getInstance().clear();
        ImageCacheManager.clearInstance();
    }
}
