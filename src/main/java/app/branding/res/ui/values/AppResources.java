package app.branding.res.ui.values;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class AppResources {

    public static final class Arrays2 {
        public static final int loginMenu = R.array.loginMenu;
    }

    public static final class Colors {
        public static final int CellSelected = R.color.CellSelected;
        public static final int ContentBackground = R.color.ContentBackground;
        public static final int ErrorColor = R.color.ErrorColor;
        public static final int PrimaryBackground = R.color.PrimaryBackground;
        public static final int PrimaryButton = R.color.PrimaryButton;
        public static final int PrimaryButtonReverse = R.color.PrimaryButtonReverse;
        public static final int PrimaryContentText = R.color.PrimaryContentText;
        public static final int SecondaryContentText = R.color.SecondaryContentText;
        public static final int SecondaryText = R.color.SecondaryText;
        public static final int SymbolicBlack = R.color.SymbolicBlack;
    }

    public static final class Dimens {
        public static final int button_height = R.dimen.button_height;
        public static final int edittext_height = R.dimen.edittext_height;
        public static final int viewOffsetNano = R.dimen.viewOffsetNano;
        public static final int viewOffsetPico = R.dimen.viewOffsetPico;
    }

    public static final class Integers {
        public static final int domain = R.integer.domain;
        public static final int hostname = R.integer.hostname;
        public static final int locale = R.integer.locale;
        public static final int loginbutton_disabled_background_opacity = R.integer.loginbutton_disabled_background_opacity;
        public static final int loginbutton_disabled_text_opacity = R.integer.loginbutton_disabled_text_opacity;
        public static final int logininput_default_background_opacity = R.integer.logininput_default_background_opacity;
        public static final int regionName = R.integer.regionName;
        public static final int save_password_default_background_opacity = R.integer.save_password_default_background_opacity;
        public static final int xsiactionsstring = R.integer.xsiactionsstring;
    }

    public static final class Strings {
        public static final int login_regions_advanced = R.string.login_regions_advanced;
        public static final int sso_context = R.string.sso_context;
    }
}
