package org.belrito.iris.util;

import android.content.Context;

/** The authority of the app's FileProvider (declared in the manifest with this name). */
public class FileProviderUtils {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
