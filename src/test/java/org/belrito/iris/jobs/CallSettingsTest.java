package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.NumberOfRingsFragment;
import org.belrito.iris.service.ForegroundNotificationService;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.DeviceStatus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The call settings: from the drawer's screens to the XSI stand-in's services and back to the screens. */
public class CallSettingsTest extends JobTest {

    private static final String ALICE = "alice@test";

    /** Do Not Disturb turned on at the desk phone: opening the drawer shows it under the call-control item. */
    @Test
    public void doNotDisturbShowsInTheDrawer() throws Exception {
        HomeScreenActivity home = signIn();
        servers.xsiService(ALICE, "DoNotDisturb", "<active>true</active>");
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        String on = home.getString(R.string.dnd_enabled);
        waitFor(() -> row(home.findViewById(R.id.RecyclerView), on) != null);
    }

    /** Forwarding always: switched on with a number on the rule's screen, saved to XSI; the list then says On. */
    @Test
    public void forwardingAlwaysIsSaved() throws Exception {
        HomeScreenActivity home = forwardingRule(R.string.call_fwd_always);
        tap(list(home), home.getString(R.string.active));
        ((EditText) row(list(home), home.getString(R.string.forward_to)).findViewById(R.id.editText)).setText("5550199");
        save(home);
        waitFor(() -> servers.xsiService(ALICE, "CallForwardingAlways").contains("<active>true</active>"));
        assertTrue(servers.xsiService(ALICE, "CallForwardingAlways").contains("5550199"));
        home.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> row(list(home), home.getString(R.string.on)) != null);
    }

    /** Number of rings of the no-answer rule: its screen marks the rule's rings, then the number picked. */
    @Test
    public void numberOfRingsIsPicked() throws Exception {
        HomeScreenActivity home = forwardingRule(R.string.call_fwd_no_answer);
        tap(list(home), home.getString(R.string.number_of_rings));
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NumberOfRingsFragment);
        // the rule's three rings (from XSI) are marked until alice picks five
        waitFor(() -> row(list(home), "3").findViewById(R.id.check).getVisibility() == android.view.View.VISIBLE);
        tap(list(home), "5");
        waitFor(() -> row(list(home), "5").findViewById(R.id.check).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.GONE, row(list(home), "3").findViewById(R.id.check).getVisibility());
    }

    /** A BroadWorks Anywhere location added from the dialing service screen reaches XSI and is listed (formatted). */
    @Test
    public void anywhereLocationIsAdded() throws Exception {
        HomeScreenActivity home = anywhere();
        tap(list(home), home.getString(R.string.add_location));
        ((EditText) row(list(home), home.getString(R.string.telephone_no)).findViewById(R.id.editText)).setText("5550177");
        save(home);
        waitFor(() -> servers.xsiService(ALICE, "BroadWorksAnywhere").contains("5550177"));
        waitFor(() -> row(list(home), "555-0177") != null);
    }

    /** Remote Office at this phone's number, the app signed in with call pushes (VoIP, location sync): the app turns it off at XSI and says so. */
    @Test
    public void remoteOfficeTurnedOffWhileTheAppTakesCalls() throws Exception {
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("5550177");
        servers.users.get(ALICE).voip = true;
        servers.users.get(ALICE).mobility = true;
        servers.xsiService(ALICE, "RemoteOffice", "<active>true</active><remoteOfficeNumber>5550177</remoteOfficeNumber>");
        HomeScreenActivity home = signIn();
        waitFor(() -> servers.xsiService(ALICE, "RemoteOffice").contains("<active>false</active>"));
        waitFor(() -> home.getString(R.string.push_notification_disable_one, home.getString(R.string.callsettings_remote_office)).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Calling preference (on a phone, the operator letting the user choose): "This phone" picked on the dialing service screen becomes the outgoing call option, checked there. */
    @Test
    public void dialingServiceThisPhone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        servers.users.get(ALICE).defaultCallType = "always-ask";
        HomeScreenActivity home = signIn();
        tap(home.findViewById(R.id.RecyclerView), home.getString(R.string.settings));
        tap(list(home), home.getString(R.string.dialing_service));
        tap(list(home), home.getString(R.string.this_phone));
        assertTrue(row(list(home), home.getString(R.string.this_phone)).findViewById(R.id.check).isShown());
        assertEquals(2, CallSettings.getInstance().getOutgoingCallOption());
    }

    /** Calling preference on a landscape tablet: "This phone" picked on the dialing service screen is applied, and the screen ends in its blank filler row. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void dialingServiceThisPhoneOnATablet() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        servers.users.get(ALICE).defaultCallType = "always-ask";
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.settings));
        tap(dialog(home), home.getString(R.string.dialing_service));
        tap(dialog(home), home.getString(R.string.this_phone));
        assertTrue(row(dialog(home), home.getString(R.string.this_phone)).findViewById(R.id.check).isShown());
        assertEquals(2, CallSettings.getInstance().getOutgoingCallOption());
        RecyclerView rows = dialog(home);
        assertEquals(2304, rows.getAdapter().getItemViewType(rows.getAdapter().getItemCount() - 1));
        assertEquals("", ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.label)).getText().toString());
    }

    /** A VoIP user whose operator's default is this phone turns the drawer's Use VoIP switch on: calls go out as VoIP. */
    @Test
    public void useVoipSwitchedOn() throws Exception {
        servers.users.get(ALICE).voip = true;
        servers.users.get(ALICE).defaultCallType = "mobile-call";
        HomeScreenActivity home = signIn();
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        String useVoip = home.getString(R.string.use_voip);
        waitFor(() -> row(menu, useVoip) != null);
        assertEquals(2, CallSettings.getInstance().getOutgoingCallOption());
        tap(menu, useVoip);
        waitFor(() -> CallSettings.getInstance().getOutgoingCallOption() == 3);
        waitFor(() -> ((CompoundButton) row(menu, useVoip).findViewById(R.id.slideswitch)).isChecked());
    }

    /** Calling with the number hidden, picked on the call-from screen, blocks the caller ID at XSI. */
    @Test
    public void callFromHiddenNumber() throws Exception {
        HomeScreenActivity home = signIn();
        tap(home.findViewById(R.id.RecyclerView), home.getString(R.string.settings));
        tap(list(home), home.getString(R.string.call_from));
        tap(list(home), home.getString(R.string.dual_persona_hidden_number));
        waitFor(() -> servers.xsiService(ALICE, "CallingLineIDDeliveryBlocking").contains("<active>true</active>"));
    }

    /** VoIP over Wi-Fi only, picked on the VoIP network screen. */
    @Test
    public void voipNetworkWifiOnly() throws Exception {
        HomeScreenActivity home = signIn();
        tap(home.findViewById(R.id.RecyclerView), home.getString(R.string.settings));
        tap(list(home), home.getString(R.string.broadworks_anywhere));
        tap(list(home), home.getString(R.string.wifi_only));
        assertEquals(false, DeviceStatus.isVoipOverCellularEnabled());
    }

    /** The operator's web call-settings portal opens signed in with the user's XSI token and shows the services. */
    @Test
    public void webCallSettingsPortal() throws Exception {
        HomeScreenActivity home = signIn();
        servers.xsiService(ALICE, "DoNotDisturb", "<active>true</active>");
        String html = portal(home);
        assertTrue(html, html.contains("Call settings of Alice Adams") && html.contains("Do Not Disturb: on"));
    }

    /** The portal's session cookie, kept across the app's restart: opened again, the portal goes on in its session. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void webCallSettingsPortalSessionOutlivesARestart() throws Exception {
        if (!restarted()) {
            portal(signIn());
            restart();
        }
        assertTrue(portal((HomeScreenActivity) launch()).contains("Call settings of Alice Adams"));
        assertEquals(1, servers.portalSessions(ALICE));
    }

    /** Opens Call settings from the drawer: the portal's page the web view shows. */
    private String portal(HomeScreenActivity home) throws Exception {
        tap(home.findViewById(R.id.RecyclerView), home.getString(R.string.call_settings));
        WebView page = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.webview);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** After the phone boots, the call-control notification service comes back (signed out: the plain ongoing notice). */
    @Test
    public void bootRestartsTheCallControlNotification() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(ForegroundNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("notification_signout", started.getAction());
        ServiceController<ForegroundNotificationService> service = Robolectric.buildService(ForegroundNotificationService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    /** A BroadWorks Anywhere location alice has at XSI, opened from the dialing service screen and deleted with its Delete location row: gone at XSI and from the list. */
    @Test
    public void anywhereLocationIsDeleted() throws Exception {
        servers.xsiService(ALICE, "BroadWorksAnywhere", "<locations><location><phoneNumber>5550188</phoneNumber><description>Desk</description><active>true</active></location></locations>");
        HomeScreenActivity home = anywhere();
        tap(list(home), "555-0188");
        tap(list(home), home.getString(R.string.delete_location));
        waitFor(() -> !servers.xsiService(ALICE, "BroadWorksAnywhere").contains("5550188"));
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AnywhereFragment
                && row(list(home), home.getString(R.string.add_location)) != null && row(list(home), "555-0188") == null);
    }

    /** The list of the screen in the tablet's dialog (CommonDialogFragment). */
    private static RecyclerView dialog(HomeScreenActivity home) {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment").getChildFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.recycler_view);
    }

    /** Signs in and opens the BroadWorks Anywhere screen from Settings' dialing service, its locations loaded. */
    private HomeScreenActivity anywhere() throws Exception {
        HomeScreenActivity home = signIn();
        tap(home.findViewById(R.id.RecyclerView), home.getString(R.string.settings));
        tap(list(home), home.getString(R.string.dialing_service));
        tap(list(home), home.getString(R.string.broadworks_anywhere));
        loaded();
        return home;
    }

    /** Signs in and opens the forwarding rule's screen from the drawer's call forwarding. */
    private HomeScreenActivity forwardingRule(int rule) throws Exception {
        HomeScreenActivity home = signIn();
        tap(home.findViewById(R.id.RecyclerView), home.getString(R.string.call_forward));
        loaded();
        tap(list(home), home.getString(rule));
        loaded();
        return home;
    }

    /** Waits as a user does for the screen's loading (its progress dialog) to end. */
    private static void loaded() throws Exception {
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the screen's save (the toolbar's text button). */
    private static void save(HomeScreenActivity home) {
        ((BaseFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getCancelView().performClick();
        ShadowLooper.idleMainLooper();
    }


}
