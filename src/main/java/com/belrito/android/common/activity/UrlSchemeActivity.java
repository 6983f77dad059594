package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's URL scheme and tel: entry from other apps (enabled and disabled at run time by AppInitializer):
 * hands the link, with its action and data, to the app's launcher activity, which dispatches deep links.
 */
public class UrlSchemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.setAction(getIntent().getAction());
            launch.setData(getIntent().getData());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launch);
        }
        finish();
    }
}
