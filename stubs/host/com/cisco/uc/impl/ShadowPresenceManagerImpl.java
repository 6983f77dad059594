package com.cisco.uc.impl;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native presence manager of the Webex/Spark engine (libuc_wrapper and the presence service, not
 * to be had): presence records in SparkEngine, watchers told of each change (and of what is known when they start)
 * through the PresenceNotificationImpl they hand in, and the user's own status set with an optional duration.
 */
@DoNotInstrument
@Implements(PresenceManagerImpl.class)
public class ShadowPresenceManagerImpl {
    SparkEngine engine;

    @Implementation
    protected Presence getCachedPresence(String userId) {
        ContactImpl contact = engine.contactById(userId);
        ShadowPresenceImpl p = contact == null ? null : engine.presence(contact.getContactId());
        return p == null ? null : p.presence;
    }

    @Implementation
    protected String startWatchingInternal(String[] userIds,
            @ClassName("com.cisco.uc.impl.PresenceManagerImpl$PresenceNotificationImpl") Object notification) {
        String id = engine.newId("watch");
        engine.watchers.put(id, new Object[] {userIds, notification});
        for (String userId : userIds) {
            ContactImpl contact = engine.contactById(userId);
            ShadowPresenceImpl p = contact == null ? null : engine.presence(contact.getContactId());
            if (p != null) {
                engine.notifyWatcher(notification, p);
            }
        }
        return id;
    }

    @Implementation protected boolean stopWatching(String subscriptionId) { return engine.watchers.remove(subscriptionId) != null; }
    @Implementation protected void stopWatchingAll() { engine.watchers.clear(); }

    /** The user's status until timeMs, or for {@code seconds}; with neither it is lifted (back to active). */
    @Implementation
    protected boolean setPresenceInternal(int status, int seconds, long timeMs,
            @ClassName("com.cisco.uc.impl.PresenceManagerImpl$SetPresenceCallbackImpl") final Object callback) {
        final boolean ok = engine.self != null;
        if (ok) {
            long expires = timeMs > 0 ? timeMs : seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
            engine.updatePresence(engine.self.getContactId(), expires > 0 ? status : PresenceManager.PresenceStateActive, expires);
        }
        SparkEngine.post(() -> SparkEngine.call(callback, "onCompleted", ok));
        return ok;
    }
}
