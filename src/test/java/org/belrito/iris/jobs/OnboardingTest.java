package org.belrito.iris.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import com.voicemanagercloud.app.android.R;
import android.webkit.WebView;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.resources.AppResources;
import java.lang.reflect.Method;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.IrisTourFragment;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The licence page on the first start: accept it, or decline it. The welcome tour after it. Settings and
 * about before sign-in.
 */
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

    @Test
    public void getStartedAtTheEndOfTheTourOpensTheLogin() throws Exception {
        IrisTourActivity tour = acceptLicence();
        androidx.fragment.app.DialogFragment page = (androidx.fragment.app.DialogFragment)
                tour.getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.IrisTourFragment.logTag);
        ShadowWebView web = Shadows.shadowOf((WebView) page.getDialog().findViewById(R.id.loadTour));
        assertEquals("file:///android_asset/tutorial.html", web.getLastLoadedUrl());
        // the page's last button ("Get started") calls Android.tourCompleted(1)
        Object android = web.getJavascriptInterface("Android");
        Method getStarted = android.getClass().getMethod("getGetStartedText");
        getStarted.setAccessible(true);
        assertEquals(tour.getString(R.string.get_started), getStarted.invoke(android));
        Method tourCompleted = android.getClass().getMethod("tourCompleted", int.class);
        tourCompleted.setAccessible(true);
        tourCompleted.invoke(android, 1);
        assertFalse(PreferenceUtil.getGlobalBoolean("key_welcome_screen", true));
        assertTrue(tour.isFinishing());
        assertTrue(next(tour) instanceof LoginActivity);
    }

    /** The pre-login screen's settings and about: its About row opens the About page. */
    @Test
    public void settingsBeforeSignInOpenTheAbout() throws Exception {
        PreLoginActivity preLogin = preLogin();
        preLogin.findViewById(R.id.settingsAndAbout).performClick();
        ShadowLooper.idleMainLooper();
        SettingsAboutFragment settings = (SettingsAboutFragment) preLogin.getSupportFragmentManager().findFragmentByTag(SettingsAboutFragment.logTag);
        HomeTest.tap(settings.getView().findViewById(R.id.recycler_view), preLogin.getString(R.string.about));
        assertNotNull(preLogin.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG));
    }
}
