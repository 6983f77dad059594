package com.belrito.android.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.belrito.android.xsilibrary.XsiResourceIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Proves the toolchain: first-commit code under Robolectric, with the resource ids the code pins. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void formatsTheNumberAndKeepsTheDomainOfAnAddress() {
        String formatted = PhoneFormatter.formatPhoneAddress("2125551234@example.com");
        assertEquals("2125551234", formatted.substring(0, formatted.indexOf('@')).replaceAll("\\D", ""));
        assertEquals("@example.com", formatted.substring(formatted.indexOf('@')));
    }

    @Test
    public void pinnedXsiStringIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("v2.0", context.getString(XsiResourceIds.DefaultIds.default_xsi_version));
        assertEquals("/com.belrito.xsi-actions/", context.getString(XsiResourceIds.DefaultIds.default_actions_path));
    }
}
