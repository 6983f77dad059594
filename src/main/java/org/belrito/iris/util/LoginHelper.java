/*
 * Drives sign-in navigation. startLoginFlow and startWithAccessCode choose between the pre-login
 * screen and a login session, based on the stored SP_CODE, UCaaS mode and dynamic branding. login
 * then either waits for an SCF session when presence is enabled, or goes straight to
 * loginWithUserName. loginWithUserName reinitializes calling, prepares the vcard and logging,
 * starts HomeScreenActivity and finishes the calling activity. The helpers also show and dismiss
 * the expired-password dialog.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.chat2.VisibilityListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.voicemanagercloud.app.android.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.logging.LogManager;

public class LoginHelper {
  /**
   * Shared static flag that loginWithUserName sets to true.
   */
  public static AtomicBoolean loggingOut = new AtomicBoolean(false);

  public static void showUpdatePasswordDialog(BaseActivity activity) {

    UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
    Bundle data = new Bundle();
    // The fragment gets PWD_EXPIRED_KEY as true. It is shown through the activity's dialog queue
    // under LOG_TAG, the tag dismissUpdatePasswordDialog uses to find it.
    data.putBoolean(UpdatePasswordFragment.PWD_EXPIRED_KEY, true);
    updatePasswordFragment.setArguments(data);
    activity.getDialogQueue()
            .showDialog(updatePasswordFragment, UpdatePasswordFragment.LOG_TAG);
  }

  public static void dismissUpdatePasswordDialog(BaseActivity activity) {
    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.LOG_TAG);
    // The instanceof test also skips the case where no fragment has that tag and the lookup
    // returns null.
    if (fragment instanceof BaseDialogFragment) {
    	BaseDialogFragment mDialogCompat = (BaseDialogFragment) fragment;
      mDialogCompat.dismiss();
    }
  }

  public static void login(final Activity activity, final String bwks) {
    if (AppUtils.isPresenceEnabled()) {

        // onShow carries on with the login. onHide clears the saved username, hides progress,
        // opens HomeScreenActivity with action_logout and finishes this activity.
        ScfModuleManager.getInstance().startSession(new VisibilityListener() {
            @Override
            public void onHide() {

                Logger2.logDebug("LoginHelper", "SCF onLoginFailed");
                AppUtils.saveUsername(null);
                AppUtils.hideProgressDialog();
                Intent intent = new Intent(activity, HomeScreenActivity.class);
                intent.setAction("action_logout");
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onShow() {

                loginWithUserName(activity, bwks);
            }
        });
    } else {
      loginWithUserName(activity, bwks);
    }
  }

  private static void loginWithUserName(Activity activity, final String bwks) {
    loggingOut.set(true);
    // Calling is reinitialized and the app marked ready before the vcard and logging are set up
    // and the home screen starts.
    CallingModuleManager.getInstance().reinitialize();
    ((IrisApp)activity.getApplication()).setReady(true);
    applyUserName(activity);
    LogManager.getInstance((Context) activity).initialize();
    AppUtils.hideProgressDialog();
    Intent intent = new Intent(activity, HomeScreenActivity.class);
    // The launch_login and launch_bwks extras pass the login request and the bwks value to
    // HomeScreenActivity.
    intent.putExtra("launch_login", true);
    intent.putExtra("launch_bwks", bwks);
    activity.startActivity(intent);
    activity.finish();
  }

  private static void applyUserName(Activity activity) {
    // The uName preference may be null, and it is passed to prepareVcard unchanged.
    String uName = PreferenceUtil.getGlobalString("uName", null);
    ((IrisApp) activity.getApplicationContext()).prepareVcard(uName);
  }

  public static void startLoginFlow(Activity activity) {
    String spCode = PreferenceUtil.getGlobalString("SP_CODE", null);
    // In UCaaS mode with no SP_CODE stored, only the pre-login screen opens and nothing else in
    // this method runs.
    if (TextUtils.isEmpty(spCode) && AppUtils.isUcaasMode()) {
      Intent intent = new Intent(activity, PreLoginActivity.class);
      activity.startActivity(intent);
      return;
    }
    DynamicBrandingResponse brandingResponse = DynamicBranding.getBrandingResponse();
    if (brandingResponse == null) {
      // Branding is loaded on demand and read again. It can still be null afterwards, which the
      // checks below allow for.
      AppUtils.loadDynamicBranding();
      brandingResponse = DynamicBranding.getBrandingResponse();
    }

    boolean enableWXTMessaging = AppUtils.getAppContext().getResources().getBoolean(R.bool.enableWXTMessaging);

    // SCF login needs UCaaS mode, a non-empty SSO URL and the enableWXTMessaging resource
    // together. It also turns presence on, so a later login() opens an SCF session. UCaaS without
    // these opens pre-login with code entry skipped. Outside UCaaS, presence is turned off and the
    // plain login starts.
    if (AppUtils.isUcaasMode() && brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getSsoUrl()) && enableWXTMessaging) {
      AppUtils.setPresenceEnabled(true);
      SessionManager.getInstance().startScfLogin(activity, brandingResponse.getSsoUrl(), spCode);
    } else if (AppUtils.isUcaasMode()) {
      Intent intent = new Intent(activity, PreLoginActivity.class);
      intent.setAction("action_skip_code");
      activity.startActivity(intent);
    } else {
      AppUtils.setPresenceEnabled(false);
      SessionManager.getInstance().startLogin(activity);
    }

  }

  public static void startWithAccessCode(Activity activity) {
	  // An empty accessCode resource opens the pre-login screen as usual. Otherwise the code is
	  // saved as SP_CODE and the screen is opened with action_skip_code.
	  String spCode = AppUtils.getAppContext().getResources().getString(R.string.accessCode);
	  Intent intent = new Intent(activity, PreLoginActivity.class);
	  if (TextUtils.isEmpty(spCode)) {
		  activity.startActivity(intent);
	  } else {
		  PreferenceUtil.setGlobalString("SP_CODE", spCode);
		  intent.setAction("action_skip_code");
		  activity.startActivity(intent);
	  }
  }

}
