package org.belrito.iris.push;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Registers a new push token off the calling thread: keeps it as the call push token (KEY_GCM_TOKEN, which
 * CallCallbacksImpl.getCallPushToken reads), registers it with the messaging gateway once its version (and
 * features) are checked, and refreshes the
 * call / voicemail push registration with BroadWorks.
 */
public class PushRegistrationThread extends Thread {

    private final String token;

    public PushRegistrationThread(String token) {
        super("PushRegistration");
        this.token = token;
    }

    @Override
    public void run() {
        PreferenceUtil.setUserString("KEY_GCM_TOKEN", token);
        HttpManager.getInstance().checkVersion(token, null);
        CallController.getInstance().refreshPushToken();
    }
}
