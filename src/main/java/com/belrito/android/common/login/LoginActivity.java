/*
 * Runs the sign-in screen by switching among three panels (server number, loading, credentials)
 * based on the launching intent's action. handleIntentAction routes each action: a plain login
 * either shows the server panel or starts SsoLoadThread, which refills the shared
 * SsoProviders.ssoProviders list and then renders the credentials panel. That panel offers one of
 * three routes: password, a web-view SSO provider, or an activation portal. A password or token
 * sign-in goes through startLogin to onLoginSuccess, which hands the result to SessionManager and
 * finishes the activity. The fields selectedSsoIdp, scfLoginUrl, ssoKey and username hold the
 * state that updateSignInButton and showCredentialsScreen read.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.util.AppUtils;
import com.belrito.android.common.branding.DynamicBranding;
import com.belrito.android.common.branding.SsoProviders;
import com.belrito.android.common.chat2.SessionCredentials;
import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.chat2.SyncListener;
import com.belrito.android.common.ui.ButtonDialog;
import com.belrito.android.common.ui.ContactListAdapter;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.log.Logger2;
import com.belrito.android.resources.AppResources.Dimens;
import com.belrito.android.resources.AppResources.Drawables;
import com.belrito.android.resources.AppResources.Ids;
import com.belrito.android.resources.AppResources.Layouts;
import com.belrito.android.resources.AppResources.Strings;
import com.belrito.android.xsilibrary.model.ServerEndpoint;
import com.belrito.android.xsilibrary.security.CryptoHelper;
import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.UUID;

public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.Listener {
    private static final String LOG_TAG = Logger2.buildCcTag(LoginActivity.class);
    /**
     * Set on the first ACTION_LOGIN intent and never cleared, so a repeated login intent delivered
     * through onNewIntent does not restart the flow.
     */
    private boolean loginStarted;
    private View serverNumberView;
    private View loadingLayout;
    private View credentialsLayout;
    private EditText usernameField;
    private EditText passwordField;
    private TextView errorText;
    private Button signInButton;
    private View networkErrorBar;
    private CheckBox saveLoginCheckBox;
    /**
     * Registered in onStart and unregistered in onStop, so the sign-in button tracks connectivity
     * only while the activity is visible.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Rebuilt on every showSsoSelector call; the list's item click dismisses it.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Null means the password route. A non-null endpoint that is not BroadWorks-tagged makes the
     * sign-in button launch SSO. showCredentialsLayout resets it to null.
     */
    private ServerEndpoint selectedSsoIdp;
    private SettingsPanel screenController;
    private TextView ssoSelectorText;
    /**
     * Prefilled into the username field by showCredentialsScreen. Several paths turn null into an
     * empty string before that method runs.
     */
    private String username;
    /**
     * The running provider loader, kept so the loading screen's cancel button can flag it.
     */
    private SsoLoadThread ssoThread;
    /**
     * Random 10-character placeholder put in the password field when a stored token can be reused.
     * isSavedSsoLogin matches against it, and the password watcher clears it when the field
     * empties.
     */
    private String ssoKey;
    /**
     * Once non-empty, updateSignInButton sends sign-in to the activation portal, ahead of any SSO
     * provider.
     */
    private String scfLoginUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger2.logInfo(LOG_TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);
        AppUtils.setStatusBarColor(this, SessionManager.getInstance().getClientConfig().getPrimaryBackground(this));
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays while
        // isEnabled() holds.
        if (SessionManager.getInstance().isEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(Layouts.login);
        // With presence enabled, the whole view tree is excluded from autofill. Otherwise the
        // username and password hints set at the end of onCreate apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SessionManager.getInstance().isPresenceEnabled()) {
           getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        SessionManager.getInstance().loadAvatar(this, findViewById(Ids.login_logo_top), Drawables.logo_top);
        this.serverNumberView = findViewById(Ids.login_server_number_fragment);
        this.loadingLayout = findViewById(Ids.login_loading_layout);
        this.credentialsLayout = findViewById(Ids.login_credentials_layout);
        this.networkErrorBar = findViewById(Ids.network_error_bar);
        this.networkErrorBar.setVisibility(View.GONE);
        this.usernameField = (EditText) this.credentialsLayout.findViewById(Ids.username);
        this.passwordField = (EditText) this.credentialsLayout.findViewById(Ids.password);
        this.signInButton = (Button) this.credentialsLayout.findViewById(Ids.signin);
        this.errorText = (TextView) this.credentialsLayout.findViewById(Ids.login_error);

        this.saveLoginCheckBox = this.credentialsLayout.findViewById(Ids.save_login);
        this.saveLoginCheckBox.setTextColor(SessionManager.getInstance().getClientConfig().getPrimaryContentText(this));
        DynamicBranding.applyCheckBoxTint(this, this.saveLoginCheckBox);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // A smallest width above 600dp selects the tablet layout with free rotation; anything else
        // gets the phone layout locked to portrait.
        applyScreenSizeLayout(getResources().getConfiguration().smallestScreenWidthDp > 600);
        View bottomLayout = findViewById(Ids.login_bottom_layout);
        // Must exist before handleIntentAction, because every show* method it can reach calls
        // screenController.setScreen.
        this.screenController = new SettingsPanel(this, bottomLayout);
        this.ssoSelectorText = this.credentialsLayout.findViewById(Ids.sso_selector_text);
        this.ssoSelectorText.setBackground(DynamicBranding.createFocusSelector(this));
        // Runs after all view lookups, since any branch may render a panel that uses those fields.
        handleIntentAction();
        SessionManager.getInstance().releaseResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !SessionManager.getInstance().isPresenceEnabled()) {
            this.usernameField.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            this.passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration failures are swallowed; onStop likewise ignores the exception
        // unregisterReceiver throws for a receiver that is not registered.
        try {
            registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts a non-cancelable one-button dialog. In notification mode 1 it first looks for a
     * provider whose name equals getLocale() ignoring case. A match is applied before the dialog
     * shows, and pressing OK starts SSO with it. The lookup runs on the calling thread; all UI
     * work is posted to the UI thread.
     */
    private void showMessageDialog(final @StringRes int messageRes) {

        final ServerEndpoint matched;
        if (SessionManager.getInstance().getNotificationMode() == 1) {
            String deviceModel = SessionManager.getInstance().getLocale();
            ServerEndpoint temp = null;
            for (ServerEndpoint ssoProvider : SsoProviders.ssoProviders) {
                if (deviceModel.equalsIgnoreCase(ssoProvider.getName())) {
                    temp = ssoProvider;
                    break;
                }
            }
            matched = temp;
        } else {
            matched = null;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                if (matched != null) {
                    applySsoIdp(matched);
                }
                final ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
                builder.setTitle(null)
                        .setMessageRes(messageRes);
                builder.setPositiveButton(Strings.login_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (matched != null) {
                            startSsoLogin(matched);
                        }
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        });

    }

    @Override
    protected void onStop() {
        try {
            unregisterReceiver(this.connectivityReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    /**
     * Does nothing when no providers are loaded. Otherwise it lists them in a bottom sheet, and
     * tapping one applies it as the selected route.
     */
    private void showSsoSelector() {

        if (SsoProviders.ssoProviders.isEmpty()) {
            return;
        }

        View view = getLayoutInflater().inflate(Layouts.bottom_sheet_layout, null);
        TextView sheetTitle = view.findViewById(Ids.sheetTitle);
        DynamicBranding.applyViewBackground(this, sheetTitle);
        sheetTitle.setTextColor(SessionManager.getInstance().getClientConfig().getPrimaryContentText(this));
        sheetTitle.setText(Strings.sign_in_with);

        final ListView listView = view.findViewById(Ids.sheetListView);
        final ContactListAdapter adapter = new ContactListAdapter(this, SsoProviders.ssoProviders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServerEndpoint endpoint = adapter.getItemAt(position);
                applySsoIdp(endpoint);
                bottomSheet.dismiss();
            }
        });

        bottomSheet = new BottomSheetDialog(this);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        bottomSheet.setContentView(view, (LinearLayout.LayoutParams) layoutParams);
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                // Forces the sheet fully expanded on show so the whole list is visible without
                // dragging it up.
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheet.show();
    }

    /**
     * Makes an endpoint the active sign-in route. A BroadWorks-tagged endpoint falls back to the
     * password fields. Any other endpoint shows the SSO notice and makes the button launch SSO.
     * Either way the selector shows the provider label and the session is cleared.
     */
    private void applySsoIdp(@NonNull ServerEndpoint endpoint) {


        selectedSsoIdp = endpoint;
        String label = SsoProviders.getProviderLabel(this, endpoint);
        if (SsoProviders.isBroadworksTag(this, endpoint)) {
            // showCredentialsLayout nulls selectedSsoIdp, so a BroadWorks endpoint is not kept as
            // the selection and sign-in stays on the password route.
            showCredentialsLayout();
        } else {
            View ssoLayout = this.credentialsLayout.findViewById(Ids.login_sso_layout);
            View credentialsLayout = this.credentialsLayout.findViewById(Ids.credentials);
            ssoLayout.setVisibility(View.VISIBLE);
            credentialsLayout.setVisibility(View.GONE);
            updateSignInButton();
            String message;
            try {
                // If formatting with the continue label and provider label throws, the unformatted
                // notice text is used instead.
                message = getString(Strings.sso_notification, getString(Strings.login_continue), label);
            } catch (Exception ex) {
                message = getString(Strings.sso_notification);
            }
            TextView ssoNotification = ssoLayout.findViewById(Ids.sso_notification);
            ssoNotification.setText(message);
        }
        this.ssoSelectorText.setText(label);
        SessionManager.getInstance().clearSession();
    }

    private void showCredentialsLayout() {
        // Null here is what updateSignInButton reads as the password route.
        this.selectedSsoIdp = null;
        View ssoLayout = this.credentialsLayout.findViewById(Ids.login_sso_layout);
        View credentialsLayout = this.credentialsLayout.findViewById(Ids.credentials);
        ssoLayout.setVisibility(View.GONE);
        credentialsLayout.setVisibility(View.VISIBLE);
        updateSignInButton();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // handleIntentAction reads getIntent(), so the new intent must replace the stored one
        // first.
        setIntent(intent);
        handleIntentAction();
    }

    /**
     * Dispatches on the intent action. Each branch ends by showing a panel, starting a login, or
     * showing an error. An unknown action leaves the views as they are.
     */
    private void handleIntentAction() {

        final String action = getIntent().getAction();

        if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN".equals(action)) {
            if (!this.loginStarted) {
                this.loginStarted = true;
                loadLastUsername();
                // A false result means tryAutoLogin chose not to show the server panel, so
                // provider loading starts instead.
                if (!tryAutoLogin()) {
                    showLoadingScreen(false);
                }
            }
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SCF_LOGIN".equals(action)) {
            String scfUrl = getIntent().getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SCF_URL");
            String scfCode = getIntent().getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SCF_CODE");
            // The trailing slash makes "activationportal" a new path segment: a base ending in /x
            // becomes /x/activationportal instead of /xactivationportal.
            if (!scfUrl.endsWith("/")) {
                scfUrl += "/";
            }
            Uri.Builder uriBuilder = Uri.parse(scfUrl + "activationportal").buildUpon();
            uriBuilder.appendQueryParameter("spcode", scfCode);
            uriBuilder.appendQueryParameter("callback", "wxteams://");

            // The client key is added only when the public key can be read; on failure the portal
            // URL simply lacks that parameter.
            try {
                uriBuilder.appendQueryParameter("clientkey", CryptoHelper.encodeBase64(
                        CryptoHelper.getPublicKey2(getApplicationContext(), "initial").getEncoded()));
            } catch (Exception ex) {
                Logger2.logDebug(LOG_TAG, "scflogin::isKeyUsed: false");
            }

            // Setting this switches updateSignInButton into portal mode for the rest of the
            // activity's life.
            scfLoginUrl = uriBuilder.toString();
            showScfLogin();
        } else if (Intent.ACTION_VIEW.equals(action) && "wxteams".equals(getIntent().getScheme())) {
            // the activation portal's callback: the session credentials, then the BroadWorks sign-in with its token
            try {
                // The callback URI's encoded query is parsed into credentials. Any exception,
                // including one from a missing data URI, shows the SSO failure dialog.
                SessionCredentials credentials = new SessionCredentials(getIntent().getData().getEncodedQuery());
                SessionManager.getInstance().setSessionListener(credentials);
                // Type 2 makes startLogin go through loginInternal as a secure login, with the
                // BroadWorks token as the password.
                startLogin(new SignInUserInfo(credentials.getUserId(), credentials.getBwjwt(), 2));
            } catch (Exception e) {
                showSsoLoginError(getString(Strings.sso_login_failed));
            }
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN".equals(action)) {
            // single sign on login
            boolean isEncrypted = getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", false);
            // Proceeds only when the flag startSsoLogin stored (whether the key was sent) matches
            // the extra. The flag is reset before the login starts, so a later intent must match a
            // fresh SSO launch.
            if (SessionManager.getInstance().isLoggedInFlag() == isEncrypted) {
                // reset now
                SessionManager.getInstance().setLoggedIn(false);
                SignInUserInfo userInfo = (SignInUserInfo) getIntent().getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO");
                if (userInfo != null) {
                    startLogin(userInfo);
                } else {
                    showSsoLoginError(getString(Strings.sso_login_failed));
                }
            } else {
                showSsoLoginError(getString(Strings.sso_login_failed));
            }
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED".equals(action)) {
            showSsoLoginError(getString(Strings.sso_login_failed));
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO".equals(action)) {
            // Replaces the shared provider list wholesale with the list carried by the intent.
            SsoProviders.ssoProviders = (ArrayList<ServerEndpoint>) getIntent().getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST");
            boolean serverChanged = getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", false);
            // A server change discards the remembered username, so the prefill logic in
            // showCredentialsScreen starts from empty.
            if (serverChanged || (this.username == null)) {
                this.username = "";
            }
            showCredentialsScreen();
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED".equals(action)) {
            // The username is reloaded first so showCredentialsScreen, reached through
            // showLoginError, prefills it.
            loadLastUsername();
            showLoginError(getIntent().getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE"));
        }
    }

    /**
     * Returns false only when the device is offline or has no server, and one of three holds:
     * there is a single login entry, the stored token contains a hostname, or the stored token
     * exists with a single preset entry. With a single entry, that entry also seeds the session
     * token, domain and server name. Every other case shows the server panel and returns true; for
     * example, online with a server set always leads to the server panel.
     */
    private boolean tryAutoLogin() {
        String uid = SessionManager.getInstance().getSessionToken();
        boolean hasStoredServer = !TextUtils.isEmpty(uid);
        boolean offLine = !SessionManager.getInstance().isNetworkAvailable();
        boolean serverUnset = TextUtils.isEmpty(SessionManager.getInstance().getServer());
        boolean shouldShow = false;
        if (offLine || serverUnset) {
            // The entry is cast to RegionInfo, so entries returned by getLoginEntries must be that
            // type.
            if (AppUtils.isSingleLoginEntry() || (hasStoredServer && AppUtils.containsHostname(uid)) || (hasStoredServer && (AppUtils.getLoginEntries().size() == 1) && ((RegionInfo) AppUtils.getLoginEntries().get(0)).isPreset())) {
                shouldShow = true;
            }
        }
        if (shouldShow) {
            if (AppUtils.isSingleLoginEntry()) {
                final RegionInfo regionInfo = (RegionInfo) AppUtils.getLoginEntries().get(0);
                SessionManager.getInstance().setSessionToken(regionInfo.getId());
                SessionManager.getInstance().setDomain(regionInfo.getLoginUrl());
                SessionManager.getInstance().setServerName(regionInfo.getDescription());
            }
            return false;
        } else {
            showServerScreen();
        }
        return true;
    }

    private void showServerScreen() {
        this.serverNumberView.setVisibility(View.VISIBLE);
        this.loadingLayout.setVisibility(View.GONE);
        this.credentialsLayout.setVisibility(View.GONE);
        screenController.setScreen(SettingsPanel.ScreenType.SERVER_SCREEN);
    }

    /**
     * Modes -1 and 2 restore the stored scf code as the username; any other mode starts empty.
     */
    private void loadLastUsername() {
        int mode = SessionManager.getInstance().getNotificationMode();
        if ((mode == -1) || (mode == 2)) {
            this.username = SessionManager.getInstance().getScfCode();
        } else {
            this.username = "";
        }
    }

    /**
     * Shows only the SSO notice with the portal message and hides the provider selector and
     * password fields. scfLoginUrl is already set, so updateSignInButton wires the button to the
     * portal.
     */
    private void showScfLogin() {
        this.credentialsLayout.setVisibility(View.VISIBLE);
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingLayout.setVisibility(View.GONE);
        View ssoLayout = this.credentialsLayout.findViewById(Ids.login_sso_layout);
        View credentialsLayout = this.credentialsLayout.findViewById(Ids.credentials);
        View ssoSelector = this.credentialsLayout.findViewById(Ids.sso_selector);
        ssoLayout.setVisibility(View.VISIBLE);
        credentialsLayout.setVisibility(View.GONE);
        ssoSelector.setVisibility(View.GONE);
        updateSignInButton();
        TextView ssoNotification = ssoLayout.findViewById(Ids.sso_notification);
        ssoNotification.setText(getString(Strings.scf_login_message));
    }

    private void openScfLoginPage() {
        Intent intent = new Intent(this, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", this.scfLoginUrl);
        // This scheme is the one handleIntentAction accepts for ACTION_VIEW intents, which is how
        // the portal's redirect re-enters this activity.
        intent.putExtra("extra_login_scheme", "wxteams");
        startActivity(intent);
    }

    private void showLoadingScreen(boolean skipCredentials) {
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.credentialsLayout.setVisibility(View.GONE);
        screenController.setScreen(SettingsPanel.ScreenType.OTHER_SCREEN);
        ProgressBar progressBar = this.loadingLayout.findViewById(Ids.login_loading_progressbar);
        DynamicBranding.applyProgressBarTint(this, progressBar);
        Button cancelButton = this.loadingLayout.findViewById(Ids.login_cancel);
        DynamicBranding.applyLoginButtonStyle(this, cancelButton);
        boolean offLine = !SessionManager.getInstance().isNetworkAvailable();
        // With a single login entry while offline, the cancel button is hidden. In every other
        // case cancel flags the loader and returns to the server panel.
        if (AppUtils.isSingleLoginEntry() && offLine) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LoginActivity.this.ssoThread != null) {
                        LoginActivity.this.ssoThread.cancel();
                        LoginActivity.this.ssoThread = null;
                    }
                    showServerScreen();
                }
            });
        }
        // The loader receives the shared static list itself and clears and refills it in place, so
        // a cancelled load leaves the list empty.
        this.ssoThread = new SsoLoadThread(this, SsoProviders.ssoProviders, skipCredentials);
        this.ssoThread.start();
    }

    /**
     * Builds the credentials panel each time it is shown. It brands the widgets, prefills username
     * and password, decides whether the save-login box and a placeholder password apply, and
     * attaches text watchers. It then applies the first provider and may show a forced sign-out
     * dialog. Several login paths come back here, including errors and edit-login intents.
     */
    private void showCredentialsScreen() {
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingLayout.setVisibility(View.GONE);
        this.credentialsLayout.setVisibility(View.VISIBLE);
        this.screenController.setScreen(SettingsPanel.ScreenType.CREDENTIALS_SCREEN);
        DynamicBranding.applyEditTextBranding2(this.usernameField);
        TextInputLayout layoutEmail = this.credentialsLayout.findViewById(Ids.usernameLayout);
        DynamicBranding.applyTextInputHintColor(this, layoutEmail);
        DynamicBranding.applyEditTextBranding2(this.passwordField);
        DynamicBranding.applyDisabledButtonStyle(this, this.signInButton);
        this.errorText.setTextColor(SessionManager.getInstance().getClientConfig().getErrorColor(this));

        View ssoSelector = this.credentialsLayout.findViewById(Ids.sso_selector);
        int labelColor = SessionManager.getInstance().getClientConfig().getPrimaryContentText(this);
        ((TextView) ssoSelector.findViewById(Ids.sso_selector_label)).setTextColor(labelColor);
        int arrowTint = SessionManager.getInstance().getClientConfig().getSecondaryText(this);
        ((TintableImageView) ssoSelector.findViewById(Ids.sso_selector_arrow)).setSingleColorFilter(arrowTint);

        ssoSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSsoSelector();
            }
        });

        TextInputLayout passwordLayout = this.credentialsLayout.findViewById(Ids.passwordLayout);
        DynamicBranding.applyTextInputHintColor(this, passwordLayout);

        String username = this.username;
        SessionManager session = SessionManager.getInstance();
        if (TextUtils.isEmpty(username) && session.isNetworkAvailable()) {
            username = session.getServer();
            // use the server value as username only if it looks like user@domain.tld
            int index = username.indexOf('@');
            if (!(index > 0 && username.length() > index + 1 && username.substring(index + 1).contains("."))) {
                username = "";
            }
        } else {
            String accountDisplayName = session.getAccountDisplayName();
            if (!TextUtils.isEmpty(accountDisplayName) && !TextUtils.isEmpty(username) && username.contains(accountDisplayName)) {
                username = username.replace("@" + accountDisplayName, "");
            }
        }
        this.usernameField.setText(username);

        // True when password login is the only route: either no providers are loaded, or the
        // single provider is BroadWorks-tagged.
        final boolean hasBroadworksSso;
        if (SsoProviders.ssoProviders.isEmpty()) {
            hasBroadworksSso = true;
        } else if ((SsoProviders.ssoProviders.size() == 1) && SsoProviders.isBroadworksTag(this, SsoProviders.ssoProviders.get(0))) {
            hasBroadworksSso = true;
        } else {
            hasBroadworksSso = false;
        }

        final boolean showAutoLoginCheckbox = SessionManager.getInstance().isOnline() && hasBroadworksSso;
        this.saveLoginCheckBox.setVisibility(showAutoLoginCheckbox ? View.VISIBLE : View.GONE);

        // When a stored identifier exists for the remembered user, the password field gets a
        // random placeholder instead of a real password. At sign-in, attemptSignIn recognises it
        // through isSavedSsoLogin and submits the stored token instead.
        if (SessionManager.getInstance().isOnline()
                && !TextUtils.isEmpty(this.username)
                && !TextUtils.isEmpty(SessionManager.getInstance().getUserIdentifier())
                && SessionManager.getInstance().isInCall()
                && !SessionManager.getInstance().isScfLogin()
                && hasBroadworksSso) {
            this.ssoKey = UUID.randomUUID().toString();
            this.ssoKey = this.ssoKey.replaceAll("-", "");
            // A UUID string has 36 characters; removing its four dashes leaves 32 hex digits, of
            // which the first 10 are kept.
            this.ssoKey = this.ssoKey.substring(0, Math.min(this.ssoKey.length(), 10));
            this.passwordField.setText(this.ssoKey);
        } else {
            this.passwordField.setText("");
        }
        this.saveLoginCheckBox.setChecked(showAutoLoginCheckbox && SessionManager.getInstance().isInCall());

        // Added after the prefills above so those setText calls do not trigger it. Any later
        // username edit clears the password, error and save box. Clearing the password fires the
        // password watcher, which drops ssoKey, so the placeholder cannot be sent with a different
        // username.
        this.usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied username cancels the current autofill session, on platforms and
                // configurations where autofill hints were set in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !SessionManager.getInstance().isPresenceEnabled() && TextUtils.isEmpty(s.toString())) {
                    AutofillManager autofillManager = getSystemService(AutofillManager.class);
                    if (autofillManager != null)
                        autofillManager.cancel();
                }
                LoginActivity.this.passwordField.setText("");
                LoginActivity.this.errorText.setText("");
                LoginActivity.this.errorText.setVisibility(View.GONE);
                LoginActivity.this.saveLoginCheckBox.setChecked(false);
            }
        });
        this.usernameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Password input tends to switch the field to a different typeface; copying the username
        // field's typeface keeps both fields looking the same.
        this.passwordField.setTypeface(this.usernameField.getTypeface());
        this.passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        this.passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity.this.errorText.setText("");
                LoginActivity.this.errorText.setVisibility(View.GONE);
                LoginActivity.this.updateSignInButton();
                // The visibility toggle stays off for an empty field and while ssoKey is set, so
                // the placeholder cannot be revealed. Typing over the placeholder keeps ssoKey
                // until the field is emptied.
                if (TextUtils.isEmpty(s.toString())) {
                    LoginActivity.this.ssoKey = null;
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                } else {
                    passwordLayout.setPasswordVisibilityToggleEnabled(TextUtils.isEmpty(LoginActivity.this.ssoKey));
                }
            }
        });
        passwordLayout.setPasswordVisibilityToggleEnabled(false);
        updateSignInButton();

        // show the forgot password link when one is configured
        final String forgotPasswordLink = getString(Strings.forgotPasswordLink);
        if (!TextUtils.isEmpty(forgotPasswordLink)) {
            String forgotpwdText = getString(Strings.forgot_my_password);
            if (TextUtils.isEmpty(forgotpwdText)) {
                forgotpwdText = forgotPasswordLink;
            }
            final TextView forgotpwd = this.credentialsLayout.findViewById(Ids.forgotpwd);
            int color = SessionManager.getInstance().getClientConfig().getPrimaryButton(this);
            forgotpwd.setTextColor(color);
            forgotpwd.setLinkTextColor(color);
            forgotpwd.setVisibility(View.VISIBLE);
            forgotpwd.setText(forgotpwdText);
            forgotpwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get the current language set in android.
                    String language = "en";
                    // Uses the first configured locale's language, for example "de" gives
                    // link?lang=de. It stays "en" when the locale list is empty. A failure to
                    // start a viewer activity is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LocaleList localeList = getResources().getConfiguration().getLocales();
                        if (localeList.size() > 0) {
                            language = localeList.get(0).getLanguage();
                        }
                    } else {
                        language = getResources().getConfiguration().locale.getLanguage();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(forgotPasswordLink + "?lang=" + language));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger2.logException(LOG_TAG, "", e);
                    }
                }
            });
        }
        // With no providers, the selector is hidden and the password fields are shown. With one,
        // the selector is hidden but that provider is still applied. With several, the selector is
        // shown and the first provider becomes the default.
        if (SsoProviders.ssoProviders.isEmpty()) {
            ssoSelector.setVisibility(View.GONE);
            showCredentialsLayout();
        } else {
            if (SsoProviders.ssoProviders.size() == 1) {
                ssoSelector.setVisibility(View.GONE);
            } else {
                ssoSelector.setVisibility(View.VISIBLE);
            }
            applySsoIdp(SsoProviders.ssoProviders.get(0));
        }
        // Runs after the provider is applied. A pending login or an scf login resets the login
        // state to -1 and then shows the matching forced sign-out dialog.
        SessionManager.getInstance().clearSession();
        if (SessionManager.getInstance().isLoginPending()) {
            SessionManager.getInstance().setLoginState(-1);
            showMessageDialog(Strings.xsi_forced_signout_dialog_message);
        } else if (SessionManager.getInstance().isScfLogin()) {
            SessionManager.getInstance().setLoginState(-1);
            showMessageDialog(Strings.xsi_forced_signout_dialog_onaccountdisabled);
        }
    }

    /**
     * Picks the button's action and label in a fixed order: the portal URL wins, then a selected
     * non-BroadWorks provider, then username and password. Offline always disables the button and
     * shows the error bar. Online, the portal and SSO routes are enabled outright, while the
     * password route needs a non-blank trimmed username and a non-empty password.
     */
    private void updateSignInButton() {
        boolean hasSso = (this.selectedSsoIdp != null) && !SsoProviders.isBroadworksTag(this, selectedSsoIdp);
        if (!TextUtils.isEmpty(scfLoginUrl)) {
            DynamicBranding.applyDisabledButtonStyle(this, this.signInButton);
            this.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScfLoginPage();
                }
            });
            this.signInButton.setText(Strings.login_continue);
        } else if (hasSso) {
            this.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger2.logDebug(LOG_TAG, "ssoIdp selected - " + selectedSsoIdp.getName());
                    startSsoLogin(selectedSsoIdp);
                }
            });
            this.signInButton.setText(Strings.login_continue);
        } else {
            this.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.attemptSignIn(LoginActivity.this.usernameField, LoginActivity.this.passwordField);
                    AppUtils.hideKeyboard(LoginActivity.this, LoginActivity.this.signInButton);
                }
            });
            this.signInButton.setText(Strings.sign_in);
        }

        boolean online = AppUtils.isNetworkConnected(this);

        if (online) {
            this.networkErrorBar.setVisibility(View.GONE);

            if (hasSso || !TextUtils.isEmpty(scfLoginUrl)) {
                this.signInButton.setEnabled(true);
            } else {
                String user = this.usernameField.getText().toString().trim();
                String pwd = this.passwordField.getText().toString();
                if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(user)) {
                    this.signInButton.setEnabled(false);
                } else {
                    this.signInButton.setEnabled(true);
                }
            }
        } else {
            this.networkErrorBar.setVisibility(View.VISIBLE);
            this.signInButton.setEnabled(false);
        }
    }

    /**
     * Returns silently when either field is empty, so it relies on updateSignInButton having kept
     * the button disabled.
     */
    private void attemptSignIn(final EditText usernameView, final EditText passwordView) {

        String userInput = usernameView.getText().toString().trim();
        String userPassword = passwordView.getText().toString();

        if (TextUtils.isEmpty(userPassword) || TextUtils.isEmpty(userInput)) {
            return;
        }

        // A name without '@' gets "@" plus the account display name, so "alice" becomes
        // "alice@corp". The appended form is what the length check and isSavedSsoLogin see.
        if (!userInput.contains("@")) {
            String displayName = SessionManager.getInstance().getAccountDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                userInput += "@" + displayName;
            }
        }

        // check for valid email address
        if ((userInput.length() > 161) || userInput.contains("*") || (userInput.indexOf('@') != userInput.lastIndexOf('@')) || userInput.contains("/") || userInput.contains("\\")) {
            Toast.makeText(this, Strings.username_input_check, Toast.LENGTH_SHORT).show();
            return;
        }

        int loginType = SessionManager.getInstance().getAccountType();

        // When the placeholder is recognised, the stored identifier token replaces it as the
        // password, and autofill is cancelled so the placeholder is not offered for saving. Any
        // other submission calls refresh() instead.
        if (isSavedSsoLogin(userInput, userPassword)) {
            String token = SessionManager.getInstance().getUserIdentifier();
            if (!TextUtils.isEmpty(token)) {
                userPassword = token;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !SessionManager.getInstance().isPresenceEnabled()) {
                    AutofillManager autofillManager = getSystemService(AutofillManager.class);
                    if (autofillManager != null)
                        autofillManager.cancel();
                }
            }
        } else {
            SessionManager.getInstance().refresh();
        }
        this.startLogin(new SignInUserInfo(userInput, userPassword, loginType));
    }

    /**
     * Hides all three panels while the sign-in runs and records the username and the save-login
     * choice. Type 2 (secure) and type 1 (enterprise SSO) go through loginInternal, whose listener
     * reports errors through the UI-thread helpers or success with the returned token as the
     * password. Any other type succeeds immediately with an expiration of -1.
     */
    private void startLogin(final SignInUserInfo signInUserInfo) {
        this.credentialsLayout.setVisibility(View.GONE);
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingLayout.setVisibility(View.GONE);
        this.screenController.setScreen(SettingsPanel.ScreenType.OTHER_SCREEN);
        this.username = signInUserInfo.getUsername();
        SessionManager.getInstance().setAutoLogin(this.saveLoginCheckBox.isChecked());
        final boolean secureLogin = (signInUserInfo.getLoginType() == 2);
        final boolean enterpriseSso = (signInUserInfo.getLoginType() == 1);
        if (secureLogin || enterpriseSso) {
            SessionManager.getInstance().loginInternal(signInUserInfo.getUsername(), signInUserInfo.getPassword(), enterpriseSso,
                    new SyncListener() {
                        @Override
                        public void onStart() {
                            showLoginError(getString(Strings.login_failed_wrong_username_and_or_password));
                        }

                        @Override
                        public void onStop() {
                            showLoginError(getString(Strings.xsi_forced_signout_dialog_onaccountdisabled));
                        }

                        @Override
                        public void onUpdate(final String sessionToken, final long tokenUpdateTime) {
                            signInUserInfo.setTokenExpiration(tokenUpdateTime);
                            signInUserInfo.setPassword(sessionToken);
                            if (enterpriseSso) {
                                // Only enterprise SSO logins carry the provider name, read back
                                // from the value startSsoLogin stored.
                                signInUserInfo.setSsoIdpName(SessionManager.getInstance().getScfCodeValue());
                            }
                            onLoginSuccess(signInUserInfo);
                        }
                    });
        } else {
            signInUserInfo.setTokenExpiration(-1);
            onLoginSuccess(signInUserInfo);
        }
    }

    /**
     * Persists the login type, passes the sign-in info to openInfo, and closes this screen.
     */
    private void onLoginSuccess(@NonNull SignInUserInfo signInUserInfo) {
        SessionManager.getInstance().setAccountType(signInUserInfo.getLoginType());
        SessionManager.getInstance().openInfo(signInUserInfo, this);
        finish();
    }

    /**
     * Stores the provider name, opens the provider page, and records whether the public key was
     * sent. The ACTION_SSO_LOGIN branch later compares that flag with the token-encryption extra.
     */
    private void startSsoLogin(@NonNull final ServerEndpoint identityProvider) {
        SessionManager.getInstance().setScfCode(identityProvider.getName());
        boolean enterpriseSso = launchSsoBrowser(this, identityProvider, "irissso");
        SessionManager.getInstance().setLoggedIn(enterpriseSso);
    }

    /**
     * Builds the provider URL with a url parameter naming "<scheme>://authCallback", where "://"
     * is percent-encoded as %3A%2F%2F, plus a key parameter when the public key could be read. It
     * then opens it in WebViewLoginActivity. Returns false only if reading the key threw. The
     * context argument is used only for the key lookup.
     */
    public boolean launchSsoBrowser(@NonNull Context context, @NonNull ServerEndpoint identityProvider, @NonNull String scheme) {
        String publicKeyAsBase64 = null;
        boolean isKeyUsed = true;
        try {
            publicKeyAsBase64 = CryptoHelper.encodeBase64(CryptoHelper.getPublicKey2(context, "initial").getEncoded());
        } catch (Exception ex) {
            isKeyUsed = false;
            Logger2.logDebug(LOG_TAG, "launchSsoBrowserScreen::isKeyUsed: false");
        }

        final StringBuilder sb = new StringBuilder(identityProvider.getUrl());
        sb.append("?"); // query string parameter
        sb.append("url=");
        sb.append(scheme);
        sb.append("%3A%2F%2FauthCallback"); // add %3A%2F%2FauthCallback to the scheme
        if (!TextUtils.isEmpty(publicKeyAsBase64)) {
            sb.append("&");
            sb.append("key=");
            sb.append(publicKeyAsBase64);
        }
        String url = sb.toString();
        Intent intent = new Intent(this, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", url);
        intent.putExtra("extra_login_scheme", scheme);
        startActivity(intent);
        return isKeyUsed;
    }

    /**
     * Safe to call from listener callbacks on any thread because the work is posted to the UI
     * thread.
     */
    private void showLoginError(final String error) {
        runOnUiThread(new Runnable() {
            public void run() {
                Logger2.logInfo(LOG_TAG, "onLoginFailed()#started");
                // Must run before the error is set: re-rendering changes the password field, whose
                // watcher from an earlier render clears errorText.
                showCredentialsScreen();
                if (!TextUtils.isEmpty(error)) {
                    LoginActivity.this.errorText.setText(error);
                    LoginActivity.this.errorText.setVisibility(View.VISIBLE);
                }
                Logger2.logInfo(LOG_TAG, "onLoginFailed()#finished");
            }
        });
    }

    /**
     * Same flow as showLoginError, but the message appears in a titled dialog instead of the
     * inline error text.
     */
    private void showSsoLoginError(final String error) {
        runOnUiThread(new Runnable() {
            public void run() {
                Logger2.logInfo(LOG_TAG, "onSsoLoginFailed()#started");
                showCredentialsScreen();
                if (!TextUtils.isEmpty(error)) {
                    final ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
                    builder.setTitleRes(Strings.sso_authentication_error);
                    builder.setMessage(error);
                    builder.setPositiveButton(Strings.login_ok, null);
                    builder.create().show();
                }
                Logger2.logInfo(LOG_TAG, "onSsoLoginFailed()#finished");
            }
        });
    }

    @Override
    public void onServerNumberDone(boolean skipUsername) {
        showLoadingScreen(skipUsername);
    }



    /**
     * True only when the password matches ssoKey ignoring case, isInCall() holds, and the
     * already-suffixed username matches the stored scf code. A null ssoKey never matches.
     */
    private boolean isSavedSsoLogin(@NonNull String username, @NonNull String password) {

        boolean b = password.equalsIgnoreCase(this.ssoKey) && SessionManager.getInstance().isInCall() && username.equalsIgnoreCase(SessionManager.getInstance().getScfCode());

        return b;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With voice enabled the activity is recreated; the layout is still re-applied on this
        // instance afterwards.
        if (SessionManager.getInstance().isVoiceEnabled()) {
            recreate();
        }
        applyScreenSizeLayout(newConfig.smallestScreenWidthDp > 600);
    }

    /**
     * Tablets allow any orientation and cap the content width at the max-width dimension. Phones
     * lock portrait and use full width. The margin-carrying params object is shared by four
     * content views, while the bottom layout gets its own params without margins.
     */
    private void applyScreenSizeLayout(boolean landscapeAllowed) {

        int hmarg = getApplicationContext()
                .getResources()
                .getDimensionPixelSize(Dimens.loginscreen_start_end_margin);

        ViewGroup.LayoutParams params;
        ViewGroup.LayoutParams params2;
        if (landscapeAllowed) {
            // tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            params = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(Dimens.login_screen_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            params2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(Dimens.login_screen_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((LinearLayout.LayoutParams) params).setMarginStart(hmarg);
        ((LinearLayout.LayoutParams) params).setMarginEnd(hmarg);
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams) params2).gravity = Gravity.CENTER;
        View serverNumberInnerLayout = this.serverNumberView.findViewById(Ids.login_server_number_inner_layout);
        serverNumberInnerLayout.setLayoutParams(params);

        View loginTopLayout = this.credentialsLayout.findViewById(Ids.login_top_layout);
        loginTopLayout.setLayoutParams(params);

        View loginSsoLayout = this.credentialsLayout.findViewById(Ids.login_sso_layout);
        loginSsoLayout.setLayoutParams(params);

        View loginLoadingInnerLayout = this.loadingLayout.findViewById(Ids.login_loading_inner_layout);
        loginLoadingInnerLayout.setLayoutParams(params);

        View loginBottomLayout = findViewById(Ids.login_bottom_layout);
        loginBottomLayout.setLayoutParams(params2);
    }

    /**
     * Connectivity broadcasts arrive on the main thread, so the button can be updated directly.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity.this.updateSignInButton();
        }
    }

    /**
     * Fetches directory entries off the UI thread into the shared provider list, then shows the
     * credentials panel on the UI thread.
     */
    private class SsoLoadThread extends Thread {
        @NonNull
        private ArrayList<ServerEndpoint> ssoList;

        @NonNull
        private Activity activity;
        /**
         * Checked only once the fetch returns, so a cancelled load still finishes its network call
         * but never touches the list or the UI.
         */
        private boolean cancelled;
        private final boolean skipUsername;

        SsoLoadThread(@NonNull Activity activity, @NonNull ArrayList<ServerEndpoint> ssoList, boolean skipUsername) {
            super("getSsoThread");
            this.activity = activity;
            this.ssoList = ssoList;
            this.skipUsername = skipUsername;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            // Clearing first means a cancelled or empty fetch leaves no stale providers in the
            // shared list.
            this.ssoList.clear();
            ArrayList<ServerEndpoint> sso = AppUtils.fetchDirectoryEntries(this.activity);
            if (this.cancelled) {
                return;
            }
            // Only entries that filterKnownProviders keeps become selectable providers.
            this.ssoList.addAll(SsoProviders.filterKnownProviders(this.activity, sso));
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A skip request or a missing name leaves the username empty, so
                    // showCredentialsScreen may fall back to the server value.
                    if (skipUsername || LoginActivity.this.username == null) {
                        LoginActivity.this.username = "";
                    }
                    showCredentialsScreen();
                }
            });
        }
    }
}
