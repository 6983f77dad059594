package com.belrito.android.common.branding;

import android.content.Context;
import android.content.Intent;

/**
 * Creates intents with common flags.
 */
public class IntentFactory {

	/**
	 * Returns an intent for the given activity that clears the activities above it.
	 * @param context Any context.
	 * @return Intent instance with clear top, single top and new task flags.
	 */
	public static Intent createClearTaskIntent(Context context, final Class<?> mainActivity) {
		Intent intent = new Intent(context, mainActivity);
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity through
		// onNewIntent instead of recreating it. NEW_TASK lets a non-activity context start it.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}
