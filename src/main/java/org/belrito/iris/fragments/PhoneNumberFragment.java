/*
 * Shows a full-screen dialog that cannot be cancelled and asks for the user's own phone number.
 * The field is prefilled from the stored preference or the device line number, and Continue
 * unlocks once the text reaches four characters. Tapping Continue saves the number and refreshes
 * call settings. A background thread then checks whether a matching anywhere location exists, and
 * onPhoneNumberChecked either starts auto-configuration or shows the unrestricted-data dialog
 * before closing. The settings button opens a bottom sheet, or opens settings directly, depending
 * on the session state.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.branding.DynamicBranding;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.login.EditLoginInfoActivity;
import com.belrito.android.common.login.RegionInfo;
import com.belrito.android.common.login.SettingsPanel;
import com.belrito.android.common.push.PushCallSettingsSync;
import com.belrito.android.common.ui.ItemListAdapter;
import com.belrito.android.common.ui.ListItem;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.log.AppVersion;
import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The view fields are bound in initViews, and initialize relies on them, so initViews must run
 * first.
 */
public class PhoneNumberFragment extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private TintableImageView settingsButton;
    private EditText phoneNumberEditText;
    private Button continueButton;
    private View progressLayout, innerLayout, networkErrorBar;

    private LinearLayout backgroundLayout;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelling off, back presses and outside taps leave the dialog open, so
        // dismissAllowingStateLoss in onPhoneNumberChecked is the only place this class closes it.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root parameters are not resolved against a
        // container; the view is kept in rootView for onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_phone_number, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews binds the fields that initialize then uses, so the two calls cannot be
        // swapped.
        initViews(rootView);
        initialize();
    }

    public void initViews(View view) {
        LinearLayout.LayoutParams params;
        // On tablets the form width is capped at the login max-width dimension; on phones it fills
        // the width, and either way it is centred.
        if (getResources().getBoolean(R.bool.isTablet)) {
            params = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        backgroundLayout = view.findViewById(R.id.background);
        backgroundLayout.setBackground(getResources().getDrawable(R.drawable.login_gradient_bg));
        innerLayout = view.findViewById(R.id.inner_layout);
        phoneNumberEditText = view.findViewById(R.id.phone_number);
        continueButton = view.findViewById(R.id.continueBtn);
        progressLayout = view.findViewById(R.id.progress_layout);
        networkErrorBar = view.findViewById(R.id.network_error_bar);
        innerLayout.setLayoutParams(params);
        ProgressBar progresbar = progressLayout.findViewById(R.id.progressbar);

        DynamicBranding.applyDisabledButtonStyle(getActivity(), continueButton);
        org.belrito.iris.util.DynamicBranding.applyEditTextTint(phoneNumberEditText);
        DynamicBranding.applyTextInputHintColor(getActivity(), (TextInputLayout) view.findViewById(R.id.phone_number_layout));
        org.belrito.iris.util.DynamicBranding.loadLogo(getActivity(), (ImageView) view.findViewById(R.id.login_logo_top), R.drawable.logo_top);
        DynamicBranding.applyProgressBarTint(getActivity(), progresbar);
        TextView label = view.findViewById(R.id.label);
        label.setTextColor(org.belrito.iris.util.DynamicBranding.getColor(getContext(), R.color.SecondaryContentText));
        phoneNumberEditText.setTypeface(phoneNumberEditText.getTypeface());
        // Stops the keyboard from switching to its full-screen extract editor, which it otherwise
        // can do in landscape, so the form stays visible.
        phoneNumberEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        phoneNumberEditText.setTextColor(org.belrito.iris.util.DynamicBranding.getColor(getContext(), R.color.PrimaryContentText));

        // The version label prefers the session's display name and falls back to the app version
        // when that is null or empty.
        String app_version = SessionManager.getInstance().getDisplayName();
        if (TextUtils.isEmpty(app_version)) {
            app_version = AppVersion.getAppVersion(getContext());
        }
        ((TextView) view.findViewById(R.id.tv_version)).setText(app_version);

        settingsButton = (TintableImageView) view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this);
        settingsButton.setSingleColorFilter(org.belrito.iris.util.DynamicBranding.getColor(getContext(), R.color.SecondaryText));

        TextView txt_footer = view.findViewById(R.id.login_footer_logo_text);
        // findViewById returns null when the inflated layout has no such id, and footer setup is
        // skipped in that case. LinkMovementMethod is needed for clickable spans in the formatted
        // text to respond to taps.
        SpannableStringBuilder footer_txt = SessionManager.getInstance().getFormattedText();
        if (txt_footer != null) {
            if (!TextUtils.isEmpty(footer_txt)) {
                txt_footer.setText(SessionManager.getInstance().getFormattedText());
                txt_footer.setVisibility(View.VISIBLE);
                txt_footer.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                txt_footer.setVisibility(View.GONE);
            }
        }
    }

    public void initialize() {
        // The form starts visible and the progress layout starts hidden.
        showProgress(false);

        // The watcher is attached before prefillPhoneNumber, so a prefilled setText also
        // re-evaluates the Continue button.
        phoneNumberEditText.addTextChangedListener(phoneNumberWatcher);
        phoneNumberEditText.setOnFocusChangeListener(this);
        continueButton.setOnClickListener(this);

        prefillPhoneNumber();
        // The explicit call covers the case where nothing was prefilled and the watcher never
        // fired, so the button starts disabled.
        updateContinueButton();
        // The error bar is hidden when the network is connected and shown when it is not.
        setNetworkErrorHidden(ConnectivityHelper.getInstance().isNetworkConnected(getActivity()));
    }

    /**
     * Re-checks the Continue button after every edit, including programmatic setText calls from
     * prefill and focus handling.
     */
    private TextWatcher phoneNumberWatcher = new TextWatcher() {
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
        // Only the character count is checked, so "+", spaces and dashes also count: "123" keeps
        // the button disabled, while "1234" or "+1 2" enables it.
        if (phoneNumberEditText.length() >= 4) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
    }

    /**
     * Runs on both focus gain and focus loss.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.phone_number:
                Logger2.logDebug("PhoneNumberFragment", "hasFocus" + " " + hasFocus);
                if(phoneNumberEditText != null) {
                    if (!hasFocus && phoneNumberEditText.length() > 0) {
                        PhoneNumberUtils.formatNumber(phoneNumberEditText.getText(), 1);
                    }
                    if (phoneNumberEditText.length() > 0) {
                        // Rewrites the field without separators, for example "(555) 123-4567"
                        // becomes "5551234567"; the setText also triggers the watcher.
                        phoneNumberEditText.setText(PhoneNumberUtils.stripSeparators(phoneNumberEditText.getText().toString()));
                    }
                }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.continueBtn: {
                // The raw text is captured once, so the later background check uses this value
                // even if the field changes.
                final String phoneNumber = phoneNumberEditText.getText().toString();
                showProgress(true);
                // The preference receives the separator-stripped number, while CallSettings
                // receives the text exactly as typed.
                PreferenceUtil.setUserString("uPhoneNo", PhoneNumberUtils.stripSeparators(phoneNumber));
                CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                CallSettingsManager.getInstance().refreshIfNeeded();
                CallSettingsManager.getInstance().notifyDialingService();
                ((HomeScreenActivity) getActivity()).hideKeyboard();
                // The lookup runs off the UI thread, and its result comes back through
                // onPhoneNumberChecked, which posts to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        // A null or disabled feature leaves insertMLE false, which routes the flow
                        // to the unrestricted-data dialog.
                        CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(207);

                        // Check if we have to insert MLE

                        boolean insertMLE = false;

                        // Only checked in ML mode or when auto-configuring anywhere on an OTT deployment
                        if (feature != null
                                && feature.isEnabled()
                                && (AppUtils.isMlMode()
                                ||
                                AppUtils.isAutoConfigureAnywhere() && AppUtils.isOttDeployment())) {
                            // insertMLE becomes true only for a non-empty number with no matching
                            // anywhere location. An XsiException is printed and leaves insertMLE
                            // false.
                            if (!TextUtils.isEmpty(phoneNumber))
                                try {
                                    if (PushCallSettingsSync.getMatchingAnywhereLocation(phoneNumber) == null) {
                                        insertMLE = true;
                                    }
                                } catch (XsiException e) {
                                    e.printStackTrace();
                                }
                        }

                        onPhoneNumberChecked(insertMLE);
                    }
                }.start();
            }
            break;
            // The sheet always offers settings (type 1), then either the host name (type 3) for a
            // remembered session or edit login info (type 2). The types chosen here drive the
            // switch in the item click listener.
            case R.id.settings_button:
                final SessionManager session = SessionManager.getInstance();
                
                final ArrayList<ListItem> items = new ArrayList<>();
                items.add(new ListItem(getContext().getString(R.string.settings_and_about), 1));
                if (session.isRemembered()) {
                    items.add(new ListItem(session.getHostName(), 3));
                } else {
                    if ((SettingsPanel.ScreenType.CREDENTIALS_SCREEN.equals(SettingsPanel.ScreenType.OTHER_SCREEN) && (session.isNetworkAvailable() || com.belrito.android.util.AppUtils.getLoginEntries().size() > 1 || (com.belrito.android.util.AppUtils.getLoginEntries().size() == 1 && ((RegionInfo) com.belrito.android.util.AppUtils.getLoginEntries().get(0)).isPreset())))) {
                        items.add(new ListItem(getContext().getString(R.string.edit_login_info), 2));
                    } else {
                        // When the condition fails, settings open directly, and the break leaves
                        // the switch before any sheet is built.
                        session.showSettings(getActivity());
                        break;
                    }
                }

                final BottomSheetDialog bottomSheet = new BottomSheetDialog(getContext());
                final ItemListAdapter itemAdapter = new ItemListAdapter(getContext(), items);
                ListView listView = new ListView(getContext());
                listView.setCacheColorHint(org.belrito.iris.util.DynamicBranding.getColor(getContext(), R.color.ControlBackground));
                listView.setAdapter(itemAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        // The adapter was built from this same items list, so the position maps
                        // directly to its ListItem and type.
                        int item_type = items.get(position).getType();
                        switch (item_type) {
                            case 1:
                                session.showSettings(getActivity());
                                break;
                            case 3:
                                session.openLogin(getActivity());
                                break;
                            case 2:
                                Intent editLoginInfo = new Intent(getContext(), EditLoginInfoActivity.class);
                                getContext().startActivity(editLoginInfo);
                                break;
                            default:
                                break;
                        }
                        // The sheet closes after any tap, including types with no action.
                        bottomSheet.dismiss();
                    }
                });
                bottomSheet.setContentView(listView);
                bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                        // Looks up the sheet's internal container by the Material id so its
                        // behaviour can be forced to expanded, showing the whole list without
                        // dragging.
                        View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

                    }
                });
                bottomSheet.show();
                break;
        }
    }

    /**
     * The worker thread may finish after the activity is gone or finishing. In that case the
     * method returns and the dialog stays as it is.
     */
    private void onPhoneNumberChecked(final boolean insertMLE) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (insertMLE) {
                    ((HomeScreenActivity) getActivity()).launchAutoConfigBwks(true);
                } else {
                    PermissionManager.showUnrestrictedDataDialog(getActivity());
                }
                // Allowing state loss avoids an exception if this runs after the activity has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });
    }

    public void prefillPhoneNumber() {
        // The stored number wins; the device line number is only read when nothing is stored.
        String userPhoneNumber = PreferenceUtil.getUserPhoneNumber(null);
        if (TextUtils.isEmpty(userPhoneNumber)) {
            try {
                TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    userPhoneNumber = manager.getLine1Number();
                    // A line number starting with '1' gets a plus sign, for example "15551234567"
                    // becomes "+15551234567".
                    if (userPhoneNumber != null && userPhoneNumber.length() > 0 && userPhoneNumber.charAt(0) == '1') {
                        userPhoneNumber = "+" + userPhoneNumber;
                    }
                }
                Logger2.logDebug("PhoneNumberFragment", "LoginActivity Device phone number " + userPhoneNumber);
            } catch (Exception phoneReadExc) {
                Logger2.logException("PhoneNumberFragment", "Error in seting my phone number", phoneReadExc);
            }
        }

        if (!TextUtils.isEmpty(userPhoneNumber)) {
            phoneNumberEditText.setText(userPhoneNumber);
        }
    }

    /**
     * The progress layout and the form are shown one at a time: true shows progress and hides the
     * form.
     */
    public void showProgress(boolean enabled) {
        progressLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        innerLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    public void setNetworkErrorHidden(boolean hidden) {
        // The bar is optional in the layout, so a missing view is ignored.
        if (networkErrorBar != null) networkErrorBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

}
