/*
 * Shows the user's calling preferences as a RecyclerView list of EditTextStyle rows and applies
 * the choices made there: the VoIP switch, the outgoing dialing option, links to related screens
 * and the user's own phone number. buildOptions reads the current call settings and config into a
 * fresh row list, and setupRecyclerView wraps that list in a new PreferenceAdapter. The list is
 * rebuilt after each option click, after each VoIP switch change and on each SettingsObserver
 * notification, so row state always comes from the settings rather than being patched in place.
 * The VoIP switch work runs on a background thread and then returns to the UI thread to rebuild
 * the list. The phone number is saved when the keyboard's done action fires and again through
 * commitPhoneNumber in onDestroy.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.push.PushCallSettingsSync;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Lets the user choose the dialing service (calling preferences).
 */

public class DialingServiceFragment extends BaseFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {

    /**
     * Log tag for the Logger2 calls in this fragment.
     */
    public static final String TAG = "v";

    private View rootView;
    private PreferenceAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The phone-number row from the most recent buildOptions call. Its hint is read back as the
     * number on rebuild, on the done action and on destroy.
     */
    private EditTextStyle phoneNumberItem;
    /**
     * Last known phone number, carried from one list build to the next so the value in the old row
     * is not lost on a refresh.
     */
    private String phoneNumber;
    /**
     * Non-null only while registered with CallSettingsManager. Every place that creates it also
     * registers it, and every place that unregisters it also clears it.
     */
    private SettingsObserver settingsObserver;
    /**
     * Set in onPause and cleared in onResume. Nothing else in this class reads it.
     */
    private boolean paused;
    /**
     * Created once and reused, so setupRecyclerView can remove it before adding it again.
     */
    private DividerItemDecoration divider;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * SettingsObserver callbacks are posted there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is used only on devices where the isTablet resource is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    public void initPlaceholder() {
    }

    @Override
    public void setBackVisible(boolean visible) {
    }

    public void initExtras() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the fragment framework attaches the returned
        // view. setupRecyclerView later looks up the list inside rootView.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        Analytics.getInstance().trackScreen("Dialing Service");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews registers the observer and sets the toolbar before setupRecyclerView builds
        // the list. The two empty hooks run in between.
        initViews(view);
        initPlaceholder();
        initExtras();
        setupRecyclerView();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
        }
    }

    /**
     * Registers a new observer without checking for an existing one. onStart runs after this and
     * sees the field non-null, so the observer is registered only once.
     */
    public void initViews(View rootView) {

        getToolbar2();
        settingsObserver = new SettingsObserver(handler);
        CallSettingsManager.getInstance().registerObserver(settingsObserver);
        setToolbarTexts(getString(R.string.calling), null, null, null, null);

    }

    /**
     * Returns early when the fragment is detached, because buildOptions needs resources and the
     * adapter needs the activity. Each call builds a new adapter from buildOptions, which drops
     * any previous row objects.
     */
    public void setupRecyclerView() {
        if (getActivity() == null) {
            return;
        }
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }
        adapter = new PreferenceAdapter(getActivity(), buildOptions());
        adapter.setCheckedChangeListener(new VoipSwitchListener());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setScrollContainer(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing the divider before adding it keeps repeated rebuilds from stacking the same
        // decoration.
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        // The menu is prepared right after inflation so its item state applies to the toolbar
        // menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean on, int resourceId, @Nullable View.OnClickListener listener) {
        // Requires the host activity to be a HomeScreenActivity; the cast throws
        // ClassCastException for any other host.
        HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
        homeScreenActivity.setSlidingState(on, listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Rows are added in this order: a leading spacer, the VoIP section when VoIP options are on,
     * the dialing-service section unless VoIP is selected, a spacer or an unavailable notice, the
     * feature-207 row, the phone-number row and, in tablet landscape, a trailing filler.
     */
    private ArrayList<EditTextStyle> buildOptions() {
        ArrayList<EditTextStyle> list = new ArrayList<EditTextStyle>();

        AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
        EditTextStyle UseVOIPPref = new EditTextStyle();
        UseVOIPPref.setInputType(128);
        list.add(UseVOIPPref);
        boolean hideDialingSettings = false;
        boolean isCallbackOption = false;
        if (AppUtils.isVoipOptionsEnabled()) {
            // True only when the calling module has VoIP enabled and the stored outgoing option is
            // 3, the value onItemClick assigns to the VoIP label.
            boolean voipSelected = CallingModuleManager.getInstance().isVoipEnabled() ? CallSettings.getInstance().getOutgoingCallOption() == 3 ? true : false : false;
            ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
            // The switch row appears only when config exists, VoIP calling is enabled and VoIP is
            // not the only mode. Its enabled flag carries the switch state.
            if (configDetails != null && !configDetails.isOnlyVoIPCallingModeSupported() && configDetails.isCallVoipEnabled()) {
                EditTextStyle voipOption = new EditTextStyle();
                voipOption.setInputType(8);
                voipOption.setText(getString(R.string.use_voip));
                voipOption.setEnabled(voipSelected);
                list.add(voipOption);
            }


            if (voipSelected) {
                //voip over cellular options
                EditTextStyle cacheValue = new EditTextStyle();
                cacheValue.setInputType(2);
                cacheValue.setText(getString(R.string.voip_network));

                // Building the list has side effects. A policy of always-on forces VoIP over
                // cellular on, and always-off forces it off, in both DeviceStatus and
                // CallSettings. Any other policy only reports the device's current state in the
                // hint.
                if (accountSettings != null && accountSettings.getCallPolicy().equals("always-on")) {
                    DeviceStatus.setVoipOverCellularEnabled(true);
                    CallSettings.getInstance().setVOIPOverCellularState(true);
                    cacheValue.setHint(getString(R.string.all_network));
                } else if (accountSettings != null && accountSettings.getCallPolicy().equals("always-off")) {
                    DeviceStatus.setVoipOverCellularEnabled(false);
                    CallSettings.getInstance().setVOIPOverCellularState(false);
                    cacheValue.setHint(getString(R.string.wifi_only));
                } else {
                    cacheValue.setHint(DeviceStatus.isVoipOverCellularEnabled() ? getString(R.string.all_network) : getString(R.string.wifi_only));
                }

                list.add(cacheValue);
                // The row is built, and the policy applied, in every case, but it stays in the
                // list only when the policy is neither forced value.
                if (accountSettings != null && (accountSettings.getCallPolicy().equals("always-on") || accountSettings.getCallPolicy().equals("always-off")))
                    list.remove(cacheValue);
            }
            EditTextStyle pref1 = new EditTextStyle();
            pref1.setInputType(1024);
            pref1.setText(getString(R.string.voip_description));
            list.add(pref1);

            // With VoIP selected the dialing service options are not shown
            if (voipSelected) {
                // When VoIP is selected, the dialing section is skipped. isCallbackOption is still
                // set, so a spacer is added instead of the unavailable notice.
                hideDialingSettings = true;
                isCallbackOption = true;
            }
        }


        if (!hideDialingSettings) {
            // This add the heading to the list.
            EditTextStyle heading = new EditTextStyle();
            heading.setInputType(1);
            heading.setText(getString(R.string.dialing_service));
            list.add(heading);

            int outgoingOption = CallSettings.getInstance().getOutgoingCallOption();
            // When the option is 3 and isNotMlMode() is false, dialing options are re-applied and
            // the option is read again. The rows below are then checked against the value that
            // call leaves behind.
            if (outgoingOption == 3 && !AppUtils.isNotMlMode()) {
                XsiSessionManager.getInstance().applyDialingOptions(true);
                outgoingOption = CallSettings.getInstance().getOutgoingCallOption();
            }
            boolean isCallThroughOption = false;
            isCallThroughOption = PreferenceUtil.getUserBoolean("callthrough_options", false);
            //adding call through option to calling preference list
            if (isCallThroughOption && (!AppUtils.getAppContext().getResources().getBoolean(R.bool.isTablet) || !AppUtils.isPhoneOnlyTablet())) {

                boolean enabled = CallSettingsManager.getInstance().isCallthroughEnabled();
                if (enabled) isCallbackOption = true;

                EditTextStyle callThrough = new EditTextStyle();

                callThrough.setInputType(64);
                callThrough.setText(getString(R.string.call_through));
                // Editable follows whether the service is enabled. Checked follows whether option
                // 0 is current. Only an enabled service counts as a usable dialing path.
                callThrough.setEditable(enabled);
                // Max lines of 4 marks the row as a dialing choice. onItemClick treats every row
                // with 4 max lines as an outgoing-option selection and matches it by text.
                callThrough.setMaxLines(4);
                callThrough.setEnabled(outgoingOption == 0);
                list.add(callThrough);
            }

            boolean isCallBackOption = false;
            isCallBackOption = PreferenceUtil.getUserBoolean("callback_options", false);
            if (isCallBackOption) {

                boolean enabled = CallSettingsManager.getInstance().isCallbackEnabled();
                if (enabled) isCallbackOption = true;

                EditTextStyle callBack = new EditTextStyle();
                callBack.setInputType(64);
                callBack.setText(getString(R.string.call_back));
                callBack.setEditable(enabled);
                callBack.setMaxLines(4);
                // Call back is checked when the stored option is 1.
                callBack.setEnabled(outgoingOption == 1);
                list.add(callBack);
            }
            boolean isNativeCallingOption = false;
            isNativeCallingOption = PreferenceUtil.getUserBoolean("native_calling_options", false);
            if (isNativeCallingOption) {
                // Native calling counts as a usable path whenever its row is shown, unlike call
                // through and call back, which also need their service to be enabled.
                isCallbackOption = true;
                EditTextStyle nativeCall = new EditTextStyle();
                nativeCall.setInputType(64);
                nativeCall.setText(getString(R.string.this_phone));
                nativeCall.setMaxLines(4);
                nativeCall.setEnabled(outgoingOption == 2);
                list.add(nativeCall);
            }

            // When none of the three preference flags is set, a single disabled placeholder row
            // stands in for the choices.
            if (!isNativeCallingOption && !isCallBackOption && !isCallThroughOption) {
                EditTextStyle dialingUnavl = new EditTextStyle();
                dialingUnavl.setEditable(false);
                dialingUnavl.setInputType(64);
                dialingUnavl.setText(getString(R.string.dialing_unavailable));
                dialingUnavl.setEnabled(false);
                list.add(dialingUnavl);
            }
        }
        // isCallbackOption means at least one usable path exists: VoIP selected, call through or
        // call back enabled, or native calling shown. For example, if only the call-back flag is
        // set and its service is off, the row shows as not editable and the
        // mobile-dialing-unavailable notice follows.
        if (isCallbackOption) {
            EditTextStyle spacer = new EditTextStyle();
            spacer.setInputType(128);
            list.add(spacer);
        } else {
            EditTextStyle dialingUnavl = new EditTextStyle();
            dialingUnavl.setInputType(1);
            dialingUnavl.setText(getString(R.string.mobile_dialing_is_unavailable));
            list.add(dialingUnavl);
        }


        // The row appears only when feature 207 exists and is enabled. The status reads On only
        // when the feature's value is a ContactList with an enabled location. Otherwise it reads
        // Off, including before the feature has loaded.
        CallSettingsManager.Feature anywhere = CallSettingsManager.getInstance().getFeature(207);

        if (anywhere != null && anywhere.isEnabled()) {
            EditTextStyle anywhereLocations = new EditTextStyle();
            anywhereLocations.setInputType(2);
            anywhereLocations.setText(DynamicBranding.getText2(getContext(), R.string.broadworks_anywhere));

            String status = getString(R.string.off);
            // The value is cast to ContactList. The non-null check also covers a feature that is
            // not yet loaded but already holds a value.
            if (anywhere.isLoaded() || anywhere.getValue() != null) {
                ContactList contacts = (ContactList) anywhere.getValue();
                if (contacts != null) {
                    status = CallSettingsManager.getInstance().hasEnabledLocation(contacts) ? getString(R.string.on) : getString(R.string.off);
                }
            }

            anywhereLocations.setHint(status);
            list.add(anywhereLocations);
        }
        // The number row is hidden on phone-only tablets, or when config disables phone numbers.
        // If there is no config at all, the row is shown.
        boolean hidePhoneNumberPref = AppUtils.isPhoneOnlyTablet();
        if (!hidePhoneNumberPref) {
            ConfigDetailsBean details = AppUtils.getConfigDetails();
            if (details != null) {
                hidePhoneNumberPref = !details.isPhoneNumberEnabled();
            }
        }
        if (!hidePhoneNumberPref) {

            EditTextStyle phoneNumItemNew = new EditTextStyle();
            phoneNumItemNew.setInputType(4);
            phoneNumItemNew.setMinWidth(3);
            phoneNumItemNew.setText(getString(R.string.this_phone_number));
            // If the item is already existing, then get the mobile
            // number from that current cached value. Else, get the
            // saved number.
            if (phoneNumberItem != null) {
                // The old row's hint is read before the field is replaced, so its value moves into
                // the new row. The saved preference is used only when that value is empty.
                phoneNumber = phoneNumberItem.getHint();
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = PreferenceUtil.getUserPhoneNumber("");
            }
            phoneNumberItem = phoneNumItemNew;

            phoneNumberItem.setMinWidth(3);
            phoneNumberItem.setHint(phoneNumber);
            phoneNumberItem.setFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // In tablet landscape, focusing the field scrolls to the last position, which
                    // is the filler row added after the number.
                    if (hasFocus && AppUtils.isTabletLandscape()) {
                        recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            });
            phoneNumberItem.setEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // The done action saves the current hint and consumes the event. Any other
                    // action returns false and is handled normally.
                    if (EditorInfo.IME_ACTION_DONE == actionId) {
                        String phoneNumber = phoneNumberItem.getHint();
                        savePhoneNumber(phoneNumber);
                        return true;
                    }

                    return false;
                }
            });

            list.add(phoneNumItemNew);

        }
        if (AppUtils.isTabletLandscape()) {
            EditTextStyle filler = new EditTextStyle();

            // Added only in tablet landscape, with empty text, so the number row is not the last
            // item.
            filler.setInputType(2304);
            filler.setText("");
            list.add(filler);
        }
        return list;

    }

    /**
     * Ignores null, empty and shorter-than-4 input, returning true without hiding the keyboard.
     * The input is compared case-insensitively with the stored number. The preference gets the
     * separator-stripped form, while CallSettings gets the raw input; for example, "555-1234" is
     * stored as "5551234". It returns false only when it redirects to auto-configuration.
     */
    private boolean savePhoneNumber(String phoneNumber) {
        Logger2.logDebug(TAG, "Phone number update " + phoneNumber);
        String number = PreferenceUtil.getUserPhoneNumber("");
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 4) {
            //If the edit number does not matches the current number, then save it
            if (number != null && !phoneNumber.equalsIgnoreCase(number)) {
                PreferenceUtil.setUserString("uPhoneNo",
                        PhoneNumberUtils.stripSeparators(phoneNumber));
                CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                CallSettingsManager.getInstance().updateCallOptions();
                CallSettingsManager.getInstance().notifyDialingService();


            }
            hideKeyboard();
            try {
                // Reads the stored number again, which is the stripped form if it was just saved.
                String mNumber = PreferenceUtil.getUserPhoneNumber(null);
                // The anywhere-location check runs only in Ml mode, or when
                // auto-configure-anywhere is on in an OTT deployment.
                if (AppUtils.isMlMode() || (AppUtils.isAutoConfigureAnywhere() && AppUtils.isOttDeployment())) {
                    //Verify the phone number has a matching anywhere location
                    if (!TextUtils.isEmpty(mNumber) && !mNumber.equals(AppUtils.getCountryCallingCode(getContext()))) {
                        CallSettingsManager.Feature anywhere = CallSettingsManager.getInstance().getFeature(207);
                        if (anywhere != null && anywhere.isEnabled() && PushCallSettingsSync.getMatchingAnywhereLocation(mNumber) == null) {
                            ((HomeScreenActivity) getActivity()).launchAutoConfigBwks(false);
                            return false;
                        }
                    }
                }

            } catch (XsiException e) {
                // An XsiException from the lookups is logged and the method still returns true.
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
        return true;

    }

    /**
     * Saves only when a number row exists and its hint differs from the stored number. It returns
     * savePhoneNumber's result, and true in every other case.
     */
    private boolean commitPhoneNumber() {
        if (phoneNumberItem != null) {
            String phoneNumber = phoneNumberItem.getHint();
            String number = PreferenceUtil.getUserPhoneNumber("");

            //If the edit number does not matches the current number, then save it
            if (phoneNumber != null && number != null && !phoneNumber.equalsIgnoreCase(number)) {
                return savePhoneNumber(phoneNumber);
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creates and registers a new observer only after onStop has dropped the previous one. On
        // the first start, the observer from initViews is kept.
        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver(handler);
            CallSettingsManager.getInstance().registerObserver(settingsObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
            settingsObserver = null;
        }
        hideKeyboard();

    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Dialing rows map to options by text: call back is 1, call through is 0, this phone is 2
        // and the VoIP label is 3; other text leaves -1. A click that crosses the VoIP boundary
        // calls refreshActiveCalls instead of storing the option. For example, a tap on call
        // through while on 3 only refreshes, while a tap on call back while on 0 stores 1.
        EditTextStyle item = (EditTextStyle) adapter.getItem(position);
        if (item != null) {

            if (item.getMaxLines() == 4) {
                int selected = -1;
                if (item.getText().equalsIgnoreCase(v.getResources().getString(R.string.call_back))) {
                    selected = 1;

                } else if (item.getText().equalsIgnoreCase(v.getResources().getString(R.string.call_through))) {
                    selected = 0;

                } else if (item.getText().equalsIgnoreCase(v.getResources().getString(R.string.this_phone))) {
                    selected = 2;

                } else if (item.getText().equalsIgnoreCase(AppUtils.getVoipLabel())) {
                    selected = 3;
                }
                // Captured before any change, so the check below sees the option as it was before
                // this click.
                int currentOutgoingOption = CallSettings.getInstance().getOutgoingCallOption();
                // Switching to or from VoIP refreshes the calling module instead of storing the option
                if ((CallSettings.getInstance().getOutgoingCallOption() == 3 && selected !=
                        3) || (CallSettings.getInstance().getOutgoingCallOption() !=
                        3 && selected ==
                        3)) {

                    CallingModuleManager.getInstance().refreshActiveCalls();
                } else {
                    AppUtils.setOutgoingCallOption2(selected);
                }
                // Leaving VoIP for call back also stores the option
                if (selected == 1 && currentOutgoingOption == 3) {
                    AppUtils.setOutgoingCallOption2(selected);
                }

                // The rebuild makes the checked flags follow the new option.
                setupRecyclerView();
            } else if (TextUtils.equals(item.getText(), getString(R.string.voip_network))) {
                ((HomeScreenActivity) getActivity()).launchAnywhereScreen(getFragmentManager());

            } else if (TextUtils.equals(item.getText(), DynamicBranding.getText2(getContext(), R.string.broadworks_anywhere))) {
                ((HomeScreenActivity) getActivity()).launchDefaultFragment(getFragmentManager());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves any changed number that was not yet committed; the result is ignored here. The
        // observer is then removed if onStop has not already removed it.
        commitPhoneNumber();
        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
            settingsObserver = null;
        }
        ((HomeScreenActivity) getActivity()).setAccessibilityImportant();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Does nothing once the fragment has no view. Otherwise it hides the soft keyboard using the
     * view's application window token.
     */
    private void hideKeyboard() {
        View rootView = getView();

        if (rootView != null) {
            InputMethodManager inputManager = (InputMethodManager) getAppContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = rootView.getApplicationWindowToken();
            inputManager.hideSoftInputFromWindow(binder, 0);
        }
    }

    /**
     * Unlike setupRecyclerView, keeps the existing adapter and list view and only swaps the items.
     * It does nothing until setupRecyclerView has created an adapter.
     */
    public void refreshOptions() {
        if (adapter != null) {
            adapter.setItemsSilently(buildOptions());
            adapter.notifyDataSetChanged();
            CallSettingsManager.getInstance().updateCallOptions();
        }
    }

    /**
     * The row position comes from the button's preference_slideswitch tag. Only the row whose text
     * is use_voip starts background work; every other switch row just has its enabled flag set to
     * match.
     */
    public class VoipSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);

            }
        }

        public void onSwitchOn(View buttonView) {
            int tag = ((Integer) buttonView.getTag(R.id.preference_slideswitch)).intValue();
            EditTextStyle item = (EditTextStyle) adapter.getItem(tag);
            if (item != null) {
                if (TextUtils.equals(item.getText(), getString(R.string.use_voip))) {
                    AppUtils.showProgressDialog(getActivity(), "");
                    // The option change and call refresh run off the main thread behind a progress
                    // dialog. The list rebuild, the menu refresh and hiding the dialog are posted
                    // to the UI thread only if an activity is still attached.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                             /*
                            Saving the last selected outgoing option before switching to VOIp.
                             */
                            PreferenceUtil.setUserInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                            // Setting the outgoing option to VoIP.
                            AppUtils.setOutgoingCallOption2(3);

                            // The previous option is saved before being overwritten with 3, so
                            // onSwitchOff can restore it.
                            CallingModuleManager.getInstance().refreshActiveCalls();

                            // Update the Anywhere feature after the VoIP switch.
                            CallSettingsManager.Feature anywhere =
                                    CallSettingsManager.getInstance().getFeature(207);
                            CallSettingsManager.getInstance().startFeatureUpdate(anywhere);

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rebuilds the list so it reflects VoIP as selected.
                                        setupRecyclerView();
                                        ((HomeScreenActivity) getActivity()).refreshVoipMenuState();
                                        AppUtils.hideProgressDialog();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
                // Set at once, before the background work finishes.
                item.setEnabled(true);
            }
        }

        public void onSwitchOff(View buttonView) {
            int tag = ((Integer) buttonView.getTag(R.id.preference_slideswitch)).intValue();
            EditTextStyle item = (EditTextStyle) adapter.getItem(tag);
            if (item != null) {
                if (TextUtils.equals(item.getText(), getString(R.string.use_voip))) {
                    AppUtils.showProgressDialog(getActivity(), "");
                    // Restores the option saved by onSwitchOn, falling back to
                    // CallSettingsManager's default calling mode when none was saved. For example,
                    // a saved 1 brings call back back.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Putting back the once selected Outgoing options.
                            AppUtils.setOutgoingCallOption2(PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingMode()));
                            CallingModuleManager.getInstance().refreshActiveCalls();

                            // Update the Anywhere feature after the VoIP switch.
                            CallSettingsManager.Feature anywhere =
                                    CallSettingsManager.getInstance().getFeature(207);
                            CallSettingsManager.getInstance().startFeatureUpdate(anywhere);
                            // Called after the restore and the feature update, with the VoIP value
                            // 3.
                            CallSettingsManager.getInstance().rememberOutgoingOption(3);

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupRecyclerView();
                                        ((HomeScreenActivity) getActivity()).refreshVoipMenuState();
                                        AppUtils.hideProgressDialog();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
                // Set at once, before the background restore finishes.
                item.setEnabled(false);
            }
        }
    }

    /**
     * Registered with CallSettingsManager while the fragment is started. Each change rebuilds the
     * whole list while an activity is attached.
     */
    class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (getActivity() != null) {
                    setupRecyclerView();
                }
            } catch (Exception e) {
                // Any exception from the rebuild is logged here instead of propagating to the
                // handler's thread.
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }
}
