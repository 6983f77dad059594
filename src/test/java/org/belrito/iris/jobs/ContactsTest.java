package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** D1 the directory search, D2 a directory contact's profile, D4 favourites. */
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

    /** D4 the star on Bob's profile makes him a favourite: Favorites from the drawer lists him. */
    @Test
    public void bobMadeAFavouriteIsListed() throws Exception {
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        RecyclerView profile = ((SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
        waitFor(() -> row(profile, home.getString(R.string.add_to_favorite)) != null);
        row(profile, home.getString(R.string.add_to_favorite)).findViewById(R.id.favorite_button).performClick();
        waitFor(() -> row(profile, home.getString(R.string.remove_favorite)) != null);
        ShadowDialog.getLatestDialog().onBackPressed();
        drawer(home, home.getString(R.string.menu_favorites));
        assertTrue(waitFor(home, "Bob Brown"));
    }
}
