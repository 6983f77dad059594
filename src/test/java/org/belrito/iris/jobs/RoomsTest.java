package org.belrito.iris.jobs;

import static org.junit.Assert.assertTrue;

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
}
