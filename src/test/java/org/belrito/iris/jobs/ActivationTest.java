package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.resources.AppResources;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Self-activation: the access code and the UCaaS server at pre-login, reached from the login screen's settings
 * button; changing the server / access code again from the login screen; the activation's branding after the sign-in;
 * The activation re-check when the operator requires a newer app.
 */
public class ActivationTest extends JobTest {

    @Test
    public void theAccessCodeBrandsTheAppAndGivesTheLoginItsServer() throws Exception {
        Activity login = activate(preLogin(), servers.accessCode);
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppUtils.isUcaasMode());
        assertEquals("Test Telecom", DynamicBranding.getTextOverride(app, "app_name"));
        assertEquals(servers.xsi(), DynamicBranding.getServerUrl());
        // the server came with the activation: the login asks for the credentials only
        assertEquals(View.VISIBLE, login.findViewById(AppResources.Ids.login_credentials_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(AppResources.Ids.login_server_number_fragment).getVisibility());
    }

    /** The operator's branding from the activation on the home screen: after the sign-in its toolbar has the operator's colour. */
    @Test
    public void theActivationsColourBrandsTheHomeScreen() throws Exception {
        Activity home = signIn(activate(preLogin(), servers.accessCode), "alice-pass");
        assertTrue(home instanceof HomeScreenActivity);
        assertEquals(Color.parseColor("#0055aa"), ((ColorDrawable) home.findViewById(R.id.menu_tool_bar).getBackground()).getColor());
    }

    /**
     * The operator requires a newer app than alice's: a day after her UCaaS config came, the home screen, resumed,
     * fetches it again, with what the operator changed since, and re-checks her activation, which holds.
     */
    @Test
    public void aDayOldConfigIsFetchedAgainWhenTheHomeScreenResumes() throws Exception {
        servers.users.get("alice@test").mandatoryVersion = "2.0";
        HomeScreenActivity home = (HomeScreenActivity) signIn(activate(preLogin(), servers.accessCode), "alice-pass");
        servers.users.get("alice@test").mandatoryVersion = "3.0";
        // a day on: the config the app downloaded is a day old
        long dayAgo = System.currentTimeMillis() - java.util.concurrent.TimeUnit.HOURS.toMillis(25);
        PreferenceUtil.setUserLong("AUTOMATIC_UPDATE_UCAAS_CONFIG_DOWNLOADED_TIMESTAMP", dayAgo);
        // alice goes to another app and back
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(home);
        system.callActivityOnResume(home);
        waitFor(() -> PreferenceUtil.getAutomaticUpdateTimestamp() > dayAgo);
        assertTrue(PreferenceUtil.getUserString("RAW_UCAAS_CONFIG_DATA", "").contains("<must>3.0</must>"));
        // her activation holds: neither the access-code screen nor the login comes up (watched for 2 s)
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    /**
     * The operator requires a newer app; after the app's process ended, a push (bob's message) starts it and loads
     * alice's stored config; opening the app re-checks her activation before the sign-in is redone: it holds, the home screen stays.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void theActivationHoldsWhenTheAppOpensAfterAPush() throws Exception {
        servers.users.get("alice@test").mandatoryVersion = "2.0";
        if (!restarted()) {
            signIn(activate(preLogin(), servers.accessCode), "alice-pass");
            restart();
        }
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "NewText").putExtra("sender", "bob@test")
                .putExtra("display-name", "Bob Brown").putExtra("body", "Call me").putExtra("msgId", "bob-4"));
        // the push has loaded the stored config
        until(() -> org.belrito.iris.http.HttpManager.getInstance().getConfigDetails());
        assertTrue(launch() instanceof HomeScreenActivity);
    }

    /** An operator whose branding is made for another branding version than the app's: the activation does not take it. */
    @Test
    public void brandingOfAnotherVersionIsNotApplied() throws Exception {
        activate(preLogin(), servers.otherBrandingAccessCode);
        assertNull(DynamicBranding.getTextOverride(app, "app_name"));
        assertNull(PreferenceUtil.getGlobalString("KEY_DYNAMIC_BRANDING", null));
    }

    @Test
    public void anInvalidAccessCodeIsRefused() throws Exception {
        PreLoginActivity preLogin = preLogin();
        activate(preLogin, "WRONG");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(preLogin.isFinishing());
        assertEquals(View.VISIBLE, preLogin.findViewById(R.id.userInputLayout).getVisibility());
        assertNull(PreferenceUtil.getGlobalString("BAM_URL", null));
    }

    @Test
    public void changingTheLoginConfigurationClearsTheActivation() throws Exception {
        Activity login = activate(preLogin(), servers.accessCode);
        login.findViewById(AppResources.Ids.login_bottom_layout).performClick();
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup sheet = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
        shadowOf((ListView) sheet.getChildAt(0)).performItemClick(0);
        PreLoginActivity preLogin = (PreLoginActivity) next(login);
        assertNull(PreferenceUtil.getGlobalString("SP_CODE", null));
        assertNull(PreferenceUtil.getGlobalString("BAM_URL", null));
        assertFalse(AppUtils.isUcaasMode());
        assertEquals(app.getColor(R.color.PrimaryButton), DynamicBranding.getColor(app, R.color.PrimaryButton));
        assertEquals("", ((EditText) preLogin.findViewById(R.id.userInput)).getText().toString());
    }
}
