/*
 * Runs a dialog in which the user changes their account password by entering the current password
 * and the new one twice. A text watcher keeps the update button enabled only while all three
 * fields hold text, and a tap checks that the two new entries match before calling
 * XsiSessionManager.saveCredentials on a worker thread. The outcome is posted back to the main
 * thread: success runs toggleSlidingLayer, which clears cached data, stores the new password,
 * shows a success alert and rebuilds the XSI state, while failure shows a message in errorText.
 * When opened with the expired-password flag and closed without a successful update, onDismiss
 * hands over to the app's notification helper.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

public class UpdatePasswordFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener {

	public static final String LOG_TAG = "bd";
	/**
	 * Argument key for a boolean; when true the dialog opens in expired-password mode and
	 * onDismiss acts if no update succeeded.
	 */
	public static String PWD_EXPIRED_KEY = "isPWDExpired";

	private View rootView;

	TextView showPasswordsToggle;
	private TextView currentPasswordLabel;
	private TextView newPasswordLabel;
	TextView expiryText;
	Button updateButton;

	EditText newPasswordField;
	EditText verifyPasswordField;
	EditText oldPasswordField;

	TextView errorText;
	ImageView passwordMatchIcon;

	String passwordExpiresDays;

	/**
	 * Written by the worker thread in onClick and read by the runnable it posts to the main thread
	 * to build the error shown.
	 */
	int errorCode = 0;
	String errorMessage = "";
	/**
	 * Set true only on the success path, on the main thread, and read by onDismiss.
	 */
	private boolean passwordUpdated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.update_password, null, false);
		Analytics.getInstance().trackScreen("Update Password");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);

		dismissOrUpdateLanding();
		shouldUpdateLandingPage();
		setupSlidingLayer();
	}

	public void setupSlidingLayer() {
		// Nothing to do here, stub method
	}

	public void shouldUpdateLandingPage() {
		// Nothing to do here, stub method
	}

	public void dismissOrUpdateLanding() {
		// Nothing to do here, stub method
	}

	public void initViews(View view) {
		Bundle args = getArguments();

		passwordExpiresDays = XsiSessionManager.getInstance().getUserProfile().getPasswordExpiresDays();

		// Set up header
		setTitle2(R.string.update_password);
		setButtonClickListener(2, this);
		setCloseButtonIcon(R.drawable.action_top_nav_arrow);
		setActionButtonVisibility(View.GONE);

		// Set up controls
		oldPasswordField = (EditText) view.findViewById(R.id.oldPasswordET);
		newPasswordField = (EditText) view.findViewById(R.id.newPasswordET);
		verifyPasswordField = (EditText) view.findViewById(R.id.verifyPasswordET);
		errorText = (TextView) view.findViewById(R.id.errorTF);
		passwordMatchIcon = (ImageView) view.findViewById(R.id.passwdMatchCheck);

		// Set match icon
		AppUtils.tintImage(passwordMatchIcon, R.color.PrimaryBackground);

		updateButton = ((Button) view.findViewById(R.id.updatePasswordBtn));
		updateButton.setOnClickListener(this);
		DynamicBranding.tintButtonReverse(getContext(), updateButton);

		showPasswordsToggle = ((TextView) view.findViewById(R.id.showPasswords));
		showPasswordsToggle.setOnClickListener(this);
		showPasswordsToggle.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));

		expiryText = (TextView) view.findViewById(R.id.expiryTime);

		currentPasswordLabel = (TextView) view.findViewById(R.id.currentPasswordTv);
		currentPasswordLabel.setTextColor(DynamicBranding.getColor(getContext(), R.color.AccentText));

		newPasswordLabel = (TextView) view.findViewById(R.id.newPasswordTv);
		newPasswordLabel.setTextColor(DynamicBranding.getColor(getContext(), R.color.AccentText));

		// Set up expiry
		if (!TextUtils.isEmpty(passwordExpiresDays)) {
			long passwordExpires = AppUtils.parseLongOrMaxValue(passwordExpiresDays);
			String text = "";

			if (passwordExpires > 0) {
				if (passwordExpires == Integer.MAX_VALUE) {
					text = getString(R.string.password_no_expiry);
				} else {
					String format = passwordExpires == 1 ? getString(R.string.password_expires_in_day) : getString(R.string.password_expires_in_days);
					text = String.format(format, passwordExpires);
				}
			} else {
				String format = passwordExpires == 1 ? getString(R.string.error_password_expired_in_day) : getString(R.string.error_password_expired_in_days);
				// The expired strings are parsed as HTML and turned back into plain text, so
				// markup in the resource is stripped before it reaches expiryText.
				Spanned expires = Html.fromHtml(String.format(format, (passwordExpires * -1)));
				text = expires.toString();
			}

			expiryText.setText(text);
		}

		oldPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Checked only when the old-password field loses focus: empty shows the error,
				// otherwise any error is cleared.
				if (!hasFocus) {
					if (TextUtils.isEmpty(oldPasswordField.getText())) {
						errorText.setText(getString(R.string.old_password_incorrect));
						errorText.setVisibility(View.VISIBLE);

						// Posting on the field's view runs the keyboard hide on the main thread
						// after a 200 ms delay.
						oldPasswordField.postDelayed(new Runnable() {
							@Override
							public void run() {
								hideKeyboard();
							}
						}, 200);
					} else {
						errorText.setText("");
						errorText.setVisibility(View.GONE);
					}
				}
			}
		});

		oldPasswordField.setOnClickListener(this);
		// The fragment's own watcher methods are empty; the button state comes from
		// buttonStateWatcher, added at the end.
		oldPasswordField.addTextChangedListener(this);

		newPasswordField.setOnClickListener(this);
		newPasswordField.addTextChangedListener(this);

		verifyPasswordField.setOnClickListener(this);
		verifyPasswordField.addTextChangedListener(this);

		updateButton.setOnClickListener(this);

		// In expired mode the dialog opens with the update-now message and hides the days-left
		// line.
		if (args != null && args.getBoolean(PWD_EXPIRED_KEY, false)) {
			errorText.setText(getString(R.string.password_expired_update_now));
			errorText.setVisibility(View.VISIBLE);

			// Hide expiry text
			expiryText.setVisibility(View.GONE);

			oldPasswordField.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideKeyboard();
				}
			}, 200);
		}

		// buttonStateWatcher is a field set when the fragment is constructed, so it exists here;
		// each edit of any field re-runs updateWindowLayout.
		oldPasswordField.addTextChangedListener(buttonStateWatcher);
		newPasswordField.addTextChangedListener(buttonStateWatcher);
		verifyPasswordField.addTextChangedListener(buttonStateWatcher);
	}

	/**
	 * Enables the update button at full opacity only when all three fields are non-empty, and dims
	 * it to half opacity otherwise; text in the old and new fields but none in the verify field
	 * leaves it disabled.
	 */
	public void updateWindowLayout() {

		String oldPassword = oldPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String verifyPassword = verifyPasswordField.getText().toString();

		if (oldPassword.length() > 0 && newPassword.length() > 0 && verifyPassword.length() > 0) {
			updateButton.setEnabled(true);
			updateButton.setAlpha(1.0f);
		} else {
			updateButton.setEnabled(false);
			updateButton.setAlpha(0.5f);
		}

	}

	/**
	 * Returns true only when both new-password fields are non-empty and equal by exact,
	 * case-sensitive comparison, and clears any error. A mismatch shows the new_password_match
	 * text; an empty new or verify field shows the old_password_incorrect text; either failure
	 * schedules the keyboard to hide.
	 */
	private boolean onParticipantsCleared() {

		Logger2.logVerbose(LOG_TAG, "Validating the newly entered password");

		if (verifyPasswordField.getText().length() > 0 && newPasswordField.getText().length() > 0) {
			if (verifyPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
				errorText.setText("");
				errorText.setVisibility(View.GONE);
				return true;
			} else {
				errorText.setText(getString(R.string.new_password_match));
				errorText.setVisibility(View.VISIBLE);

				oldPasswordField.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideKeyboard();
					}
				}, 200);
				return false;
			}
		} else {
			errorText.setText(getString(R.string.old_password_incorrect));
			errorText.setVisibility(View.VISIBLE);

			oldPasswordField.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideKeyboard();
				}
			}, 200);
			return false;
		}
	}

	/**
	 * Runs on the main thread after saveCredentials succeeds. Order matters: the new password is
	 * read for storage and for showSuccessDialog before the fields are cleared, which would
	 * otherwise pass on empty text.
	 */
	private void toggleSlidingLayer() {

		XsiSessionManager xsi = XsiSessionManager.getInstance();

		// Deregister
		xsi.disconnectAsync(true);

		// Clear old data
		PreferenceUtil.setUserString("RAW_CONFIG_DATA", null);
		PreferenceUtil.setUserString("CONFIG_DATA", null);
		PreferenceUtil.setUserString("PROFILE_DATA", null);

		// Stop progress
		AppUtils.hideProgressDialog();

		// Save new password
		PreferenceUtil.getInstance().setPassword(newPasswordField.getText().toString());

		PreferenceUtil.getInstance().clearCachedPassword();

		PreferenceUtil.setGlobalBoolean("passwdUpdated", true);

		// Show confirmation dialog
		showSuccessDialog(newPasswordField.getText().toString());

		oldPasswordField.setText("");
		newPasswordField.setText("");
		verifyPasswordField.setText("");

		// Clear statuses
		errorText.setText("");
		passwordMatchIcon.setVisibility(View.INVISIBLE);
		errorText.setVisibility(View.GONE);

		// Post a new time
		PreferenceUtil.getInstance().setPasswordDialogTime(HttpManager.getInstance().getUsername(), System.currentTimeMillis());

		// Clear Notification
		SystemNotificationManager.getInstance().removeAllNotifications();

		// Create new XSI state
		try {
			// A failure while rebuilding the XSI manager is logged and not rethrown, so the
			// success alert already shown stays up.
			CallingModuleManager.getInstance().recreateXsiManager(true);
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * The code arrives as text, so errorCode 4018 becomes "4018" through String.valueOf and
	 * matches. The message is trimmed; a null or empty one leaves errorText blank but visible.
	 */
	private void showError(String code, String error) {
		String finalError = error;

		// 4018: old password is incorrect
		if ("4018".equalsIgnoreCase(code)) {
			finalError = this.getString(R.string.old_password_incorrect);
		}

		AppUtils.hideProgressDialog();
		errorText.setText(TextUtils.isEmpty(finalError) ? "" : finalError.trim());
		errorText.setVisibility(View.VISIBLE);
		oldPasswordField.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideKeyboard();
			}
		}, 200);
	}

	/**
	 * The alert's dismissal decides what follows: in LoginActivity the passed string goes to
	 * performLogin; from HomeScreenActivity or SystemNotificationsActivity a new LoginActivity
	 * starts with the UPDATE_PASSWORD extra and the current activity finishes; with any other
	 * activity, or none attached, nothing happens.
	 */
	private void showSuccessDialog(final String username) {
		String title = getString(R.string.password_success_title);
		String message = getString(R.string.password_success_message);

		Dialog dialog = ((BaseActivity)getActivity()).showAlert(title, message);

		// Await dialog dismiss before invoking an action
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Activity activity = UpdatePasswordFragment.this.getActivity();

				if (activity instanceof LoginActivity) {
					((LoginActivity) activity).performLogin(username);
				} else if (activity instanceof HomeScreenActivity || activity instanceof SystemNotificationsActivity) {
					// Take us to the login screen with prefilled data and autologin
					Intent login = new Intent(activity, LoginActivity.class);
					login.putExtra("UPDATE_PASSWORD", true);

					startActivity(login);
					activity.finish();
				}
			}
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.showPasswords:
				// A selected toggle means the passwords are shown: a tap on a selected toggle
				// clears it, relabels it and masks the fields, and a tap on an unselected one does
				// the reverse.
				if (v.isSelected()) {
					showPasswordsToggle.setSelected(false);
					showPasswordsToggle.setText(R.string.show_passwords);

					togglePasswordVisibility(true);
				} else {
					showPasswordsToggle.setSelected(true);
					showPasswordsToggle.setText(R.string.hide_passwords);

					togglePasswordVisibility(false);
				}
				break;

			case R.id.updatePasswordBtn:
				boolean valid = onParticipantsCleared();

				if (!valid) {
					return;
				}

				// With no network the request is not sent and only a toast is shown.
				if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
					AppUtils.showProgressDialog(getActivity(), "");

					// Created on the main thread inside onClick, so runnables the worker posts to
					// it run where views may be touched.
					final Handler handler = new Handler();

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								XsiSessionManager.getInstance().saveCredentials(oldPasswordField.getText().toString(), newPasswordField.getText().toString());

								handler.post(new Runnable() {
									@Override
									public void run() {
										passwordUpdated = true;
										toggleSlidingLayer();
									}
								});

								// Returning here skips the error post below, so a success never
								// also reaches showError.
								return;
							} catch (XsiRequestException xsiException) {
								// Each caught failure sets a code: the server's ResultStatus code
								// for a request error, -2 for unauthorised or missing credentials,
								// -1 for a network problem and -3 for any other XsiException.
								ResultStatus status = xsiException.getXsiError();
								errorMessage = status.getMessage();
								errorCode = status.getCode();
							} catch (UnauthorizedXsiException unAuthException) {
								errorMessage = unAuthException.getMessage();
								errorCode = -2;
							} catch (MissingCredentialsException e1) {
								errorMessage = e1.getMessage();
								errorCode = -2;
							} catch (NetworkProblemException e) {
								errorMessage = e.getMessage();
								errorCode = -1;
							} catch (XsiException e) {
								errorMessage = e.getMessage();
								errorCode = -3;
							}

							// UnAuthorized Exception shall show error from string resources
							if (errorCode == -2) {
								errorCode = -2;
								errorMessage = getString(R.string.xsi_no_auth_error);
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									showError(String.valueOf(errorCode), errorMessage);
								}
							});
						}
					});

					thread.start();
				} else {
					Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
				}

				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Uses the old-password field's window token; any failure, such as a missing context, is
	 * logged rather than thrown.
	 */
	private void hideKeyboard() {
		try {
			//This will hide keyboard if needed
			InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(oldPasswordField.getApplicationWindowToken(), 0);

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, e.getMessage(), e);
		}
	}


	/**
	 * true masks all three fields; false shows their text in plain characters.
	 */
	private void togglePasswordVisibility(boolean hide) {

		if (hide) {
			oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			verifyPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			oldPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			verifyPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only in expired mode and only when no update succeeded does dismissal call
		// handleExpiredPassword; getAppContext is checked first because it is then cast to
		// IrisApp.
		if (getArguments() != null && getArguments().getBoolean(PWD_EXPIRED_KEY, false)) {
			if(!passwordUpdated && getAppContext() != null) {
				((IrisApp) getAppContext()).getNotificationHelper().handleExpiredPassword(getActivity());
			}
		}

		super.onDismiss(dialog);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	/**
	 * Only afterTextChanged acts, re-evaluating the button after every edit of any of the three
	 * fields.
	 */
	TextWatcher buttonStateWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			updateWindowLayout();
		}
	};
}
