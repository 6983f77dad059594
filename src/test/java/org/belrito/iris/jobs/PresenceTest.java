package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** E1 my availability, E4 others' presence, E5 my profile. */
public class PresenceTest extends JobTest {

    /** E1 Availability from the drawer, Busy tapped: the gateway holds alice's new status. */
    @Test
    public void busyIsSentToTheGateway() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.availability));
        waitFor(home, "Busy");
        Dialog availability = ShadowDialog.getLatestDialog();
        android.view.View busy = withText(availability.getWindow().getDecorView(), "Busy");
        while (!busy.isClickable()) {
            busy = (android.view.View) busy.getParent();
        }
        busy.performClick();
        for (int i = 0; i < 50 && !"dnd".equals(servers.presence("alice@test", "show")); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals("dnd", servers.presence("alice@test", "show"));
    }

    /** E5 My profile from the drawer: alice's own details from the directory. */
    @Test
    public void myProfileShowsMyDetails() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.my_profile));
        assertTrue(waitFor(home, "Alice Adams"));
        assertTrue(waitFor(home, "555-0100"));
    }

    /** E4 bob is busy (set on his own device): his profile, opened from the directory search, shows it. */
    @Test
    public void bobsBusyShowsOnHisProfile() throws Exception {
        servers.presence("bob@test", "show", "dnd");
        searchDirectory("bob");
        tap("Bob Brown");
        assertEquals("Busy", until(() -> withText("Busy")).getText().toString());
    }
}
