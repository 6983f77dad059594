/*
 * The start: the host's part of starting the app, as Android does it on a device. Not a test.
 * Run: mvn -q test -Dtest=Start
 * Boots Robolectric, which creates the Application the manifest names; resolves the manifest's LAUNCHER
 * activity and starts it, following each activity it starts in turn (as the system would) until one stays
 * on screen; prints the texts that screen shows and writes a PNG of it to target/start.png.
 * The stand-in servers (StandInServers) run meanwhile; their addresses are printed for the user to type at login
 * (XSI server) or pre-login (manual UCaaS server), and their certificate is trusted as a device trusts its operator's.
 */
package org.belrito.iris.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.belrito.iris.host.servers.StandInServers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServers servers = new StandInServers();
        System.setProperty("javax.net.ssl.trustStore", servers.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.out.println("Servers: XSI " + servers.xsi() + " (user alice@test / alice-pass), UCaaS " + servers.ucaas()
                + " (access code " + servers.accessCode + "), UMS " + servers.ums() + ", Hub " + servers.hub()
                + ", Giphy " + servers.giphy() + ", SSO " + servers.sso());
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = follow(intent);
        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        servers.close();
    }

    /** Starts the activity the intent names, then each activity it starts, until one stays on screen. */
    public static Activity follow(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = null;
            // the app may start its next screen from a background thread: give it time, running the main looper
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null && !activity.isFinishing()) {
                    Thread.sleep(100);
                    if (System.currentTimeMillis() > end - 3000) {
                        break;
                    }
                }
            }
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            intent = next;
        }
    }

    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
