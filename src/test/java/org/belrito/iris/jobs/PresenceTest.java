package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.host.Start;
import org.junit.Test;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** E1 my availability. */
public class PresenceTest extends JobTest {

    /** E1 Availability from the drawer, Busy tapped: the gateway holds alice's new status. */
    @Test
    public void busyIsSentToTheGateway() throws Exception {
        HomeScreenActivity home = signIn();
        HomeTest.tapDrawerItem(home, home.getString(R.string.availability));
        waitFor(home, "Busy");
        Dialog availability = ShadowDialog.getLatestDialog();
        android.view.View busy = find(availability.getWindow().getDecorView(), "Busy");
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

    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
