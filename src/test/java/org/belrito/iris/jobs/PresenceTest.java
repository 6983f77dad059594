package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.voicemanagercloud.app.android.R;
import androidx.recyclerview.widget.RecyclerView;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** My availability, personal assistant, my location, others' presence, my profile. */
public class PresenceTest extends JobTest {

    /** Availability from the drawer, Busy tapped: the gateway holds alice's new status. */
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

    /** My profile from the drawer: alice's own details from the directory. */
    @Test
    public void myProfileShowsMyDetails() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.my_profile));
        assertTrue(waitFor(home, "Alice Adams"));
        assertTrue(waitFor(home, "555-0100"));
    }

    /** Bob is busy (set on his own device): his profile, opened from the directory search, shows it. */
    @Test
    public void bobsBusyShowsOnHisProfile() throws Exception {
        servers.presence("bob@test", "show", "dnd");
        searchDirectory("bob");
        tap("Bob Brown");
        assertEquals("Busy", until(() -> withText("Busy")).getText().toString());
    }

    /** Out of office from Availability with the personal assistant, alert me first and calls transferred to a typed number: the gateway holds the status and the rules. */
    @Test
    public void outOfOfficeWithPersonalAssistant() throws Exception {
        HomeScreenActivity home = outOfOffice();
        // the personal assistant's rules: alerting, alert me first
        tap((RecyclerView) until(() -> withText(home.getString(R.string.presence_nordic_duration)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.alerting));
        tap((RecyclerView) until(() -> withText(home.getString(R.string.no_alert)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.alert_me_first));
        find(R.id.toolbar_close).performClick();
        until(() -> withText(home.getString(R.string.alert_me_first)));
        // transfer calls to a number typed by hand
        tap((RecyclerView) find(R.id.recycler_view), home.getString(R.string.presence_nordic_transfer_call));
        tap((RecyclerView) until(() -> withText(home.getString(R.string.presence_nordic_transfer_call_disabled_note)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.presence_nordic_transfer_call));
        tap((RecyclerView) find(R.id.recycler_view), home.getString(R.string.presence_nordic_transfer_call_option_1));
        ((android.widget.EditText) until(() -> find(R.id.configdialogedit))).setText("5550199");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        find(R.id.toolbar_close).performClick();
        until(() -> withText("5550199"));
        tap(home.getString(R.string.save));
        waitFor(() -> "105".equals(servers.presence("alice@test", "priority")));
        assertEquals("away", servers.presence("alice@test", "show"));
        assertTrue(servers.presence("alice@test", "alertMeFirst").contains("\"isActive\":true"));
        assertEquals("5550199", servers.personalAssistant("alice@test", "xfernumber"));
    }

    /** Out of office with the personal assistant, calls transferred to bob picked from the directory, his mobile number chosen and picked again among the recent transfers: the gateway holds it. */
    @Test
    public void transferToAContactsMobile() throws Exception {
        servers.users.get("bob@test").mobile = "5550181";
        HomeScreenActivity home = outOfOffice();
        tap((RecyclerView) until(() -> withText(home.getString(R.string.presence_nordic_duration)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.presence_nordic_transfer_call));
        tap((RecyclerView) until(() -> withText(home.getString(R.string.presence_nordic_transfer_call_disabled_note)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.presence_nordic_transfer_call));
        tap((RecyclerView) find(R.id.recycler_view), home.getString(R.string.presence_nordic_transfer_call_option_2));
        ((android.widget.EditText) until(() -> find(R.id.search_box))).setText("bob");
        tap((RecyclerView) until(() -> find(R.id.directory_list)), "Bob Brown");
        tap(home.getString(R.string.presence_nordic_mobile) + ": 5550181");
        // his number, now among the recent transfers, tapped there stays the choice
        tap((RecyclerView) find(R.id.recycler_view), "5550181");
        find(R.id.toolbar_close).performClick();
        until(() -> withText("5550181"));
        tap(home.getString(R.string.save));
        waitFor(() -> "5550181".equals(servers.personalAssistant("alice@test", "xfernumber")));
    }

    /** Out of office with the personal assistant, valid until a date and time picked and alert me first after rings picked: the gateway holds both. */
    @Test
    // as on a device, the number picker reads a typed value among the values it shows (Robolectric's legacy graphics keep them from it)
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void outOfOfficeUntilAPickedTimeAfterPickedRings() throws Exception {
        HomeScreenActivity home = outOfOffice();
        // the duration: valid until tomorrow 17:30, picked in the date and time pickers
        tap((RecyclerView) until(() -> withText(home.getString(R.string.presence_nordic_duration)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.presence_nordic_duration));
        tap((RecyclerView) until(() -> find(R.id.duration_label) != null ? find(R.id.recycler_view) : null), home.getString(R.string.presence_nordic_duration_option_9));
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        ((android.widget.DatePicker) until(() -> find(R.id.datePicker))).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        ((android.widget.TimePicker) find(R.id.timePicker)).setHour(17);
        ((android.widget.TimePicker) find(R.id.timePicker)).setMinute(30);
        tap(home.getString(R.string.ok));
        find(R.id.toolbar_close).performClick();
        // alert me first after 4 rings, typed in the number picker
        tap((RecyclerView) until(() -> find(R.id.duration_label) == null ? find(R.id.recycler_view) : null), home.getString(R.string.alerting));
        tap((RecyclerView) until(() -> withText(home.getString(R.string.no_alert)) != null ? find(R.id.recycler_view) : null), home.getString(R.string.alert_me_first));
        tap((RecyclerView) find(R.id.recycler_view), home.getString(R.string.number_of_rings));
        android.widget.NumberPicker rings = (android.widget.NumberPicker) until(() -> find(R.id.numberPicker));
        rings.performClick();
        android.widget.EditText typed = (android.widget.EditText) rings.findFocus();
        typed.setText("4");
        typed.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        tap(home.getString(R.string.ok));
        find(R.id.toolbar_close).performClick();
        tap(home.getString(R.string.save));
        waitFor(() -> "105".equals(servers.presence("alice@test", "priority")));
        assertTrue(servers.presence("alice@test", "expTime").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd'T'17:30").format(day.getTime())));
        assertTrue(servers.presence("alice@test", "alertMeFirst").contains("\"numberOfRings\":4"));
    }

    /** Signs in as alice, whom the operator gives the personal assistant, and picks Out of office in Availability: its rules show. */
    private HomeScreenActivity outOfOffice() throws Exception {
        servers.users.get("alice@test").personalAssistant = true;
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.availability));
        tap((RecyclerView) until(() -> find(R.id.recycler_view)), home.getString(R.string.status_out_of_office));
        return home;
    }

    /** My profile, Edit, a location label added by hand: the gateway holds it as alice's location. */
    @Test
    public void locationAddedByHand() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.my_profile));
        tap(home.getString(R.string.edit));
        tap(home.getString(R.string.add_label));
        ((android.widget.EditText) until(() -> find(R.id.location_name))).setText("Helsinki office");
        tap(home.getString(R.string.done));
        waitFor(() -> String.valueOf(servers.presence("alice@test", "location")).contains("\"localizedText\":\"Helsinki office\""));
    }
}
