/*
 * Shows the onboarding tour as a dialog holding a WebView that loads the bundled tutorial.html.
 * The page reads its texts and brand colours through TourJsBridge, exposed to script as "Android",
 * and calls tourCompleted when it finishes. What completion does depends on the host. Inside
 * IrisTourActivity it clears the welcome flag, starts a login or access-code flow and finishes the
 * activity. Anywhere else it only dismisses the dialog. An optional dismiss listener is attached
 * to the dialog if it was set before the view was created, and it is always forwarded from
 * onDismiss.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.IrisWebViewClient;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

public class IrisTourFragment extends BaseDialogFragment {
    public static final String logTag;
    private DialogInterface.OnDismissListener dismissListener;
    private View rootView;
    private WebView tourWebView;

    class TourJsBridge {
        TourJsBridge() {
        }

        @JavascriptInterface
        public void tourCompleted(int actionId) {
            IrisTourFragment.this.onTourCompleted(actionId);
        }

        @JavascriptInterface
        public String getSkipText() {
            // The page shows "skip" when hosted by IrisTourActivity and "close" anywhere else.
            return IrisTourFragment.this.getResources().getString(IrisTourFragment.this.updateWindowLayout() ? R.string.skip : R.string.close);
        }

        @JavascriptInterface
        public String getPrimaryButtonColor() {
            // The ARGB int becomes hex with alpha first, for example 0xFF336699 gives "#ff336699".
            return "#" + Integer.toHexString(DynamicBranding.getColor(IrisTourFragment.this.getAppContext(), R.color.PrimaryButton));
        }

        @JavascriptInterface
        public String getGetStartedText() {
            return IrisTourFragment.this.getResources().getString(R.string.get_started);
        }

        @JavascriptInterface
        public String getTourTitle(int num) {
            // num is zero-based, so num 0 looks up "tutorial_page1_title". If no such resource
            // exists, getIdentifier returns 0 and getString throws.
            return IrisTourFragment.this.getResources().getString(IrisTourFragment.this.getResources().getIdentifier("tutorial_page" + (num + 1) + "_title", "string", IrisTourFragment.this.getAppContext().getPackageName()));
        }

        @JavascriptInterface
        public String getTourDescription(int num) {
            // Same lookup as the title, using the "_description" suffix.
            return IrisTourFragment.this.getResources().getString(IrisTourFragment.this.getResources().getIdentifier("tutorial_page" + (num + 1) + "_description", "string", IrisTourFragment.this.getAppContext().getPackageName()));
        }

        @JavascriptInterface
        public String getPrimaryButtonReverseColor() {
            return "#" + Integer.toHexString(DynamicBranding.getColor(IrisTourFragment.this.getAppContext(), R.color.PrimaryButtonReverse));
        }

        @JavascriptInterface
        public String getInActiveDotColor() {
            return "#" + Integer.toHexString(DynamicBranding.getColor(IrisTourFragment.this.getAppContext(), R.color.inactivedotcolor));
        }
    }

    static {
        logTag = "ae";
    }

    /**
     * Must be called before the content view is created for the dialog to receive it there;
     * onDismiss forwards it either way.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismiss) {
        this.dismissListener = dismiss;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the "Tutorial" screen each time onCreate runs, including after the fragment is
        // recreated.
        Analytics.getInstance().trackScreen("Tutorial");
        setStyle(2, R.style.AppDialogTheme);
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_iris_tour, null, false);
        if (this.dismissListener != null) {
            getDialog().setOnDismissListener(this.dismissListener);
        }
        return this.rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.tourWebView = (WebView) view.findViewById(R.id.loadTour);
        // A bridge object only becomes visible to script on the next page load, so it has to be
        // registered before loadUrl.
        this.tourWebView.addJavascriptInterface(new TourJsBridge(), "Android");
        this.tourWebView.getSettings().setUseWideViewPort(true);
        this.tourWebView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript must be enabled for the page to call the bridge at all.
        this.tourWebView.getSettings().setJavaScriptEnabled(true);
        this.tourWebView.getSettings().setBuiltInZoomControls(false);
        this.tourWebView.getSettings().setSupportZoom(false);
        // A colour value of 0 is fully transparent, so the dialog background shows through the
        // page.
        this.tourWebView.setBackgroundColor(0);
        this.tourWebView.setWebViewClient(new IrisWebViewClient(getActivity()));
        this.tourWebView.loadUrl("file:///android_asset/tutorial.html");
        setToolbarVisibility(8);
    }

    public void onTourCompleted(int actionId) {
        // Outside IrisTourActivity, completion only closes the dialog and leaves preferences and
        // login untouched.
        if (!updateWindowLayout()) {
            dismiss();
            return;
        }
        PreferenceUtil.setGlobalBoolean("key_welcome_screen", false);
        // The access-code flow runs only when self-activation is both enabled and supported and
        // the global SELF_ACTIVATION flag is still false. For example, enabled, supported and a
        // false flag lead to startWithAccessCode, while a true flag leads to the normal login
        // flow.
        if (!AppUtils.isSelfActivationEnabled() || !AppUtils.isSelfActivationSupported() || PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)) {
            LoginHelper.startLoginFlow(getActivity());
        } else {
            LoginHelper.startWithAccessCode(getActivity());
        }
        dismiss();
        // Finishing the tour activity happens after the login flow has been started from it.
        getActivity().finish();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Returns true only while attached to an IrisTourActivity. getSkipText and onTourCompleted
     * both branch on it.
     */
    private boolean updateWindowLayout() {
        if (getActivity() == null || !(getActivity() instanceof IrisTourActivity)) {
            return false;
        }
        return true;
    }
}
