package org.belrito.iris.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** C5 My Room. */
public class RoomsTest extends JobTest {

    /** C5 alice's operator gives her a My Room: at sign-in the app creates its room at the gateway and publishes it in her vCard. */
    @Test
    public void myRoomIsCreatedAndPublished() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        assertTrue(room, room.startsWith("room-"));
    }
}
