package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
 * A6 Webex sign-in (an access code whose provider has Webex messaging: the Webex activation portal, then the
 * BroadWorks sign-in with the portal's token and the Webex engine's sign-in); C6 Webex spaces.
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

    /** C6 bob's Webex message shows in alice's conversation list; she opens the space and answers in it. */
    @Test
    public void aWebexSpaceShowsAndAliceAnswersInIt() throws Exception {
        HomeScreenActivity home = signInWithWebex();
        until(() -> SparkEngine.last() != null && SparkEngine.last().isLoggedIn() ? true : null);
        SparkEngine.last().receiveMessage("bob@test", "Webex lunch?");
        tap("Webex lunch?");
        EditText input = until(() -> (EditText) find(R.id.messageComposeEdtText));
        input.setText("On my way");
        find(R.id.sendMessage).performClick();
        // the space's last message is now alice's answer, as the Webex engine has it: the conversation list shows it
        RecyclerView spaces = home.getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG).getView().findViewById(R.id.recycler_view);
        until(() -> withText(spaces, "On my way"));
        assertEquals("", input.getText().toString());
    }

    /** C6 in bob's group space alice renames it, turns its notifications off and sees who is in it. */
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
}
