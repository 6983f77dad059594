/*
 * Runs a dialog where the user turns call transfer on or off and picks a transfer target. The
 * target can come from a short stored history, from a number typed into a popup, or from a
 * directory search panel that replaces the main list. buildItems turns the toggle state and the
 * stored "NoRecentTransferCall" list into rows. Every selection goes through applySelection, which
 * saves to that list and rebuilds the adapter. The chosen target is held in the static
 * selectedContact. When the dialog closes, returnResult hands the number and toggle state to a
 * PresenceAdvanceDialog parent.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.UserSettings;
import org.belrito.iris.listeners.ParticipantListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Registers itself as the listener for text changes, view clicks, directory results and row
 * clicks, so onClick and onItemClick dispatch on the view id or list id.
 */
public class AdvancedTransferFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener,
        TextWatcher, View.OnClickListener, ParticipantListener, ItemClickSupport.OnItemClickListener {

    public static final String TAG = "av";

    /**
     * Last manual-number popup; kept so a second one is not opened while it is still showing.
     */
    private AlertDialog transferDialog;

    /**
     * Mirrors the transfer toggle; buildItems reads it to decide whether the target rows exist at
     * all.
     */
    private boolean transferEnabled;

    /**
     * Rows behind the main list; an index here equals an adapter position, and it is replaced on
     * every rebuild.
     */
    private ArrayList<EditTextStyle> items;

    private RecyclerView mainList;

    private PreferenceAdapter adapter;

    TransferSwitchListener switchListener;

    private EditText searchBox;

    private RecyclerView directoryList;

    private RelativeLayout chooseDirectoryLayout;

    private View rootView;

    private ImageView searchClearImg;

    private TextView searchCancel;

    /**
     * Only read when rows are built, so it shapes the first rows only if called before
     * onViewCreated.
     */
    public void setTransferEnabled(boolean enabled) {
        transferEnabled = enabled;
    }

    /**
     * Static, so the chosen target is shared by every instance and outlives this dialog.
     * buildItems, row clicks, the switch listener and the delete swipe all read or reset it.
     */
    public static UserSettings selectedContact;

    private DirectorySearchController directoryHelper;

    /**
     * Last query passed to the directory search.
     */
    private String searchText;

    /**
     * Fallback result for the close button when no selectedContact has a number; the delete swipe
     * clears it together with the selection.
     */
    private String pendingNumber;

    public void setSelectedContact(UserSettings settings) {
        selectedContact = settings;
    }

    public void setPendingNumber(String number) {
        pendingNumber = number;
    }

    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment styles must be set in onCreate, before the dialog is created.
        int style = DialogFragment.STYLE_NO_FRAME;
        setStyle(style, R.style.AppDialogTheme);
    }

    /**
     * Wires the search panel. Each text change reaches onTextChanged and restarts the directory
     * search. Taps on directory rows reach onItemClick through the directory_list branch.
     */
    public void initViews(View v) {
        setTitleText(getString(R.string.presence_nordic_transfer_call));
        setActionButtonVisibility(View.GONE);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);
        setCloseButtonVisibility(View.VISIBLE);
        setButtonClickListener(1, this);

        searchClearImg = (ImageView) v.findViewById(R.id.search_clear_img);
        AppUtils.tintImage(searchClearImg, R.color.SymbolicGray);
        searchClearImg.setOnClickListener(this);

        searchCancel = (TextView) v.findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(this);

        searchBox = (EditText) v.findViewById(R.id.search_box);
        searchBox.clearFocus();
        searchBox.addTextChangedListener(this);

        if (searchBox.getVisibility() != View.VISIBLE) {
            searchBox.clearFocus();
        }

        chooseDirectoryLayout = (RelativeLayout) v.findViewById(R.id.chooseDirectory);
        directoryList = (RecyclerView) v.findViewById(R.id.directory_list);
        // Builds the directory search controller on the panel's list; filterDirectory needs it, so
        // this must run before updateWindowLayout.
        directoryHelper =
                new DirectorySearchController(getAppContext(), directoryList, 2);

        ItemClickSupport.from(directoryList).setOnItemClickListener(this);

        directoryHelper.setClickListener(null);
        // Results go to this fragment's ParticipantListener callbacks, and each of those has an
        // empty body.
        directoryHelper.setResultsListener(this);
        directoryHelper.attachToFragment(this);
    }

    public void updateWindowLayout() {
        // Starts an empty search so the directory panel has content before the user types.
        filterDirectory("");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must come first because updateWindowLayout uses the search controller it
        // creates.
        initViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();

        // buildItems may also set selectedContact from the stored enabled entry, so the selection
        // is restored before any click.
        items = buildItems();
        adapter = new PreferenceAdapter(getActivity(), items);
        switchListener = new TransferSwitchListener();
        // rootView is the view inflated in createContentView, so that method must have run before
        // this line.
        mainList = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        adapter.setCheckedChangeListener(switchListener);
        adapter.setClickListener(this);

        mainList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mainList.addItemDecoration(new ListDividerDecoration(getResources()));
        mainList.setAdapter(adapter);

        // Main-list row taps reach onItemClick's non-directory branch.
        ItemClickSupport.from(mainList).setOnItemClickListener(this);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        getDialog().setOnDismissListener(this);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back is checked on key-up only. While the directory panel is shown, it closes
                // the panel and consumes the key. In every other case it returns false, so the
                // dialog handles back normally.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (chooseDirectoryLayout.getVisibility() == View.VISIBLE) {
                        chooseDirectoryLayout.setVisibility(View.GONE);
                        mainList.setVisibility(View.VISIBLE);

                        return true;
                    }
                }

                return false;
            }
        });

        // Inflated without a parent; rootView is kept for the later lookup of the main list.
        rootView =
                inflater.inflate(R.layout.fragment_presence_advance_transfer, null, false);

        return rootView;

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Leaves the search: clearing the text also restarts an empty search through
            // onTextChanged, then the main list is shown again.
            case R.id.search_cancel:
                searchBox.setText("");
                hideKeyboard();
                mainList.setVisibility(View.VISIBLE);
                chooseDirectoryLayout.setVisibility(View.GONE);

                break;

            case R.id.search_clear_img:
                searchBox.setText("");
                break;

            // Deletes a history row. The row's number is matched against stored display names,
            // case-insensitively. If the removed entry was the enabled one, the current selection
            // and pending number are dropped too.
            case R.id.swipeDelete: {
                EditTextStyle item = (EditTextStyle) view.getTag();

                if (item != null) {
                    String number = null;

                    if (!TextUtils.isEmpty(item.getSubtitle())) {
                        // Subtitles are built as label plus ": " plus number, so "Work: 12345"
                        // splits to " 12345" and trims to "12345".
                        number = item.getSubtitle().split(":", 2)[1].trim();
                    } else if (!TextUtils.isEmpty(item.getText())) {
                        number = item.getText();
                    }

                    if (!TextUtils.isEmpty(number)) {
                        ArrayList<UserSettings> list =
                                PreferenceUtil.getUserObjectList("NoRecentTransferCall");

                        if (list != null && list.size() > 0) {
                            boolean removed = false;
                            for (int index = 0; index < list.size(); index++) {
                                if (number.equalsIgnoreCase(list.get(index).getDisplayName())) {
                                    if (list.get(index).isEnabled()) {
                                        selectedContact = null;
                                        pendingNumber = null;
                                    }

                                    // Removes only the first match, then stops looping so the
                                    // index shift cannot skip entries.
                                    list.remove(index);
                                    removed = true;
                                    break;
                                }
                            }

                            // Saves and rebuilds only when something was removed; otherwise the
                            // stored list is left as it was.
                            if (removed) {
                                PreferenceUtil.setUserObjectList("NoRecentTransferCall", list);
                                refreshAdapter();
                            }
                        }
                    }
                }
            }
            break;

            // With the main list showing, the close button ends the dialog. With the search panel
            // showing, it only returns to the main list.
            case R.id.toolbar_close: {
                if (mainList.getVisibility() == View.VISIBLE) {
                    // Result order: the selected contact's number, then pendingNumber, then null.
                    // A null result makes returnResult report no transfer.
                    if (this.transferEnabled) {
                        if (selectedContact != null && selectedContact.getDisplayName() != null) {
                            returnResult(selectedContact.getDisplayName());

                        } else if (!TextUtils.isEmpty(pendingNumber)) {
                            returnResult(pendingNumber);
                        } else {
                            returnResult(null);
                        }
                    } else {
                        // close the transfer option, return nothing
                        returnResult(null);
                    }

                } else {
                    searchBox.setText("");
                    hideKeyboard();
                    mainList.setVisibility(View.VISIBLE);
                    chooseDirectoryLayout.setVisibility(View.GONE);
                }
            }
            break;

            default:
                break;
        }

    }

    /**
     * Keeps the transfer history. A new item goes to the front, replaces an older entry with the
     * same number, and becomes the only enabled entry. A null item only disables every stored
     * entry.
     */
    public static void saveRecentTransfer(UserSettings selectedItem) {
        ArrayList<UserSettings> list = PreferenceUtil.getUserObjectList("NoRecentTransferCall");

        if (selectedItem == null) {
            // Should disable it
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    list.get(j).setEnabled(false);
                }

                PreferenceUtil.setUserObjectList("NoRecentTransferCall", list);
            }

            return;
        }

        if (list != null) {
            // The new item is inserted first, so the duplicate search starts at index 1 and cannot
            // remove it.
            list.add(0, selectedItem);
            for (int j = 1; j < list.size(); j++) {
                // Uses contains, so an older "0123" is removed when "123" is added. Only the first
                // such entry is removed.
                if (selectedItem.getDisplayName() != null
                        && list.get(j).getDisplayName().contains(selectedItem.getDisplayName())) {
                    list.remove(j);
                    break;
                }
            }

        } else {
            list = new ArrayList<>();
            list.add(0, selectedItem);
        }

        // Caps the history; with six entries, the one at index 5, the oldest, is removed.
        if (list.size() > 5) {
            for (int j = 5; j < list.size(); j++) {
                list.remove(j);
            }
        }

        // Enables entries equal to the new number ignoring case, and disables all others, so
        // buildItems can restore the selection later.
        for (int j = 0; j < list.size(); j++) {
            if (selectedItem.getDisplayName().equalsIgnoreCase(
                    list.get(j).getDisplayName())) {
                list.get(j).setEnabled(true);
            } else {
                list.get(j).setEnabled(false);
            }
        }

        PreferenceUtil.setUserObjectList("NoRecentTransferCall", list);
    }

    /**
     * Row layout: the toggle row, then a note. When enabled, it adds a section header, the manual
     * and directory options, and, if history exists, a second header and one row per stored entry.
     * The numeric input types mark row kinds; onItemClick treats 1536 as a history row.
     */
    private ArrayList<EditTextStyle> buildItems() {
        ArrayList<EditTextStyle> items = new ArrayList<>();
        android.graphics.drawable.Drawable resColor;
        int lineType;

        EditTextStyle firstRow = new EditTextStyle();
        firstRow.setText(getResources().getString(R.string.presence_nordic_transfer_call));
        firstRow.setInputType(8);
        firstRow.setEnabled(transferEnabled);
        items.add(firstRow);

        // Header icon comes from a colour resource, so headers get a plain background.
        resColor =
                ContextCompat.getDrawable(getActivity(), R.color.ContentBackground);

        // Checks the row's own flag, which was just copied from transferEnabled.
        if (firstRow.isEnabled()) {
            EditTextStyle secondRow = new EditTextStyle();
            secondRow.setText(getResources().getString(
                    R.string.presence_nordic_transfer_call_enabled_note));
            secondRow.setInputType(1024);
            items.add(secondRow);

            EditTextStyle fd00Row = new EditTextStyle();
            fd00Row.setText(getResources().getString(
                    R.string.presence_nordic_transfer_call_number_title1));
            lineType = 1280;
            fd00Row.setInputType(lineType);
            fd00Row.setIcon(resColor);
            items.add(fd00Row);

            EditTextStyle fifthRow = new EditTextStyle();
            fifthRow.setText(getResources().getString(
                    R.string.presence_nordic_transfer_call_option_1));
            fifthRow.setInputType(2);
            items.add(fifthRow);

            EditTextStyle sixthRow = new EditTextStyle();
            sixthRow.setText(getResources().getString(
                    R.string.presence_nordic_transfer_call_option_2));
            sixthRow.setInputType(2);
            items.add(sixthRow);

            ArrayList<UserSettings> list =
                    PreferenceUtil.getUserObjectList("NoRecentTransferCall");

            if (list != null && list.size() > 0) {
                EditTextStyle fd00Row2 = new EditTextStyle();
                fd00Row2.setText(getResources().getString(
                        R.string.presence_nordic_transfer_call_number_title2));
                lineType = 1280;
                fd00Row2.setInputType(lineType);
                fd00Row2.setIcon(resColor);
                items.add(fd00Row2);

                for (int j = 0; j < list.size(); j++) {
                    EditTextStyle item = new EditTextStyle();
                    // Entries from the directory or the chooser carry a name in serverUrl, so they
                    // show the name with a "label: number" subtitle. Typed numbers have no
                    // serverUrl and show the number alone.
                    if (list.get(j).getServerUrl() != null) {
                        item.setText(list.get(j).getServerUrl());
                        item.setSubtitle(list.get(j).getUserName()
                                + ": " + list.get(j).getDisplayName());
                    } else {
                        item.setText(list.get(j).getDisplayName());
                    }
                    lineType = 1536;
                    item.setInputType(lineType);

                    // With a current selection, only the row whose number matches is enabled.
                    // Without one, stored enabled flags decide, and the last enabled entry becomes
                    // selectedContact.
                    if (selectedContact != null) {
                        if (selectedContact.getDisplayName().equalsIgnoreCase(
                                list.get(j).getDisplayName())) {
                            item.setEnabled(true);
                        } else {
                            item.setEnabled(false);
                        }
                    } else {
                        if (list.get(j).isEnabled()) {
                            item.setEnabled(true);
                            selectedContact = list.get(j);
                        }
                    }

                    items.add(item);
                }
            }

        } else {
            EditTextStyle secondRow = new EditTextStyle();
            secondRow.setText(getResources().getString(
                    R.string.presence_nordic_transfer_call_disabled_note));
            lineType = 1024;
            secondRow.setInputType(lineType);
            items.add(secondRow);

        }

        return items;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Both lists share this listener, so the list id picks the branch.
        if (recyclerView.getId() == R.id.directory_list) {
            final DirectoryEntry entry = directoryHelper.getItem(position);

            if (entry != null) {

                // PhoneNumbers entries need their numbers fetched first. That runs on an io
                // thread, and selectContact runs back on the main thread. Errors go to logError,
                // which drops them.
                if (entry instanceof PhoneNumbers) {
                    // get contact details in the background
                    Observable.<Boolean>create(o -> loadContactDetails(entry, o))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    o -> onContactLoaded(entry, o),
                                    throwable -> logError(throwable)
                            );
                } else {

                    selectContact(entry);
                }
            }
        } else {

            // Option rows are found by comparing their text with the option strings, so text
            // changes in the resources must stay in step with buildItems.
            if (items.get(position).getText().equalsIgnoreCase(
                    getResources().getString(R.string.presence_nordic_transfer_call_option_2))) {

                // Swaps the main list for the search panel, clears any old query and focuses the
                // box before asking for the keyboard.
                recyclerView.setVisibility(View.GONE);
                searchBox.setText("");
                chooseDirectoryLayout.setVisibility(View.VISIBLE);

                searchBox.setFocusable(true);
                searchBox.requestFocus();

                showKeyboard();

            } else if (items.get(position).getText().equalsIgnoreCase(
                    getResources().getString(R.string.presence_nordic_transfer_call_option_1))) {

                showManualEntryDialog();
            } else {
                // A history row was tapped. It becomes the only enabled history row. Its number is
                // matched against the stored list, the matching entry is enabled and made
                // selectedContact, and the list is saved.
                if (items.get(position).getInputType() == 1536) {
                    for (int index = 0; index < items.size(); index++) {
                        if (items.get(index).getInputType() == 1536) {
                            if (position == index) {
                                String number = null;
                                if (!TextUtils.isEmpty(items.get(index).getSubtitle())) {
                                    // Same "label: number" split as the delete swipe, so the
                                    // number matches the stored display name.
                                    number = items.get(index).getSubtitle().split(":", 2)[1].trim();
                                } else if (!TextUtils.isEmpty(items.get(index).getText())) {
                                    number = items.get(index).getText();
                                }

                                if (!TextUtils.isEmpty(number)) {
                                    ArrayList<UserSettings> list =
                                            PreferenceUtil.getUserObjectList("NoRecentTransferCall");

                                    if (list != null) {
                                        for (int j = 0; j < list.size(); j++) {
                                            if (number.equalsIgnoreCase(list.get(j)
                                                    .getDisplayName())) {
                                                list.get(j).setEnabled(true);
                                                selectedContact = list.get(j);
                                                items.get(index).setEnabled(true);
                                            } else {
                                                list.get(j).setEnabled(false);
                                            }
                                        }
                                    }

                                    PreferenceUtil.setUserObjectList("NoRecentTransferCall", list);
                                }
                            } else {
                                items.get(index).setEnabled(false);
                            }
                        }
                    }

                }

            }

            // Redraws the changed enabled flags on rows that were updated in place, without
            // rebuilding the adapter.
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Runs on the io scheduler. The contact cache fills the entry's phone numbers, the work number
     * becomes the entry's number, and the home number is copied only when non-empty. It then emits
     * one true value and completes.
     */
    private static void loadContactDetails(DirectoryEntry en,
            ObservableEmitter<Boolean> emitter) throws Exception {
        ContactNameCache cache = ContactNameCache.getInstance();
        PhoneNumbers numbers = (PhoneNumbers) en;

        cache.loadPhoneNumbers(numbers);

        en.setNumber(numbers.getWork());

        if (!TextUtils.isEmpty(numbers.getHome())) {
            en.setPersonalNumber(numbers.getHome());
        }

        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * Error callback for the directory lookup; failures are ignored.
     */
    private static void logError(Throwable t) throws Exception {
        // doing nothing
    }

    private void onContactLoaded(final DirectoryEntry en, final Object o) throws Exception {
        selectContact(en);
    }

    /**
     * A contact without both numbers is used at once. The name is the display name, or first and
     * last name joined by a space. The number is the work number if present, else the mobile, with
     * the matching label in userName.
     */
    private void selectContact(final DirectoryEntry en) {
        // A chooser is shown only when both a work and a mobile number exist.
        if (en.getNumber() != null && en.getMobile() != null) {
            hideKeyboard();
            showContactChoiceDialog(en.getDisplayName(), en.getNumber(), en.getMobile());
        } else {
            UserSettings transferChoice = new UserSettings();

            if (!TextUtils.isEmpty(en.getDisplayName())) {
                transferChoice.setServerUrl(en.getDisplayName());
            } else {
                transferChoice.setServerUrl(en.getFirstName() + " " + en.getLastName());
            }

            if (en.getNumber() != null) {
                transferChoice.setDisplayName(en.getNumber());
                transferChoice
                        .setUserName(getResources().getString(R.string.presence_nordic_work));

                selectedContact = transferChoice;
            } else if (en.getMobile() != null) {
                transferChoice.setDisplayName(en.getMobile());
                transferChoice.setUserName(
                        getResources().getString(R.string.presence_nordic_mobile));

                selectedContact = transferChoice;
            } else {

                // With neither number there is nothing to transfer to. Only a HomeScreenActivity
                // host can show the lookup error.
                if (getActivity() != null
                        && getActivity() instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) getActivity()).showAlert(getString(R.string.error),
                            getString(R.string.nordic_presence_directory_lookup_fails));
                }
            }

            // The panel closes even when no number was found, so the user returns to the main list
            // either way.
            chooseDirectoryLayout.setVisibility(View.GONE);
            searchBox.setText("");
            hideKeyboard();
            mainList.setVisibility(View.VISIBLE);

            // Saves only when a number was set; a contact without numbers leaves the selection and
            // history unchanged.
            if (transferChoice.getDisplayName() != null) {
                applySelection(selectedContact);
            }
        }
    }

    /**
     * Single path for committing a choice. A non-null item is saved to the history as the enabled
     * entry, and the rows are always rebuilt. Passing null only rebuilds, for example after the
     * toggle changes.
     */
    public void applySelection(UserSettings selectedItem) {
        if (selectedItem != null) {
            saveRecentTransfer(selectedItem);
        }

        refreshAdapter();
    }

    /**
     * Rebuilds rows from the stored history and transferEnabled, so it must run after any save. A
     * new adapter and switch listener replace the old ones, and the layout manager and divider
     * stay.
     */
    private void refreshAdapter() {

        items = buildItems();
        adapter = new PreferenceAdapter(getActivity(), items);
        switchListener = new TransferSwitchListener();

        adapter.setCheckedChangeListener(switchListener);
        adapter.setClickListener(this);
        mainList.setAdapter(adapter);
    }

    @Override
    public void onParticipantAdded(final DirectoryEntry en) {
    }

    @Override
    public void onParticipantsLoaded(@NonNull ArrayList<DirectoryEntry> names) {
    }

    @Override
    public void onParticipantsCleared() {
    }

    public void shouldUpdateLandingPage() {
    }

    public void dismissOrUpdateLanding() {
    }

    @Override
    public void onParticipantsEmpty() {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Every edit, including setText("") calls elsewhere, restarts the directory search.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterDirectory(s.toString());
    }

    /**
     * Records the query, then hands it to the search controller.
     */
    public void filterDirectory(String value) {
        searchText = value;

        directoryHelper.startSearch(value, 7);
    }

    /**
     * Requests the keyboard for the search box; it is called right after the box takes focus.
     */
    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, 0);
    }

    /**
     * Uses the search box's window token, so it works whichever view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);

    }

    /**
     * Releases the search controller when the view goes; it is null if initViews never ran.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (directoryHelper != null) {
            directoryHelper.release();
        }
    }

    /**
     * Calls the extra listener, if one is set, before the base dialog-fragment handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    /**
     * Popup for typing a number. A second popup is not opened while one is showing. It cannot be
     * cancelled by back, so only its buttons close it.
     */
    private void showManualEntryDialog() {
        if (transferDialog != null) {
            if (transferDialog.isShowing()) {
                return;
            }
        }

        LayoutInflater dialogInflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout dialog =
                (LinearLayout) dialogInflater.inflate(
                        R.layout.personal_assistant_transfer_dialog, null);

        final EditText input = (EditText) dialog.findViewById(R.id.configdialogedit);

        DialogInterface.OnClickListener callback =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Empty input just closes the popup. Otherwise the typed text becomes a
                        // target with only a number, which buildItems later shows as a
                        // plain-number row.
                        if (!TextUtils.isEmpty(input.getText().toString())) {
                            UserSettings transferChoice = new UserSettings();
                            transferChoice.setDisplayName(input.getText().toString());

                            selectedContact = transferChoice;
                            applySelection(selectedContact);
                        }

                        dialog.dismiss();
                    }
                };

        transferDialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                .setTitle(getString(R.string.transfer)).setView(dialog).setCancelable(false)
                .setPositiveButton(R.string.ok, callback).setNegativeButton(R.string.cancel, null)
                .create();
        // Shows the keyboard together with the popup so the user can type at once.
        transferDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        transferDialog.show();

        // AlertDialog buttons exist only after show(), so the button is fetched here. It starts
        // disabled until the watcher below enables it.
        final Button button = transferDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // OK needs at least two characters: "5" keeps it disabled, "55" enables it.
                if (s.length() > 1) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no use
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no use
            }
        });

    }

    /**
     * Handles the toggle row's switch. The switch view's tag gives the adapter position of its
     * row. The row flag and transferEnabled are updated, and then every row is rebuilt.
     */
    public class TransferSwitchListener implements CompoundButton.OnCheckedChangeListener {
        public void onSwitchOff(View v) {
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(position);
            if (item != null) {
                item.setEnabled(false);
                transferEnabled = false;
                // Turning transfer off also drops the current target; the stored history flags
                // stay as they are.
                selectedContact = null;
            }
        }

        public void onSwitchOn(View v) {
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            EditTextStyle item = (EditTextStyle) adapter.getItem(position);
            if (item != null) {
                item.setEnabled(true);
                transferEnabled = true;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(v);
            } else {
                onSwitchOff(v);
            }

            // Passing null skips the history save and only rebuilds, so the target rows appear or
            // vanish with the toggle.
            applySelection(null);
        }
    }

    /**
     * Draws a divider under each visible row, on top of the content, spanning the list's width
     * inside its padding.
     */
    public class ListDividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public ListDividerDecoration(Resources res) {
            divider = res.getDrawable(R.drawable.list_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.
                        getLayoutParams();

                // The divider starts below the row's bottom margin. A row ending at 200 with no
                // margin and a 1-pixel divider gets bounds from 200 to 201.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);

                divider.draw(c);
            }
        }
    }

    /**
     * The transfer status is read from the toggle row's enabled flag, not from transferEnabled. A
     * non-null result sends selectedContact, that status and the number to a PresenceAdvanceDialog
     * parent. A null result sends an empty transfer, and the dialog closes either way.
     */
    public void returnResult(@Nullable String result) {
        boolean status = false;

        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getText().equalsIgnoreCase(
                    getString(R.string.presence_nordic_transfer_call)) && items.get(index).isEnabled()) {
                status = true;
                break;
            }
        }

        if (getParentFragment() != null) {
            if ((getParentFragment()) instanceof PresenceAdvanceDialog) {
                if (result != null) {
                    ((PresenceAdvanceDialog) getParentFragment()).setTransferContact(
                            selectedContact, status, result);
                } else {
                    ((PresenceAdvanceDialog) getParentFragment()).setTransferContact(null,
                            false, null);
                }
            }
        }

        dismiss();
    }

    private ButtonAlertDialog contactDialog;

    /**
     * Lets the user pick between a contact's work and mobile numbers. A second chooser is not
     * opened while one is showing.
     */
    private void showContactChoiceDialog(String contact, String work, String mobile) {
        if (contactDialog != null) {
            if (contactDialog.isShowing()) {
                return;
            }
        }

        LayoutInflater dialogInflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout dialog =
                (LinearLayout) dialogInflater.inflate(
                        R.layout.personal_assistant_transfer_contact_number_dialog, null);

        // One target object is shared by both rows. Its name is set now, and the tapped row fills
        // in the label and number.
        final UserSettings transferChoice = new UserSettings();
        transferChoice.setServerUrl(contact);

        TextView mWork = (TextView) dialog.findViewById(R.id.work_number);
        mWork.setText(getResources().getString(R.string.presence_nordic_work) + ": " + work);
        // Choosing work saves that number as the target, closes the search panel and then the
        // chooser.
        mWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferChoice.setUserName(
                        getResources().getString(R.string.presence_nordic_work));
                transferChoice.setDisplayName(work);
                selectedContact = transferChoice;
                applySelection(selectedContact);

                chooseDirectoryLayout.setVisibility(View.GONE);
                searchBox.setText("");
                mainList.setVisibility(View.VISIBLE);

                contactDialog.dismiss();
            }
        });

        TextView mMobile = (TextView) dialog.findViewById(R.id.phone_number);
        mMobile.setText(getResources().getString(R.string.presence_nordic_mobile) + ": " + mobile);
        // Same as the work row, but with the mobile label and number.
        mMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferChoice.setUserName(
                        getResources().getString(R.string.presence_nordic_mobile));
                transferChoice.setDisplayName(mobile);
                selectedContact = transferChoice;
                chooseDirectoryLayout.setVisibility(View.GONE);
                searchBox.setText("");
                mainList.setVisibility(View.VISIBLE);

                applySelection(selectedContact);
                contactDialog.dismiss();
            }
        });

        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(getActivity());
        // Cancel only closes the chooser, so the search panel stays open and nothing is selected.
        builder.setCustomView(dialog).setTitle(
                getString(R.string.presence_nordic_choose_contact) + " " + contact).setCancelable(
                true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.dismiss();
            }
        });

        contactDialog = builder.create();
        contactDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        contactDialog.show();

    }
}
