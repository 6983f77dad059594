package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.EditText;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.widget.IrisWidgetProvider;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSettings;

/** Messaging through the UMS stand-in: the conversation list, a chat, a reply from a notification; the unread badge. */
public class MessagingTest extends JobTest {

    /** Bob's message shows in alice's conversation list; she opens it and answers; bob's gateway has the answer. */
    @Test
    public void bobsMessageShowsAndAliceAnswers() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-1\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Lunch at noon?\"}}");
        HomeScreenActivity home = signIn();
        // Messages is the landing page (no landing_page set): the home screen opens on the conversation list
        assertNotNull(until(() -> home.getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG)));
        tap("Lunch at noon?");
        EditText input = until(() -> (EditText) find(R.id.messageComposeEdtText));
        // a chat with bob is no room: the thread offers no room to join
        assertNull(withText(home.getString(R.string.join_room)));
        input.setText("Yes, see you");
        View send = find(R.id.sendMessage);
        assertTrue(send.isEnabled());
        send.performClick();
        JsonElement answer = until(() -> bobsMessage("Yes, see you"));
        assertEquals("alice@test", answer.getAsJsonObject().get("from").getAsString());
        // her answer shows in the thread's list, as her own bubble ("You")
        RecyclerView thread = (RecyclerView) find(R.id.chat_listView);
        View bubble = thread.findContainingItemView(until(() -> withText(thread, "Yes, see you")));
        assertTrue(org.belrito.iris.host.Start.texts(bubble).contains(home.getString(R.string.you)));
    }

    /** Alice answers bob's message from the reply action of its notification; bob's gateway has the answer. */
    @Test
    public void replyFromTheNotification() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-2\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Coffee?\"}}");
        signIn();
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewText")
                .putExtra("sender", "bob@test").putExtra("display-name", "Bob Brown").putExtra("body", "Coffee?").putExtra("msgId", "bob-2"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action reply = until(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null
                : shadowOf(notifications).getAllNotifications().get(0).actions[0]);
        // the user types the answer in the notification: the system fills it in and starts the action's service
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "On my way");
        Intent filled = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), filled, typed);
        reply.actionIntent.send(app, 0, filled);
        Robolectric.buildService(NotificationReplyService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("bob@test", until(() -> bobsMessage("On my way")).getAsJsonObject().get("to").getAsString());
    }

    /** Bob's message unread: the app gives the launcher's badge (and widgets) the unread count; alice reads it and the count goes to 0. */
    @Test
    public void unreadBadgeCountsUntilRead() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-3\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Are you there?\"}}");
        HomeScreenActivity home = signIn();
        until(() -> unreadBadge() == 1 ? true : null);
        tap("Are you there?");
        until(() -> find(R.id.messageComposeEdtText));
        // alice has read it and goes back to the list
        home.onBackPressed();
        until(() -> unreadBadge() == 0 ? true : null);
    }

    /** Alice writes to her group "Team" from its screen (its message action): the gateway hands bob the group message. */
    @Test
    public void aliceWritesToHerGroup() throws Exception {
        HomeScreenActivity home = teamWithBob();
        // the group's screen lists its members once it has reloaded them
        assertTrue(waitFor(home, "Bob Brown"));
        ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().performIdentifierAction(R.id.action_mark, 0);
        EditText input = until(() -> (EditText) find(R.id.messageComposeEdtText));
        input.setText("Team meeting at 3");
        find(R.id.sendMessage).performClick();
        JsonObject sent = until(() -> bobsMessage("Team meeting at 3")).getAsJsonObject();
        assertEquals("alice@test", sent.get("from").getAsString());
        assertTrue(sent.get("type").getAsString().startsWith("group"));
    }

    /**
     * Alice allows the app over other apps; Settings turns chat heads on. bob's message while she is in another
     * app shows a chat head with the unread count; tapping it opens the app on bob's message.
     */
    @Test
    public void chatHeadShowsBobsMessageWhileAliceIsAway() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.settings));
        // alice goes to another app
        android.app.Instrumentation system = new android.app.Instrumentation();
        system.callActivityOnPause(home);
        system.callActivityOnStop(home);
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-4\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Call me\"}}");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewText").putExtra("badge", "1")
                .putExtra("sender", "bob@test").putExtra("display-name", "Bob Brown").putExtra("body", "Call me").putExtra("msgId", "bob-4"));
        Intent started = until(() -> {
            Intent next = shadowOf((android.app.Application) app).getNextStartedService();
            return next == null || IMHeadService.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        Robolectric.buildService(IMHeadService.class, started).create().startCommand(0, 1);
        // the head floats over the other app with the unread count
        TextView head = until(() -> {
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                View root = WindowManagerGlobal.getInstance().getRootView(name);
                if (root instanceof TextView && root.hasOnClickListeners()) {
                    return (TextView) root;
                }
            }
            return null;
        });
        assertEquals("1", head.getText().toString());
        head.performClick();
        Intent opened = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob@test", opened.getStringExtra("sender"));
    }

    /** Bob's broadcast to alice is one way: she answers him alone from its "Reply to" link; bob's gateway has the answer. */
    @Test
    public void aliceAnswersBobsBroadcastToHimAlone() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone", "{\"message\":{\"msgid\":\"bob-5\",\"type\":\"groupbroadcast\",\"thread_id\":\"broadcast-bob-5\","
                + "\"members\":[{\"jid\":\"bob@test\"},{\"jid\":\"alice@test\"}],\"body\":\"Fire drill at 2\"}}");
        HomeScreenActivity home = signIn();
        tap("Fire drill at 2");
        assertNotNull(until(() -> withText(home.getString(R.string.one_way))));
        assertNull(find(R.id.composeView));
        tap(home.getString(R.string.reply_to, ""));
        EditText input = until(() -> (EditText) find(R.id.messageComposeEdtText));
        input.setText("Noted");
        find(R.id.sendMessage).performClick();
        JsonObject sent = until(() -> bobsMessage("Noted")).getAsJsonObject();
        assertEquals("chat", sent.get("type").getAsString());
        assertEquals("bob@test", sent.get("to").getAsString());
    }

    /**
     * Bob's message stays on the device: after the app's process ended, the conversation list shows it from the
     * local store (the gateway gives only what is newer); alice reads it and bob's gateway has her read mark.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void bobsMessageStaysAfterARestartAndAliceReadsIt() throws Exception {
        if (!restarted()) {
            bob("POST", "/gateway/v2/msg/send/bob-phone",
                    "{\"message\":{\"msgid\":\"bob-6\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Still there?\"}}");
            signIn();
            until(() -> withText("Still there?"));
            restart();
        }
        HomeScreenActivity home = (HomeScreenActivity) launch();
        assertFalse(bobsMessage("Still there?").getAsJsonObject().get("read").getAsBoolean());
        tap("Still there?");
        until(() -> find(R.id.messageComposeEdtText));
        // alice has read it and goes back to the list
        home.onBackPressed();
        until(() -> bobsMessage("Still there?").getAsJsonObject().get("read").getAsBoolean() ? true : null);
    }

    // --- bob's client and the screens ---

    /** The unread count the app last gave the launcher's badge and widgets (its broadcast), or -1. */
    private int unreadBadge() {
        int count = -1;
        for (Intent sent : shadowOf((android.app.Application) app).getBroadcastIntents()) {
            if (IrisWidgetProvider.ACTION_UPDATE_UNREAD_COUNT.equals(sent.getAction())) {
                count = sent.getIntExtra("unreadcount", -1);
            }
        }
        return count;
    }
}
