package org.belrito.iris.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The Hub session (login with the XSP login token, heartbeat) and a conversation's contextual gadgets; the Hub settings page. */
public class HubTest extends JobTest {

    @Test
    public void hubSettingsOpenTheHubPageOfTheSignedInUser() throws Exception {
        HomeScreenActivity home = signIn();
        // Signing in logs in to the Hub and keeps the session alive
        for (long end = System.currentTimeMillis() + 10000; servers.hubHeartbeats("alice@test") < 1 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(servers.hubHeartbeats("alice@test") >= 1);
        // Drawer Settings, then UC-One Hub
        drawer(home, home.getString(R.string.settings));
        View settingsList = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.recycler_view);
        HomeTest.tap((androidx.recyclerview.widget.RecyclerView) settingsList, home.getString(R.string.UC_One_Hub));
        Fragment settings = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(settings instanceof HubSettingsFragment);
        WebView page = settings.getView().findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(servers.hub() + "/settings?"));
    }

    /** Alice opens bob's conversation and swipes to its second page: the Hub's contextual gadgets for the chat. */
    @Test
    public void conversationsSecondPageShowsTheHubGadgets() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-h1\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Seen the report?\"}}");
        HomeScreenActivity home = signIn();
        tap("Seen the report?");
        ViewPager pager = until(() -> (ViewPager) find(R.id.pager));
        // the user swipes to the conversation's second page
        pager.setCurrentItem(1);
        Fragment chat = home.getSupportFragmentManager().findFragmentByTag(ContainerFragment.TAG);
        WebView page = until(() -> chat.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof HubFragment && f.getView() != null)
                .map(f -> (WebView) f.getView().findViewById(R.id.webview)).findFirst().orElse(null));
        String url = until(() -> shadowOf(page).getLastLoadedUrl());
        assertTrue(url, url.startsWith(servers.hub() + "/gadget?") && url.contains("&mode=31"));
    }
}
