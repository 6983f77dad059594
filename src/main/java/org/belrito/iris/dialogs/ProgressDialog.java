package org.belrito.iris.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.voicemanagercloud.app.android.R;

/** A spinner with a message (R.id.progressMessage) shown while a call is being set up or a change is saved. */
public class ProgressDialog extends Dialog {

    private final ProgressBar progressBar;
    private final TextView messageView;

    public ProgressDialog(Context context) {
        super(context);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.left_right_margin);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        messageView = new TextView(context);
        messageView.setId(R.id.progressMessage);
        messageView.setPadding(pad, 0, 0, 0);
        content.addView(progressBar);
        content.addView(messageView);
        setContentView(content);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }
}
