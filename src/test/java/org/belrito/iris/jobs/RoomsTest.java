package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;

/** C4 chat rooms, C5 My Room. */
public class RoomsTest extends JobTest {

    /** C5 alice's operator gives her a My Room: at sign-in the app creates its room at the gateway and publishes it in her vCard. */
    @Test
    public void myRoomIsCreatedAndPublished() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        assertTrue(room, room.startsWith("room-"));
    }

    /** C4 alice leaves her room from My profile: the gateway no longer counts her among its participants. */
    @Test
    public void aliceLeavesHerRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        drawer(home, home.getString(R.string.my_profile));
        tap(home.getString(R.string.menu_leave_room));
        waitFor(() -> !bob("GET", "/gateway/room/participants/" + room + "/user/bob", null).toString().contains("alice@test"));
    }

    /** C4 bob invites alice to his room: the gateway's push brings the invitation, she accepts and joins the room. */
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

    /** C5 from the drawer's More alice copies her room's guest link and e-mails the invitation to it. */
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
}
