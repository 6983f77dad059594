/*
 * Displays the licence text from a raw HTML resource in a WebView with JavaScript off and asks the
 * user to accept or decline it. Each button opens a confirmation dialog, and that dialog's result
 * callback picks the next step. Accepting writes false to the global "EULA" preference, then
 * either starts login directly or opens the tour. The email image shows the licence as plain text
 * in a dialog.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.IrisWebViewClient;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Shows the EULA and lets the user accept or decline it.
 */
public class EulaActivity extends BaseActivity implements OnClickListener {
	private Button acceptButton;
	private Button rejectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initLayout(R.layout.activity_eula, savedInstanceState);
		Logger2.logVerbose("EulaActivity","Launched the EULA activity");
		setStatusBarColor(R.color.PrimaryBackground);
	}

	@Override
	public void getUiControls(@Nullable View view) {
		WebView webview = findViewById(R.id.eulaWebView);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptEnabled(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setDisplayZoomControls(false);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setWebViewClient(new IrisWebViewClient(this));
		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webview.getSettings().setUseWideViewPort(false);
		// The base URL points at the app's raw resources, so relative references inside the
		// licence HTML resolve to other raw files; if reading fails the page loads empty.
		webview.loadDataWithBaseURL("file:///android_res/raw/", loadRawText(R.raw.license), "text/html", null, null);

		acceptButton = findViewById(R.id.eula_accept_button);
		rejectButton = findViewById(R.id.eula_reject_button);
		rejectButton.setTextColor(DynamicBranding.getColor(this, R.color.PrimaryButton));
		acceptButton.setTextColor(DynamicBranding.getColor(this, R.color.PrimaryButton));


		ImageView emailLicenseImage = (ImageView) findViewById(R.id.email_license_imgview);
		AppUtils.tintImage(emailLicenseImage, R.color.PrimaryText);

		acceptButton.setOnClickListener(this);
		acceptButton.setTextColor(DynamicBranding.getColor(this, R.color.PrimaryButton));

		rejectButton.setOnClickListener(this);
		rejectButton.setTextColor(DynamicBranding.getColor(this, R.color.PrimaryButton));

		emailLicenseImage.setOnClickListener(this);
		findViewById(R.id.header).setBackgroundColor(DynamicBranding.getColor(getBaseContext(), R.color.PrimaryBackground));
	}



	/**
	 * Reads the whole raw resource and decodes it as UTF-8; an IOException is logged and becomes
	 * an empty string, so the caller never gets null.
	 */
	public String loadRawText(int resource) {
		InputStream is = getResources().openRawResource(resource);
		try {
			return new String(AppUtils.readAllBytes(is), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			Logger2.logException("EulaActivity", "loadRawText", e);
			return "";
		}
	}

	@Override
	public void setupToolbar() {
		//do nothing
	}

	@Override
	public void onPostSetup() {
		//do nothing
	}

	/**
	 * When AppUtils.toggleDarkMode() returns true the activity is recreated so its views and
	 * colours are rebuilt; otherwise the change is ignored.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(AppUtils.toggleDarkMode()){
			recreate();
		}
	}

	@Override
	public void onDestroy() {
		acceptButton.setOnClickListener(null);
		rejectButton.setOnClickListener(null);
		super.onDestroy();
	}

	/**
	 * Neither button acts directly; each only opens a dialog, and nothing changes until the
	 * matching result callback runs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.eula_accept_button:
				AppUtils.showAlertDialog(this,
						"",
						getString(R.string.accept_content),
						getString(R.string.eula_accept),
						getString(R.string.cancel),
						this::onAcceptResult);
				break;

			case R.id.eula_reject_button:
				final String message = String.format(getString(R.string.decline_content),
						getString(R.string.app_name));

				AppUtils.showAlertDialog(this,"",
						message,
						getString(R.string.review_eula),
						getString(R.string.decline_exit),
						this::onRejectResult);
				break;
			case R.id.email_license_imgview:
				final String licenseText = AppUtils.readLicenseText();
				// No buttons or callback are passed here, only a title built from the app name and
				// the licence text with its HTML tags stripped.
				AppUtils.showAlertDialog(this, "-" + getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.license_agreement), Html.fromHtml(licenseText).toString(), null, null );
			default:
				break;
		}
	}

	/**
	 * Positive button with disableWelcomeScreen true goes straight to login. The access-code path
	 * is taken only when UCaaS mode and self-activation are both on and SELF_ACTIVATION is still
	 * false; if any of these fails, startLoginFlow runs instead. Otherwise the tour opens, and any
	 * other button just closes the dialog.
	 */
	private void onAcceptResult(DialogInterface dialogInterface, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE){
			PreferenceUtil.setGlobalBoolean("EULA", false);
			if(getResources().getBoolean(R.bool.disableWelcomeScreen)){
				if (AppUtils.isUcaasMode() && AppUtils.isUcaasSelfActivationEnabled() && !PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)){
					LoginHelper.startWithAccessCode((Activity) this);
				}else{
					LoginHelper.startLoginFlow((Activity) this);
				}
				finish();
			}else{
				openTour();
			}
		} else {
			dialogInterface.dismiss();
		}
	}

	/**
	 * The positive button is the review option, so it only closes the dialog and keeps the licence
	 * on screen; the other button finishes the activity.
	 */
	private void onRejectResult(DialogInterface dialogInterface, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE){
			dialogInterface.dismiss();
		} else {
			finish();
		}
	}


	/**
	 * Finishing after starting the tour keeps this screen out of the back stack.
	 */
	private void openTour() {
		startActivity(new Intent(this, IrisTourActivity.class));
		finish();
	}
}
