package com.belrito.android.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    private static String DEFAULT_VERSION = "1.0";

    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();

        String version = DEFAULT_VERSION;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger2.logException(Logger2.buildCcTag(AppVersion.class), "", ex);
        }
        return version;
    }
}
