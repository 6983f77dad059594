package org.belrito.common.resources;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class AppResources {

    public static final class ResourceStrings {
        public static final int call_unknown = R.string.call_unknown;
    }

    public static final class raw {
        public static final int busy = R.raw.busy;
        public static final int outgoing = R.raw.outgoing;
        public static final int phone = R.raw.phone;
        public static final int reconnecting = R.raw.reconnecting;
        public static final int waiting = R.raw.waiting;
    }
}
