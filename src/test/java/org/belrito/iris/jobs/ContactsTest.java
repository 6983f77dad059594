package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.cisco.uc.impl.SparkEngine;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.host.PhoneContacts;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The directory search, a directory contact's profile, a phone contact's profile, favorites, groups, others' avatars, enterprise callers named. */
public class ContactsTest extends JobTest {

    /** Directory from the drawer, "bob" typed in the toolbar's search: XSI's enterprise directory finds Bob. */
    @Test
    public void searchingBobShowsBobBrown() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        assertTrue(waitFor(home, "Bob Brown"));
    }

    /** Bob's row in the directory search opens his profile with his details; his work phone's row calls him. */
    @Test
    public void bobsProfileCallsHisWorkPhone() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        RecyclerView profile = profile();
        waitFor(() -> row(profile, "bob@test") != null);
        tap(profile, "555-0101");
        // no way to place a call is up for alice here: the dial manager says so
        assertTrue(waitFor(home, home.getString(R.string.cannot_call)));
    }

    /** The chat shortcut on Bob's profile opens alice's conversation with him: what she writes there reaches bob. */
    @Test
    public void bobsProfileOpensAChatWithHim() throws Exception {
        searchDirectory("bob");
        tap("Bob Brown");
        until(() -> find(R.id.shortcut_chat_layout)).performClick();
        helloReachesBob();
    }

    /** The icon of the e-mail row on Bob's profile starts a mail to him; his IM row's icon opens alice's message to him. */
    @Test
    public void bobsProfileIconsMailAndMessageHim() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        RecyclerView profile = profile();
        until(() -> row(profile, home.getString(R.string.profile_email))).findViewById(R.id.profile_email).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bob@test", mail.getDataString());
        row(profile, home.getString(R.string.profile_im)).findViewById(R.id.profile_im).performClick();
        helloReachesBob();
    }

    /** In the chat open with Bob, alice sends "Hello Bob": it reaches bob's gateway from her. */
    private void helloReachesBob() throws Exception {
        ((android.widget.EditText) until(() -> find(R.id.messageComposeEdtText))).setText("Hello Bob");
        find(R.id.sendMessage).performClick();
        assertEquals("alice@test", until(() -> bobsMessage("Hello Bob")).getAsJsonObject().get("from").getAsString());
    }

    /** With the operator's personal contacts on, the Groups row of Bob's profile adds him to alice's group. */
    @Test
    public void bobJoinsAGroupFromHisProfile() throws Exception {
        servers.users.get("alice@test").personalContacts = true;
        joinsTeamFromProfile("bob", "Bob Brown");
    }

    /** Bob's vCard names his room: "Join room" on his profile opens the room's chat, and alice is in the room at the gateway. */
    @Test
    public void aliceJoinsBobsRoomFromHisProfile() throws Exception {
        joinBobsRoom();
        String room = servers.vCard("bob@test", "chat");
        waitFor(() -> bob("GET", "/gateway/room/participants/" + room + "/user/bob", null).toString().contains("alice@test"));
    }

    /** In bob's room (joined from his profile) alice views the participants: bob's row offers View profile, which opens his profile. */
    @Test
    public void bobsProfileFromHisRoomsParticipants() throws Exception {
        HomeScreenActivity home = joinBobsRoom();
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_view_participants) != null && toolbar.getMenu().findItem(R.id.action_view_participants).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_view_participants, 0);
        // the chat inside the content's container holds the participants' dialog
        androidx.fragment.app.Fragment chat = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments().get(0);
        androidx.fragment.app.Fragment participants = until(() -> chat.getChildFragmentManager().findFragmentByTag(org.belrito.iris.fragments.ParticipantsDialogFragment.TAG));
        tap(((SuperRecyclerView) participants.getView().findViewById(R.id.recycler_view)).getRecyclerView(), "Bob Brown");
        tap("View profile");
        RecyclerView profile = profile();
        waitFor(() -> row(profile, "bob@test") != null);
    }

    /** bob's vCard names his room; alice, with her own My Room, taps "Join room" on his profile from the directory: the room's chat opens. */
    private HomeScreenActivity joinBobsRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        String room = bob("POST", "/gateway/room/create", "{\"persistent\":true}").get("roomJid").getAsString();
        String card = java.util.Base64.getEncoder().encodeToString(("{\"chat\":\"" + room + "\"}").getBytes("UTF-8"));
        bob("PUT", "/gateway/v2/userinfo/vcard/bob@test/", "{\"vcard\":\"" + card + "\"}");
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        tap(home.getString(R.string.join_room));
        return home;
    }

    /** The star on Bob's row in the directory search makes him a favorite: Favorites from the drawer lists him. */
    @Test
    public void bobStarredInTheDirectoryIsAFavorite() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        android.view.View row = until(() -> withText("Bob Brown"));
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.contact_favorite).performClick();
        drawer(home, home.getString(R.string.menu_favorites));
        assertTrue(waitFor(home, "Bob Brown"));
    }

    /** Groups from the drawer, "+" and a name: the group is listed; opened, Bob is added to it. */
    @Test
    public void bobJoinsANewGroup() throws Exception {
        HomeScreenActivity home = teamWithBob();
        assertTrue(waitFor(home, "Bob Brown"));
    }

    /** In Team's members: Bob's row's delete removes him, the edit action renames the group to "Crew"; in Groups, its row's delete removes it. */
    @Test
    public void teamIsRenamedEmptiedAndDeleted() throws Exception {
        HomeScreenActivity home = teamWithBob();
        RecyclerView members = ((SuperRecyclerView) until(() -> find(R.id.group_members_list))).getRecyclerView();
        waitFor(() -> row(members, "Bob Brown") != null);
        row(members, "Bob Brown").findViewById(R.id.swipeDelete).performClick();
        waitFor(() -> row(members, "Bob Brown") == null);
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_edit_group, 0);
        ((android.widget.EditText) until(() -> find(R.id.group_name))).setText("Crew");
        find(R.id.done).performClick();
        assertTrue(waitFor(home, "Crew"));
        drawer(home, home.getString(R.string.groups));
        RecyclerView groups = ((SuperRecyclerView) until(() -> find(R.id.groups_list))).getRecyclerView();
        waitFor(() -> row(groups, "Crew") != null);
        row(groups, "Crew").findViewById(R.id.swipeDelete).performClick();
        waitFor(() -> row(groups, "Crew") == null);
    }

    /** Carol, a contact on the phone, found in the directory search: her profile shows her work number from the phone's contacts. */
    @Test
    public void carolsPhoneProfileShowsHerWorkNumber() throws Exception {
        PhoneContacts phone = PhoneContacts.install();
        phone.add(7, "Carol Phone", "555-0177", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        phone.add(7, "Carol Phone", "555-0199", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        searchDirectory("carol");
        tap("Carol Phone");
        RecyclerView profile = profile();
        waitFor(() -> row(profile, "555-0199") != null);
    }

    /** The Groups row of Carol's phone profile adds her to alice's group. */
    @Test
    public void carolJoinsAGroupFromHerPhoneProfile() throws Exception {
        PhoneContacts.install().add(7, "Carol Phone", "555-0199", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        joinsTeamFromProfile("carol", "Carol Phone");
    }

    /** Bob's picture at Webex: in his space with alice, the row of his message shows it as his avatar. */
    @Test
    public void bobsWebexMessageShowsHisAvatar() throws Exception {
        signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, picture);
        SparkEngine.last().setContactAvatar("bob@test", picture.toByteArray());
        SparkEngine.last().receiveMessage("bob@test", "Webex lunch?");
        tap("Webex lunch?");
        RecyclerView messages = until(() -> (RecyclerView) find(R.id.chat_listView));
        ImageView photo = until(() -> row(messages, "Webex lunch?")).findViewById(R.id.chatProfile);
        // Robolectric's canvas (legacy graphics) draws no pixels but records what it draws: the avatar is drawn from bob's picture
        String bobs = shadowOf(BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size())).getDescription();
        until(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription().contains(bobs) ? true : null);
    }

    /** Bob calls alice's number through the enterprise: as her phone rings, a toast names him from XSI's call. */
    @Test
    public void bobsCallToAlicesPhoneIsNamed() throws Exception {
        signIn();
        // the brand's "identify enterprise calls" option, which no screen sets
        PreferenceUtil.setUserBoolean("IDENTIFY_ENTERPRISECALLS", true);
        bobCalls("5550100");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        try {
            until(() -> ShadowToast.showedCustomToast("Bob Brown", R.id.alerttext) ? true : null);
        } finally {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        }
    }

    /** Bob, a personal contact of alice's (her contact storage at the gateway): "Edit" on his profile, his personal phone typed and saved: the profile shows it, the contact storage holds it. */
    @Test
    public void bobsPersonalPhoneIsEditedFromHisProfile() throws Exception {
        servers.users.get("alice@test").personalContacts = true;
        servers.contactStorage("alice@test", "<contact_storage><contacts><contact id=\"bob@test\" timestamp=\"1\"><display_name>Bob Brown</display_name>"
                + "<communication type=\"home_phone\">555-0111</communication></contact></contacts></contact_storage>");
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        // the profile's toolbar button, shown as "Edit" for a personal contact
        until(() -> find(R.id.toolbar_cancel) != null && ((android.widget.TextView) find(R.id.toolbar_cancel)).getText().toString().equals(home.getString(R.string.edit)) ? find(R.id.toolbar_cancel) : null).performClick();
        android.view.View phone = (android.view.View) until(() -> withText(home.getString(R.string.profile_personal_phone))).getParent();
        ((android.widget.EditText) phone.findViewById(R.id.edittext_id)).setText("555-0122");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        RecyclerView profile = profile();
        waitFor(() -> row(profile, "555-0122") != null);
        waitFor(() -> servers.contactStorage("alice@test").contains("<communication type=\"home_phone\">555-0122</communication>"));
    }

    /** The open profile's list. */
    private static RecyclerView profile() throws InterruptedException {
        return ((SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
    }

    /** Alice's group "Team" kept at the gateway, the directory's match for the search opened: its profile's Groups row picks Team, and the row then names it. */
    private void joinsTeamFromProfile(String search, String name) throws Exception {
        servers.contactStorage("alice@test", "<contact_storage><groups><group id=\"team-1\" name=\"Team\"/></groups></contact_storage>");
        HomeScreenActivity home = searchDirectory(search);
        tap(name);
        RecyclerView profile = profile();
        tap(profile, home.getString(R.string.groups));
        tap((RecyclerView) until(() -> find(R.id.groupList)), "Team");
        find(R.id.done).performClick();
        waitFor(() -> row(profile, "Team") != null);
    }
}
