package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.connection.Call911Manager;
import com.voicemanagercloud.app.android.R;

/**
 * Shows an alert over the current screen ("ACTION_SHOW_ALERT_DIALOG") and closes with it. Types
 * ("EXTRA_DIALOG_TYPE"): EMERGENCY_DIALOG, the emergency number can't be called from here; WIFI_DIALOG, after an
 * emergency call was handed to the phone while VoIP is connected.
 */
public class DialogActivity extends AppCompatActivity {

    private static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if ("WIFI_DIALOG".equals(type)) {
            builder.setMessage(R.string.emergency_call_wifi_warning);
            Call911Manager.setLastEmergencyNumber(null);
        } else {
            builder.setMessage(R.string.voip_unavailable_emergency_number);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(dialog -> finish());
        builder.show();
    }
}
