package com.belrito.android.resources;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class AppResources {

    public static final class Dimens {
        public static final int login_screen_max_width = R.dimen.login_screen_max_width;
        public static final int loginscreen_start_end_margin = R.dimen.loginscreen_start_end_margin;
    }

    public static final class Drawables {
        public static final int logo_top = R.drawable.logo_top;
    }

    public static final class Ids {
        public static final int credentials = R.id.credentials;
        public static final int forgotpwd = R.id.forgotpwd;
        public static final int login_bottom_layout = R.id.login_bottom_layout;
        public static final int login_cancel = R.id.login_cancel;
        public static final int login_credentials_layout = R.id.login_credentials_layout;
        public static final int login_error = R.id.login_error;
        public static final int login_loading_inner_layout = R.id.login_loading_inner_layout;
        public static final int login_loading_layout = R.id.login_loading_layout;
        public static final int login_loading_progressbar = R.id.login_loading_progressbar;
        public static final int login_logo_top = R.id.login_logo_top;
        public static final int login_server_number_fragment = R.id.login_server_number_fragment;
        public static final int login_server_number_inner_layout = R.id.login_server_number_inner_layout;
        public static final int login_sso_layout = R.id.login_sso_layout;
        public static final int login_top_layout = R.id.login_top_layout;
        public static final int network_error_bar = R.id.network_error_bar;
        public static final int password = R.id.password;
        public static final int passwordLayout = R.id.passwordLayout;
        public static final int save_login = R.id.save_login;
        public static final int sheetListView = R.id.sheetListView;
        public static final int sheetTitle = R.id.sheetTitle;
        public static final int signin = R.id.signin;
        public static final int sso_notification = R.id.sso_notification;
        public static final int sso_selector = R.id.sso_selector;
        public static final int sso_selector_arrow = R.id.sso_selector_arrow;
        public static final int sso_selector_label = R.id.sso_selector_label;
        public static final int sso_selector_text = R.id.sso_selector_text;
        public static final int username = R.id.username;
        public static final int usernameLayout = R.id.usernameLayout;
    }

    public static final class Layouts {
        public static final int bottom_sheet_layout = R.layout.bottom_sheet_layout;
        public static final int login = R.layout.login;
    }

    public static final class Strings {
        public static final int forgotPasswordLink = R.string.forgotPasswordLink;
        public static final int forgot_my_password = R.string.forgot_my_password;
        public static final int login_continue = R.string.login_continue;
        public static final int login_failed_wrong_username_and_or_password = R.string.login_failed_wrong_username_and_or_password;
        public static final int login_ok = R.string.login_ok;
        public static final int scf_login_message = R.string.scf_login_message;
        public static final int sign_in = R.string.sign_in;
        public static final int sign_in_with = R.string.sign_in_with;
        public static final int sso_authentication_error = R.string.sso_authentication_error;
        public static final int sso_login_failed = R.string.sso_login_failed;
        public static final int sso_notification = R.string.sso_notification;
        public static final int username_input_check = R.string.username_input_check;
        public static final int xsi_forced_signout_dialog_message = R.string.xsi_forced_signout_dialog_message;
        public static final int xsi_forced_signout_dialog_onaccountdisabled = R.string.xsi_forced_signout_dialog_onaccountdisabled;
    }
}
