package org.belrito.iris.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import org.belrito.iris.host.servers.StandInServers;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.belrito.iris.host.NewProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs' tests start the app as Android does (IrisApp, then the manifest's LAUNCHER activity, following each
 * screen it starts, as the start does) with the stand-in servers running, and drive it as a user does.
 */
@RunWith(NewProcessRunner.class)
public abstract class JobTest {

    protected StandInServers servers;
    protected Context app;

    @Before
    public void startServers() throws Exception {
        servers = new StandInServers();
        System.setProperty("javax.net.ssl.trustStore", servers.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        servers.close();
    }

    /** Taps the launcher icon: the screen that stays up after the start flow. */
    protected Activity launch() throws Exception {
        return org.belrito.iris.host.Start.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Follows the screens the activity started last. */
    protected Activity next(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : org.belrito.iris.host.Start.follow(intent);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected static void press(int button) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        ShadowLooper.idleMainLooper();
    }
}
