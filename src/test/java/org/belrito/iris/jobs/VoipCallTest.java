package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import com.belrito.voipclient.ShadowBSVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** F VoIP calls through the SIP engine (its stand-in): place, hold, resume, mute, end, in-call controls; incoming calls, a ring splash. */
public class VoipCallTest extends JobTest {

    /** A VoIP call from the dial pad opens the call screen; hold, resume, mute and end it there. */
    @Test
    public void placeHoldResumeMuteAndEndACall() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
        // the call screen opens over the home screen; the far end answers: the call is open, its timer runs
        View hold = until(() -> find(R.id.timer) != null ? find(R.id.holdButton) : null);
        assertTrue(withText(hold.getRootView(), "5550101") != null);
        hold.performClick();
        waitFor(() -> hold.isSelected() && find(R.id.holdIcon) != null);
        hold.performClick();
        waitFor(() -> !hold.isSelected() && find(R.id.timer) != null);
        View mute = find(R.id.muteButton);
        mute.performClick();
        waitFor(mute::isSelected);
        assertEquals(home.getString(R.string.accessibility_call_unmute), mute.getContentDescription());
        find(R.id.endCallButton).performClick();
        waitFor(() -> find(R.id.endCallButton) == null);
    }

    /** Bob's VoIP calls come in: alice declines one from the call notification and answers the next there. */
    @Test
    public void declineAndAnswerIncomingCalls() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        ShadowBSVoIPClient.receiveCall("\"Bob Brown\" <sip:5550101@test>", false);
        Notification ringing = until(this::incomingCall);
        assertEquals("Bob Brown", String.valueOf(ringing.extras.getCharSequence(Notification.EXTRA_TITLE)));
        ringing.actions[0].actionIntent.send();
        waitFor(() -> incomingCall() == null);
        ShadowBSVoIPClient.receiveCall("\"Bob Brown\" <sip:5550101@test>", false);
        until(this::incomingCall).actions[1].actionIntent.send();
        // "Accept" comes to the home screen that is up (singleTask); the call screen opens over it, the call open
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, until(() -> shadowOf((Application) app).getNextStartedActivity()));
        View timer = until(() -> find(R.id.timer));
        assertTrue(withText(timer.getRootView(), "Bob Brown") != null);
    }

    /** The speaker, the in-call keypad's digits (DTMF) and the call's quality reach the engine and show on the call screen. */
    @Test
    public void speakerKeypadAndQualityOfACall() throws Exception {
        servers.users.get("alice@test").voip = true;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true); // a phone: it has a handset
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
        View audio = until(() -> find(R.id.timer) != null ? find(R.id.audioButton) : null);
        audio.performClick();
        waitFor(audio::isSelected);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        ShadowBSVoIPClient.signalLevel(0);
        waitFor(() -> home.getString(R.string.accessibility_call_quality_low).equals(find(R.id.qualityIcon).getContentDescription()));
        more(R.id.dialpadOption).performClick();
        until(() -> find(R.id.dialPad)).findViewById(R.id.button4).performClick();
        find(R.id.dialPad).findViewById(R.id.button2).performClick();
        waitFor(() -> "42".equals(ShadowBSVoIPClient.call(0).dtmf.toString()) && withText("42") != null);
    }

    /** The call goes up to video, the camera is swapped, and it goes back down to audio, from the call screen's menu; then up at bob's asking. */
    @Test
    public void videoUpCameraSwapAndDown() throws Exception {
        servers.users.get("alice@test").voip = true;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a device with a camera
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
        more(R.id.videoOption).performClick();
        waitFor(() -> find(R.id.videoViews) != null);
        assertTrue(ShadowBSVoIPClient.call(0).video);
        videoMenu(R.id.swapCameraOption).performClick();
        waitFor(() -> ShadowBSVoIPClient.call(0).backCamera);
        videoMenu(R.id.videoOption).performClick();
        waitFor(() -> find(R.id.videoViews) == null && !ShadowBSVoIPClient.call(0).video);
        // bob asks to go up to video again, and alice accepts
        ShadowBSVoIPClient.call(0).askForVideo();
        until(() -> withText(home.getString(R.string.upgradetovideo_title)));
        tap(home.getString(R.string.accept));
        waitFor(() -> ShadowBSVoIPClient.call(0).video);
    }

    /** Alice transfers her VoIP call to Carol, picked in the directory, from the call screen's transfer option. */
    @Test
    public void transferACallToCarol() throws Exception {
        HomeScreenActivity home = carolPickedFrom(R.id.transferOption);
        ShadowBSVoIPCall call = ShadowBSVoIPClient.call(0);
        tap(home.getString(R.string.transfer_to_user, "Carol Clark"));
        waitFor(() -> call.transferredTo != null && call.transferredTo.contains("5550102") && find(R.id.endCallButton) == null);
    }

    /** Alice adds a call to Carol, picked in the directory, from the call screen: Carol's call opens, bob's is held behind it, and a swap brings bob's back. */
    @Test
    public void addACallToCarolAndSwap() throws Exception {
        HomeScreenActivity home = carolPickedFrom(R.id.newCallOption);
        tap(home.getString(R.string.contextmenu_voicecall));
        View held = until(() -> find(R.id.timer) != null && find(R.id.backgroundCallView) != null && find(R.id.backgroundCallView).isShown() ? find(R.id.backgroundCallView) : null);
        assertTrue(withText(held, "5550101") != null && withText(find(R.id.timer).getRootView(), "5550102") != null);
        more(R.id.swapOption).performClick();
        waitFor(() -> withText(held, "5550102") != null);
    }

    /** Alice adds a call to Carol and merges it with bob's held call: the call screen shows the conference, no call behind it. */
    @Test
    public void addACallToCarolAndMerge() throws Exception {
        HomeScreenActivity home = carolPickedFrom(R.id.newCallOption);
        tap(home.getString(R.string.contextmenu_voicecall));
        until(() -> find(R.id.timer) != null && find(R.id.backgroundCallView) != null ? find(R.id.backgroundCallView) : null);
        more(R.id.mergeOption).performClick();
        waitFor(() -> find(R.id.timer) != null && withText(find(R.id.timer).getRootView(), home.getString(R.string.conference)) != null && find(R.id.backgroundCallView) == null);
    }

    /** Alice, whose calls are recorded on demand (XSI Call Recording), starts and stops the recording from the call screen's menu. */
    @Test
    public void recordACallOnDemand() throws Exception {
        servers.users.get("alice@test").voip = true;
        servers.xsiService("alice@test", "CallRecording", "<recordingMode>On-Demand-User-Start</recordingMode>");
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
        more(R.id.startStopRecordingOption).performClick();
        View recording = until(() -> find(R.id.recordingIcon));
        waitFor(() -> recording.isSelected() && home.getString(R.string.accessibility_callrecording_recording).equals(recording.getContentDescription()));
        assertEquals(home.getString(R.string.btn_call_recording_stop), ((android.widget.TextView) more(R.id.startStopRecordingOption)).getText().toString());
        find(R.id.startStopRecordingOption).performClick();
        waitFor(() -> find(R.id.recordingIcon) == null);
    }

    /** A Bluetooth headset is connected: the call's audio goes to it, and the audio route choice moves it to the speaker and back to the headset. */
    @Test
    public void bluetoothInTheAudioRouteChoice() throws Exception {
        servers.users.get("alice@test").voip = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
        // the app takes the call's audio to the headset; the system reports its audio link up
        waitFor(audio::isBluetoothScoOn);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        until(() -> find(R.id.timer) != null ? find(R.id.audioButton) : null).performClick();
        until(() -> find(R.id.speakerSource)).performClick();
        waitFor(() -> !audio.isBluetoothScoOn());
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        waitFor(audio::isSpeakerphoneOn);
        find(R.id.audioButton).performClick();
        until(() -> find(R.id.bluetoothSource)).performClick();
        waitFor(audio::isBluetoothScoOn);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        waitFor(() -> !audio.isSpeakerphoneOn() && shadowOf(((android.widget.ImageView) find(R.id.audioButton)).getDrawable()).getCreatedFromResId() == R.drawable.button_bluetooth);
    }

    /** The system's broadcast of the Bluetooth headset's audio link state. */
    private void sco(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }

    /** Bob's ring splash push shows its notification. */
    @Test
    public void ringSplashPushShowsItsNotification() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        String registration = until(() -> servers.callPushRegistration("alice@test"));
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("type", "RngSplsh").putExtra("registrationId", registration));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(shown -> home.getString(R.string.ring_splash_notification_title).equals(String.valueOf(shadowOf(shown).getContentTitle()))));
    }

    /** Alice (VoIP) calls bob, opens the call screen's option and picks Carol in the directory it shows. */
    private HomeScreenActivity carolPickedFrom(int option) throws Exception {
        servers.users.get("alice@test").voip = true;
        servers.users.add("carol@test", "carol-pass", "Carol", "Clark", "5550102", "102");
        HomeScreenActivity home = signIn();
        dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button0, R.id.button1);
        more(option).performClick();
        until(() -> home.getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.NewCallFragment.TAG));
        search(home, "carol");
        tap("Carol Clark");
        return home;
    }

    /** The call screen's option, its menu opened from the controls a tap on the video brings up. */
    private static View videoMenu(int option) throws Exception {
        find(R.id.videoViews).performClick();
        until(() -> find(R.id.moreButton)).performClick();
        return until(() -> find(option));
    }

    /** The notification of a call coming in, or null. */
    private Notification incomingCall() {
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (shown.fullScreenIntent != null) {
                return shown;
            }
        }
        return null;
    }
}
