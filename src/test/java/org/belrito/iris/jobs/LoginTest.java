package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.belrito.android.common.login.LoginActivity;
import com.voicemanagercloud.app.android.R;
import androidx.recyclerview.widget.RecyclerView;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign in with username and password at the XSI server, "save login" on; the device config applied; sign
 * out; the E911 location at sign-in; the sign-in confirmation dialog; own phone number; change password; silent re-login after a restart;
 * The pre-login settings' switches.
 */
public class LoginTest extends JobTest {

    @Test
    public void signsInToTheHomeScreen() throws Exception {
        HomeScreenActivity home = signIn();
        assertNotNull(home);
        assertEquals("alice@test", PreferenceUtil.getGlobalString("uName", null));
        assertTrue(PreferenceUtil.getGlobalBoolean("rememberPwd", false));
        assertTrue(PreferenceUtil.getUserString("RAW_CONFIG_DATA", "").contains("<config"));
    }

    /** Enterprise SSO: the provider picked on the login screen, alice signs in on its page, back in the app to the home screen. */
    @Test
    public void signsInThroughTheSsoProvider() throws Exception {
        servers.users.ssoProvider = "okta";
        Activity login = loginScreen();
        waitFor(() -> login.findViewById(R.id.login_credentials_layout).isShown());
        login.findViewById(R.id.sso_selector).performClick();
        tap(login.getString(R.string.okta));
        login.findViewById(R.id.signin).performClick();
        signInOnPage(next(login));
        assertEquals("alice@test", until(() -> org.belrito.iris.call.XsiSessionManager.getInstance().getUserProfile()).getUserId());
    }

    /** A wrong password: the credentials screen shows the error. */
    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        Activity login = signIn("wrong-pass");
        TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.invalidpassword), error.getText().toString());
    }

    /** Sign out from the drawer, confirmed: back at the login screen, the user's name filled in. */
    @Test
    public void signOutReturnsToTheLogin() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.sign_out));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && org.belrito.iris.host.Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.signout_cfm)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("alice@test", ((EditText) loginAfter(home).findViewById(R.id.username)).getText().toString());
    }

    /** Forced sign-out: BroadWorks deregisters the device (its push: too many devices registered), the app signs out to the login screen. */
    @Test
    public void forcedSignOutByTheDeviceLimit() throws Exception {
        servers.users.get("alice@test").voip = true;
        HomeScreenActivity home = signIn();
        push(new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "Dereg")
                .putExtra("reason", "DeviceTokenLimitExceeded").putExtra("registrationId", until(() -> servers.callPushRegistration("alice@test"))));
        loginAfter(home);
    }

    /** The login screen the home screen hands on to once the device is unregistered. */
    private Activity loginAfter(HomeScreenActivity home) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(LoginActivity.class.getName()));
        Activity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        waitFor(() -> login.findViewById(R.id.login_credentials_layout).isShown());
        return login;
    }

    /** The app started anew after its process ended: the saved login signs in again by itself, to the home screen. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void signsInAgainAfterARestart() throws Exception {
        if (!restarted()) {
            signIn();
            restart();
        }
        Activity shown = launch();
        assertTrue(shown.getClass().getName(), shown instanceof HomeScreenActivity);
        // the fast login fetched the profile again in the new process
        until(() -> org.belrito.iris.call.XsiSessionManager.getInstance().getUserProfile());
    }

    /** The operator has the clients ask for a confirmation at sign-in: accepted, the sign-in goes on to the home screen. */
    @Test
    public void acceptsTheSignInConfirmation() throws Exception {
        servers.users.get("alice@test").loginDialog = "once";
        Activity signing = signIn("alice-pass");
        assertTrue(waitFor(signing, signing.getString(R.string.confirmation_text)));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent home = until(() -> shadowOf(signing).getNextStartedActivity());
        assertTrue(org.belrito.iris.host.Start.follow(home) instanceof HomeScreenActivity);
        assertTrue(PreferenceUtil.getUserBoolean("one_time_login_info_dialog", false));
    }

    /** The user changes the password from the drawer: the server takes the new one and the app signs in again with it. */
    @Test
    public void changesThePassword() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.update_password));
        assertTrue(changePassword(home) instanceof HomeScreenActivity);
    }

    /** Alice has since taken the phone permission back in the system's settings: her new password is kept encrypted all the same. */
    @Test
    public void changesThePasswordWithoutThePhonePermission() throws Exception {
        HomeScreenActivity home = signIn();
        shadowOf((android.app.Application) app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        drawer(home, home.getString(R.string.update_password));
        changePassword(home);
        assertFalse(app.getSharedPreferences("IRIS", 0).getAll().containsValue("alice-new"));
    }

    /** The password has expired: at sign-in the app asks for a new one, then signs in with it. */
    @Test
    public void renewsAnExpiredPasswordAtSignIn() throws Exception {
        servers.users.get("alice@test").passwordExpiresDays = 0;
        Activity signing = signIn("alice-pass");
        assertTrue(changePassword(signing) instanceof HomeScreenActivity);
    }

    /** Types alice's new password into the password screen over the activity and confirms: the screen the sign-in with it ends on. */
    private Activity changePassword(Activity on) throws Exception {
        ((EditText) until(() -> find(R.id.oldPasswordET))).setText("alice-pass");
        ((EditText) find(R.id.newPasswordET)).setText("alice-new");
        ((EditText) find(R.id.verifyPasswordET)).setText("alice-new");
        find(R.id.updatePasswordBtn).performClick();
        assertTrue(waitFor(on, on.getString(R.string.password_success_message)));
        assertEquals("alice-new", servers.users.get("alice@test").password);
        press(DialogInterface.BUTTON_POSITIVE);
        Activity shown = org.belrito.iris.host.Start.follow(until(() -> shadowOf(on).getNextStartedActivity()));
        return shown instanceof HomeScreenActivity ? shown : handsOn(shown);
    }

    /** The operator requires the E911 location at sign-in: the user updates it (its page opens in the browser), then goes on. */
    @Test
    public void updatesTheEmergencyLocationAtSignIn() throws Exception {
        servers.users.get("alice@test").e911 = true;
        Activity signing = signIn("alice-pass");
        tap(signing.getString(R.string.update_911_location));
        assertTrue(waitFor(signing, signing.getString(R.string.location_updated_successfully)));
        Intent browser = shadowOf(signing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().contains("/e911"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent home = until(() -> shadowOf(signing).getNextStartedActivity());
        assertTrue(org.belrito.iris.host.Start.follow(home) instanceof HomeScreenActivity);
    }

    /** After the sign-in the app asks for the user's own phone number: given, it is kept for the calls' callbacks. */
    @Test
    public void keepsTheOwnPhoneNumber() throws Exception {
        signIn();
        ((EditText) until(() -> find(R.id.phone_number))).setText("555-0199");
        find(R.id.continueBtn).performClick();
        waitFor(() -> find(R.id.phone_number) == null);
        assertEquals("5550199", PreferenceUtil.getUserPhoneNumber(null));
    }

    /** On an OTT deployment the app offers to add the own number to BroadWorks Anywhere: accepted, the server has it. */
    @Test
    public void addsTheOwnNumberToAnywhere() throws Exception {
        servers.users.get("alice@test").deployment = "ott";
        signIn();
        ((EditText) until(() -> find(R.id.phone_number))).setText("5550199");
        find(R.id.continueBtn).performClick();
        until(() -> find(R.id.yesBtn)).performClick();
        waitFor(() -> servers.xsiService("alice@test", "BroadWorksAnywhere").contains("5550199"));
    }

    /** The pre-login settings: analytics (off as the build ships) and detailed logging turned on; the switches show it and the app acts on it. */
    @Test
    public void preLoginSettingsTurnOnAnalyticsAndLogging() throws Exception {
        PreLoginActivity preLogin = preLogin();
        shadowOf(preLogin.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        preLogin.findViewById(R.id.settingsAndAbout).performClick();
        RecyclerView settings = until(() -> (RecyclerView) find(R.id.recycler_view));
        String analytics = preLogin.getString(R.string.send_analytics);
        String logging = preLogin.getString(R.string.detailed_logging);
        assertFalse(switchOn(settings, analytics) || Analytics.getInstance().isEnabled());
        tap(settings, analytics);
        tap(settings, logging);
        assertTrue(switchOn(settings, analytics) && Analytics.getInstance().isEnabled());
        assertTrue(switchOn(settings, logging) && LogManager.getInstance(app).isLoggingEnabled());
    }

    private static boolean switchOn(RecyclerView list, String text) {
        return ((android.widget.CompoundButton) row(list, text).findViewById(R.id.slideswitch)).isChecked();
    }
}
