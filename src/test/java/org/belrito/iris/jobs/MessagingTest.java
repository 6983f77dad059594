package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.voicemanagercloud.app.android.R;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.service.NotificationReplyService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** C1-C3 messaging through the UMS stand-in: the conversation list, a chat, a reply from a notification. */
public class MessagingTest extends JobTest {

    /** C1 + C2 bob's message shows in alice's conversation list; she opens it and answers; bob's gateway has the answer. */
    @Test
    public void bobsMessageShowsAndAliceAnswers() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-1\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Lunch at noon?\"}}");
        HomeScreenActivity home = signIn();
        // Messages is the landing page (no landing_page set): the home screen opens on the conversation list
        assertNotNull(until(() -> home.getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG)));
        tap("Lunch at noon?");
        EditText input = until(() -> (EditText) find(R.id.messageComposeEdtText));
        input.setText("Yes, see you");
        View send = find(R.id.sendMessage);
        assertTrue(send.isEnabled());
        send.performClick();
        JsonElement answer = until(() -> bobsMessage("Yes, see you"));
        assertEquals("alice@test", answer.getAsJsonObject().get("from").getAsString());
        assertNotNull(until(() -> withText("Yes, see you")));
    }

    /** C3 alice answers bob's message from the reply action of its notification; bob's gateway has the answer. */
    @Test
    public void replyFromTheNotification() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-2\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Coffee?\"}}");
        signIn();
        Robolectric.buildService(GCMListenerService.class, new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewText")
                .putExtra("sender", "bob@test").putExtra("display-name", "Bob Brown").putExtra("body", "Coffee?").putExtra("msgId", "bob-2")).create().startCommand(0, 1);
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

    // --- bob's client and the screens ---

    /** Taps the item (list row, button) that shows this text. */
    private static void tap(String text) throws InterruptedException {
        View view = until(() -> withText(text));
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // the next screen sets itself up a moment later (posted with a delay)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private JsonObject bob(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servers.ums() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob@test:bob-pass".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The message with this body that bob's gateway change log holds, or null. */
    private JsonElement bobsMessage(String body) {
        try {
            for (JsonElement m : bob("GET", "/gateway/v2/msg/changelog/bob-phone/0", null).getAsJsonArray("messages")) {
                if (body.equals(m.getAsJsonObject().get("body").getAsString())) {
                    return m;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock going with the wall's, until the value is there (the app works on background threads meanwhile). */
    private static <T> T until(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T found = value.get();
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("not shown in time");
    }

    /** The shown view with this id in the app's windows (the home screen and the dialogs over it), or null. */
    private static View find(int id) {
        for (View root : roots()) {
            View found = root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view whose text holds the text, in the app's windows, or null. */
    private static TextView withText(String text) {
        for (View root : roots()) {
            TextView found = withText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static java.util.List<View> roots() {
        java.util.List<View> roots = new java.util.ArrayList<>();
        for (String name : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) {
            roots.add(0, android.view.WindowManagerGlobal.getInstance().getRootView(name));
        }
        return roots;
    }
}
