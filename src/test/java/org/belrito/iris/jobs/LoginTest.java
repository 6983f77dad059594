package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.voicemanagercloud.app.android.R;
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
        assertTrue(PreferenceUtil.getGlobalBoolean("rememberPwd", false));
        assertTrue(PreferenceUtil.getUserString("RAW_CONFIG_DATA", "").contains("<config"));
    }

    /** A4 a wrong password: the credentials screen shows the error. */
    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        Activity login = signIn("wrong-pass");
        TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.invalidpassword), error.getText().toString());
    }
}
