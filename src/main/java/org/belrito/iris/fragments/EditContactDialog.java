package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.voicemanagercloud.app.android.R;

/**
 * Edits the display name and personal phone number of a personal contact (arguments "displayName" and
 * "personalPhoneNumber"); the caller reads the values in its dismiss listener unless the dialog was cancelled.
 */
public class EditContactDialog extends DialogFragment {
    public static final String TAG = "EditContactDialog";

    private DialogInterface.OnDismissListener dismissListener;
    private boolean cancelled = true;
    private String displayName;
    private String personalPhoneNumber;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPersonalPhoneNumber() {
        return personalPhoneNumber;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        displayName = args != null ? args.getString("displayName") : null;
        personalPhoneNumber = args != null ? args.getString("personalPhoneNumber", "") : "";

        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText nameField = addField(form, R.string.profile_display_name, displayName, InputType.TYPE_CLASS_TEXT);
        final EditText phoneField = addField(form, R.string.profile_personal_phone, personalPhoneNumber, InputType.TYPE_CLASS_PHONE);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.edit)
                .setView(form)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    displayName = nameField.getText().toString().trim();
                    personalPhoneNumber = phoneField.getText().toString().trim();
                    cancelled = false;
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static EditText addField(LinearLayout form, int label, String value, int inputType) {
        View row = LayoutInflater.from(form.getContext()).inflate(R.layout.label_with_edittext, form, false);
        ((TextView) row.findViewById(R.id.title)).setText(label);
        EditText field = row.findViewById(R.id.edittext_id);
        field.setSaveEnabled(false);
        field.setInputType(inputType);
        field.setText(value);
        form.addView(row);
        return field;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
