package org.belrito.iris.jobs;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;

/** D1 the directory search, D2 a directory contact's profile, D5 groups. */
public class ContactsTest extends JobTest {

    /** D1 Directory from the drawer, "bob" typed in the toolbar's search: XSI's enterprise directory finds Bob. */
    @Test
    public void searchingBobShowsBobBrown() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        assertTrue(waitFor(home, "Bob Brown"));
    }

    /** D2 Bob's row in the directory search opens his profile with his details; his work phone's row calls him. */
    @Test
    public void bobsProfileCallsHisWorkPhone() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        RecyclerView profile = ((SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
        waitFor(() -> row(profile, "bob@test") != null);
        tap(profile, "555-0101");
        // no way to place a call is up for alice here: the dial manager says so
        assertTrue(waitFor(home, home.getString(R.string.cannot_call)));
    }

    /** D5 Groups from the drawer, "+" and a name: the group is listed; opened, Bob is added to it. */
    @Test
    public void bobJoinsANewGroup() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.groups));
        Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        ((EditText) until(() -> find(R.id.group_name))).setText("Team");
        find(R.id.done).performClick();
        // the list's rows show their names under the dialog's field id: the new group's row in the groups list
        tap(((SuperRecyclerView) until(() -> find(R.id.groups_list))).getRecyclerView(), "Team");
        toolbar.getMenu().performIdentifierAction(R.id.action_user, 0);
        ((EditText) until(() -> find(R.id.search_box))).setText("bob");
        tap((RecyclerView) until(() -> find(R.id.directory_list)), "Bob Brown");
        find(R.id.done).performClick();
        waitFor(() -> find(R.id.search_box) == null);
        assertTrue(waitFor(home, "Bob Brown"));
    }
}
