package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.junit.Test;

/** Chat rooms, My Room. */
public class RoomsTest extends JobTest {

    /** Alice's operator gives her a My Room: at sign-in the app creates its room at the gateway and publishes it in her vCard. */
    @Test
    public void myRoomIsCreatedAndPublished() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        assertTrue(room, room.startsWith("room-"));
    }

    /** Alice leaves her room from My profile: the gateway no longer counts her among its participants. */
    @Test
    public void aliceLeavesHerRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        drawer(home, home.getString(R.string.my_profile));
        tap(home.getString(R.string.menu_leave_room));
        waitFor(() -> !bob("GET", "/gateway/room/participants/" + room + "/user/bob", null).toString().contains("alice@test"));
    }

    /** Bob invites alice to his room: the gateway's push brings the invitation, she accepts and joins the room. */
    @Test
    public void aliceAcceptsBobsInvitation() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        String room = servers.invite("bob@test", "alice@test");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "MucInvite").putExtra("sender", "bob@test"));
        assertTrue(waitFor(home, home.getString(R.string.pn_room_invite_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> bob("GET", "/gateway/room/participants/" + room + "/user/bob", null).toString().contains("alice@test"));
    }

    /** From the drawer's More alice copies her room's guest link and e-mails the invitation to it. */
    @Test
    public void aliceSharesHerRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        waitFor(() -> org.belrito.iris.call.MucManager.getInstance().loadRoomConfig() != null);
        home.findViewById(R.id.shortcut_more_layout).performClick();
        tap("Copy guest join link");
        String link = ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith(servers.xsi() + "/guest?join="));
        home.findViewById(R.id.shortcut_more_layout).performClick();
        tap("Email my room invitation");
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    /** Bob asks to join alice's moderated room: the gateway's push brings his request; its notice opens the requests, where alice accepts it and bob is in. */
    @Test
    public void aliceAcceptsBobsAccessRequest() throws Exception {
        HomeScreenActivity home = bobAsksToJoinAlicesRoom();
        String room = servers.vCard("alice@test", "chat");
        until(() -> notification(Notification.EXTRA_TEXT, home.getString(R.string.guest_pending_request))).contentIntent.send();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, until(() -> shadowOf((Application) app).getNextStartedActivity()));
        Fragment requests = until(() -> home.getSupportFragmentManager().findFragmentByTag(GuestRequestsFragment.TAG));
        RecyclerView list = ((SuperRecyclerView) until(requests::getView).findViewById(R.id.recycler_view)).getRecyclerView();
        until(() -> row(list, "Bob Brown")).findViewById(R.id.accept).performClick();
        waitFor(() -> bob("GET", "/gateway/room/participants/" + room + "/user/bob", null).toString().contains("bob@test"));
    }

    /** Bob joins alice's room: the gateway's push brings the event; her room, listed with it, opens on its chat, where the join shows as the room's info row. */
    @Test
    public void bobsJoinShowsInAlicesRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        bob("POST", "/gateway/room/join/" + room + "/user/bob-phone", "{}");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "MUC_PARTICIPANT_JOIN").putExtra("sender", room));
        tap(home.getString(R.string.user_joinroom_message_history, "Bob"));
        RecyclerView thread = (RecyclerView) until(() -> find(R.id.chat_listView));
        TextView info = until(() -> withText(thread, home.getString(R.string.user_joinroom_message, "Bob", "")));
        assertEquals(R.id.roomInfoView, info.getId());
    }

    /** A guest asks through alice's guest link to join her room: the push's notification names him and alice declines from it. */
    @Test
    public void aliceDeclinesAGuest() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        String guest = servers.guestAsks("alice@test", room, "Carol");
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "GcJoin").putExtra("sender", guest)
                .putExtra("displayName", "Carol").putExtra("mucroom", room));
        until(() -> notification(Notification.EXTRA_TEXT, home.getString(R.string.guest_request_join_message, "Carol"))).actions[1].actionIntent.send();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, until(() -> shadowOf((Application) app).getNextStartedActivity()));
        waitFor(() -> !servers.requests(room).contains(guest));
    }

    /** Alice's vCard names her room on the operator's Meet-Me bridge: the room button on My profile calls the bridge (VoIP). */
    @Test
    public void aliceCallsHerRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        servers.users.get("alice@test").meetMe = true;
        servers.users.get("alice@test").voip = true;
        servers.users.get("alice@test").bridge = "5550150;7788;1234";
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.my_profile));
        until(() -> find(R.id.callRoomId)).performClick();
        View timer = until(() -> find(R.id.timer));
        assertTrue(withText(timer.getRootView(), "5550150") != null);
    }

    /** Meeting settings: alice picks her Webex personal room for meetings, types its address and saves; her vCard names both. */
    @Test
    public void aliceMeetsInHerWebexRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.settings));
        tap(list(home), home.getString(R.string.meeting));
        tap(list(home), home.getString(R.string.webex_my_personal_room));
        ((EditText) until(() -> find(R.id.editText))).setText("https://webex.test/meet/alice");
        tap(home.getString(R.string.save));
        waitFor(() -> "webex".equals(servers.vCard("alice@test", "platformSelection")));
        assertEquals("https://webex.test/meet/alice", servers.vCard("alice@test", "webexMeetingsUrl"));
    }
}
