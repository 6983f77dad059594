package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppUtils;

import org.belrito.app.res.AppResources;

/**
 * Custom button {@link Dialog} which can be built with up to 3 buttons.
 */
public class ButtonAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * A null listener makes its button just dismiss the dialog.
     */
    private DialogInterface.OnClickListener positiveListener;

    private DialogInterface.OnClickListener neutralListener;

    private DialogInterface.OnClickListener negativeListener;

    /**
     * Kept so onCreate can tell whether the incoming-call theme was used.
     */
    private int themeResId = AppResources.ResourceStyles.Dialog_Alert_Light;

    /**
     * Constructs the alert dialog.
     *
     * @param context
     * @param style     theme resource id of the dialog
     */
    protected ButtonAlertDialog(Context context, int style) {
        super(context, style);
        themeResId = style;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stretch dialog for incoming call to full window.
        if (themeResId == AppResources.ResourceStyles.Dialog_Alert_IncomingCall) {
            Window window = this.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener listener) {
        this.neutralListener = listener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
    }

    /**
     * Called when user click on button.
     */
    public void onClick(View view) {
        // buildButtonBar sets each button's id to the DialogInterface BUTTON_* code, so the view
        // id is the which value passed to listeners. Any other id is ignored.
        int which = view.getId();
        switch (which) {
            case BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    // A listener replaces the default dismissal; it must dismiss the dialog itself
                    // if that is wanted.
                    negativeListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
            case BUTTON_NEUTRAL:
                if (neutralListener != null) {
                    neutralListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
            case BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
        }
    }

    /**
     * Builder to construct {@link LinearLayout} to display on {@link Dialog}.
     */
    public static class Builder {

        private Context context;

        /**
         * Light alert theme unless setIncomingCallTheme() is called.
         */
        private int themeResId = AppResources.ResourceStyles.Dialog_Alert_Light;

        private View customView;
        private CharSequence title;
        private String message;
        /**
         * Back and outside touches do not cancel the dialog unless enabled here.
         */
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;
        /**
         * -1 marks a text or color id as unset. Only ids above -1 are shown or applied.
         */
        private int positiveTextResId = -1;
        private DialogInterface.OnClickListener positiveListener;
        private int positiveColorResId = -1;
        private int neutralTextResId = -1;
        private DialogInterface.OnClickListener neutralListener;
        private int negativeTextResId = -1;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        /**
         * Set by create() before the layout is built, because the buttons use it as their click
         * listener.
         */
        ButtonAlertDialog dialog = null;

        private LinearLayout contentLayout;
        private LinearLayout titleLayout;
        private TextView messageView;
        private RelativeLayout buttonBar;
        /**
         * Read when create() builds the bar, so setButtonsMultiLine must be called before
         * create().
         */
        private boolean buttonsMultiLine;

        /**
         * Constructor.
         *
         * @param context to inflate views for, supposed to be inside activity.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Create {@link ButtonAlertDialog} instance.
         *
         * @return newly created {@link ButtonAlertDialog} instance.
         */
        public ButtonAlertDialog create() {
            // The dialog must exist before buildContentLayout, because the button click listeners
            // point at it. Each call makes a new dialog and layout. A custom view can have only
            // one parent, so calling create() twice with the same custom view throws in addView.
            dialog = new ButtonAlertDialog(context, themeResId);

            contentLayout = buildContentLayout();
            dialog.setContentView(contentLayout);
            dialog.setPositiveListener(positiveListener);
            dialog.setNeutralListener(neutralListener);
            dialog.setNegativeListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            return dialog;
        }

        /**
         * Optional.
         *
         * @param customView to be added.
         * @return {@link Builder} for chaining.
         */
        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * Optional.
         *
         * @return {@link Builder} for chaining.
         */
        public Builder setIncomingCallTheme() {
            this.themeResId = AppResources.ResourceStyles.Dialog_Alert_IncomingCall;
            return this;
        }

        /**
         * Optional.
         *
         * @param title of the {@link Dialog} to show.
         * @return {@link Builder} for chaining.
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Optional.
         *
         * @param titleResId of title to show.
         * @return {@link Builder} for chaining.
         */
        public Builder setTitleResId(int titleResId) {
            // Resolved now with the builder's context, not when the dialog is shown.
            this.title = context.getString(titleResId);
            return this;
        }

        /**
         * Optional. {@code False} by default.
         *
         * @param cancelable to tell if Back button to allow handled or to restrict to have it.
         * @return {@link Builder} for chaining.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Optional. {@code False} by default.
         *
         * @param canceledOnTouchOutside to enable/disable cancellation if touch outside is happened.
         * @return {@link Builder} for chaining.
         */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Optional.
         *
         * @param message to add to the alert.
         * @return {@link Builder} for chaining.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Optional.
         *
         * @param messageResId to add to the alert.
         * @return {@link Builder} for chaining.
         */
        public Builder setMessageResId(int messageResId) {
            // A negative id leaves any earlier message in place.
            if (messageResId > -1) {
                this.message = context.getString(messageResId);
            }
            return this;
        }

        /**
         * Optional. By default dismissing dialog can be performed with no calling any callback.
         *
         * @param btnTextResId to be set on positive button.
         * @param listener     {@link DialogInterface.OnClickListener} to be notified.
         * @return {@link Builder} for chaining.
         */
        public Builder setPositiveButton(int btnTextResId, DialogInterface.OnClickListener listener) {
            this.positiveTextResId = btnTextResId;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Optional. By default dismissing dialog can be performed with no calling any callback.
         *
         * @param btnTextResId to be set on neutral button.
         * @param listener     {@link DialogInterface.OnClickListener} to be notified.
         * @return {@link Builder} for chaining.
         */
        public Builder setNeutralButton(int btnTextResId, DialogInterface.OnClickListener listener) {
            this.neutralTextResId = btnTextResId;
            this.neutralListener = listener;
            return this;
        }

        /**
         * Optional. By default dismissing dialog can be performed with no calling any callback.
         *
         * @param btnTextResId to be set on negative button.
         * @param listener     {@link DialogInterface.OnClickListener} to be notified.
         * @return {@link Builder} for chaining.
         */
        public Builder setNegativeButton(int btnTextResId, DialogInterface.OnClickListener listener) {
            this.negativeTextResId = btnTextResId;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Optional. By default dismissing dialog can be performed with no calling any callback.
         *
         * @param listener listener to be set.
         * @return {@link Builder} for chaining.
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * @return {@link LinearLayout} with views to be added to {@link Dialog}.
         */
        private LinearLayout buildContentLayout() {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Title and message views are added only for non-empty text; null counts as empty.
            if (!TextUtils.isEmpty(title)) {
                titleLayout = new LinearLayout(context);
                titleLayout.setOrientation(LinearLayout.VERTICAL);
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextAppearance(context, AppResources.ResourceStyles.TextAppearance_DialogTitle);
                final int offsetXXLargePx = AppUtils.getDimensionPx(context, AppResources.ResourceDimens.viewOffsetXXLarge);
                final int offsetLargePx = AppUtils.getDimensionPx(context, AppResources.ResourceDimens.viewOffsetLarge);
                titleView.setPadding(offsetXXLargePx, offsetLargePx,
                        offsetXXLargePx, offsetLargePx);
                titleView.setTypeface(null, Typeface.BOLD);
                titleLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layout.addView(titleLayout, layoutParams);
            }

            if (!TextUtils.isEmpty(message)) {
                messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextAppearance(context, AppResources.ResourceStyles.TextAppearance_DialogMessage);
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                final int offsetXLargePx = AppUtils.getDimensionPx(context, AppResources.ResourceDimens.viewOffsetXLarge);
                final int offsetXXLargePx = AppUtils.getDimensionPx(context, AppResources.ResourceDimens.viewOffsetXXLarge);
                layoutParams.topMargin = offsetXLargePx;
                layoutParams.bottomMargin = offsetXXLargePx;
                layoutParams.leftMargin = offsetXXLargePx;
                layoutParams.rightMargin = offsetXXLargePx;
                layoutParams.gravity = Gravity.TOP;
                layout.addView(messageView, layoutParams);
            }

            // Weight 1 lets the custom view take the height left between the title or message and
            // the button bar.
            if (customView != null) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = AppUtils.getDimensionPx(context, AppResources.ResourceDimens.viewOffsetSmall);
                layoutParams.rightMargin = AppUtils.getDimensionPx(context, AppResources.ResourceDimens.viewOffsetSmall);
                layoutParams.weight = 1.0f;
                layout.addView(customView, layoutParams);
            }

            buttonBar = buildButtonBar();
            if (buttonBar != null) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM;
                layout.addView(buttonBar, layoutParams);
            }

            // Keeps narrow content from shrinking the dialog below minDialogWidth.
            layout.setMinimumWidth(AppUtils.getDimensionPx(context, AppResources.ResourceDimens.minDialogWidth));
            return layout;
        }

        /**
         * @return {@link RelativeLayout} with views to be added to {@link Dialog}.
         */
        private RelativeLayout buildButtonBar() {
            // No bar at all when no button has text or a listener. A listener without text still
            // creates the bar, but a button is set up and shown only when its text id is above -1.
            if (positiveTextResId == -1 && positiveListener == null &&
                    neutralTextResId == -1 && neutralListener == null &&
                    negativeTextResId == -1 && negativeListener == null) {
                return null;
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; buildContentLayout supplies its layout params.
            RelativeLayout bar = (RelativeLayout) inflater.inflate(AppResources.ResourceLayouts.dialog_button_bar, null);

            if (positiveTextResId > -1) {
                Button positiveButton = (Button) bar.findViewById(AppResources.ResourceIds.button_positive);
                // Provider color first; positiveColorResId overrides it when above -1.
                positiveButton.setTextColor(CallController.getInstance().getColorProvider().getButtonTextColor(context));
                // The id is replaced with BUTTON_POSITIVE so onClick can map it back. After this,
                // findViewById with the layout id no longer finds the button.
                positiveButton.setId(BUTTON_POSITIVE);
                positiveButton.setText(context.getString(positiveTextResId));
                if (positiveColorResId > -1) {
                    positiveButton.setTextColor(ContextCompat.getColor(context, positiveColorResId));
                }
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setOnClickListener(dialog);
                if (buttonsMultiLine) {
                    setTwoLines(positiveButton);
                }
            }

            if (neutralTextResId > -1) {
                Button neutralButton = (Button) bar.findViewById(AppResources.ResourceIds.button_neutral);
                neutralButton.setTextColor(CallController.getInstance().getColorProvider().getButtonTextColor(context));
                neutralButton.setId(BUTTON_NEUTRAL);
                neutralButton.setText(context.getString(neutralTextResId));
                neutralButton.setVisibility(View.VISIBLE);
                neutralButton.setOnClickListener(dialog);
                if (buttonsMultiLine) {
                    setTwoLines(neutralButton);
                }
            }

            if (negativeTextResId > -1) {
                Button negativeButton = (Button) bar.findViewById(AppResources.ResourceIds.button_negative);
                negativeButton.setTextColor(CallController.getInstance().getColorProvider().getButtonTextColor(context));
                negativeButton.setId(BUTTON_NEGATIVE);
                negativeButton.setText(context.getString(negativeTextResId));
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setOnClickListener(dialog);
                if (buttonsMultiLine) {
                    setTwoLines(negativeButton);
                }
            }

            return bar;
        }

        /**
         * Set two line labels on the buttons.
         *
         * @param buttonsMultiLine true if two lines labels are set; false otherwise
         */
        public void setButtonsMultiLine(boolean buttonsMultiLine) {
            this.buttonsMultiLine = buttonsMultiLine;
        }

        /**
         * Set button two line labels
         *
         * @param button button where two line labels are allowed
         */
        private void setTwoLines(Button button) {
            // setLines(2) makes the button exactly two lines high, even for a short label.
            button.setLines(2);
            button.setMaxLines(2);
            button.setSingleLine(false);
        }

    }

}
