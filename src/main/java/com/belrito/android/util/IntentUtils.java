package com.belrito.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.common.branding.IntentFactory;

/**
 * Intents the calls module starts.
 */
public class IntentUtils {

    /** An intent that brings the activity to the front, clearing the activities above it. */
    public static Intent createIntent(Context context, Class<?> activity) {
        return IntentFactory.createClearTaskIntent(context, activity);
    }

    /** The content intent of a notification: opens the activity in a task, reusing it if on top. */
    public static Intent createActivityIntent(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /** Places a circuit switched call to the dial string through the phone app. */
    public static Intent createDialIntent(String dialString) {
        return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(dialString)));
    }
}
