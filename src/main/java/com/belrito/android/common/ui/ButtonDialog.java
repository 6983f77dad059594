/*
 * A dialog with up to three buttons, whose layout the nested Builder assembles in code: an
 * optional title, an optional message and an inflated button bar, stacked vertically. The dialog
 * itself is the click listener of each shown button. It maps clicks to the positive, neutral or
 * negative listener by the button's id, which the builder rewrites to the matching DialogInterface
 * constant. A button without a listener simply dismisses the dialog. Builder.create must construct
 * the dialog before building the button bar, because the buttons are wired to that instance.
 */
package com.belrito.android.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.shared.common.ui.res.SharedResources;

import com.belrito.android.util.AppUtils;
import com.belrito.android.common.chat2.SessionManager;

public class ButtonDialog extends Dialog implements View.OnClickListener {

    private OnClickListener positiveListener;
    private OnClickListener neutralListener;
    private OnClickListener negativeListener;

    protected ButtonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setNegativeListener(OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setNeutralListener(OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    public void setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * Relies on the ids set in Builder.buildButtonBar; a view with any other id falls through and
     * nothing happens. When a listener is present the dialog is not dismissed here, so closing it
     * is up to the listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case DialogInterface.BUTTON_POSITIVE:
                if(positiveListener != null) {
                    // Passes the view id, which equals the DialogInterface button constant, as the
                    // which argument.
                    positiveListener.onClick(this, v.getId());
                } else {
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if(neutralListener != null) {
                    neutralListener.onClick(this, v.getId());
                } else {
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if(negativeListener != null) {
                    negativeListener.onClick(this, v.getId());
                } else {
                    dismiss();
                }
                break;
        }
    }

    /**
     * Collects settings and builds a ButtonDialog on create; a value of -1 in the resource fields
     * means not set.
     */
    public static class Builder {
        private Context context;
        private CharSequence title;
        private String message;
        private int themeRes = SharedResources.Styles.Dialog_Alert;

        private int positiveButtonTextRes    = -1;
        private int positiveTextColorRes     = -1;
        private int neutralButtonTextRes     = -1;
        private int negativeButtonTextRes    = -1;

        private DialogInterface.OnClickListener  positiveListener;
        private DialogInterface.OnClickListener  neutralListener;
        private DialogInterface.OnClickListener  negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        /**
         * Both default to false, so unless changed the dialog cannot be closed with the back key
         * or a touch outside it.
         */
        private boolean cancelable          = false;
        private boolean canceledOnTouchOutside  = false;
        /**
         * When true, every configured button is set to exactly two lines of text.
         */
        private boolean twoLineButtons;

        private TextView  messageView;
        private LinearLayout contentLayout;
        private LinearLayout  titleLayout;

        private RelativeLayout buttonBar;

        /**
         * Assigned in create before the layout is built; buildButtonBar registers this instance as
         * the click listener of each button.
         */
        ButtonDialog dialog = null;

        public Builder(Context context) {
            this.context = context;
        }

        public ButtonDialog create() {
            // Must come first, because buildContentLayout reads this field when wiring the
            // buttons. Calling create again makes a new dialog and rebuilds every view.
            dialog = new ButtonDialog(context, themeRes);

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

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            // Resolved right away, so the context must be usable for string lookups when this is
            // called.
            title = context.getString(titleRes);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessageRes(int messageRes) {
            // Negative ids are ignored and any earlier message is kept.
            if(messageRes > -1) {
                message = context.getString(messageRes);
            }

            return this;
        }

        public Builder setPositiveButton(int buttonRes, DialogInterface.OnClickListener listener) {
            positiveButtonTextRes = buttonRes;
            positiveListener = listener;
            return this;
        }

        private LinearLayout buildContentLayout() {
            LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            // TextUtils.isEmpty treats null and "" alike, so no title section is added for either.
            if(!TextUtils.isEmpty(title)) {
                titleLayout = new LinearLayout(context);
                titleLayout.setOrientation(LinearLayout.VERTICAL);

                final TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextAppearance(context, SharedResources.Styles.TextAppearance_DialogTitle);

                // Resource dimensions are converted to pixels; the title is padded more
                // horizontally than vertically.
                final int indentHorizontal = AppUtils.getDimensionPixels(context, SharedResources.Dimens.viewOffsetXXLarge);
                final int indentVertical = AppUtils.getDimensionPixels(context, SharedResources.Dimens.viewOffsetLarge);

                titleView.setPadding(indentHorizontal, indentVertical, indentHorizontal, indentVertical);
                titleView.setTypeface(null, Typeface.BOLD);

                titleLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentLayout.addView(titleLayout, titleLayoutParams);
            }

            if(!TextUtils.isEmpty(message)) {
                messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextAppearance(context, SharedResources.Styles.TextAppearance_DialogMessage);

                final LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The top margin uses the XLarge offset; the bottom and sides use XXLarge.
                int topMargin = AppUtils.getDimensionPixels(context, SharedResources.Dimens.viewOffsetXLarge);
                int sideMargin = AppUtils.getDimensionPixels(context, SharedResources.Dimens.viewOffsetXXLarge);

                messageLayoutParams.topMargin = topMargin;
                messageLayoutParams.bottomMargin = sideMargin;
                messageLayoutParams.leftMargin = sideMargin;
                messageLayoutParams.rightMargin = sideMargin;
                messageLayoutParams.gravity = Gravity.TOP;

                contentLayout.addView(messageView, messageLayoutParams);
            }

            buttonBar = buildButtonBar();
            // Null when no button was configured, leaving only the title and message.
            if(buttonBar != null) {
                LinearLayout.LayoutParams buttonBarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonBarLayoutParams.gravity = Gravity.BOTTOM;
                contentLayout.addView(buttonBar, buttonBarLayoutParams);
            }
            
            // Keeps the dialog from shrinking below the shared minimum width even with short
            // content.
            contentLayout.setMinimumWidth(AppUtils.getDimensionPixels(context, SharedResources.Dimens.minDialogWidth));

            return contentLayout;
        }

        private RelativeLayout buildButtonBar() {
            // Any text resource or listener makes the bar inflate. A button, though, is only set
            // up when its own text resource is set, so a listener alone does not configure one.
            boolean showButtons = positiveButtonTextRes != -1 || positiveListener != null ||
                    neutralButtonTextRes != -1 || neutralListener != null ||
                    negativeButtonTextRes != -1 || negativeListener != null;

            RelativeLayout buttonBar = null;

            if(showButtons) {
                final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; the LayoutParams added in buildContentLayout set its
                // size.
                buttonBar = (RelativeLayout) layoutInflater.inflate(SharedResources.Layout.dialog_button_bar, null);

                if(positiveButtonTextRes > -1) {
                    final Button positiveButton = (Button) buttonBar.findViewById(SharedResources.Ids.button_positive);
                    // The default text color comes from the client configuration; a set
                    // positiveTextColorRes overrides it just below.
                    positiveButton.setTextColor(SessionManager.getInstance().getClientConfig().getPrimaryButton(context));
                    // Replacing the layout id with the DialogInterface constant is what lets
                    // ButtonDialog.onClick tell the buttons apart.
                    positiveButton.setId(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setText(context.getString(positiveButtonTextRes));

                    if(positiveTextColorRes > -1) {
                        positiveButton.setTextColor(ContextCompat.getColor(context, positiveTextColorRes));
                    }

                    positiveButton.setVisibility(View.VISIBLE);
                    // dialog must already be assigned, which create guarantees.
                    positiveButton.setOnClickListener(dialog);

                    if(twoLineButtons) {
                        makeTwoLines(positiveButton);
                    }
                }

                if(neutralButtonTextRes > -1) {
                    final Button neutralButton = (Button) buttonBar.findViewById(SharedResources.Ids.button_neutral);
                    neutralButton.setTextColor(SessionManager.getInstance().getClientConfig().getPrimaryButton(context));
                    neutralButton.setId(DialogInterface.BUTTON_NEUTRAL);
                    neutralButton.setText(context.getString(neutralButtonTextRes));
                    neutralButton.setVisibility(View.VISIBLE);
                    neutralButton.setOnClickListener(dialog);

                    if(twoLineButtons) {
                        makeTwoLines(neutralButton);
                    }
                }

                if(negativeButtonTextRes > -1) {
                    final Button negativeButton = (Button) buttonBar.findViewById(SharedResources.Ids.button_negative);
                    
                    negativeButton.setTextColor(SessionManager.getInstance().getClientConfig().getPrimaryButton(context));
                    negativeButton.setId(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setText(context.getString(negativeButtonTextRes));
                    negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setOnClickListener(dialog);

                    if(twoLineButtons) {
                        makeTwoLines(negativeButton);
                    }
                }
            }

            return buttonBar;
        }

        /**
         * Sets two lines as both the count and the maximum, with single-line mode off so the text
         * can wrap.
         */
        private void makeTwoLines(Button negativeButton) {
            negativeButton.setLines(2);
            negativeButton.setMaxLines(2);
            negativeButton.setSingleLine(false);
        }

    }
}
