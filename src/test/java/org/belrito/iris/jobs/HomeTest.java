package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.belrito.iris.activity.PreLoginActivity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.util.AppUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen's drawer and landing page, web landing page, web links, notices, help, the about page, tel: links from other apps; sending the logs with a crash's report. */
public class HomeTest extends JobTest {

    /** The home screen opens on the landing page the operator's config names; a drawer item opens its own screen. */
    @Test
    public void drawerItemOpensItsScreen() throws Exception {
        servers.users.get("alice@test").landingPage = "recent-calls";
        HomeScreenActivity home = signIn();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof CallHistoryFragment);
        drawer(home, home.getString(R.string.settings));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
    }

    /** On a tablet: Messages from the drawer opens the split view, the conversations beside its content pane, where a conversation opens. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletSplitViewOpensTheChatBesideTheList() throws Exception {
        bob("POST", "/gateway/v2/msg/send/bob-phone",
                "{\"message\":{\"msgid\":\"bob-1\",\"type\":\"chat\",\"to\":\"alice@test\",\"thread_id\":\"alice@test\",\"body\":\"Lunch at noon?\"}}");
        servers.users.get("alice@test").landingPage = "recent-calls";
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.messages));
        SplitViewFragment split = until(() -> (SplitViewFragment) home.getSupportFragmentManager().findFragmentByTag("SplitViewFragment"));
        View list = split.getView().findViewById(R.id.menu_frame);
        tap("Lunch at noon?");
        View content = split.getView().findViewById(R.id.content_frame);
        assertTrue(until(() -> (View) content.findViewById(R.id.messageComposeEdtText)).isShown());
        assertNotNull(withText(list, "Lunch at noon?"));
    }

    /** The operator's web page as the landing page, for the user; a link in the page opens the app's own screen. */
    @Test
    public void webLandingPageLinkOpensTheAppsScreen() throws Exception {
        servers.users.get("alice@test").landingPage = "web-view";
        HomeScreenActivity home = signIn();
        PrimaryWebFragment page = until(() -> (PrimaryWebFragment) home.getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG));
        WebView web = page.getView().findViewById(R.id.webview);
        assertEquals(servers.hub() + "/portal?user=alice@test", until(() -> shadowOf(web).getLastLoadedUrl()));
        // the user taps the page's link to the app's settings: the WebView hands it to the page's client
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "iris://settings"));
        assertNotNull(until(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment ? true : null));
    }

    /** A direct web link of the drawer opens the operator's page for the signed-in user. */
    @Test
    public void webLinkOpensThePageForTheUser() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, "Portal");
        Intent opened = null;
        for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            opened = shadowOf((android.app.Application) app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(servers.hub() + "/portal?user=alice@test", opened.getDataString());
    }

    /** The operator's links as a list: Support links in the drawer lists them; one opens in the app's web page, the user's values filled in. */
    @Test
    public void supportLinkOpensInTheAppForTheUser() throws Exception {
        servers.users.get("alice@test").supportLinks = true;
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.support_links));
        tap((RecyclerView) until(() -> find(R.id.weblink_list)), "Account");
        WebView web = (WebView) until(() -> find(R.id.webview));
        assertEquals(servers.hub() + "/account?name=Alice&mail=alice@test", until(() -> shadowOf(web).getLastLoadedUrl()));
    }

    /** The message gateway is down: the home screen shows the app's notice; tapping it opens the notices, where Clear removes it. */
    @Test
    public void noticeOpensTheListThatClearsIt() throws Exception {
        servers.umsDown();
        HomeScreenActivity home = signIn();
        TextView notice = home.findViewById(R.id.notification);
        String text = until(() -> notice.isShown() && notice.length() > 0 ? notice.getText().toString() : null);
        home.findViewById(R.id.notificationPanel).performClick();
        Activity notices = next(home);
        assertTrue(notices instanceof SystemNotificationsActivity);
        RecyclerView list = notices.findViewById(R.id.notifications_list);
        View row = until(() -> row(list, text));
        row.findViewById(R.id.clear).performClick();
        waitFor(() -> row(list, text) == null);
    }

    /** Bob asks to join alice's moderated My Room: the app's notice of it in the notices list; its View opens the requests, bob's among them. */
    @Test
    public void accessRequestNoticeOpensTheRequests() throws Exception {
        HomeScreenActivity home = bobAsksToJoinAlicesRoom();
        String text = home.getString(R.string.guest_pending_request);
        home.findViewById(R.id.notificationPanel).performClick();
        Activity notices = next(home);
        until(() -> row(notices.findViewById(R.id.notifications_list), text)).findViewById(R.id.view).performClick();
        // the list closes, handing the notice back to the home screen
        assertTrue(notices.isFinishing());
        shadowOf(home).receiveResult(new Intent(home, SystemNotificationsActivity.class), shadowOf(notices).getResultCode(), shadowOf(notices).getResultIntent());
        assertNotNull(until(() -> withText("Bob Brown")));
    }

    /** Help from the drawer opens the help page the operator's config names. */
    @Test
    public void helpOpensTheOperatorsHelpPage() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.help));
        Intent opened = until(() -> shadowOf((android.app.Application) app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(servers.hub() + "/help", opened.getDataString());
    }

    /** About from the drawer: the version of the app. */
    @Test
    public void aboutShowsTheVersion() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.about));
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        String version = ((TextView) about.getView().findViewById(R.id.version_name)).getText().toString();
        assertEquals(home.getString(R.string.version_number, AppUtils.getAppVersion()), version);
    }

    /** A tel: link from another app: the home screen dials its number (no way to place a call is up here: it says so). */
    @Test
    public void telLinkFromAnotherAppDialsTheNumber() throws Exception {
        HomeScreenActivity home = signIn();
        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550101"));
        String handler = app.getPackageManager().resolveActivity(tel, 0).activityInfo.name;
        Activity scheme = Robolectric.buildActivity(Class.forName(handler).asSubclass(Activity.class), tel).setup().get();
        // the launcher activity is singleTask: the system hands the link on to the home screen that runs
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(scheme).getNextStartedActivity());
        boolean shown = false;
        for (long end = System.currentTimeMillis() + 5000; !shown && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            shown = org.belrito.iris.host.Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.cannot_call));
        }
        assertTrue(shown);
    }

    /** My profile's Edit, location set automatically: the device's last fix (Android's location service, through the app's location client) geocoded to its place, published at the gateway. */
    @Test
    public void automaticLocationPublishesThePlace() throws Exception {
        Address helsinki = new Address(java.util.Locale.getDefault());
        helsinki.setLocality("Helsinki");
        helsinki.setCountryName("Finland");
        helsinki.setLatitude(60.17);
        helsinki.setLongitude(24.94);
        org.belrito.iris.host.ShadowGeocoder.add(helsinki);
        HomeScreenActivity home = signIn();
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager device = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        fix.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(fix);
        drawer(home, home.getString(R.string.my_profile));
        tap(home.getString(R.string.edit));
        until(() -> find(R.id.publishLocationSwitch)).performClick();
        waitFor(() -> String.valueOf(servers.presence("alice@test", "location")).contains("Helsinki"));
    }

    /** Detailed logging on in the pre-login settings, a crash, then "Email logs to support": the mail app gets the zipped log file and the crash report. */
    @Test
    public void emailLogsSendsTheLogFile() throws Exception {
        PreLoginActivity preLogin = preLogin();
        shadowOf(preLogin.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        preLogin.findViewById(R.id.settingsAndAbout).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView settings = (RecyclerView) find(R.id.recycler_view);
        tap(settings, preLogin.getString(R.string.detailed_logging));
        // one of the app's threads crashes meanwhile
        Thread crashing = new Thread(() -> { throw new IllegalStateException("worker crashed"); });
        crashing.start();
        crashing.join();
        tap(settings, preLogin.getString(R.string.email_logs_to_support));
        Intent chooser = shadowOf(preLogin).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        StringBuilder logged = new StringBuilder();
        String crash = null;
        // read as the mail app does (left open: Robolectric's file descriptor can't close under the JVM's module rules)
        ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            if (entry.getName().startsWith("crash_")) {
                crash = text;
            } else {
                logged.append(text);
            }
        }
        // the crash report, with its stack trace, goes with the logs
        assertTrue(crash, crash.contains("java.lang.IllegalStateException: worker crashed"));
        // the log file starts with the app and its version
        assertTrue(logged.toString(), logged.toString().startsWith(AppUtils.getAppName().replace(' ', '_') + " " + AppUtils.getAppVersion()));
    }
}
