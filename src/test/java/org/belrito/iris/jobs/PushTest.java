package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.cisco.uc.impl.SparkEngine;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A push reaches the app through GCMListenerService; the push token is registered at the UMS gateway, with
 * BroadWorks for call pushes.
 */
public class PushTest extends JobTest {

    /** Signing in registers the device's push token; a new token from FCM is registered in its place. */
    @Test
    public void pushTokenIsRegisteredOnSignInAndWhenItChanges() throws Exception {
        signIn();
        assertNotNull(until(() -> servers.pushToken("alice@test")));
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"));
        assertEquals("token-2", until(() -> "token-2".equals(servers.pushToken("alice@test")) ? "token-2" : null));
    }

    /** Signing in registers the same push token with BroadWorks for call and voicemail pushes; a new token
     * replaces it; signing out deletes the registration. */
    @Test
    public void callPushIsRegisteredWithBroadWorksOnSignIn() throws Exception {
        HomeScreenActivity home = signIn();
        String token = until(() -> servers.callPushToken("alice@test"));
        assertNotNull(token);
        assertEquals(servers.pushToken("alice@test"), token);
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-3"));
        waitFor(() -> "token-3".equals(servers.callPushToken("alice@test")));
        drawer(home, home.getString(R.string.sign_out));
        tap(home.getString(R.string.call_ok));
        waitFor(() -> servers.callPushRegistration("alice@test") == null);
    }

    /** A new-message push shows the message's notification, with the sender and the text. */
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

    /** A self-presence push (alice went busy on another device): her open profile fetches her presence and shows Busy. */
    @Test
    public void selfPresencePushShowsTheNewStatus() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.my_profile));
        waitFor(home, "Alice Adams");
        servers.presence("alice@test", "show", "dnd");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "SelfPresence"));
        assertNotNull(until(() -> withText("Busy")));
    }

    /** A read push (alice read bob's message on her other device): the message's notification goes. */
    @Test
    public void readPushTakesTheMessagesNotificationAway() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-5\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Coffee?\"}}");
        signIn();
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewText").putExtra("sender", "bob@test")
                .putExtra("display-name", "Bob Brown").putExtra("body", "Coffee?").putExtra("msgId", "bob-5"));
        until(() -> notification(Notification.EXTRA_TITLE, "Bob Brown"));
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "MsgRead").putExtra("msgId", "bob-5").putExtra("badge", "0"));
        waitFor(() -> notification(Notification.EXTRA_TITLE, "Bob Brown") == null);
    }

    /** A Webex push (bob's comment activity): the Webex engine takes the message and alice's conversation list shows it. */
    @Test
    public void webexPushShowsBobsMessage() throws Exception {
        signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("d",
                "{\"object\":{\"objectType\":\"comment\",\"displayName\":\"Webex lunch?\"},\"actor\":{\"emailAddress\":\"bob@test\"}}"));
        assertNotNull(until(() -> withText("Webex lunch?")));
    }

    /** A contact-store push (alice made the group "Team" on her other device): her Groups list shows it. */
    @Test
    public void contactStorePushShowsTheNewGroup() throws Exception {
        HomeScreenActivity home = signIn();
        servers.contactStorage("alice@test", "<contact_storage><groups><group id=\"team-1\" name=\"Team\"/></groups></contact_storage>");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "ContactStore"));
        drawer(home, home.getString(R.string.groups));
        tap(((SuperRecyclerView) until(() -> find(R.id.groups_list))).getRecyclerView(), "Team");
    }

    /** A room push (bob asks to join alice's My Room): the access request shows as a notice. */
    @Test
    public void roomPushShowsBobsAccessRequest() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        bob("POST", "/gateway/room/authorization/" + room + "/user/bob-phone", "{}");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "MUC_JOIN_REQUEST").putExtra("sender", room)
                .putExtra("display-name", "Bob Brown"));
        assertNotNull(until(() -> notification(Notification.EXTRA_TEXT, app.getString(R.string.guest_pending_request))));
    }

    /** A voicemail (MWI) push from BroadWorks: the new-voicemail notice shows the count. */
    @Test
    public void voicemailPushShowsTheVoicemailNotice() throws Exception {
        servers.users.get("alice@test").voip = true;
        signIn();
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "MWI").putExtra("newVM", "2")
                .putExtra("registrationId", until(() -> servers.callPushRegistration("alice@test"))));
        // the notice shows the pushed count (bob's voicemail made it 1 at sign-in)
        Notification notice = until(() -> notification(Notification.EXTRA_TEXT, "2 new voicemails"));
        assertEquals(app.getString(R.string.new_voicemail), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** A call push after the app's process ended: the push starts the app and its SIP, and bob's call shows. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void callPushStartsSipAfterTheAppEnded() throws Exception {
        if (!restarted()) {
            servers.users.get("alice@test").voip = true;
            signIn();
            until(() -> servers.callPushRegistration("alice@test"));
            restart();
        }
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewCall").putExtra("sender", "Bob Brown")
                .putExtra("callingNumber", "5550101").putExtra("registrationId", servers.callPushRegistration("alice@test")));
        Notification ringing = until(() -> notification(Notification.EXTRA_TITLE, "Bob Brown"));
        assertNotNull(ringing.fullScreenIntent);
    }

    /** The notification shown whose title (Notification.EXTRA_TITLE) or text (EXTRA_TEXT) is the value, or null. */


}
