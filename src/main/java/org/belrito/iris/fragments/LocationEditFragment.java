/*
 * Adds, edits or deletes one entry of the list held by call-settings feature 207, using a
 * settings-style list of rows. setupContent finds the entry named by the "telephonenumber"
 * argument (null means add mode), and buildItems turns it into EditTextStyle rows for
 * PreferenceAdapter, whose switches write their state back into those rows. A click on the
 * toolbar_cancel view copies the rows into a new DirectoryEntry, may ask for confirmation, then
 * calls saveLocation. saveLocation runs the add, modify or delete call on the io scheduler, for
 * "add" also runs the alert-all update, then patches the cached list and pops the back stack on
 * the main thread, or raises a notification on error. originalLocation, editedLocation, config and
 * locations are shared between these steps, so setupContent must run before any save.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;

public class LocationEditFragment extends BaseFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {
    /**
     * Log tag passed to every Logger2 call in this class.
     */
    public static final String TAG = "h";


    private View rootView;
    private SwitchListener switchListener;
    private PreferenceAdapter adapter;
    /**
     * Entry being edited, found by setupContent; null puts the screen in add mode and is the
     * target of modify and delete.
     */
    private DirectoryEntry originalLocation;
    /**
     * Built anew on each save click from the current row values; sent to the server and then put
     * into the cached list.
     */
    private DirectoryEntry editedLocation;
    private ContactList allLocations;
    /**
     * Set by needsAlertAllUpdate on the io thread and read right after by updateAlertAllLocations;
     * allLocations receives the copy that is pushed.
     */
    private ContactList locations;
    private ConfigDetailsBean config;
    private RecyclerView recyclerView;
    /**
     * Filled by the save chain's onError just before they are wrapped in a HistoryEntry
     * notification.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * Held so onDestroy can dispose a save that is still running.
     */
    private Disposable saveDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is only used on phones; tablets get their menu through
        // configureToolbar.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because setupContent finds the RecyclerView in it and saveLocation uses
        // its context for the progress dialog.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode holds only while this screen exists; onDestroy switches the window back to
        // resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        refreshView(view);
        setupContent();
        setupListeners();
        setupData();
    }

    public void refreshView(View view) {
        getToolbar2();
    }

    /**
     * Returns the first cached entry whose name equals locationNo, ignoring case, or null if the
     * feature is missing, disabled, not loaded or has no entries; locationNo must not be null.
     */
    private DirectoryEntry findLocation(String locationNo) {
        CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(207);
        if (feature != null && feature.isEnabled() && feature.isLoaded()) {
            ContactList locations = (ContactList) feature.getValue();
            if (locations != null) {
                ArrayList<DirectoryEntry> list = locations.getEntries();
                if (list != null && list.size() > 0) {
                    for (DirectoryEntry e : list) {
                        if (locationNo.equalsIgnoreCase(e.getName())) {
                            return e;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void setupContent() {
        // The fragment must be created with an arguments bundle, or this call fails.
        String phoneNumber = getArguments().getString("telephonenumber");

        config = AppUtils.getConfigDetails();
        // In ML mode a fresh ConfigDetailsBean replaces the loaded config, so the advanced-options
        // and default flags come from that new object.
        if (AppUtils.isMlMode()) {
            config = new ConfigDetailsBean();
        }
        originalLocation = null;

        String title = getString(R.string.add_location);
        if (null != phoneNumber) {
            originalLocation = findLocation(phoneNumber);
        }
        if (originalLocation != null) {
            String number = originalLocation.getNumber();
            // The entry's number is used as the title; when it is empty the entry's name is shown,
            // formatted as a phone number.
            title = TextUtils.isEmpty(number)? AppUtils.formatPhoneNumber(originalLocation.getName()) : number;
        }
        setToolbarTexts(title, null, null, null, getString(R.string.save));
        // onClick treats a click on this view as the save action.
        getCancelView().setOnClickListener(this);

        switchListener = new SwitchListener();
        // buildItems reads config and originalLocation, so both must be set above before this
        // line.
        adapter = new PreferenceAdapter(getActivity(), buildItems(originalLocation));
        adapter.setCheckedChangeListener(switchListener);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
        // Row taps go to onItemClick, which only reacts to the delete row.
        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
    }

    public void setupListeners() {

    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener clickListener) {
        dialog.inflateToolbarMenu(toolbar, R.menu.main_menu, clickListener);
        // Runs the same menu preparation on the toolbar menu as on the activity's options menu.
        onPrepareOptionsMenu(toolbar.getMenu());

        dialog.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu items are routed to the normal options-menu handler.
        return onOptionsItemSelected(item);
    }

    public void setupData() {
    }

    @Override
    protected void showNavigation(boolean show, int drawableId, View.OnClickListener listener) {
        ((HomeScreenActivity)getActivity()).setSlidingState(show, listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Updates the enabled flag of the row whose switch changed; copyItemsToLocation later reads
     * these flags, so the rows act as the form's model.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {
        public void markOn(View v) {
            // Relies on the switch view's tag under this id holding the row position as an
            // Integer; a missing tag fails the unboxing.
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(pos);
            if (item != null) {
                item.setEnabled(true);
            }
        }

        public void markOff(View v) {
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(pos);
            if (item != null) {
                item.setEnabled(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                markOn(compoundButton);
            } else {
                markOff(compoundButton);
            }
        }
    }

    /**
     * Row order: a type-128 row, the telephone row (the entry's name kept as hint), the
     * description row (the entry's number), the Active switch (favorite flag), three optional
     * advanced switches and, for an existing entry, a type-128 row plus the delete row. A new
     * entry with advanced options off gives 4 rows; an existing one with them on gives 9.
     */
    private ArrayList<EditTextStyle> buildItems(DirectoryEntry entry) {
        ArrayList<EditTextStyle> list = new ArrayList<EditTextStyle>();
        EditTextStyle tFirst = new EditTextStyle();

        tFirst.setInputType(128);
        list.add(tFirst);

        tFirst = new EditTextStyle();
        tFirst.setInputType(4);
        tFirst.setMinWidth(3);
        tFirst.setText(getString(R.string.telephone_no));
        if (entry != null) {
            // The current value is stored as the hint, and copyItemsToLocation reads it back from
            // the hint.
            tFirst.setHint(entry.getName());
        }

        list.add(tFirst);

        tFirst = new EditTextStyle();
        tFirst.setInputType(4);
        tFirst.setMinWidth(1);
        tFirst.setText(getString(R.string.description));
        if (entry != null) {
            tFirst.setHint(entry.getNumber());
        }

        list.add(tFirst);

        tFirst = new EditTextStyle();
        tFirst.setInputType(8);
        tFirst.setText(getString(R.string.active));
        if (entry != null) {
            tFirst.setEnabled(entry.isFavorite());
        }

        list.add(tFirst);

        if (config.isbroadWorksAnywhereAdvancedOptionsEnabled()) {

            tFirst = new EditTextStyle();
            tFirst.setInputType(8);
            tFirst.setText(getString(R.string.call_control));
            // buildItems is only called with originalLocation, so entry is non-null here whenever
            // originalLocation is; add mode takes the defaults from config.
            tFirst.setEnabled((originalLocation == null) ? config.hasCallControl() : entry.isHidden());

            list.add(tFirst);

            tFirst = new EditTextStyle();
            tFirst.setInputType(8);
            tFirst.setText(getString(R.string.prevent_diverting_calls));
            tFirst.setEnabled((originalLocation == null) ? config.useDiversionInhibitor() : entry.isShared());

            list.add(tFirst);

            tFirst = new EditTextStyle();
            tFirst.setInputType(8);
            tFirst.setText(getString(R.string.answer_confirmation));
            tFirst.setEnabled((originalLocation == null) ? config.hasAnswerConfirmation() : entry.isDeleted());

            list.add(tFirst);
        }

        // Only an existing entry gets a delete row.
        if (entry != null) {
            tFirst = new EditTextStyle();
            tFirst.setInputType(128);
            list.add(tFirst);

            tFirst = new EditTextStyle();
            tFirst.setInputType(32);
            tFirst.setText(getString(R.string.delete_location));
            list.add(tFirst);
        }

        return list;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        EditTextStyle item = (EditTextStyle) adapter.getItem(position);
        if (item != null) {
            // The row is recognised by its label text, so the same string must be used here and in
            // buildItems.
            if (getString(R.string.delete_location).equals(item.getText())) {
                Logger2.logVerbose(TAG, "Deleting the selected location");
                saveLocation("delete");
            }
        }
    }

    @Override
    public void onDestroy() {
        if (saveDisposable != null) {
            // Stops the save chain so no callback reaches this fragment after it is destroyed.
            saveDisposable.dispose();
        }
        super.onDestroy();
        // Undoes the pan mode set in onViewCreated.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_cancel:
                // Modify whenever an entry was found at setup; otherwise add.
                String action = "modify";

                if (originalLocation == null) {
                    action = "add";
                }

                editedLocation = new DirectoryEntry();
                // Rows are matched by label, so the advanced flags are only copied when those rows
                // exist.
                copyItemsToLocation(editedLocation);
                applyDefaultSettings(action);

                // Outgoing call option 3 together with VoIP enabled is the case that may need the
                // warning dialog.
                boolean ifVoip = CallingModuleManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
                // Separators are stripped from both sides, so a number with dashes or spaces
                // matches the same digits written without them.
                String deviceId = PhoneNumberUtils.stripSeparators(XsiSessionManager.getInstance().getDeviceId());
                String locationId = PhoneNumberUtils.stripSeparators(editedLocation.getName());

                boolean alertAllLocations = true;
                // When no config is available, alertAllLocations stays true.
                ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
                if (configDetailsBean != null) {
                    alertAllLocations = configDetailsBean.isSingleAlertEnabled();
                }

                if (editedLocation.isFavorite() && ifVoip && !TextUtils.isEmpty(deviceId) && deviceId.equals(locationId) && alertAllLocations) {
                    // action is reassigned above, so the lambda needs this copy that never
                    // changes.
                    String selectedAction = action;
                    AppUtils.showAlertDialog(getActivity(), getString(R.string.voip_mode), getString(R.string.bwks_voip_services_enabled),
                            getString(R.string.ok), null, (DialogInterface dialog, int which) -> {
                                onAlertConfirmed(selectedAction, dialog, which);
                            });
                    // The save is left to onAlertConfirmed, which only runs if the dialog's OK
                    // button is pressed.
                    break;
                }

                saveLocation(action);
                break;
        }
    }

    private void onAlertConfirmed(String action, DialogInterface dialog, int which){
        // Only the positive button triggers the save; any other dismissal discards the edit.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            saveLocation(action);
        }
    }

    private void copyItemsToLocation(DirectoryEntry entry) {
        // Each row is matched by its label; rows that are absent leave the matching DirectoryEntry
        // field untouched.
        int size = adapter.getItemCount();
        for (int i = 0; i < size; i++) {
            EditTextStyle item = (EditTextStyle) adapter.getItem(i);
            if (item != null) {
                if (getString(R.string.telephone_no).equals(item.getText())) {
                    entry.setName(item.getHint());
                } else if (getString(R.string.description).equals(item.getText())) {
                    entry.setNumber(item.getHint());
                } else if (getString(R.string.active).equals(item.getText())) {
                    entry.setFavorite(item.isEnabled());
                } else if (getString(R.string.call_control).equals(item.getText())) {
                    entry.setHidden(item.isEnabled());
                } else if (getString(R.string.prevent_diverting_calls).equals(item.getText())) {
                    entry.setShared(item.isEnabled());
                } else if (getString(R.string.answer_confirmation).equals(item.getText())) {
                    entry.setDeleted(item.isEnabled());
                }
            }
        }

    }

    private void applyDefaultSettings(String action) {
        // Only new entries with the advanced rows hidden get the three flags from config; on
        // modify they stay as copyItemsToLocation left them.
        if (!config.isbroadWorksAnywhereAdvancedOptionsEnabled() && action.equalsIgnoreCase("add")) {
            editedLocation.setHidden(config.hasCallControl());
            editedLocation.setShared(config.useDiversionInhibitor());
            editedLocation.setDeleted(config.hasAnswerConfirmation());
        }
    }

    // Private

    private void hideKeyboard() {
        View view = getView();
        // getView is null once the view is destroyed, so there is no window token to use.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    private void saveLocation(String action) {
        // The dialog is hidden in onNext and in onError.
        AppUtils.showProgressDialog(rootView.getContext(), "");

        // action is captured by both steps: createOperation runs the server call and
        // checkOperationResult adds the alert-all step for "add". Subscribing on io keeps the
        // blocking calls off the main thread, and observeOn brings the results back to it.
        Observable.just(action)
                .flatMap(s -> createOperation(s))
                .flatMap(b -> checkOperationResult(action, b))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so onDestroy can cancel the request.
                        saveDisposable = d;
                    }

                    @Override
                    public void onNext(Boolean result) {
                        AppUtils.hideProgressDialog();
                        System.out.println(result);
                        Logger2.logDebug(TAG, "onNext");

                        // The cached list is patched so the previous screen shows the change
                        // without reloading; an add was already appended by needsAlertAllUpdate.
                        CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(207);
                        if (feature != null && feature.isEnabled() && feature.isLoaded()) {
                            ContactList locations = (ContactList) feature.getValue();
                            if (action.equalsIgnoreCase("delete")) {
                                DirectoryEntry selectedLocation = findLocation(originalLocation.getName());
                                ArrayList<DirectoryEntry> list = locations.getEntries();
                                if (list != null && selectedLocation != null) {
                                    list.remove(selectedLocation);
                                }
                            } else if (action.equalsIgnoreCase("modify")) {
                                DirectoryEntry selectedLocation = findLocation(originalLocation.getName());
                                ArrayList<DirectoryEntry> list = locations.getEntries();
                                if (list != null && selectedLocation != null) {
                                    // Keeps the edited entry at the old position: with [A, B, C]
                                    // and B edited, the insert gives [A, B', B, C] before the old
                                    // entry is removed.
                                    int index = list.indexOf(selectedLocation);
                                    if (index != -1) {
                                        list.add(index, editedLocation);
                                        list.remove(selectedLocation);
                                    }
                                }
                            }
                        }

                        // The back-stack pop receives the tablet flag, and getActivity must still
                        // be a HomeScreenActivity here.
                        CallSettingsManager.getInstance().updateCallOptions();
                        ((HomeScreenActivity) getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppUtils.hideProgressDialog();

                        // Request errors keep the server's code and message; credential errors map
                        // to -2, network errors to -1, and all other errors to -3.
                        if (e instanceof XsiRequestException) {
                            XsiRequestException xsiRequestException = (XsiRequestException) e;
                            errorMessage = xsiRequestException.getXsiError().getMessage();
                            errorCode = xsiRequestException.getXsiError().getCode();
                        } else if (e instanceof UnauthorizedXsiException || e instanceof MissingCredentialsException) {
                            errorMessage = e.getMessage();
                            errorCode = -2;
                        } else if (e instanceof NetworkProblemException) {
                            errorMessage = e.getMessage();
                            errorCode = -1;
                        } else if (e instanceof XsiException) {
                            errorMessage = e.getMessage();
                            errorCode = -3;
                        } else {
                            errorMessage = e.getMessage();
                            errorCode = -3;
                        }

                        // The error is shown as a timestamped system notification, and the screen
                        // stays open so the user can retry.
                        HistoryEntry historyEntry = new HistoryEntry(errorCode, errorMessage, System.currentTimeMillis());
                        SystemNotificationManager.getInstance().raiseNotification(historyEntry);
                        hideKeyboard();
                    }

                    @Override
                    public void onComplete() {
                    }

                });

    }

    private ObservableSource<Boolean> createOperation(String action) throws Exception {
        // Observable.create delivers any exception thrown by performOperation to onError, so
        // server failures need no explicit catch here.
        return Observable.create(e -> {
            performOperation(action, e);
        });
    }

    private void performOperation(String action, ObservableEmitter<Boolean> e) throws Exception {
        // Add and modify report success unless they throw; only delete returns its own boolean,
        // and an unknown action gives false.
        boolean result = true;

        if (action.equalsIgnoreCase("add")) {
            Logger2.logDebug(TAG, "Adding the new location");

            CallSettingsManager.getInstance().addAnywhereLocation(editedLocation);
        } else if (action.equalsIgnoreCase("modify")) {
            Logger2.logDebug(TAG, "Modifying the existing location");
            CallSettingsManager.getInstance().updateAnywhereLocation(originalLocation, editedLocation);
        } else if (action.equalsIgnoreCase("delete")) {
            Logger2.logDebug(TAG, "Deleting the existing location");

            result = CallSettingsManager.getInstance().deleteAnywhereLocation(originalLocation);
        } else {
            result = false;
        }
        e.onNext(result);
        e.onComplete();
    }

    private ObservableSource<Boolean> checkOperationResult(String action, Boolean result) throws Exception {
        if (!result) {
            // A false result becomes an error, which onError maps to code -3 with this message.
            return Observable.error(new Throwable("UnKnown Error"));
        }
        if (action.equalsIgnoreCase("add")) {
            // Only a successful add goes through the alert-all step; modify and delete pass their
            // result straight on.
            return Observable.create(e -> updateAlertAllLocations(e));
        } else {
            return Observable.just(result);
        }
    }

    private void updateAlertAllLocations(ObservableEmitter<Boolean> e) throws Exception {
        // needsAlertAllUpdate must run first: it sets locations, which the copy and push below
        // use.
        if (needsAlertAllUpdate()) {
            Logger2.logDebug(TAG, "Updating the alert all locations");
            allLocations = new ContactList();
            CallSettingsManager.getInstance().copyAnywhereData(allLocations, locations);
            // The copy is locked before it is pushed.
            allLocations.setLocked(true);
            CallSettingsManager.getInstance().pushAnywhereChanges(allLocations, locations);
        }

        // Emits true even when no alert-all update was needed, so an add that reaches here always
        // ends in onNext.
        e.onNext(true);
        e.onComplete();
    }

    // Adds the new location to the cached list and tells whether all locations should be alerted
    private boolean needsAlertAllUpdate() {

        // The entry is appended before any check, even when false is returned. With one entry
        // after the append (the first location) the update is forced; with two or more it follows
        // config unless in ML mode. A null list returns false without appending.
        CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(207);
        if (feature != null && feature.isEnabled() && feature.isLoaded()) {
            locations = (ContactList) feature.getValue();
            if (locations == null) {
                return false;
            }

            ArrayList<DirectoryEntry> list = locations.getEntries();

            if (list != null) {
                list.add(editedLocation);
            }

            if (list != null && list.size() == 1) {
                return true;
            }

            if (list != null && list.size() > 1) {
                return AppUtils.isMlMode() ? false : config.shouldAlertAllLocations();
            }

        }
        return false;
    }
}
