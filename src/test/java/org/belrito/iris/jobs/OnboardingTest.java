package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;

/** A1 the licence page on the first start: accept it, or decline it. */
public class OnboardingTest extends JobTest {

    @Test
    public void acceptingTheLicenceOpensTheTour() throws Exception {
        Activity eula = launch();
        assertTrue(eula instanceof EulaActivity);
        eula.findViewById(R.id.eula_accept_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferenceUtil.getGlobalBoolean("EULA", true));
        assertTrue(eula.isFinishing());
        assertTrue(next(eula) instanceof IrisTourActivity);
    }

    @Test
    public void decliningTheLicenceExits() throws Exception {
        Activity eula = launch();
        eula.findViewById(R.id.eula_reject_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(eula.isFinishing());
        assertTrue(PreferenceUtil.getGlobalBoolean("EULA", true));
        assertEquals(EulaActivity.class, launch().getClass());
    }
}
