/*
 * Drives the E911 emergency-location check for an activity: updateEmergencyLocation reads account
 * settings and either defers, shows a basic dialog that opens the configured URL in a browser, or
 * shows an advanced dialog that starts a Call911 verification session. The Call911 session reports
 * back through the ICall911EventsListener callbacks, and each callback posts its work to the
 * activity's UI thread before touching dialogs, showing a progress dialog, a retry dialog or
 * opening a redirect URL with credentials added. The user's path ends by telling the
 * EmergencyLocationListener the outcome: verified, updated, deferred or cancelled. Static helpers
 * handle on-demand updates and pre-filling the native dialer, remembering the last emergency
 * number in a static field shared by every instance.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.PhoneInfo;
import com.belrito.android.util.StringUtils;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

import org.belrito.app.res.AppResources;

/**
 * The helper class for E911 location update process
 */
public class Call911Manager implements ICall911EventsListener {

    private static final String TAG = Logger2.buildCcTag(Call911Manager.class);

    /**
     * Request code given to startActivityForResult when the native dialer is opened, so the
     * activity's onActivityResult can tell the return from the dialer apart from other results.
     */
    public final static int EMERGENCY_DIAL_REQUEST = 0x2780;

    /**
     * Static, so shared by all instances and the static helpers; set by prepopulateNativeDialer
     * only when isCsFirst returns true, and cleared by checkEmergencyCalling when no dialog is
     * started.
     */
    private static String lastEmergencyNumber;

    private Activity activity;

    /**
     * Live verification session; created in sendEmergencyLocationConfig and set back to null by
     * releaseEmergencyCall, after which stopVerifyLocation does nothing.
     */
    private Call911 emergencyCall;
    /**
     * Built on first use in showEmergencyLocationStatusWaitingDialog and then reused; the
     * verification callbacks dismiss it only while it is showing and the activity is not
     * finishing.
     */
    private ButtonAlertDialog emergencyLocationProgressDialog;

    /**
     * Receives the final outcome of every path; sendEmergencyLocationConfig replaces it with its
     * argument, which in this class is always this same field.
     */
    private EmergencyLocationListener emergencyListener;

    /**
     * Credentials handed to Call911 and injected into redirect URLs by the two URL helpers.
     */
    private String username;
    private String password;

    public Call911Manager(Activity activity, EmergencyLocationListener emergencyListener,
            String username, String password) {
        this.activity = activity;
        this.emergencyListener = emergencyListener;
        this.username = username;
        this.password = password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVerificationSuccessful() {

        Logger2.logDebug(TAG, "onVerificationSuccessful");

        // Dialog and listener work is posted to the activity's UI thread, since the dialogs are
        // views of that activity.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (activity != null && !activity.isFinishing()
                        && emergencyLocationProgressDialog != null
                        && emergencyLocationProgressDialog.isShowing()) {
                    emergencyLocationProgressDialog.dismiss();
                }

                // In one-time mode a successful verification clears the pending flag, so the next
                // updateEmergencyLocation call takes the early deferred exit instead of asking
                // again.
                if (isRecurringOnce()) {
                    EmergencyLocationPrefs.setLocationUpdatePending(false);
                }

                // Notify on location being validated
                emergencyListener.onLocationVerified();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVerificationFailed(int errorCode) {

        Logger2.logDebug(TAG, "onVerificationFailed");

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (activity != null && !activity.isFinishing()
                        && emergencyLocationProgressDialog != null
                        && emergencyLocationProgressDialog.isShowing()) {
                    emergencyLocationProgressDialog.dismiss();
                }

                // Failure always offers the retry dialog, whose Try again button re-runs
                // sendEmergencyLocationConfig with the same credentials and listener.
                showEmergencyLocationUpdateRetryDialog();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRedirectUrl(final String url) {

        Logger2.logDebug(TAG, "onRedirectUrl");

        // Saved before the URL is built so updateEmeregencyLocationOnDemand can later reopen the
        // same redirect when login-time update is required.
        EmergencyLocationPrefs.saveRedirectUrl(url);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String encodedUrl = CallController.getInstance().getUCConfiguration().isLocationUseBasicAuth()
                        ? prependUsernameAndPasswordToURL(url, username, password)
                        : appendUsernameAndPasswordToURL(url, username, password);
                openInExternalBrowser(encodedUrl);
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWaitingForStatus() {

        Logger2.logDebug(TAG, "onWaitingForStatus");

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The waiting dialog's Cancel stops and releases the session and then returns the
                // user to the advanced dialog.
                showEmergencyLocationStatusWaitingDialog();
            }
        });
    }

    /**
     * Entry point for the login-time check; the tests run in order: TLS disabled defers, then
     * one-time mode with no pending update defers, and only then the configured values pick a
     * dialog.
     */
    public void updateEmergencyLocation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!CallController.getInstance().getUCConfiguration().isTlsEnabled()) {
                    emergencyListener.onLocationDeferred();
                    return;
                }

                if (isRecurringOnce() && !EmergencyLocationPrefs.isLocationUpdatePending()) {
                    emergencyListener.onLocationDeferred();
                    return;
                }

                final String tlsCertificate = CallController.getInstance()
                        .getUCConfiguration().getTlsCertificate();

                final boolean isCompressionDisabled
                        = !CallController.getInstance().getUCConfiguration().isUpdateLocationAtLoginRequired();

                // Case table: non-blank certificate value and login update not required shows the
                // basic dialog; non-blank and required shows the advanced dialog; blank and not
                // required defers; blank and required shows a toast and reports cancellation.
                if (!StringUtils.isBlank(tlsCertificate)) {

                    if (isCompressionDisabled) {
                        showBasicEmergencyLocationDialog();
                    } else {
                        showAdvancedEmergencyLocationDialog();
                    }

                } else if (isCompressionDisabled) {
                    emergencyListener.onLocationDeferred();
                } else {
                    // Inform user about incomplete E911 configuration
                    Toast.makeText(activity, activity
                            .getString(AppResources.ResourceStrings.incomplete_emergency_location_configuration),
                            Toast.LENGTH_LONG).show();

                    // Notify on location update being cancelled
                    emergencyListener.onLocationCancelled();
                }
            }
        });
    }

    /**
     * Releases the Call911 resources and drops the reference; a second call does nothing because
     * the field is then null.
     */
    public void releaseEmergencyCall() {
        if (emergencyCall != null) {
            emergencyCall.release();
            emergencyCall = null;
        }
    }

    /**
     * Start location verification process
     */
    private void sendEmergencyLocationConfig(String username, String password, EmergencyLocationListener listener) {

        // Overwrites the stored listener with the argument before the session starts, so later
        // callbacks notify this one.
        emergencyListener = listener;

        AccountSettings uc = CallController.getInstance().getUCConfiguration();

        // Prepare Call911 config
        Call911Configuration config = new Call911Configuration();
        // Session settings: SSL errors are not ignored, the user agent comes from PhoneInfo, the
        // session request URL is the getTlsCertificate value, and the expiration timeout is the
        // keep-alive seconds.
        config.setIgnoreSslErrors(false);
        config.setUserAgent(PhoneInfo.getUserAgent(CallController.getInstance().getContext()));
        config.setUsername(username);
        config.setPassword(password);
        config.setSessionRequestURL(uc.getTlsCertificate());
        config.setExpirationTimeout(uc.getKeepAliveSeconds());

        try {
            // Start location verification process
            emergencyCall = new Call911(config);
            // This manager is registered as listener before startVerifyLocation, so callbacks
            // fired once verification begins reach it.
            emergencyCall.addEventsListener(this);

            boolean started = emergencyCall.startVerifyLocation();

            // A false return and any exception both go through onVerificationFailed(0), so the
            // user sees the retry dialog either way; that handler does not read the error code.
            if (!started) {
                onVerificationFailed(0);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Call911 failed", e);
            onVerificationFailed(0);
        }
    }

    /**
     * Only stops verification; the session object remains until releaseEmergencyCall runs.
     */
    private void stopVerifyLocation() {
        if (emergencyCall != null) {
            // Stop location verification process
            emergencyCall.stopVerifyLocation(0);
        }
    }

    private void showEmergencyLocationStatusWaitingDialog() {
        // The dialog is built once; later waiting callbacks only re-show it if it is hidden, and
        // the message gets 100 px of padding above and below.
        if (emergencyLocationProgressDialog == null) {
            final ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
            builder.setTitle((CharSequence) null);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(activity);
            textView.setText(AppResources.ResourceStrings.validating_location);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
                            AppResources.ResourceDimens.AdaptiveBodyStyle));
            textView.setPadding(0, 100, 0, 100);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(textView);

            ProgressBar progressView = new ProgressBar(activity);
            progressView.setIndeterminate(true);
            layout.addView(progressView);

            builder.setCustomView(layout);
            // Cancel button and back-press cancel run the same teardown, so either way no session
            // is left running and the advanced dialog is offered again.
            builder.setNegativeButton(AppResources.ResourceStrings.call_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopVerifyLocation();
                            releaseEmergencyCall();
                            showAdvancedEmergencyLocationDialog();
                            dialog.dismiss();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            stopVerifyLocation();
                            releaseEmergencyCall();
                            showAdvancedEmergencyLocationDialog();
                            dialog.dismiss();
                        }
                    });

            emergencyLocationProgressDialog = builder.create();
        }

        // Skipped while the activity is finishing or when the dialog is already visible, so
        // repeated waiting callbacks never stack copies.
        if (!activity.isFinishing() && !emergencyLocationProgressDialog.isShowing()) {
            emergencyLocationProgressDialog.show();
        }
    }

    /**
     * Three choices: Update opens the configured URL in a browser, Accept defers, Cancel reports
     * cancellation; with setCancelable(false) the user must press one, so the listener always
     * hears an outcome.
     */
    private void showBasicEmergencyLocationDialog() {
        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
        builder.setMessageResId(AppResources.ResourceStrings.emergency_location_dialog_body_text);
        builder.setNeutralButton(AppResources.ResourceStrings.update_911_location,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateBasicEmergencyLocation();
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(AppResources.ResourceStrings.accept,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Accepting in one-time mode also clears the pending flag, so the user is
                        // not asked again at the next check.
                        if (isRecurringOnce()) {
                            EmergencyLocationPrefs.setLocationUpdatePending(false);
                        }

                        emergencyListener.onLocationDeferred();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(AppResources.ResourceStrings.call_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Notify on location update being cancelled
                        emergencyListener.onLocationCancelled();
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(false);
        builder.setButtonsMultiLine(true);

        ButtonAlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Update starts the Call911 verification with the stored credentials, Cancel reports
     * cancellation; not cancelable, so one button must be chosen.
     */
    private void showAdvancedEmergencyLocationDialog() {
        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
        builder.setMessageResId(AppResources.ResourceStrings.emergency_location_dialog_body_text);
        builder.setPositiveButton(AppResources.ResourceStrings.update_911_location,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmergencyLocationConfig(username, password, emergencyListener);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(AppResources.ResourceStrings.call_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Notify on location update being cancelled
                        emergencyListener.onLocationCancelled();
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(false);
        builder.setButtonsMultiLine(true);

        ButtonAlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shown after a failed verification; Try again restarts the whole session rather than only
     * re-polling.
     */
    private void showEmergencyLocationUpdateRetryDialog() {
        final ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
        builder.setMessageResId(AppResources.ResourceStrings.unable_to_validate_location);
        builder.setPositiveButton(AppResources.ResourceStrings.try_again,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmergencyLocationConfig(username, password, emergencyListener);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(AppResources.ResourceStrings.call_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Notify on location update being cancelled
                        emergencyListener.onLocationCancelled();
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(false);

        ButtonAlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The listener hears onLocationUpdated before the browser opens, so it is notified even if the
     * launch fails; a failed launch makes openInExternalBrowser show a dialog again.
     */
    private void updateBasicEmergencyLocation() {

        if (isRecurringOnce()) {
            EmergencyLocationPrefs.setLocationUpdatePending(false);
        }

        // Notify on location being updated
        emergencyListener.onLocationUpdated();
        openInExternalBrowser(
                CallController.getInstance().getUCConfiguration().getTlsCertificate());
    }

    /**
     * True only when the registration mode is exactly "one-time"; this gates the pending-flag
     * checks and the clearing of that flag.
     */
    private boolean isRecurringOnce() {
        String mode = CallController.getInstance().getUCConfiguration().getRegistrationMode();
        return "one-time".equals(mode);
    }

    /**
     * Prepends given login and password into specified URL. These login-related components would be
     * stored into "user" and "pass" sub-components of "userinfo" component respectively.
     */
    private static String prependUsernameAndPasswordToURL(String url, String username, String password) {
        String protocol = url.substring(0, url.indexOf("//") + "//".length());
        return String.format("%s%s:%s@%s", protocol, Uri.encode(username), Uri.encode(password),
                url.replace(protocol, ""));
    }

    private static String appendUsernameAndPasswordToURL(String url, String username, String password) {
        // Parameters are joined with "&", so the URL is expected to already carry a query string.
        return String.format("%s&user=%s&pass=%s", url, Uri.encode(username), Uri.encode(password));
    }

    private void openInExternalBrowser(String url) {
        // A null URL does nothing; if the browser cannot be started the user gets a toast and the
        // dialog matching isUpdateLocationAtLoginRequired, so another choice is offered.
        if (url != null) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(launchIntent);
            } catch (Exception e) {
                ToastUtils.showShortToast(activity,
                        activity.getString(AppResources.ResourceStrings.emergency_location_update_error));
                if (CallController.getInstance().getUCConfiguration().isUpdateLocationAtLoginRequired()) {
                    showAdvancedEmergencyLocationDialog();
                } else {
                    showBasicEmergencyLocationDialog();
                }
            }
        }
    }

    /**
     * @return true to show emergency location update option
     */
    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        // Both TLS and the at-will setting must be enabled for the option to show.
        AccountSettings config = CallController.getInstance().getUCConfiguration();
        return config.isTlsEnabled() &&
                config.isUpdateLocationAtWillEnabled();
    }

    /**
     * Manually open browser to initiate E911 location update
     */
    public static void updateEmeregencyLocationOnDemand(Activity activity, String username, String password) {
        // Opens the configured URL by default; when login update is required it uses the saved
        // redirect URL with credentials in basic-auth or query form, and any exception, a failed
        // launch included, ends in a toast.
        try {
            String url = CallController.getInstance()
                    .getUCConfiguration().getTlsCertificate();

            if (CallController.getInstance().getUCConfiguration().isUpdateLocationAtLoginRequired()) {
                if (CallController.getInstance().getUCConfiguration().isLocationUseBasicAuth()) {
                    url = prependUsernameAndPasswordToURL(EmergencyLocationPrefs.getRedirectUrl(), username, password);
                } else {
                    url = appendUsernameAndPasswordToURL(EmergencyLocationPrefs.getRedirectUrl(), username, password);
                }
            }

            if (url != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e) {
            ToastUtils.showShortToast(activity,
                    activity.getString(AppResources.ResourceStrings.emergency_location_update_error));
        }
    }

    /**
     * Check whether a dialog has to be appeared to notify the user on emergency calling
     */
    public static void checkEmergencyCalling(Activity activity) {
        // A stored emergency number while SIP is connected starts DialogActivity with the
        // WIFI_DIALOG type; otherwise the stored number is cleared so a stale one cannot trigger
        // the dialog later.
        if (!TextUtils.isEmpty(getLastEmergencyNumber()) && CallController.getInstance().isSipConnected()) {
            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
                    "WIFI_DIALOG");
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            activity.startActivity(intent);
        } else {
            setLastEmergencyNumber(null);
        }
    }

    /**
     * Pre-fill native dialer with the given emergency number
     * 
     * @param activity
     *            Activity that will receive result when dialer would hide
     * @param emergencyNumber
     *            Emergency number which should be pre-filled at native dialer
     */
    public static void prepopulateNativeDialer(Activity activity, String emergencyNumber) {
        // A null or empty number does nothing at all, not even the controller notification.
        if (!TextUtils.isEmpty(emergencyNumber)) {
            CallController cc = CallController.getInstance();

            // The number is remembered only when isCsFirst is true, which is what
            // checkEmergencyCalling later looks for.
            if (cc.getUCConfiguration().isCsFirst()) {
                setLastEmergencyNumber(emergencyNumber);
            }
            cc.notifyEmergencyNumberDial(emergencyNumber);

            // ACTION_DIAL only pre-fills the dialer; the user still has to place the call.
            Intent dial = new Intent(Intent.ACTION_DIAL);
            dial.setData(Uri.parse("tel:" + emergencyNumber));

            try {
                // The result returns with EMERGENCY_DIAL_REQUEST; when no dialer app handles the
                // intent a "feature not supported" toast is shown.
                activity.startActivityForResult(dial, EMERGENCY_DIAL_REQUEST);
            } catch (ActivityNotFoundException ex) {
                ToastUtils.showShortToast(activity,
                        activity.getString(AppResources.ResourceStrings.feature_not_supported));
            }
        }
    }

    public static String getLastEmergencyNumber() {
        return lastEmergencyNumber;
    }

    public static void setLastEmergencyNumber(String lastEmergencyNumber) {
        Call911Manager.lastEmergencyNumber = lastEmergencyNumber;
    }
}
