package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;

/** A4 sign in with username and password at the XSI server, "save login" on; A7 the device config applied. */
public class LoginTest extends JobTest {

    @Test
    public void signsInToTheHomeScreen() throws Exception {
        HomeScreenActivity home = signIn();
        assertNotNull(home);
        assertEquals("alice@test", PreferenceUtil.getGlobalString("uName", null));
        assertTrue(PreferenceUtil.getUserString("RAW_CONFIG_DATA", "").contains("<config"));
    }
}
