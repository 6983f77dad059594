/*
 * Drives sign-in from stored preferences rather than a form. It applies branding and registers a
 * local error receiver. It then starts sign-in when launched with the DO_LOGIN action, or
 * re-authenticates first when the UPDATE_PASSWORD extra is set. Sign-in requests permissions,
 * validates the stored credentials, creates a Call911Manager and hands a LoginParams to the
 * notification helper. The emergency-location callbacks then lead to an optional confirmation
 * dialog and finally to openLoginScreen. Any cancel or refusal resets the session state, reports a
 * login failure and finishes.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.chat2.SyncListener;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.EmergencyLocationListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.CacheUtil;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

public class LoginActivity extends BaseActivity implements OnClickListener, EmergencyLocationListener {

	/**
	 * Set by onLocationUpdated; while true, each onResume continues the login through
	 * onLocationDeferred.
	 */
	private boolean continueOnResume;


	Button cancelButton;

	/**
	 * Taken from the REFRESH_BRANDING extra, defaulting to whether UCaaS mode is on, and carried
	 * into every LoginParams built here.
	 */
	private boolean refreshBranding;

	public static void openLoginFragment(Activity activity) {
		SettingsAboutFragment newFragment = new SettingsAboutFragment();
		DialogQueue.forActivity(activity).showDialog(newFragment, SettingsAboutFragment.logTag);
	}


	/**
	 * Created anew by each startConnection that passes validation; stays null until then, which
	 * the emergency-location and release calls check for.
	 */
	private Call911Manager emergencyManager;

	/**
	 * Immutable-by-construction bundle of the stored login values; only the server address and
	 * action path can be changed afterwards.
	 */
	public static class LoginParams {
		private String userName;
		private String password;
		private String serverAddress;

		private String actionPath;
		private boolean refreshBranding;
		private int tokenType;

		private LoginParams(String userName, String password, String actionPath, String serverAddress, int tokenType, boolean refreshBranding) {
			this.userName = userName;
			this.password = password;
			this.serverAddress = serverAddress;
			this.refreshBranding = refreshBranding;
			this.actionPath = actionPath;
			this.tokenType = tokenType;
		}

		/**
		 * Creates a {@link XsiCredentials} configuration
		 * @return
		 */
		public XsiCredentials buildXsiConfig() {
			String serverAddress = this.serverAddress.trim();
			if (!serverAddress.startsWith("http://") && !serverAddress.startsWith("https://")) {
				serverAddress = "https://" + serverAddress;
			}
			XsiCredentials xsiConfig = new XsiCredentials(userName, password, tokenType,
					serverAddress, actionPath, false);
			return xsiConfig;
		}

		public String getServerAddress() {
			return serverAddress;
		}

		public void setServerAddress(String serverAddress) {
			this.serverAddress = serverAddress;
		}


		public boolean isRefreshBranding() {
			return refreshBranding;
		}


		public String getActionPath() {
			return actionPath;
		}

		public void setActionPath(String actionPath) {
			this.actionPath = actionPath;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing zero for both animations suppresses the transition into this screen.
		overridePendingTransition(0,0);
		Logger2.logVerbose("LoginActivity", "LoginActivity onCreate");
		Logger2.logVerbose("LoginActivity","LoginActivity auto login" + getIntent().getBooleanExtra("AUTO_LOGIN", PreferenceUtil.getGlobalBoolean("autoLogin", false)));
		refreshBranding = getIntent().getBooleanExtra("REFRESH_BRANDING", AppUtils.isUcaasMode());
		// Branding failures are logged and swallowed so the screen still opens with default
		// styling.
		try{
			AppUtils.loadDynamicBranding();
			DynamicBranding.applyBranding(this.getApplicationContext());
		}catch(Exception ex){
			Logger2.logException("LoginActivity", ex.getMessage(), ex);
		}
		super.initLayout(R.layout.activity_login, savedInstanceState);
		ImageView logo = findViewById(R.id.logo);
		try{
			DynamicBranding.loadLogo(this, logo, R.drawable.logo_top);
		}catch(Exception ex){
			Logger2.logException("LoginActivity", ex.getMessage(), ex);
		}
		setStatusBarColor(R.color.PrimaryBackground);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getString(R.string.ucaas_error));

		// Registered before any sign-in starts so that errors broadcast during the attempt are
		// caught; unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, intentFilter);

		((IrisApp)this.getApplication()).setReady(false);

		Analytics.getInstance().trackScreen("Login");
		// Only these two launch cases start work here; otherwise the activity just shows its
		// layout and waits for callbacks.
		if("DO_LOGIN".equals(getIntent().getAction())){
			startSignIn();
		}else if(getIntent() != null && getIntent().getBooleanExtra("UPDATE_PASSWORD", false)){
			performLogin(PreferenceUtil.getPassword());
		}
	}

	/**
	 * A ucaas_error broadcast shows its "error_message" extra in an alert. The other branch tests
	 * the activity's launch intent, not the broadcast, and cancels the login task when that intent
	 * carries the cancel action.
	 */
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(getString(R.string.ucaas_error).equals(intent.getAction())){
				String errorMessage = intent.getStringExtra("error_message");
				AppUtils.showAlertDialog(LoginActivity.this, getString(R.string.error), errorMessage,getString(R.string.ok), null, null);
			}else if("org.belrito.iris.activity.LoginActivity.ACTION_CANCEL_LOGIN".equalsIgnoreCase(getIntent().getAction())){
				((IrisApp)getApplicationContext()).getNotificationHelper().cancelLoginTask(LoginActivity.this);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * If we are being brought back to the activity then we
		 * should continue the login.
		 */
		if (continueOnResume){
			Logger2.logDebug("LoginActivity", "continue login on resume");
			onLocationDeferred();
		}
	}


	@Override
	public void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
		super.onDestroy();
	}

	@Override
	public void getUiControls(@Nullable View view) {
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		com.belrito.android.common.branding.DynamicBranding.applyLoginButtonStyle(this, cancelButton);

		ProgressBar progressBar = findViewById(R.id.loadingIndicator);
		com.belrito.android.common.branding.DynamicBranding.applyProgressBarTint(this, progressBar);

		updateFooter();


		// On tablets the login view and bottom panel are capped at login_screen_max_width and
		// centred horizontally instead of filling the screen.
		if(this.getResources().getBoolean(R.bool.isTablet)){
			RelativeLayout loginView = findViewById(R.id.loginView);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			loginView.setLayoutParams(layoutParams);
			View bottomPanel = findViewById(R.id.bottom_panel);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
			params2.gravity = Gravity.CENTER_HORIZONTAL;
			bottomPanel.setLayoutParams(params2);
		}
	}


	/**
	 * Shows the app version and, when SessionManager provides non-empty formatted text, a footer
	 * with clickable links; an empty text hides the footer, and a layout without the footer view
	 * is tolerated.
	 */
	public void updateFooter() {
		((TextView)findViewById(R.id.version)).setText(AppUtils.getAppVersion());
		TextView loginFooterText = (TextView) findViewById(R.id.login_footer_logo_text);
		SpannableStringBuilder formattedString = SessionManager.getInstance().getFormattedText();
		if(loginFooterText != null) {
			if(!TextUtils.isEmpty(formattedString)) {
				loginFooterText.setText(SessionManager.getInstance().getFormattedText());
				loginFooterText.setVisibility(View.VISIBLE);
				loginFooterText.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				loginFooterText.setVisibility(View.GONE);
			}
		}
	}
		/**
		 * With stored token type 2, the stored user name and newPwd are first sent to
		 * SessionManager. Success saves the token and its expiry, closes the update-password
		 * dialog and signs in. Both failure callbacks mark the app logged out and report a
		 * message: wrong credentials from onStart, a disabled account from onStop. Any other token
		 * type skips straight to sign-in.
		 */
		public void performLogin(String newPwd){


			if (PreferenceUtil.getGlobalInt("uTokenType", -1) == 2) {
				String username = PreferenceUtil.getGlobalString("uName", "");

				SessionManager.getInstance().loginWithCallback(username,
						newPwd, new SyncListener() {
							@Override
							public void onUpdate(String accessToken, long expiryTime) {
								PreferenceUtil.getInstance().setTokenExpiration(accessToken,expiryTime);
								LoginHelper.dismissUpdatePasswordDialog(LoginActivity.this);
								startSignIn();
							}

							@Override
							public void onStart() {
								PreferenceUtil.setGlobalBoolean("app_loggedout", true);
								SessionManager.getInstance().startLoginFailed(
										getString(R.string.login_failed_wrong_username_and_or_password));
							}

							@Override
							public void onStop() {
								PreferenceUtil.setGlobalBoolean("app_loggedout", true);
									SessionManager.getInstance().startLoginFailed(
											getString(R.string.xsi_forced_signout_dialog_onaccountdisabled));

							}
						});

			} else {
				LoginHelper.dismissUpdatePasswordDialog(LoginActivity.this);
				startSignIn();
			}
		}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.cancel){
			((IrisApp)getApplicationContext()).getNotificationHelper().cancelLoginTask(this);
		}
	}

	/**
	 * Resets the XSI connection state to 0 before asking for essential permissions; granting
	 * continues with proceedSignIn, refusing runs onLocationCancelled.
	 */
	private void startSignIn() {

		XsiSessionManager.getInstance().setConnectionState(0);
		Logger2.logDebug("LoginActivity", "LoginActivity doing normal SignIn");

        PermissionManager.requestEssentialPermissions(this, this::proceedSignIn, this::onLocationCancelled);
	}

	private void proceedSignIn(){
		// Need to reset upon login
        CacheUtil.clearCache();

        startConnection();
	}

	/**
	 * <p>
	 * Sign in into XSI with the login parameters
	 */
	private void startConnection() {
		// Every value comes from preferences, so a missing one is null, or -1 for the token type,
		// and is caught by validateCredentials.
		final String userName = PreferenceUtil.getGlobalString("uName",null);
		final String password = PreferenceUtil.getPassword();
		final int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);
		final String serverAdd = PreferenceUtil.getGlobalString("uServerAdd", null);
		final String action = PreferenceUtil.getGlobalString("uAction", null);

		// Clearing these two keys first means no root or action path stored by an earlier session
		// is carried into this attempt.
		PreferenceUtil.setGlobalString("KEY_CONFIG_XSI_ROOT", null);
		PreferenceUtil.setGlobalString("KEY_CONFIG_XSI_ACTION_PATH", null);

		if (validateCredentials(userName, password, serverAdd)) {

			emergencyManager = new Call911Manager(this, this, userName, password);

			LoginParams params = new LoginParams(userName, password, action, serverAdd, tokenType, refreshBranding);

			((IrisApp) getApplicationContext()).getNotificationHelper().performLogin(this, params);
		}
	}

	/**
	 * validate username, password and server address
	 *
	 * @param username
	 * @param password
	 * @param serverAdd
	 * @return
	 */
	private boolean validateCredentials(String username, String password,
			String serverAdd) {
		// Checks run in order and the first empty field wins: for example a user name "a" with an
		// empty password yields password_missing, even if the server is also empty. A failure
		// reports the message through SessionManager, finishes the activity and returns false.
		String errorMsgId = null;
		if (TextUtils.isEmpty(username))
			errorMsgId = getString(R.string.user_name_missing);

		else if (TextUtils.isEmpty(password))
			errorMsgId = getString(R.string.password_missing);

		else if (TextUtils.isEmpty(serverAdd))
			errorMsgId = getString(R.string.host_name_missing);

		if (errorMsgId != null) {
			Logger2.logDebug("LoginActivity",
					"Validation Error , Error Message:\t" + errorMsgId);
			SessionManager.getInstance().startLoginFailed(errorMsgId);
			finish();
			return false;
		}

		return true;
	}

	@Override
	public void onLocationCancelled() {
		Logger2.logDebug("LoginActivity", "cancel login");
		resetLoginPage();
		// Reset login page
		SessionManager.getInstance().startLoginFailed("");
		finish();
	}

	@Override
	public void onLocationVerified() {
		Logger2.logDebug("LoginActivity", "onVerificationSuccessful");
		AppUtils.showAlertDialog(this, null, getString(R.string.location_updated_successfully),
			getString(R.string.ok), null, this::onVerificationDismissed);
	}


	private void onVerificationDismissed(DialogInterface dialogInterface, int button) {
		onLocationDeferred();
	}

	@Override
	public void onLocationDeferred() {
		Logger2.logDebug("LoginActivity", "continue login");

		if(shouldShowConfirmation()){

			showConfirmationDialog();
		}else {
			proceedToApp();
		}
	}

	@Override
	public void onLocationUpdated() {
		Logger2.logDebug("LoginActivity", "continueLoginOnResume");
		continueOnResume = true;
	}

	/**
	 * Reset the login page
	 */
	public void resetLoginPage(){
		Logger2.logVerbose("LoginActivity", "resetLoginPage");
		PreferenceUtil.setGlobalBoolean("app_loggedout", true);
		PreferenceUtil.setGlobalBoolean("autoLogin", false);
		//remember pwd checked but auto-login not
		if(PreferenceUtil.getGlobalBoolean("rememberPwd", false))
			PreferenceUtil.getInstance().clearCredentials();

		((IrisApp)getApplicationContext()).getNotificationHelper().clearSession();

		if(XsiSessionManager.getInstance().getVersionInfo() != null)
			XsiSessionManager.getInstance().disconnectAsync(false);
		else
			XsiSessionManager.getInstance().reset(true);

		//for audio
		if(CallingModuleManager.isCallManagerInitialized())
			CallingModuleManager.getInstance().resetCallingModule(true);
	}

	/**
	 * <p>
	 * True if we need to show a confirmation dialog after a successful login.
	 */
	private boolean shouldShowConfirmation(){
		ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
		if (configDetails != null && configDetails.isConfirmationDialogEnabled()){
			//only wait there is no one-time login dialog shown
			return (configDetails.isConfirmationDialogRecurring() || !PreferenceUtil.getUserBoolean("one_time_login_info_dialog", false));
		}
		return false;
	}

	/**
	 * <p>
	 * Shows a confirmation before login in to the application. Show after e911, if enabled. 
	 */
	private void showConfirmationDialog(){
		AppUtils.showAlertDialog(this, getString(R.string.confirmation_title), getString(R.string.confirmation_text), getString(R.string.accept), getString(R.string.decline), this::onConfirmationResult);
	}

	/**
	 * Get the user response from the confirmation dialog before continune on to the app.
	 * @param dialogInterface
	 * @param which
	 */
	private void onConfirmationResult(DialogInterface dialogInterface, int which){
		if (which == DialogInterface.BUTTON_POSITIVE){
			PreferenceUtil.setUserBoolean("one_time_login_info_dialog", true);
			proceedToApp();
		}else {
			onLocationCancelled();
		}
	}

	/**
	 * <p>
	 * Attempt to update location information for IRIS to use when making call to 911
	 */
	public void updateEmergencyLocation(){
		// Does nothing before startConnection has created the manager; otherwise it locks the
		// current orientation before starting the update.
		if (emergencyManager != null) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			Analytics.getInstance().trackScreen("Update 911 Location");
			emergencyManager.updateEmergencyLocation();
		}
	}

	/**
	 * <p>
	 * Continue to process the app
	 */
	private void proceedToApp(){
		((IrisApp)getApplicationContext()).getNotificationHelper().openLoginScreen(this);
		if (emergencyManager != null)
			emergencyManager.releaseEmergencyCall();
	}

	@Override
	public void onPostSetup() {

	}

}
