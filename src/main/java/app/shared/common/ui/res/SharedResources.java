package app.shared.common.ui.res;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class SharedResources {

    public static final class Dimens {
        public static final int minDialogWidth = R.dimen.minDialogWidth;
        public static final int viewOffsetLarge = R.dimen.viewOffsetLarge;
        public static final int viewOffsetXLarge = R.dimen.viewOffsetXLarge;
        public static final int viewOffsetXXLarge = R.dimen.viewOffsetXXLarge;
    }

    public static final class Ids {
        public static final int button_negative = R.id.button_negative;
        public static final int button_neutral = R.id.button_neutral;
        public static final int button_positive = R.id.button_positive;
        public static final int text = R.id.text;
    }

    public static final class Layout {
        public static final int dialog_button_bar = R.layout.dialog_button_bar;
        public static final int list_item_general = R.layout.list_item_general;
    }

    public static final class Styles {
        public static final int Dialog_Alert = R.style.Dialog_Alert;
        public static final int TextAppearance_DialogMessage = R.style.TextAppearance_DialogMessage;
        public static final int TextAppearance_DialogTitle = R.style.TextAppearance_DialogTitle;
    }
}
