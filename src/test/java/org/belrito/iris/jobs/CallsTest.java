package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.voicemanagercloud.app.android.R;
import com.belrito.android.common.activity.DialogActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.host.Start;
import org.belrito.iris.voicemail.VoiceMailFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** F calling: the dial pad; an emergency number; call history. */
public class CallsTest extends JobTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void dialPadTypesTheNumberAndCallsIt() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, "Dialpad");
        settle();
        for (int key : new int[] {R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button9, R.id.buttonpound}) {
            home.findViewById(key).performClick();
        }
        TextView number = home.findViewById(R.id.digitsText);
        assertEquals("5550109#", number.getText().toString());
        home.findViewById(R.id.deleteButton).performClick();
        assertEquals("5550109", number.getText().toString());
        home.findViewById(R.id.callbutton).performClick();
        settle();
        // DialManager says the call can't be placed from here (no way to place it is up under the test)
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Start.texts(dialog).contains(home.getString(R.string.cannot_call)));
    }

    @Test
    public void emergencyNumberWarnsWhenNoEmergencyDialing() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, "Dialpad");
        settle();
        for (int key : new int[] {R.id.button9, R.id.button1, R.id.button1}) {
            home.findViewById(key).performClick();
        }
        home.findViewById(R.id.callbutton).performClick();
        settle();
        // no emergency dialing mode configured for alice: the app warns instead of placing the call
        assertTrue(next(home) instanceof DialogActivity);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Start.texts(dialog).contains(home.getString(R.string.voip_unavailable_emergency_number)));
    }

    /** The recent-calls landing page lists the call logs XSI keeps for alice. */
    @Test
    public void callHistoryListsBobsCall() throws Exception {
        // bob calls alice through his XSI actions: the stand-in logs it as a missed call of alice's
        bobCalls("5550100");
        servers.users.get("alice@test").landingPage = "recent-calls";
        HomeScreenActivity home = signIn();
        View list = home.findViewById(R.id.call_list);
        for (long end = System.currentTimeMillis() + 10000; !Start.texts(list).contains("Bob Brown") && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertTrue(Start.texts(list).contains("Bob Brown"));
    }

    /** A VoIP user's visual voicemail: Voicemail in the drawer lists Bob's message from XSI. */
    @Test
    public void voicemailListsBobsMessage() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.voicemail));
        until(() -> {
            androidx.fragment.app.Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return shown instanceof VoiceMailFragment && shown.getView() != null ? withText(shown.getView(), "Bob Brown") : null;
        });
    }

    /**
     * Bob's message in the visual voicemail list: played, its audio comes from XSI to the player and XSI marks it read;
     * Mark as new marks it unread there; Delete deletes it there and takes it off the list.
     */
    @Test
    public void voicemailPlayedMarkedNewAndDeleted() throws Exception {
        servers.users.get("alice@test").voip = true;
        // the device's media player: it plays the audio file it is given
        java.util.List<Object> played = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> played.add(source) ? new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0) : null);
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.voicemail));
        androidx.recyclerview.widget.RecyclerView list = ((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.voice_mail_list))).getRecyclerView();
        tap(list, "Bob Brown");
        String[] message = servers.voicemails("alice@test").get(0);
        until(() -> find(R.id.voicemail_play_pause_button)).performClick();
        waitFor(() -> "true".equals(message[4]));
        assertEquals(1, played.size());
        java.io.File[] audio = org.belrito.iris.util.AppUtils.getVoicemailDirectory(home).listFiles();
        assertEquals("RIFF", new String(java.nio.file.Files.readAllBytes(audio[0].toPath()), 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
        tap(home.getString(R.string.voicemail_action_button_mark_new));
        waitFor(() -> "false".equals(message[4]));
        find(R.id.voicemail_delete_layout).performClick();
        waitFor(() -> servers.voicemails("alice@test").isEmpty() && row(list, "Bob Brown") == null);
    }

    /** A user without visual voicemail (VoIP off): Voicemail in the drawer dials the voicemail box, alice's own number at BroadWorks, the way picked (this phone). */
    @Test
    public void voicemailDialsTheBoxWithoutVisualVoicemail() throws Exception {
        HomeScreenActivity home = signInOnMobile();
        mode(home, R.string.this_phone);
        drawer(home, home.getString(R.string.voicemail));
        assertEquals("tel:5550100", called(home));
    }

    /** Bob's row in the call history opens his profile, whose work phone calls him back (VoIP). */
    @Test
    public void callHistoryRowOpensBobAndCallsHimBack() throws Exception {
        bobCalls("5550100");
        servers.users.get("alice@test").voip = true;
        servers.users.get("alice@test").landingPage = "recent-calls";
        signIn();
        tap(((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.call_list))).getRecyclerView(), "Bob Brown");
        androidx.recyclerview.widget.RecyclerView profile = ((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
        View call = until(() -> row(profile, "555-0101") != null ? row(profile, "555-0101").findViewById(R.id.profile_call) : null);
        call.performClick();
        // the call screen, with the engine's call to Bob's number
        View timer = until(() -> find(R.id.timer));
        assertTrue(withText(timer.getRootView(), "5550101") != null);
    }

    /** Bob's second VoIP call, while his first rings, is missed: its notice, tapped, opens the call history and is cleared. */
    @Test
    public void missedCallNoticeOpensTheHistoryAndClears() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        com.belrito.voipclient.ShadowBSVoIPClient.receiveCall("\"Bob Brown\" <sip:5550101@test>", false);
        com.belrito.voipclient.ShadowBSVoIPClient.receiveCall("\"Bob Brown\" <sip:5550101@test>", false);
        android.app.NotificationManager notices = app.getSystemService(android.app.NotificationManager.class);
        android.app.Notification missed = until(() -> org.robolectric.Shadows.shadowOf(notices).getNotification(8));
        assertEquals(home.getString(R.string.missed_calls_from, "Bob Brown"), org.robolectric.Shadows.shadowOf(missed).getContentText());
        missed.contentIntent.send();
        // the system brings the home screen up with the notice's intent
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(home);
        system.callActivityOnNewIntent(home, org.robolectric.Shadows.shadowOf((android.app.Application) app).getNextStartedActivity());
        system.callActivityOnResume(home);
        waitFor(() -> org.robolectric.Shadows.shadowOf(notices).getNotification(8) == null
                && home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof org.belrito.iris.fragments.CallHistoryFragment);
    }

    /** Pull call in the drawer dials the call-retrieve code XSI gives alice: the call comes over to this device. */
    @Test
    public void pullCallDialsTheCallRetrieveCode() throws Exception {
        // a phone, where the drawer offers Pull call
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.menu_pull_call));
        View timer = until(() -> find(R.id.timer));
        assertTrue(withText(timer.getRootView(), "*11") != null);
    }

    /** A VoIP call made a conference with Bob picked in the directory: its participants list shows both numbers. */
    @Test
    public void conferenceParticipants() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button9, R.id.button9);
        more(R.id.conferenceOption).performClick();
        // the new-call screen's directory: Bob is picked to join
        search(home, "bob");
        tap("Bob Brown");
        // the home screen's bar of the call in progress goes back to the call, now the conference
        until(() -> find(R.id.call_progress_bar)).performClick();
        more(R.id.participantsOption).performClick();
        // the participants list: the first call's number and Bob's
        until(() -> {
            androidx.fragment.app.Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return shown instanceof ConferenceParticipantsFragment && Start.texts(shown.getView()).containsAll(java.util.Arrays.asList("5550199", "5550101")) ? shown : null;
        });
    }

    /**
     * The dialing modes other than VoIP (BroadWorks Mobility on, VoIP mode off in alice's config), on a phone whose
     * number (555-0177) is alice's BroadWorks Anywhere location: each mode picked on the dialing service screen places
     * the call to 555-0101 its way.
     */
    @Test
    public void callBackCallThroughAndThisPhone() throws Exception {
        HomeScreenActivity home = signInOnMobile();
        // call back: XSI rings alice's phone first (click-to-dial), the app waits for it
        dialWith(home, R.string.call_back);
        assertTrue(waitFor(home, home.getString(R.string.waiting_callback)));
        assertEquals("5550101", servers.xsiCalls("alice@test").iterator().next()[1]);
        // call through: the phone dials the number XSI gives for the call
        dialWith(home, R.string.call_through);
        assertTrue(called(home).startsWith("tel:%2B1555"));
        // this phone: the phone dials the number itself
        dialWith(home, R.string.this_phone);
        assertEquals("tel:5550101", called(home));
    }

    /** A room bridge: Bob's vCard names his room on the operator's Meet-Me bridge; the Dial-in row of his profile, called back, has XSI call the bridge. */
    @Test
    public void callBackToBobsRoomBridge() throws Exception {
        servers.users.get("alice@test").meetMe = true;
        String vCard = java.util.Base64.getEncoder().encodeToString("{\"confCall\":\"5550150;7788;1234\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        bob("PUT", "/gateway/v2/userinfo/vcard/bob@test/", "{\"vcard\":\"" + vCard + "\"}");
        HomeScreenActivity home = signInOnMobile();
        mode(home, R.string.call_back);
        drawer(home, home.getString(R.string.directory));
        search(home, "bob");
        tap("Bob Brown");
        androidx.recyclerview.widget.RecyclerView profile = ((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
        // the Dial-in row's call button
        until(() -> row(profile, "5550150,7788,1234#")).findViewById(R.id.profile_call).performClick();
        waitFor(() -> servers.xsiCalls("alice@test").stream().anyMatch(call -> "5550150".equals(call[1])));
    }

    /** Signs alice in on a phone (555-0177, her Anywhere location) with BroadWorks Mobility and VoIP mode off, giving the number when asked. */
    private HomeScreenActivity signInOnMobile() throws Exception {
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        servers.users.get("alice@test").defaultCallType = "always-ask";
        servers.users.get("alice@test").mobility = true;
        servers.xsiService("alice@test", "BroadWorksAnywhere", "<locations><location><phoneNumber>5550177</phoneNumber><active>true</active></location></locations>");
        HomeScreenActivity home = signIn();
        ((android.widget.EditText) until(() -> find(R.id.phone_number))).setText("555-0177");
        find(R.id.continueBtn).performClick();
        return home;
    }

    /** Picks the mode on the dialing service screen (opened from the drawer's Settings) and dials 555-0101. */
    private static void dialWith(HomeScreenActivity home, int mode) throws Exception {
        mode(home, mode);
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
    }

    /** Picks the mode on the dialing service screen, opened from the drawer's Settings. */
    private static void mode(HomeScreenActivity home, int mode) throws Exception {
        drawer(home, home.getString(R.string.settings));
        tap(list(home), home.getString(R.string.dialing_service));
        tap(list(home), home.getString(mode));
    }

    /** The number of the phone's call the app starts (ACTION_CALL). */
    private static String called(HomeScreenActivity home) throws InterruptedException {
        return until(() -> {
            android.content.Intent started = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
            return started != null && android.content.Intent.ACTION_CALL.equals(started.getAction()) ? started.getDataString() : null;
        });
    }

    /** A VoIP video call from the video button of Bob's work phone on his profile (found in the directory): the call screen shows the video. */
    @Test
    public void videoCallFromBobsProfile() throws Exception {
        servers.users.get("alice@test").voip = true;
        // a phone with a camera
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        HomeScreenActivity home = searchDirectory("bob");
        tap("Bob Brown");
        androidx.recyclerview.widget.RecyclerView profile = ((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.profile_list))).getRecyclerView();
        View video = until(() -> row(profile, "555-0101") != null ? row(profile, "555-0101").findViewById(R.id.profile_video_call) : null);
        video.performClick();
        // the engine's call is a video call: the call screen lays out its video views
        until(() -> find(R.id.videoViews));
    }

    /** Bob's call answered on alice's mobile (BroadWorks Mobility with call control): the XSI call screen holds it and transfers it at XSI. */
    @Test
    public void mobileCallHeldThroughXsi() throws Exception {
        HomeScreenActivity home = answerBobOnMobile();
        View hold = find(R.id.holdButton);
        hold.performClick();
        waitFor(() -> "Held".equals(servers.xsiCalls("alice@test").iterator().next()[2]));
        waitFor(hold::isSelected);
        // transferred to Carol, picked in the directory: bob's call is now with her number
        servers.users.add("carol@test", "carol-pass", "Carol", "Clark", "5550102", "102");
        more(R.id.transferOption).performClick();
        until(() -> home.getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.NewCallFragment.TAG));
        search(home, "carol");
        tap("Carol Clark");
        tap(home.getString(R.string.transfer_to_user, "Carol Clark"));
        waitFor(() -> servers.xsiCalls("alice@test").isEmpty());
        assertEquals("5550102", servers.xsiCalls("bob@test").iterator().next()[1]);
    }

    /** Carol's call reaches alice's mobile while Bob's is up (call waiting): the XSI call screen answers it, swaps back to Bob and makes the two a conference at XSI. */
    @Test
    public void mobileCallsSwappedAndConferencedThroughXsi() throws Exception {
        answerCarolWaiting(answerBobOnMobile());
        more(R.id.swapOption).performClick();
        waitFor(() -> "Active Held".equals(state("5550101") + " " + state("5550102")));
        until(() -> withText(find(R.id.backgroundCallText), "Carol Clark"));
        more(R.id.mergeOption).performClick();
        waitFor(() -> "Active Active".equals(state("5550101") + " " + state("5550102")));
        until(() -> withText(find(R.id.displayName), "Bob Brown, Carol Clark"));
    }

    /** With Bob held behind Carol's call on alice's mobile, the XSI call screen transfers Carol to Bob: the two talk with each other at XSI, alice is out. */
    @Test
    public void mobileCallTransferredToTheHeldCallThroughXsi() throws Exception {
        HomeScreenActivity home = answerCarolWaiting(answerBobOnMobile());
        more(R.id.transferOption).performClick();
        tap(home.getString(R.string.transfer_to_user, "Bob Brown"));
        waitFor(() -> servers.xsiCalls("alice@test").isEmpty());
        assertEquals("5550102", servers.xsiCalls("bob@test").iterator().next()[1]);
        assertEquals("5550101", servers.xsiCalls("carol@test").iterator().next()[1]);
    }

    /** Carol calls alice while Bob's call is up on her mobile: the waiting call's dialog on the XSI call screen, answered (Bob's call behind it). */
    private HomeScreenActivity answerCarolWaiting(HomeScreenActivity home) throws Exception {
        servers.users.add("carol@test", "carol-pass", "Carol", "Clark", "5550102", "102");
        calls("carol@test", "carol-pass", "5550100");
        // the waiting call comes to the home screen that is up (singleTask: paused, handed the intent, resumed)
        android.content.Intent waiting = until(() -> org.robolectric.Shadows.shadowOf((android.app.Application) app).getNextStartedActivity());
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, home, "performPause");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, waiting);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, home, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false), org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "new intent"));
        until(() -> withText("Carol Clark") != null ? find(R.id.button_incomingcall_voice) : null).performClick();
        until(() -> withText(find(R.id.backgroundCallText), "Bob Brown"));
        return home;
    }

    /** The state at XSI of alice's call with the number. */
    private String state(String number) {
        return servers.xsiCalls("alice@test").stream().filter(call -> number.equals(call[1])).findFirst().get()[2];
    }

    /** Signs alice in with BroadWorks Mobility call control on her mobile (555-0177), where she answers Bob's call: the XSI call screen shows it. */
    private HomeScreenActivity answerBobOnMobile() throws Exception {
        android.telephony.TelephonyManager phone = app.getSystemService(android.telephony.TelephonyManager.class);
        org.robolectric.Shadows.shadowOf(phone).setLine1Number("5550177");
        servers.users.get("alice@test").callControl = true;
        servers.xsiService("alice@test", "BroadWorksMobility", "<active>true</active><mobileNumber>5550177</mobileNumber><broadworksCallControl>true</broadworksCallControl>");
        HomeScreenActivity home = signIn();
        bobCalls("5550100");
        // alice's mobile rings and she answers
        org.robolectric.Shadows.shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "5550101");
        org.robolectric.Shadows.shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK, "5550101");
        until(() -> find(R.id.holdButton) != null && withText(find(R.id.holdButton).getRootView(), "Bob Brown") != null ? find(R.id.holdButton) : null);
        return home;
    }

    /**
     * Alice, with no calls yet, opens Call history: it says there are none. Once bob's calls fill the screen, Call
     * history opened again lists them, ending in the blank row kept clear of the dial pad button, says "No calls" nowhere
     * and offers to delete them.
     */
    @Test
    public void emptyCallHistoryThenAFullOne() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.call_history));
        until(() -> withText("No calls"));
        for (int i = 0; i < 8; i++) {
            bobCalls("5550100");
        }
        drawer(home, home.getString(R.string.call_history));
        androidx.recyclerview.widget.RecyclerView list = ((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.call_list))).getRecyclerView();
        waitFor(() -> row(list, "Bob Brown") != null);
        assertTrue(Start.texts(list.getChildAt(list.getChildCount() - 1)).isEmpty() && withText("No calls") == null);
        // with calls listed, the history can be deleted
        assertTrue(until(() -> ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_delete)).isEnabled());
    }
}
