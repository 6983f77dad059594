package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import android.widget.CompoundButton;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.belrito.android.common.chat2.ChatManager;
import com.cisco.uc.impl.SparkEngine;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.util.AppUtils;
import org.junit.Test;

/**
 * Webex sign-in (an access code whose provider has Webex messaging: the Webex activation portal, then the
 * BroadWorks sign-in with the portal's token and the Webex engine's sign-in); the token-expiry warning; Webex spaces; my avatar.
 */
public class WebexTest extends JobTest {

    @Test
    public void signingInOnTheWebexPortalSignsInToBroadWorksAndWebex() throws Exception {
        signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        assertTrue(AppUtils.isScfSessionActive());
        assertEquals("alice@test", ChatManager.getInstance().getCurrentUserEmail());
        until(() -> ChatManager.getInstance().getNetworkStatus() == 7 ? true : null);
    }

    /** The sign-in token (the portal's BroadWorks JWT) expires within a day: the home screen warns of it. */
    @Test
    public void warnsThatTheSignInTokenExpiresSoon() throws Exception {
        HomeScreenActivity home = signInWithWebex();
        assertTrue(waitFor(home, home.getString(R.string.error_password_expired_in_day)));
    }

    /**
     * Bob's Webex message, with a file, shows in alice's conversation list; she opens the space (the file's row
     * under his message), answers in it, then long-presses her answer and deletes it.
     */
    @Test
    public void aWebexSpaceShowsAndAliceAnswersInIt() throws Exception {
        HomeScreenActivity home = signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        SparkEngine.last().receiveFile("bob@test", "Webex lunch?", "menu.pdf", 3 * 1024);
        tap("Webex lunch?");
        EditText input = until(() -> (EditText) find(R.id.messageComposeEdtText));
        RecyclerView messages = (RecyclerView) find(R.id.chat_listView);
        View file = until(() -> row(messages, "Webex lunch?")).findViewById(R.id.attachment_layout);
        assertNotNull(withText(file, home.getString(R.string.attachment_download, "menu.pdf")));
        assertNotNull(withText(file, home.getString(R.string.attachment_size_kb, "3")));
        input.setText("On my way");
        find(R.id.sendMessage).performClick();
        // the space's last message is now alice's answer, as the Webex engine has it: the conversation list shows it
        RecyclerView spaces = home.getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG).getView().findViewById(R.id.recycler_view);
        until(() -> withText(spaces, "On my way"));
        assertEquals("", input.getText().toString());
        // her answer's menu: Delete takes it out of the space
        until(() -> withText(messages, "On my way")).performLongClick();
        tap(home.getString(R.string.action_delete));
        until(() -> withText(spaces, "Webex lunch?"));
        assertNull(row(messages, "On my way"));
    }

    /** In bob's group space alice renames it (the rename shows among its messages), turns its notifications off and sees who is in it. */
    @Test
    public void aliceRenamesAGroupSpaceSetsItsNotificationsAndSeesItsParticipants() throws Exception {
        HomeScreenActivity home = signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        SparkEngine.last().receiveSpaceMessage("Lunch club", "bob@test", "Pizza today?", "carol@test");
        tap("Pizza today?");
        until(() -> find(R.id.messageComposeEdtText));
        // the space's messages
        RecyclerView messages = (RecyclerView) find(R.id.chat_listView);
        until(() -> row(messages, "Pizza today?"));
        Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        // Edit: the space's name
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        EditText name = until(() -> (EditText) find(R.id.space_name_edit_text));
        assertEquals("Lunch club", name.getText().toString());
        name.setText("Pizza club");
        ((Toolbar) find(R.id.spaceNameToolbar)).getMenu().performIdentifierAction(R.id.action_save_space_title, 0);
        until(() -> withText(toolbar, "Pizza club"));
        until(() -> row(messages, home.getString(R.string.message_conversation_title_updated_by_you, "Pizza club")));
        // the space's notifications: off instead of the global setting
        toolbar.getMenu().performIdentifierAction(R.id.action_changenotification, 0);
        until(() -> (CompoundButton) find(R.id.global_switch)).setChecked(false);
        tap(home.getString(R.string.notification_off));
        ((Toolbar) find(R.id.scfNotificationToolbar)).getMenu().performIdentifierAction(R.id.action_save_space_title, 0);
        waitFor(() -> find(R.id.scfNotificationToolbar) == null);
        toolbar.getMenu().performIdentifierAction(R.id.action_changenotification, 0);
        assertTrue(((CompoundButton) until(() -> withText(home.getString(R.string.notification_off)))).isChecked());
        ((Toolbar) find(R.id.scfNotificationToolbar)).getMenu().performIdentifierAction(R.id.action_save_space_title, 0);
        // its participants
        toolbar.getMenu().performIdentifierAction(R.id.action_viewparticipants, 0);
        until(() -> withText("carol"));
        assertNotNull(withText("bob"));
    }

    /** My profile, its photo, Gallery: the picture alice picks and crops becomes her avatar at the Webex engine. */
    @Test
    public void alicesPickedPhotoBecomesHerWebexAvatar() throws Exception {
        HomeScreenActivity home = signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        drawer(home, home.getString(R.string.my_profile));
        // the photo in the profile's header (the screen's toolbar shows one too)
        RecyclerView profile = ((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
        until(() -> row(profile, "Alice Adams")).findViewById(R.id.userPhoto).performClick();
        // the photo's menu: Gallery
        android.view.View gallery = until(() -> withText("Gallery"));
        while (!(gallery.getParent() instanceof ListView)) {
            gallery = (android.view.View) gallery.getParent();
        }
        ListView menu = (ListView) gallery.getParent();
        shadowOf(menu).performItemClick(menu.getPositionForView(gallery));
        // the gallery app hands back the picture alice picks; the crop screen writes the square she cuts from it
        File picture = new File(app.getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = until(() -> shadowOf(home).getNextStartedActivityForResult()).intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = until(() -> shadowOf(home).getNextStartedActivityForResult()).intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        byte[] avatar = until(() -> SparkEngine.last().ownAvatar());
        int pixel = BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getPixel(1, 1);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }
}
