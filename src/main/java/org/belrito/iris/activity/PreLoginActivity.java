/*
 * Pre-login screen where the user enters an access code and picks a region, or types a server
 * address for the manual region, before logging in. Continue stores the code as SP_CODE and the
 * URL as UCAAS_URL, hides the inputs, requests all permissions, and then runs server discovery.
 * When discovery completes, branding is applied and a logo is downloaded. onDiscoveryFinished then
 * starts either the SSO or the regular login and finishes the activity. The "action_skip_code"
 * intent action skips the form and goes straight to discovery with the stored URL. The cancelled
 * flag lets the Cancel button stop a discovery in progress from starting any login.
 */
package org.belrito.iris.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.log.AppVersion;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.voicemanagercloud.app.android.R;

import java.net.URI;
import java.net.URISyntaxException;

import org.belrito.iris.adapters.RegionLoginInfoAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.HttpException;

public class PreLoginActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, ItemClickSupport.OnItemClickListener {

    private EditText userInput;

    private TextView regionLabel;

    private TextView selectRegion;

    private ImageView viewMoreRegion;

    private Button continueButton;

    private View loadingView;

    private View selectRegionPanel;
    private View userInputLayout;

    private BottomSheetDialog regionSheet;

    private RegionLoginInfoAdapter regionAdapter;

    private String ucaasUrl;

    private ImageView settingsAndAboutIcon;

    private LoginInfo selectedRegion;

    private LinearLayout serverAddressPanel;

    private EditText serverAddress;

    private boolean cancelled = false;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger2.logDebug("PreLoginActivity", "launching pre-login activity");
        // Passes a color resource id; it is applied only on API 23 and above.
        setStatusBarColorOnMarshmallow(R.color.call_white);
        setContentView(R.layout.pre_login_layout);
        initViews();
        // Skip-code path: it shows only the loading view and reuses the stored UCaaS URL. The
        // access code still comes from the field, which initViews has already filled from SP_CODE.
        if ("action_skip_code".equals(getIntent().getAction())) {
            Logger2.logDebug("PreLoginActivity", "Skip code selection");
            loadingView.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            userInputLayout.setVisibility(View.GONE);
            selectRegionPanel.setVisibility(View.GONE);
            serverAddressPanel.setVisibility(View.GONE);
            // ucaasUrl is still null at this point, so the default is null when no URL was stored.
            ucaasUrl = PreferenceUtil.getGlobalString("UCAAS_URL", ucaasUrl);
            PermissionManager.requestAllPermissions(this,
                    () -> onSkipCodeSuccess(), //Permissions Granted
                    () -> onSkipCodeFailure()); //Permissions not Granted
        }
    }

    private void onSkipCodeSuccess() {
        LogManager.getInstance().initialize();
        discoverServer(true, true);
    }

    /**
     * Brings the form back after permissions are refused and puts an access code into the field
     * again.
     */
    private void onSkipCodeFailure() {
        setAccessCode(getResources().getString(R.string.accessCode));
        updateRegionView();
    }

    /**
     * Binds and styles every view. The order matters: regionAdapter, selectRegion and
     * serverAddressPanel must be set before updateRegionView, and the input fields before
     * updateContinueButton.
     */
    private void initViews() {
        userInput = findViewById(R.id.userInput);
        continueButton = findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        DynamicBranding.tintPrimaryButton(this, continueButton);
        DynamicBranding.tintPrimaryButton(this, cancelButton);
        settingsAndAboutIcon = findViewById(R.id.settingsAndAbout);
        settingsAndAboutIcon.setOnClickListener(this);
        loadingView = findViewById(R.id.loadingView);
        selectRegionPanel = findViewById(R.id.select_region_panel);
        selectRegionPanel.setOnClickListener(this);
        selectRegion = findViewById(R.id.select_region);
        selectRegion.setBackground(com.belrito.android.common.branding.DynamicBranding.createInputBackground(this));
        regionLabel = findViewById(R.id.region_label);
        regionLabel.setBackground(com.belrito.android.common.branding.DynamicBranding.createInputBackground(this));
        viewMoreRegion = findViewById(R.id.view_more_region);
        AppUtils.tintImage(viewMoreRegion, R.color.PrimaryContentText);
        userInputLayout = findViewById(R.id.userInputLayout);
        // The same watcher is attached to both the access-code field and the server-address field,
        // so editing either one re-checks the Continue button.
        userInput.addTextChangedListener(accessCodeWatcher);
        com.belrito.android.common.branding.DynamicBranding.applyEditTextBranding2(userInput);
        serverAddressPanel = findViewById(R.id.server_address_panel);
        regionAdapter = new RegionLoginInfoAdapter(AppUtils.loadPreLoginMenu(this));
        serverAddress = findViewById(R.id.serverAddress);
        serverAddress.addTextChangedListener(accessCodeWatcher);
        com.belrito.android.common.branding.DynamicBranding.applyEditTextBranding2(serverAddress);

        TextView tvAlert = findViewById(R.id.login_footer_logo_text);

        // The footer shows the session's formatted text with clickable links, or is hidden when
        // that text is empty.
        if (!TextUtils.isEmpty(SessionManager.getInstance().getFormattedText())) {
            tvAlert.setText(SessionManager.getInstance().getFormattedText());
            tvAlert.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            tvAlert.setVisibility(View.GONE);
        }

        ImageView connectLogo = findViewById(R.id.connect_logo);

        // A failed logo load is only logged, and the view keeps whatever it already showed.
        try {
            DynamicBranding.loadLogo(this, connectLogo, R.drawable.logo_top);
        } catch(Exception e) {
            Logger2.logException("PreLoginActivity", e.getMessage(), e);
        }
        updateRegionView();
        // Shows the session display name when one is set, and the app version otherwise.
        String appVersion = SessionManager.getInstance().getDisplayName();
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = AppVersion.getAppVersion(this);
        }
        TextView versionTextView = findViewById(R.id.version);
        versionTextView.setText(appVersion);

        AppUtils.tintImage(settingsAndAboutIcon, R.color.SecondaryText);
        updateContinueButton();

        // Pre-fills the last saved access code. When none is stored, setAccessCode re-reads the
        // same key and leaves the field empty.
        String spCode=PreferenceUtil.getGlobalString("SP_CODE", null);
        setAccessCode(spCode);
    }

    /**
     * Only afterTextChanged does anything; it re-runs the Continue button check after each edit.
     */
    TextWatcher accessCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateContinueButton();
        }
    };

    private void updateContinueButton() {
        boolean isEnabled = false;
        if (selectRegion.getText().length() > 0) {
            if (selectRegion.getText().equals(getString(R.string.region_manual))) {
                String sourceServerAddress = serverAddress.getText().toString();
                isEnabled = !TextUtils.isEmpty(sourceServerAddress) && sourceServerAddress.length() > 8;
            } else if (userInput.length() > 0) {
                isEnabled = true;
            }
        }

        // A disabled button is dimmed to half opacity, and an enabled one is fully opaque.
        if (isEnabled) {
            continueButton.setEnabled(true);
            continueButton.setAlpha(1);
        } else {
            continueButton.setEnabled(false);
            continueButton.setAlpha(0.5f);
        }
    }

    /**
     * Showing the panel overwrites the server field with the current ucaasUrl, which drops any
     * text the user typed before.
     */
    private void setServerAddressVisible(boolean visible) {
        if (visible) {
            serverAddressPanel.setVisibility(View.VISIBLE);
            serverAddress.setText(ucaasUrl);
        } else {
            serverAddressPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_region_panel:
                Logger2.logDebug("PreLoginActivity", "Onclick of Region Panel");
                showRegionSheet();
                break;
            case R.id.continueBtn:
                // Trimmed, so a code made only of spaces counts as empty and is not saved; the
                // previously stored code is kept.
                String enteredSPCode = userInput.getText().toString().trim();
                Logger2.logDebug("PreLoginActivity", "Onclick of Continue button");
                if (!TextUtils.isEmpty(enteredSPCode)) {
                    PreferenceUtil.setGlobalString("SP_CODE", enteredSPCode);
                    // The regex masks every word character that has no word boundary on either
                    // side, so "ABC123" is logged as "A****3".
                    Logger2.logDebug("PreLoginActivity", "User entered Access Code: " + enteredSPCode.replaceAll("\\B\\w\\B", "*"));
                }

                // Take the UCaaS URL from the server address field.
                if (selectedRegion == null || selectedRegion.isSaved()) {
                    // The typed address is used when no region is chosen or the chosen region is a
                    // saved one; all spaces are removed. Otherwise ucaasUrl keeps the value taken
                    // from the region.
                    ucaasUrl = serverAddress.getText().toString().replaceAll(" ", "");
                }
                loadingView.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                userInputLayout.setVisibility(View.GONE);
                selectRegionPanel.setVisibility(View.GONE);
                serverAddressPanel.setVisibility(View.GONE);
                // Persisted before permissions are requested, so a later skip-code launch can
                // reuse it.
                PreferenceUtil.setGlobalString("UCAAS_URL", ucaasUrl);
                PermissionManager.requestAllPermissions(this,
                        () -> onContinueSuccess(), //Permissions Granted
                        () -> onContinueFailure());//Permissions not Granted
                break;
            case R.id.no_access_code:
                Logger2.logDebug("PreLoginActivity", "Access Code not entered, User clicked on I don’t have access code");
                // Goes straight to login without discovery, after removing the stored access code.
                PreferenceUtil.removeGlobalKey("SP_CODE");
                PreferenceUtil.setGlobalString("UCAAS_URL", ucaasUrl);
                SessionManager.getInstance().startLogin(this);
                finish();
                break;

            case R.id.settingsAndAbout:
                openSettings();
                break;
            case R.id.cancel:
                Logger2.logDebug("PreLoginActivity", "Onclick of Cancel button");
                // Discovery keeps running. The flag makes onDiscoveryFinished return without
                // starting a login, while the form is restored right away.
                cancelled = true;
                setAccessCode(getResources().getString(R.string.accessCode));
                updateRegionView();
                break;
        }

    }

    /**
     * Logging starts only after permissions are granted, before discovery.
     */
    private void onContinueSuccess() {
        LogManager.getInstance().initialize();
        discoverServer(true, true);
    }

    private void onContinueFailure() {
        // Cleared because no discovery was started, so an earlier Cancel cannot block the next
        // attempt.
        cancelled = false;
        setAccessCode(getResources().getString(R.string.accessCode));
        updateRegionView();
    }

    /**
     * Discovers the server using the UCaaS URL and the entered access code.
     *
     * @param newConnection flag passed on to the discovery request
     * @param tryFallback whether to retry once with newConnection false when the server answers 400
     */
    private void discoverServer(final boolean newConnection, final boolean tryFallback) {
        Logger2.logDebug("PreLoginActivity", "Inside discoverBAM method");
        // Read from the field on every call, so the fallback retry uses whatever the field holds
        // at that moment.
        final String accessCode = userInput.getText().toString().trim();
        // Passed to downloadLogo below, so login starts only after the logo download step reports
        // back.
        final Runnable onDiscoveryFinished = new Runnable() {
            @Override
            public void run() {
                onDiscoveryFinished(accessCode);
            }
        };
        ((IrisApp) getApplicationContext()).getNotificationHelper().discover(accessCode, ucaasUrl, newConnection, new io.reactivex.observers.DisposableObserver<Boolean>() {
            @Override
            public void onNext(final Boolean value) {
                // The emitted value only gets logged; the result is decided in onError or
                // onComplete.
                logOnNext(value);
            }

            private void logOnNext(final Boolean value) {

                Logger2.logDebug("PreLoginActivity", ("ThreadInfo::onNext" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread())));
            }

            @Override
            public void onError(Throwable e) {
                Logger2.logDebug("PreLoginActivity", ("ThreadInfo::onError" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread())));
                // Restores the form before classifying the error. HTTP 404 means an invalid access
                // code. For HTTP 400, discovery is retried once with newConnection false, and a
                // second 400 reports "unable to process".
                updateRegionView();
                setAccessCode(getResources().getString(R.string.accessCode));
                final boolean invalidAccessCode = e instanceof HttpException && ((HttpException) e).code() == 404;
                final boolean backendServerUnavailable = e instanceof HttpException && ((HttpException) e).code() == 400;
                String errorMessage = null;
                if (invalidAccessCode) {
                    errorMessage = getString(R.string.invalid_access_code);

                } else if (backendServerUnavailable) {
                    if (tryFallback) {
                        // Both flags are false on the retry, so it can fall back at most once.
                        discoverServer(false, false);
                        return;
                    }
                    errorMessage = getString(R.string.unable_to_process);
                }
                // Covers non-HTTP errors and every other status code.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.unable_to_process);
                }
                // Reset so that a Cancel pressed during this attempt cannot abort the next
                // discovery.
                cancelled = false;
                AppUtils.showAlertDialog(PreLoginActivity.this, getString(R.string.error), errorMessage, getString(R.string.ok), null, null);
            }

            @Override
            public void onComplete() {
                Logger2.logDebug("PreLoginActivity", ("ThreadInfo::onComplete" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread())));
                // Branding is applied before the logo download; onDiscoveryFinished runs from the
                // download's callback.
                DynamicBranding.applyBranding(PreLoginActivity.this);
                DynamicBranding.downloadLogo(PreLoginActivity.this, DynamicBranding.getLogoFileName(R.drawable.logo_top),
                        null, R.drawable.logo_top, onDiscoveryFinished);
            }

        });
    }

    /**
     * Called when discovery has completed. Starts either the SSO login or the regular login
     * and finishes this activity, unless the user cancelled.
     */
    private void onDiscoveryFinished(String accessCode) {

        // The cancel is used up here, so only one finished discovery is suppressed.
        if (cancelled) {
            cancelled = false;
            return;
        }
        // Saves the domain only when a region is selected and its domain is non-empty.
        if (!TextUtils.isEmpty(selectedRegion != null ?selectedRegion.getDomain() : null)) {
            PreferenceUtil.setGlobalString("selectedUcaasDomain", this.selectedRegion.getDomain());
        }

        DynamicBrandingResponse response = DynamicBranding.getBrandingResponse();
        boolean isWxtMessagingEnabled = AppUtils.getAppContext().getResources().getBoolean(R.bool.enableWXTMessaging);
        // SSO login needs all four: UCaaS mode, a branding response, a non-empty SSO URL, and the
        // enableWXTMessaging resource set to true. Presence is enabled only on that path.
        if (AppUtils.isUcaasMode() && (response != null) && (!TextUtils.isEmpty(response.getSsoUrl())) && isWxtMessagingEnabled) {
            AppUtils.setPresenceEnabled(true);
            SessionManager.getInstance().startScfLogin(this, response.getSsoUrl(), accessCode);
        } else {
            AppUtils.setPresenceEnabled(false);
            SessionManager.getInstance().startLogin(this);
        }
        // Reached in both branches, so the activity closes once a login screen has been started.
        finish();
    }


    /**
     * Brings back the input views and hides loading. With exactly one region, that region is
     * selected if none was chosen and the picker is hidden, because there is nothing to choose.
     * The server-address panel is shown only when that region is the manual one. In every other
     * case the picker is shown, and the panel follows the current region text.
     */
    private void updateRegionView() {
        loadingView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        userInputLayout.setVisibility(View.VISIBLE);
        if ((regionAdapter != null) && (regionAdapter.getItemCount() == 1)) {
            LoginInfo regionInfo = regionAdapter.getRegion(0);
            if (regionInfo != null) {
                if (selectedRegion == null) {
                    selectedRegion = regionInfo;
                    // The region's getPassword value is used as the UCaaS URL here and in
                    // onItemClick.
                    ucaasUrl = selectedRegion.getPassword();
                }
                selectRegionPanel.setVisibility(View.GONE);
                selectRegion.setText(selectedRegion.getUser());

                if (!TextUtils.isEmpty(selectedRegion.getUser())) {
                    setServerAddressVisible(selectedRegion.getUser().equalsIgnoreCase(getString(R.string.region_manual)));
                }

                return;
            }
        }
        setServerAddressVisible(selectRegion.getText().toString().equalsIgnoreCase(getString(R.string.region_manual)));
        selectRegionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when it closed a sheet that was showing.
     */
    private boolean dismissRegionSheet() {
        if ((regionSheet != null) && regionSheet.isShowing()) {
            regionSheet.dismiss();
            return true;
        }

        return false;
    }

    private void showRegionSheet() {

        // Tapping the panel while the sheet is open just closes it, so the panel works as a
        // toggle.
        if (dismissRegionSheet()) {
            return;
        }
        View sheetView = getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);
        TextView title = sheetView.findViewById(butterknife.R.id.title);
        title.setText(getString(R.string.title_select_ucaas));
        RecyclerView recyclerView = sheetView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(regionAdapter);
        // Row taps go to onItemClick.
        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
        // A new sheet is built on each open, but it always shows the same shared adapter.
        regionSheet = new BottomSheetDialog(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        regionSheet.setContentView(sheetView, layoutParams);
        regionSheet.show();
    }


    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Starts from the resource flag; choosing the manual region turns the hostname label off
        // below.
        boolean showSelectedRegionHostname = getResources().getBoolean(R.bool.showSelectedRegionHostname);
        // getRegion can return null; then only the button check and dismissal below run.
        selectedRegion = regionAdapter.getRegion(position);
        if (selectedRegion != null) {
            if (!TextUtils.isEmpty(selectedRegion.getUser())) {
                selectRegion.setText(selectedRegion.getUser());
                // A region without a user label leaves ucaasUrl and the server panel unchanged.
                ucaasUrl = selectedRegion.getPassword();
                Logger2.logDebug("PreLoginActivity", "Selected UCaaS URL: " + ucaasUrl);
                if (selectedRegion.getUser().equalsIgnoreCase(getString(R.string.region_manual))) {
                    setServerAddressVisible(true);
                    // The hostname label is not shown for the manual region
                    showSelectedRegionHostname = false;
                } else {
                    setServerAddressVisible(false);
                }
            }
            if (showSelectedRegionHostname) {
                regionLabel.setVisibility(View.VISIBLE);
                try {
                    if (!TextUtils.isEmpty(selectedRegion.getPassword())) {
                        // Shows only the host part of the region URL. A malformed URL is logged
                        // and leaves the label text as it was.
                        URI uri = new URI(selectedRegion.getPassword());
                        regionLabel.setText(uri.getHost());
                    }
                } catch (URISyntaxException e) {
                    Logger2.logException("PreLoginActivity", e.getMessage(), e);
                }
            } else {
                regionLabel.setVisibility(View.GONE);
            }

        }
        updateContinueButton();
        // Closes the sheet once a row is picked.
        dismissRegionSheet();
    }

    public void openSettings() {
        Logger2.logInfo("PreLoginActivity", "Launching Settings and About Screen");
        SettingsAboutFragment aboutFragment = new SettingsAboutFragment();
        // Goes through the dialog queue, so a tap that lands while the activity is paused shows
        // the dialog at the next resume.
        getDialogQueue().showDialog(aboutFragment, SettingsAboutFragment.logTag);
    }

    @Override
    protected void onDestroy() {
        Logger2.logDebug("PreLoginActivity", "onDestroy of PreLoginActivity");
        // Stops Glide's application-context request manager before the activity is destroyed.
        Glide.with(AppUtils.getAppContext()).onStop();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreates the activity so the layout picks up the new theme whenever toggleDarkMode
        // returns true.
        if (AppUtils.toggleDarkMode()) {
            recreate();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false, so the menu click is not consumed here.
        return false;
    }

    /**
     * An empty argument falls back to the stored SP_CODE. When both are empty the field is left as
     * it is; otherwise the cursor moves to the end of the text.
     */
    private void setAccessCode(String accessCode) {
        if(TextUtils.isEmpty(accessCode)){
            accessCode=PreferenceUtil.getGlobalString("SP_CODE", null);
        }
        if (!TextUtils.isEmpty(accessCode)) {
            userInput.setText(accessCode);
            userInput.setSelection(userInput.getText().length());
        }
    }
}
