package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import org.belrito.iris.service.ForegroundNotificationService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** G1-G9 the call settings: from the drawer's screens to the XSI stand-in's services and back to the screens. */
public class CallSettingsTest extends JobTest {

    /** G9 after the phone boots, the call-control notification service comes back (signed out: the plain ongoing notice). */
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
        assertEquals(true, (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
