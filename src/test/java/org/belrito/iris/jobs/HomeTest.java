package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.util.AppUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** B1 the home screen's drawer and landing page, B3 web links, B6 the about page. */
public class HomeTest extends JobTest {

    /** B1 the home screen opens on the landing page the operator's config names; a drawer item opens its own screen. */
    @Test
    public void drawerItemOpensItsScreen() throws Exception {
        servers.users.get("alice@test").landingPage = "recent-calls";
        HomeScreenActivity home = signIn();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof CallHistoryFragment);
        tapDrawerItem(home, home.getString(R.string.settings));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
    }

    /** B3 a direct web link of the drawer opens the operator's page for the signed-in user. */
    @Test
    public void webLinkOpensThePageForTheUser() throws Exception {
        HomeScreenActivity home = signIn();
        tapDrawerItem(home, "Portal");
        Intent opened = null;
        for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            opened = shadowOf((android.app.Application) app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(servers.hub() + "/portal?user=alice@test", opened.getDataString());
    }

    /** B6 About from the drawer: the version of the app. */
    @Test
    public void aboutShowsTheVersion() throws Exception {
        HomeScreenActivity home = signIn();
        tapDrawerItem(home, home.getString(R.string.about));
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        String version = ((TextView) about.getView().findViewById(R.id.version_name)).getText().toString();
        assertEquals(home.getString(R.string.version_number, AppUtils.getAppVersion()), version);
    }

    /** Opens the drawer and taps the row with the label. */
    static void tapDrawerItem(HomeScreenActivity home, String label) {
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(androidx.core.view.GravityCompat.START);
        ShadowLooper.idleMainLooper();
        tap(home.findViewById(R.id.RecyclerView), label);
    }

    /** Taps the row of the list that shows the text. */
    static void tap(RecyclerView list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (org.belrito.iris.host.Start.texts(row).contains(text)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
