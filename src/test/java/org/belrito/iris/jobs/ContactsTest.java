package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;
import java.util.concurrent.TimeUnit;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** D1 the directory search, D2 a directory contact's profile. */
public class ContactsTest extends JobTest {

    /** D1 Directory from the drawer, "bob" typed in the toolbar's search: XSI's enterprise directory finds Bob. */
    @Test
    public void searchingBobShowsBobBrown() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        assertTrue(waitFor(home, "Bob Brown"));
    }

    /** D2 Bob's row in the directory search opens his profile; its e-mail row writes him a mail. */
    @Test
    public void bobsProfileWritesHimAMail() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        tap(((SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView(), "bob@test");
        Intent chooser = shadowOf((Application) app).getNextStartedActivity();
        assertEquals("mailto:bob@test", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /** Opens Directory from the drawer and types the text in the toolbar's search. */
    private HomeScreenActivity searchDirectory(String text) throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.directory));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MenuItem search = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(text, false);
        return home;
    }
}
