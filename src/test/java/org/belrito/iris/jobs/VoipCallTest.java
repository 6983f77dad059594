package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;

/** F VoIP calls through the SIP engine (its stand-in): place, hold, resume, mute, end; an incoming call. */
public class VoipCallTest extends JobTest {

    /** F1 a VoIP call from the dial pad opens the call screen; F3 hold, resume, mute and end it there. */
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

    /** F5 bob's VoIP calls come in: alice declines one from the call notification and answers the next there. */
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
