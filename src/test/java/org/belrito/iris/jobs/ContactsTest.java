package org.belrito.iris.jobs;

import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import com.voicemanagercloud.app.android.R;
import java.util.concurrent.TimeUnit;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** D1 the directory search. */
public class ContactsTest extends JobTest {

    /** D1 Directory from the drawer, "bob" typed in the toolbar's search: XSI's enterprise directory finds Bob. */
    @Test
    public void searchingBobShowsBobBrown() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        assertTrue(waitFor(home, "Bob Brown"));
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
