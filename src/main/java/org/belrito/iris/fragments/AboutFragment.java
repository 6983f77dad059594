package org.belrito.iris.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.io.InputStream;

import org.belrito.iris.activity.DialogQueue;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.IrisWebViewClient;

public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "a";
    private final String infoUrl = "file:///android_res/raw/info.html";
    private final String versionUrl = "file:///android_asset/Version.html";
    private final String licenseUrl = "file:///android_res/raw/license.html";
    private final String legalUrl = "file:///android_res/raw/legal.html";
    private View rootView;
    private ScrollView infoScrollView;
    private WebView infoWebView;
    private WebView legalWebView;
    private TextView sendEmailView;
    private TextView privacyPolicyView;
    private Button infoButton;
    private Button privacyButton;
    private Button legalButton;
    private Button tutorialButton;
    private View copyrightFooter;
    private TextView versionNameView;
    private TextView buildNumberView;
    private TextView packageNameView;
    private TextView copyrightView;
    private String versionName = "";
    private String buildNumber = "";

    public AboutFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here, before the dialog is created, to take effect. It drops the
        // dialog frame and applies the app dialog theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_about, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /**
     * Every findViewById result is used without a null check, so each id must exist in
     * fragment_about.
     */
    public void setupViews(View rootView) {
        infoScrollView = (ScrollView) rootView.findViewById(R.id.infoView);
        infoWebView = (WebView) rootView.findViewById(R.id.aboutWebView);
        // A wide viewport with overview mode shows info pages zoomed out to fit, while JavaScript
        // and zoom stay off.
        infoWebView.getSettings().setUseWideViewPort(true);
        infoWebView.getSettings().setLoadWithOverviewMode(true);
        infoWebView.getSettings().setJavaScriptEnabled(false);
        infoWebView.getSettings().setBuiltInZoomControls(false);
        infoWebView.getSettings().setSupportZoom(false);
        infoWebView.setBackgroundColor(Color.TRANSPARENT);
        infoWebView.setWebViewClient(new IrisWebViewClient(getContext()));
        infoWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        infoButton = (Button) rootView.findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        DynamicBranding.tintButtonBackground(getContext(), infoButton);
        DynamicBranding.styleTextColors(getContext(), infoButton);

        privacyButton = (Button) rootView.findViewById(R.id.privacy);
        privacyButton.setOnClickListener(this);
        DynamicBranding.tintButtonBackground(getContext(), privacyButton);
        DynamicBranding.styleTextColors(getContext(), privacyButton);

        legalButton = (Button) rootView.findViewById(R.id.legal);
        legalButton.setOnClickListener(this);
        DynamicBranding.tintButtonBackground(getContext(), legalButton);
        DynamicBranding.styleTextColors(getContext(), legalButton);

        setCloseButtonIcon(R.drawable.action_top_nav_close_icon);
        // The title is the about_header format string with the app name substituted for its
        // placeholder.
        setTitleText(String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name)));
        // 8 is the value of View.GONE.
        setActionButtonVisibility(8);

        copyrightFooter = rootView.findViewById(R.id.copyright_footer);

        // If the package lookup throws, the exception is only logged and versionName and
        // buildNumber stay empty strings, which are then set on the labels.
        try {
            final PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = String.format(getString(R.string.version_number), pInfo.versionName);
            buildNumber = String.format(getString(R.string.build_number), pInfo.versionName);
        } catch (final Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }

        versionNameView = (TextView) rootView.findViewById(R.id.version_name);
        buildNumberView = (TextView) rootView.findViewById(R.id.build_number);
        packageNameView = (TextView) rootView.findViewById(R.id.packageName);
        copyrightView = (TextView) rootView.findViewById(R.id.copyright);

        // Show only the first three parts of a four-part version
        if (IrisApp.countChar(versionName, '.') == 3) {

            versionName = versionName.substring(0, versionName.lastIndexOf('.'));


        }

        versionNameView.setText(versionName);
        buildNumberView.setText(buildNumber);
        copyrightView.setText(Html.fromHtml(String.format(getString(R.string.copyright), getString(R.string.app_full_name))));
        String appId = getString(R.string.app_id) + " ";
        // The label reads the app_id text, a space, then the running package name.
        packageNameView.setText(appId + getContext().getPackageName());

        tutorialButton = (Button) rootView.findViewById(R.id.tutorial);
        // The text colour is set even when the button is hidden below.
        tutorialButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButtonReverse));

        // When the welcome screen is disabled, the tutorial button is hidden and gets no click
        // listener, so the tutorial branch of onClick is not reached from it.
        if (getResources().getBoolean(R.bool.disableWelcomeScreen))
            tutorialButton.setVisibility(View.GONE);
        else {
            tutorialButton.setVisibility(View.VISIBLE);
            DynamicBranding.tintPrimaryButton(getAppContext(), tutorialButton);
            tutorialButton.setOnClickListener(this);
        }

        legalWebView = (WebView) rootView.findViewById(R.id.legalWebView);
        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        legalWebView.setWebViewClient(new IrisWebViewClient(getContext()));
        // Unlike the info view, the legal view keeps the wide viewport off, so its HTML is laid
        // out at the view's own width.
        legalWebView.getSettings().setUseWideViewPort(false);
        legalWebView.setBackgroundColor(Color.TRANSPARENT);
        legalWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        sendEmailView = (TextView) rootView.findViewById(R.id.sendEmail);
        sendEmailView.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));
        sendEmailView.setOnClickListener(this);

        infoButton.performClick();

        privacyPolicyView = (TextView) rootView.findViewById(R.id.privacyPolicyTxtview);
        // The privacy policy link is shown and made clickable only when privacy_policy_url is
        // non-empty. Otherwise it keeps its layout visibility and has no listener.
        if (!TextUtils.isEmpty(getString(R.string.privacy_policy_url))) {
            privacyPolicyView.setVisibility(View.VISIBLE);
            privacyPolicyView.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));
            privacyPolicyView.setOnClickListener(this);
        }
    }

    /**
     * Reads a raw resource fully into a String through AppUtils.readAllBytes. An IOException is
     * logged and null is returned, which the tab branches then pass to loadDataWithBaseURL as the
     * page data.
     */
    public String readRawResource(int resId) {
        final InputStream inputStream = getContext().getResources().openRawResource(resId);
        if (inputStream != null) {
            try {
                return new String(AppUtils.readAllBytes(inputStream));
            } catch (java.io.IOException e) {
                Logger2.logException(TAG, "readRawResource", e);
            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info:
                // The isSelected guard makes a tap on the active tab do nothing, so its page is
                // not reloaded or tracked again.
                if (!infoButton.isSelected()) {
                    Logger2.logVerbose(TAG, "Launching the Info Tab inside the About Screen");

                    infoScrollView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().trackEvent("About Info");
                    legalWebView.setVisibility(View.GONE);

                    // Page content comes from DynamicBranding.loadInfoPage rather than from a raw
                    // resource read here.
                    DynamicBranding.loadInfoPage(infoWebView, getContext());

                    infoButton.setSelected(true);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(false);

                    copyrightFooter.setVisibility(View.VISIBLE);
                    // The email link is visible only on the privacy tab; the info and legal tabs
                    // both hide it.
                    sendEmailView.setVisibility(View.GONE);
                }
                break;

            case R.id.privacy:
                if (!privacyButton.isSelected()) {
                    Logger2.logVerbose(TAG, "Launching the Privacy Tab inside the About Screen");

                    Analytics.getInstance().trackEvent("About License");
                    infoScrollView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);

                    // The scroll back to the top is posted to run 100 ms later on the current
                    // thread's looper, instead of immediately.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            legalWebView.scrollTo(0, 0);
                        }
                    }, 100);

                    // The base URL points at the raw resources, so relative references inside the
                    // license HTML resolve there. A null from readRawResource is passed straight
                    // through.
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.license), "text/html", null, null);

                    infoButton.setSelected(false);
                    privacyButton.setSelected(true);
                    legalButton.setSelected(false);

                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.legal:
                if (!legalButton.isSelected()) {
                    Logger2.logVerbose(TAG, "Launching the License Tab inside the About Screen");

                    infoScrollView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().trackEvent("About Legal");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            legalWebView.scrollTo(0, 0);
                        }
                    }, 100);

                    // Same loading path as the privacy tab, but with the legal raw resource, and
                    // the email link stays hidden.
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.legal), "text/html", null, null);

                    infoButton.setSelected(false);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(true);

                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.GONE);
                }
                break;

            case R.id.sendEmail:

                // The subject is '-' + app name + '- ' + the license_agreement text; for example,
                // app name 'Notes' gives '-Notes- ' followed by that text. The HTML license text
                // is flattened to plain text for the body.
                final String licenseName = AppUtils.readLicenseText();
                final String subject = ("-" + getResources().getString(R.string.app_name) + "- ") + getResources().getString(R.string.license_agreement);
                final Spanned body = Html.fromHtml(licenseName);
                AppUtils.sendZipEmail(getContext(), subject, body.toString(), null, null);

                break;

            case R.id.tutorial:

                Logger2.logVerbose(TAG, "Launching the Tutorial Screen");

                FragmentActivity activity = getActivity();

                // getActivity is null once the fragment is detached; the tap then does nothing.
                if (activity != null) {

                    // Launch the welcome screen on top
                    DialogQueue dialogQueue = DialogQueue.forActivity(activity);
                    // The tour is shown through the activity's DialogQueue, using this dialog's
                    // child fragment manager and IrisTourFragment.logTag as the tag.
                    dialogQueue.showDialog(new IrisTourFragment(), getChildFragmentManager(), IrisTourFragment.logTag);
                }

                break;

            case R.id.privacyPolicyTxtview:
                final String privacy_policy_url = getString(R.string.privacy_policy_url);
                // Reached only when the URL is non-empty, since setupViews attaches the listener
                // only then. The view intent is handed to AppUtils.startActivitySafely.
                final Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_policy_url));
                AppUtils.startActivitySafely(urlIntent);
                break;
            default:
                break;
        }
    }

}
