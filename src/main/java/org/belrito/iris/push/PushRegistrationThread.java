package org.belrito.iris.push;

import org.belrito.iris.http.HttpManager;

/** Registers a new push token with the messaging gateway, off the calling thread. */
public class PushRegistrationThread extends Thread {

    private final String token;

    public PushRegistrationThread(String token) {
        super("PushRegistration");
        this.token = token;
    }

    @Override
    public void run() {
        HttpManager.getInstance().registerPush(token);
    }
}
