package app.shared.sso.res.values;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class AppResources {

    public static final class Strings {
        public static final int broadworks_tag = R.string.broadworks_tag;
        public static final int custom1_tag = R.string.custom1_tag;
        public static final int custom2_tag = R.string.custom2_tag;
        public static final int custom3_tag = R.string.custom3_tag;
        public static final int custom4_tag = R.string.custom4_tag;
        public static final int enterprise = R.string.enterprise;
        public static final int google = R.string.google;
        public static final int google_tag = R.string.google_tag;
        public static final int microsoft = R.string.microsoft;
        public static final int microsoft_tag = R.string.microsoft_tag;
        public static final int okta = R.string.okta;
        public static final int okta_tag = R.string.okta_tag;
        public static final int other = R.string.other;
        public static final int other_tag = R.string.other_tag;
        public static final int sso_custom1 = R.string.sso_custom1;
        public static final int sso_custom2 = R.string.sso_custom2;
        public static final int sso_custom3 = R.string.sso_custom3;
        public static final int sso_custom4 = R.string.sso_custom4;
    }
}
