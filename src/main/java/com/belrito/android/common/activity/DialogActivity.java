package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.connection.Call911Manager;
import com.voicemanagercloud.app.android.R;

/**
 * Shows an alert over the current screen ("ACTION_SHOW_ALERT_DIALOG") and closes with it. Types
 * ("EXTRA_DIALOG_TYPE"): EMERGENCY_DIALOG, the emergency number can't be called from here; WIFI_DIALOG, back from
 * an emergency call handed to the phone's dialer while VoIP is connected: offers to call the number over Wi-Fi.
 */
public class DialogActivity extends AppCompatActivity {

    private static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if ("WIFI_DIALOG".equals(type)) {
            final String number = Call911Manager.getLastEmergencyNumber();
            Call911Manager.setLastEmergencyNumber(null);
            builder.setMessage(R.string.emergency_call_wifi_warning);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> new CallHelper(this).makeVoIPCallBypassEmergencyCheck(number));
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setMessage(R.string.voip_unavailable_emergency_number);
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.setOnDismissListener(dialog -> finish());
        builder.show();
    }
}
