package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;

/**
 * I1 a push reaches the app through GCMListenerService; I2 the push token is registered at the UMS gateway, I3 with
 * BroadWorks for call pushes.
 */
public class PushTest extends JobTest {

    /** I2 signing in registers the device's push token; a new token from FCM is registered in its place. */
    @Test
    public void pushTokenIsRegisteredOnSignInAndWhenItChanges() throws Exception {
        signIn();
        assertNotNull(until(() -> servers.pushToken("alice@test")));
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"));
        assertEquals("token-2", until(() -> "token-2".equals(servers.pushToken("alice@test")) ? "token-2" : null));
    }

    /** I3 signing in registers the same push token with BroadWorks for call and voicemail pushes. */
    @Test
    public void callPushIsRegisteredWithBroadWorksOnSignIn() throws Exception {
        signIn();
        String token = until(() -> servers.callPushToken("alice@test"));
        assertNotNull(token);
        assertEquals(servers.pushToken("alice@test"), token);
    }

    /** I1 a new-message push shows the message's notification, with the sender and the text. */
    @Test
    public void newMessagePushShowsTheMessage() throws Exception {
        signIn();
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewText").putExtra("sender", "bob@test")
                .putExtra("display-name", "Bob Brown").putExtra("body", "Lunch at noon?").putExtra("msgId", "push-1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = until(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null
                : shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("Bob Brown", shadowOf(shown).getContentTitle().toString());
        assertEquals("Lunch at noon?", shadowOf(shown).getContentText().toString());
    }

    /** I1 a self-presence push (alice went busy on another device): her open profile fetches her presence and shows Busy. */
    @Test
    public void selfPresencePushShowsTheNewStatus() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.my_profile));
        waitFor(home, "Alice Adams");
        servers.presence("alice@test", "show", "dnd");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "SelfPresence"));
        assertNotNull(until(() -> withText("Busy")));
    }



}
