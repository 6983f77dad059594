/*
 * Handles only the boot-completed broadcast and starts the notification service in the signed-out
 * or signed-in state. The signed-out state is chosen only when the app reports it is not ready and
 * either the stored "uName" value or the stored password is empty.
 */
package org.belrito.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrito.android.log.Logger2;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Receives the boot completed broadcast to start the notification service.
 */
public class CommonReceiver extends BroadcastReceiver {

  /** The TAG. */
  public static final String TAG = CommonReceiver.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Logger2.logDebug(TAG, "OnReceiveCalled");
    // An intent with a null or empty action is ignored, so nothing below calls equalsIgnoreCase on
    // a null action.
    if (!TextUtils.isEmpty(intent.getAction())) {
      if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
        Logger2.logDebug(TAG, "BootCompletedCalled");
        String authToken = PreferenceUtil
            .getGlobalString("uName", null);
        String password = PreferenceUtil.getPassword();
        // Both conditions must hold for sign-out: the app is not ready and a credential is
        // missing. If the app is ready, or both values are present, the sign-in action is sent.
        if (!((IrisApp) context.getApplicationContext()).getReady()
            && (TextUtils.isEmpty(authToken)
                || TextUtils.isEmpty(password))) {
          // Turns the call-control notification preference off before asking the service to sign
          // out.
          PreferenceUtil
              .setUserBoolean("call_control_notification", false);
          AppUtils.startNotificationService(context,
              "notification_signout");
        } else {
          AppUtils.startNotificationService(context,
              "notification_signin");
        }
      }
    }
  }
}
