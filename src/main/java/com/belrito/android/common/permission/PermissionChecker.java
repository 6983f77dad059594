/*
 * Static checks of runtime permissions against the context held by the CallController singleton;
 * they only read the grant state and never request a permission. Each method returns true only
 * when every permission it names is granted.
 */
package com.belrito.android.common.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

public class PermissionChecker {

    /**
     * Checks the microphone only, which is enough for audio calls.
     */
    public static boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasVideoCallPermission() {
        // Video calls need both camera and microphone, so either one missing yields false.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhonePermission() {
        // Requires both the permission to place calls and the permission to read phone state.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission() {
        // Contacts access here also needs GET_ACCOUNTS, alongside READ_CONTACTS.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                        Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }
}
