package com.belrito.call911;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native emergency-location engine behind Call911 (libCall911): a verification answers through
 * the listeners on a worker thread, as the engine does: waiting for status, the redirect URL (the configured
 * session request URL), then verified; with no session request URL configured it fails with code 0.
 */
@DoNotInstrument
@Implements(Call911.class)
public class ShadowCall911 {
    private Call911Configuration config;
    private final List<ICall911EventsListener> listeners = new CopyOnWriteArrayList<>();

    @Implementation protected boolean initInstance(Call911Configuration cnf) { config = cnf; return true; }
    @Implementation protected void addEventsListener(ICall911EventsListener l) { listeners.add(l); }
    @Implementation protected void removeEventsListener(ICall911EventsListener l) { listeners.remove(l); }
    @Implementation protected void release() { listeners.clear(); }

    @Implementation
    protected boolean startVerifyLocation() {
        final String url = config.getSessionRequestURL();
        new Thread(() -> {
            for (ICall911EventsListener l : listeners) {
                if (url == null || url.isEmpty()) {
                    l.onVerificationFailed(0);
                    continue;
                }
                l.onWaitingForStatus();
                l.onRedirectUrl(url);
                l.onVerificationSuccessful();
            }
        }, "Call911").start();
        return true;
    }
}
