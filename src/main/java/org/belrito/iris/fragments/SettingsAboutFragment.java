/*
 * Builds the settings and about dialog as a list of rows. Which rows appear depends on resource
 * flags: help, about, optional analytics, a troubleshooting header, detailed logging, crash
 * reporting, and email logs with a disclaimer. Rows are told apart only by their text: onItemClick
 * and SettingsSwitchListener compare each row's text with the same string resources used to build
 * it, then change the matching global preference or the LogManager state. The list is built by
 * updateWindowLayout, once at view creation and again whenever CallSettingsManager notifies the
 * content observer registered in setupViews. onDestroy unregisters that observer and pops the back
 * stack.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.DialogQueue;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

public class SettingsAboutFragment extends BaseDialogFragment implements ItemClickSupport.OnItemClickListener {

    public static final String logTag = "ag";

    /**
     * Built once in setupViews; a click on it calls setupSlidingLayer to pop the back stack.
     */
    private View.OnClickListener backClickListener;
    private PreferenceAdapter adapter;
    private SettingsContentObserver contentObserver;
    private RecyclerView recyclerView;
    private DividerItemDecoration dividerDecoration;
    private SettingsSwitchListener switchListener;
    private View rootView;
    /**
     * A Handler created with no arguments is bound to the looper of the thread that builds the
     * fragment, so SettingsContentObserver.onChange is delivered there.
     */
    private Handler handler3 = new Handler();


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.setStyle(2, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        // The "Settings & About" screen is tracked every time the content view is created.
        Analytics.getInstance().trackScreen("Settings & About");
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // setupViews registers the observer before the list exists. An early notification can
        // rebuild the list, since onChange only needs an attached activity.
        setupViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        // dismissOrUpdateLanding and shouldUpdateLandingPage are empty in this class.
        shouldUpdateLandingPage();
    }

    public void setupViews(View view){
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);
        setTitle2(R.string.settings_about);
        setActionButtonVisibility(View.GONE);

        // The observer is registered with CallSettingsManager here and unregistered in onDestroy.
        contentObserver = new SettingsContentObserver(handler3);
        CallSettingsManager.getInstance().registerObserver(contentObserver);
        // The null check keeps the same click listener across repeated calls to setupViews.
        if(backClickListener==null) {
            backClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setupSlidingLayer();
                }
            };
        }   
    }

    public void updateWindowLayout(){

        // The divider is created once. Removing it before adding it keeps repeated rebuilds from
        // the observer from stacking duplicate dividers.
        if (dividerDecoration == null)
            dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);

        switchListener = new SettingsAboutFragment.SettingsSwitchListener();
        // Every rebuild creates a new adapter from toggleSlidingLayer, so the switches show the
        // current stored values.
        adapter = new PreferenceAdapter(getActivity(), toggleSlidingLayer());
        adapter.setCheckedChangeListener(switchListener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
    }

    private ArrayList<com.belrito.android.umslibrary.model.EditTextStyle> toggleSlidingLayer() {

        ArrayList<com.belrito.android.umslibrary.model.EditTextStyle> items = new ArrayList<>();

        new com.belrito.android.umslibrary.model.EditTextStyle();
        com.belrito.android.umslibrary.model.EditTextStyle headerPadding = new com.belrito.android.umslibrary.model.EditTextStyle();
        // A row with no text and input type 128; the same kind of row is added again after About.
        headerPadding.setInputType(128);
        items.add(headerPadding);

        final Context context = getAppContext();
        // The Help row exists only when the helpURL resource is non-empty.
        if (!TextUtils.isEmpty(getString(R.string.helpURL))) {
            com.belrito.android.umslibrary.model.EditTextStyle helpItem = new com.belrito.android.umslibrary.model.EditTextStyle();
            helpItem.setInputType(2);
            helpItem.setText(getString(R.string.help));
            items.add(helpItem);
        }

        com.belrito.android.umslibrary.model.EditTextStyle aboutItem = new com.belrito.android.umslibrary.model.EditTextStyle();
        aboutItem.setInputType(2);
        aboutItem.setText(getString(R.string.about));
        items.add(aboutItem);

        headerPadding = new com.belrito.android.umslibrary.model.EditTextStyle();
        headerPadding.setInputType(128);
        items.add(headerPadding);

        // With no context, analytics stays allowed and all resource lookups are skipped.
        boolean allowAnalytics = true;
        if(context!=null) {
            boolean allowUserControl = AppUtils.getBooleanResource(context, R.bool.allowUserControl, true);
            boolean disableBelriToTracking = AppUtils.getBooleanResource(context, R.bool.disableBelriToTracking, false);
            String providerTrackingId = AppUtils.getStringResource(context, R.string.providerTrackingId, null);
            // The row is hidden when user control is off, or when tracking is disabled and no
            // provider tracking id is set. For example, user control on, tracking disabled and an
            // empty id gives false; the same settings with a non-empty id give true.
            allowAnalytics = allowUserControl && !(disableBelriToTracking && TextUtils.isEmpty(providerTrackingId));
        }

        if(allowAnalytics) {
            boolean enableTracking = true;


            if (context != null) {
                // The sendAnalytics resource only supplies the default; a stored "send_analytics"
                // global value overrides it on the next line.
                enableTracking = AppUtils.getBooleanResource(context, R.bool.sendAnalytics, enableTracking);
            }

            com.belrito.android.umslibrary.model.EditTextStyle analytics = new com.belrito.android.umslibrary.model.EditTextStyle();
            analytics.setInputType(8);
            analytics.setText(getString(R.string.send_analytics));
            analytics.setEnabled(PreferenceUtil.getGlobalBoolean("send_analytics", enableTracking));
            items.add(analytics);
        }

        boolean disable_logging = getResources().getBoolean(R.bool.disable_logging);
        boolean enable_crash_reporting = getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);

        // The troubleshooting header appears when at least one of the two rows below it will
        // appear.
        if (!disable_logging || enable_crash_reporting) {
            com.belrito.android.umslibrary.model.EditTextStyle logs = new com.belrito.android.umslibrary.model.EditTextStyle();
            logs.setInputType(1);
            logs.setText(getString(R.string.troubleshooting));
            items.add(logs);
        }

        if (!disable_logging) {
            com.belrito.android.umslibrary.model.EditTextStyle logging = new com.belrito.android.umslibrary.model.EditTextStyle();
            logging.setInputType(8);
            logging.setText(getString(R.string.detailed_logging));
            // The detailed logging switch reads its state from LogManager, not from preferences.
            logging.setEnabled(LogManager.getInstance(context).isLoggingEnabled());
            items.add(logging);
        }
        if (enable_crash_reporting) {
            com.belrito.android.umslibrary.model.EditTextStyle crash = new com.belrito.android.umslibrary.model.EditTextStyle();
            crash.setInputType(8);
            crash.setText(getString(R.string.crash_reporting));
            // Crash reporting counts as on until the user turns it off.
            crash.setEnabled(PreferenceUtil.getGlobalBoolean("crash_reporting", true));
            items.add(crash);
        }

        // The email row and its disclaimer appear only together, and only when logging is allowed.
        if (!disable_logging) {
            com.belrito.android.umslibrary.model.EditTextStyle logsSupport = new com.belrito.android.umslibrary.model.EditTextStyle();
            logsSupport.setInputType(2);
            logsSupport.setHint("");
            logsSupport.setText(getString(R.string.email_logs_to_support));
            items.add(logsSupport);

            com.belrito.android.umslibrary.model.EditTextStyle disclaimer = new com.belrito.android.umslibrary.model.EditTextStyle();
            disclaimer.setInputType(2048);
            // The disclaimer text is formatted with the privacy policy string as its argument.
            disclaimer.setText(String.format(getString(R.string.email_logs_disclaimer_message), getString(R.string.privacy_policy)));
            items.add(disclaimer);
        }

        return items;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        final Context context = v.getContext();
        // Rows are matched by text; header, spacer and disclaimer rows match no branch, so tapping
        // them does nothing.
        EditTextStyle editItem = (EditTextStyle) adapter.getItem(position);
        if(editItem!=null) {
            if (TextUtils.equals(editItem.getText(), getString(R.string.help))) {                                 //| Help |
                AppUtils.openHelpUrl();
            } else if (TextUtils.equals(editItem.getText(), getString(R.string.about))) {                         //| About |
                // Opens the About dialog.
                onParticipantsCleared();
            } else if (TextUtils.equals(editItem.getText(), getString(R.string.email_logs_to_support))) {
                LogManager.getInstance(context).sendLogs(getActivity());                       //| Email Logs To Support |
                Analytics.getInstance().getTracker().trackEvent("Send Support Logs", null);
            } else if (TextUtils.equals(editItem.getText(), getString(R.string.detailed_logging))
                    || TextUtils.equals(editItem.getText(), getString(R.string.send_analytics))
                    || TextUtils.equals(editItem.getText(), getString(R.string.crash_reporting))) {
                if (switchListener != null) {
                    // A tap flips the switch row by passing the opposite of its current state. v
                    // is the row view, so uncheckView leaves it untouched unless it is a
                    // CompoundButton.
                    switchListener.handleSwitch(v, editItem, !editItem.isEnabled());
                    // Redraws the rows so the switch reflects the item state that handleSwitch
                    // set.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops notifications from rebuilding a list whose fragment is gone.
        CallSettingsManager.getInstance().unregisterObserver(contentObserver);
        setupSlidingLayer();
    }

    public void setupSlidingLayer(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Pops only when more than one entry exists, so the bottom entry always stays.
        if(count > 1) {
            fm.popBackStackImmediate();
        }
    }

    public void onParticipantsCleared() {

        Logger2.logInfo(logTag, "Launching About Screen");

        FragmentActivity activity = this.getActivity();
        // Skipped when detached, since DialogQueue is looked up per activity.
        if(activity!=null) {
            DialogQueue.forActivity(activity).showDialog(new AboutFragment(), AboutFragment.TAG);
        }
    }

    public class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View view) {
            // Reads the row position from the switch view's tag stored under the
            // preference_slideswitch key.
            int position = (int) view.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(position);
            handleSwitch(view, item, true);
        }

        public void onSwitchOff(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(position);
            handleSwitch(view, item, false);
        }

        private void handleSwitch(View view, EditTextStyle item, boolean checked) {
            // Compares in the direction string.equals(text), so a row with null text fails this
            // check instead of throwing.
            if (getString(R.string.detailed_logging).equals(item.getText())) {

                final Runnable applyLoggingState = () -> applySwitchState(item, checked);
                final Runnable uncheckView = () -> uncheckView(view);

                if (checked) {
                    // Turning logging on goes through PermissionManager, which receives both the
                    // apply and the uncheck runnables. Turning it off applies at once.
                    PermissionManager.requestStoragePermissionAndRun(getActivity(), applyLoggingState, uncheckView);
                } else {
                    applyLoggingState.run();
                }

                // Detailed Logging analytics
                Analytics.getInstance().getTracker().trackEvent("Toggle Detail Logging",  checked ? "on" : "off" );
            } else if (getString(R.string.send_analytics).equals(item.getText())) {
                PreferenceUtil.setGlobalBoolean("send_analytics", checked);
                // Reading the value back after writing it keeps the row equal to what was stored.
                item.setEnabled(PreferenceUtil.getGlobalBoolean("send_analytics", true));

                Analytics.getInstance().getTracker().trackEvent("Toggle Send Analytics",  checked ? "on" : "off" );
            } else if (item.getText().equalsIgnoreCase(getString(R.string.crash_reporting))) {
                PreferenceUtil.setGlobalBoolean("crash_reporting", checked);
                item.setEnabled(PreferenceUtil.getGlobalBoolean("crash_reporting", true));
            }
        }

        /**
         * Example: when the item and LogManager are both on and checked is false, logging turns
         * off. If logging was already turned off elsewhere while the item still shows on, nothing
         * is changed and the item is simply updated to off.
         */
        private void applySwitchState(EditTextStyle item, boolean checked) {
            LogManager logManager = LogManager.getInstance(getAppContext());

            // Only change the logging state when the item still matches the current state
            if (item.isEnabled() && logManager.isLoggingEnabled()) {
                logManager.setLoggingEnabled(checked);
            } else if (!item.isEnabled() && !logManager.isLoggingEnabled()) {
                logManager.setLoggingEnabled(checked);
            }
            item.setEnabled(logManager.isLoggingEnabled());
        }

        /**
         * Only a CompoundButton is unchecked; any other view passed in is left as it is.
         */
        private static void uncheckView(View view) {
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).setChecked(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // onSwitchOn and onSwitchOff both look up the item by tag and end in handleSwitch with
            // the new state.
            if (b) onSwitchOn(compoundButton);
            else onSwitchOff(compoundButton);
        }
    }

    public void shouldUpdateLandingPage(){}
    public void dismissOrUpdateLanding(){}

    /**
     * Rebuilds the whole list whenever CallSettingsManager reports a change.
     */
    class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // A detached fragment has no activity to build the adapter with, so the rebuild is
                // skipped.
                if (getActivity() == null) return;
                updateWindowLayout();
            } catch(Exception e) {
                Logger2.logException(logTag, e.getMessage(), e);
            }
        }
    }
}
