/*
 * Shows a dialog for editing which contacts belong to an existing group, then saves the new member
 * set through ContactsManager.setGroupMembers. setGroup must be called before the view is created,
 * because onViewCreated copies the group's current members into selectedContacts and
 * selectedContactMap, and setupViews then asks the search controller to mark them. Tapping a
 * search result toggles it in both collections, refreshes the list and rewrites the summary line
 * of selected names. Done records analytics for added and removed members, caches any selected
 * local phone numbers on a background thread and sends the map's values. onResult closes the
 * dialog for the handled status codes.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.listeners.ParticipantListener;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.ItemClickSupport.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddToGroupFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, TextWatcher, View.OnClickListener,
        ParticipantListener, StateListener, OnItemClickListener {

    public static final String TAG = "e";

    private View rootView;
    private TextView selectedContactsView;
    /**
     * Copied from the group in onViewCreated and set on result entries that are selected; an empty
     * ID skips the presence updates.
     */
    private String groupId;
    /**
     * Selected contacts in tap order, used only to build the summary text; they are toggled by
     * Contact2 equality, separately from the id-keyed map.
     */
    private ArrayList<Contact2> selectedContacts;
    /**
     * Group being edited; it must be set through setGroup before the view is created.
     */
    private Group group;
    private RecyclerView directoryList;
    private ImageView clearImage, closeImage;
    private DirectorySearchController contactAdapter;
    private EditText searchBox;
    private String searchText;
    private DialogInterface.OnDismissListener dismissListener;
    private TextView cancelButton5;
    private TextView doneButton;
    // Contacts selected in the contact adapter, keyed by id
    private HashMap<String, Contact2> selectedContactMap = new HashMap<>();
    // Local phone number entries that have been selected
    private HashMap<String, PhoneNumbers> favorites = new HashMap<String, PhoneNumbers>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A dismiss listener already supplied through setDismissListener is also installed
        // directly on the dialog.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
        rootView = inflater.inflate(R.layout.fragment_add_to_group, null, false);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);

        return rootView;
    }

    public void setupViews(View view) {
        cancelButton5 = (TextView) view.findViewById(R.id.search_cancel);
        cancelButton5.setOnClickListener(this);

        doneButton = (TextView) view.findViewById(R.id.done);
        doneButton.setOnClickListener(this);

        clearImage = (ImageView) view.findViewById(R.id.search_clear_img);
        AppUtils.tintImage(clearImage, R.color.SymbolicGray);
        clearImage.setOnClickListener(this);

        searchBox = (EditText) view.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);

        closeImage = (ImageView) view.findViewById(R.id.toolbar_close);
        closeImage.setOnClickListener(this);

        selectedContactsView = (TextView) view.findViewById(R.id.selectedContacts);
        selectedContactsView.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));

        // Load up the contact search adapter
        directoryList = (RecyclerView) view.findViewById(R.id.directory_list);
        contactAdapter = new DirectorySearchController(getAppContext(), directoryList, 1);
        // Use the itemClickSupport to notify when items are clicked
        ItemClickSupport.from(directoryList).setOnItemClickListener(this);
        // Passing null leaves row taps to ItemClickSupport, which routes them to onItemClick.
        contactAdapter.setClickListener(null);
        contactAdapter.setResultsListener(this);
        contactAdapter.attachToFragment(this);

        // Marks the current members in the controller by group ID; a group without an ID skips
        // this.
        if (!TextUtils.isEmpty(groupId)) {
            contactAdapter.updatePresence(groupId, selectedContactMap);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contactAdapter != null) {
            contactAdapter.release();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Seeds the selection from the current members, keyed by resolved IMP ID when present and
        // by contact ID otherwise, so the same keys can be matched against search results and
        // compared at save time. Members without a contact are skipped.
        groupId = group.getGroupId();
        selectedContacts = new ArrayList<>();
        final List<GroupMember> members = group.getMembers();
        for (GroupMember member : members) {
            final Contact2 contact = member.getContact();
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getResolvedImpId())) {
                    selectedContactMap.put(contact.getResolvedImpId(), contact);
                } else {
                    selectedContactMap.put(contact.getContactId(), contact);
                }
                selectedContacts.add(contact);
            }
        }

        setupViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
    }

    public void updateWindowLayout() {
        search("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // Hides the keyboard, then starts the save; the dialog stays open until onResult
                // handles the status.
                hideKeyboard();
                saveGroup();
                break;
            case R.id.search_cancel:
                dismiss();
                break;
            case R.id.search_clear_img:
                searchBox.setText("");
                break;
            case R.id.toolbar_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        search(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void search(String searchText) {
        this.searchText = searchText;
        contactAdapter.startSearch(searchText, 7);
    }

    /**
     * Joins the display names in selectedContacts with " , " and drops the trailing separator. For
     * Ann and Bo the builder holds "Ann , Bo , " and the view shows "Ann , Bo". With no names the
     * text is empty and the view is hidden.
     */
    private void toggleSlidingLayer() {
        String participants = null;
        StringBuilder sb = new StringBuilder();
        if (selectedContacts != null && selectedContacts.size() > 0) {
            for (Contact2 contact : selectedContacts) {
                if (contact != null) {
                    sb.append(AppUtils.getDbDefaultDisplayName(contact));
                    sb.append(" , ");
                }
            }

            final String searchTxt = sb.toString();
            participants = !searchTxt.endsWith(" , ") ? searchTxt : searchTxt.substring(0, searchTxt.length() - 3);
        }

        if (!TextUtils.isEmpty(participants)) {
            selectedContactsView.setText(participants);
            selectedContactsView.setVisibility(View.VISIBLE);
        } else {
            selectedContactsView.setVisibility(View.GONE);
        }
    }

    private void saveGroup() {
        // The progress dialog shown here is hidden only by onResult, and only for the handled
        // status codes.
        AppUtils.showProgressDialog(getActivity(), "");
        if (group != null) {
            final List<GroupMember> members = group.getMembers();
            if (members != null) {
                String id;
                for (GroupMember member : members) {
                    final Contact2 c = member.getContact();
                    if (c != null) {
                        // Each old member's key falls back from resolved IMP ID to contact ID to
                        // primary value. A key missing from the map counts as one removed member.
                        id = c.getResolvedImpId();
                        if (TextUtils.isEmpty(id)) {
                            id = c.getContactId();
                        }

                        if (TextUtils.isEmpty(id)) {
                            id = AppUtils.getPrimaryValue(c);
                        }

                        if (selectedContactMap != null && selectedContactMap.get(id) == null) {
                            // Member removed.
                            Analytics.getInstance().trackMemberRemoved();
                        }
                    }
                }

                if (selectedContactMap != null) {
                    for (String key : selectedContactMap.keySet()) {
                        // Each selected key counts as added when the group had no members.
                        // Otherwise found counts the members with a contact whose ID differs from
                        // the key, compared case-insensitively, and the key counts as added when
                        // found equals the member count. With members a and b and keys a and c,
                        // key a gives found 1 and nothing is tracked, while key c gives found 2
                        // and one addition is tracked.
                        if (members.size() == 0) {
                            // All members were added
                            Analytics.getInstance().trackMemberAdded();
                        } else {
                            int found = 0;
                            for (GroupMember member : members) {
                                final Contact2 c = member.getContact();

                                if (c != null) {
                                    id = c.getResolvedImpId();
                                    if (TextUtils.isEmpty(id)) {
                                        id = c.getContactId();
                                    }

                                    if (id == null || !id.equalsIgnoreCase(key)) {
                                        ++found;
                                    }
                                }
                            }

                            if (found == members.size()) {
                                // Member added.
                                Analytics.getInstance().trackMemberAdded();
                            }
                        }
                    }
                }
            }
        }

        Logger2.logVerbose(TAG, "Updating the group");

        // Each selected local phone number gets its display name as first name, is loaded into
        // ContactNameCache, is converted to a Contact2 with clearBwUserId applied, and replaces
        // the map entry under the same key. This runs in the background, and setGroupMembers is
        // called from onPostExecute, so the request goes out only after every number is processed.
        if (favorites.size() > 0) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    for (Map.Entry<String, PhoneNumbers> entry : favorites.entrySet()) {
                        final PhoneNumbers number = entry.getValue();
                        if (number != null) {
                            number.setFirstName(number.getDisplayName());
                            ContactNameCache.getInstance().loadPhoneNumbers(number);
                            Contact2 contact = ContactsManager.getInstance().toDbContact(number);
                            ContactsManager.getInstance().clearBwUserId(contact);
                            selectedContactMap.put(entry.getKey(), contact);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    ContactsManager.getInstance().setGroupMembers(groupId, selectedContactMap.values(), AddToGroupFragment.this);
                }
            }.execute();
        } else {
            // With no local numbers to convert, the map values go out immediately, and this
            // fragment receives the status through onResult.
            ContactsManager.getInstance().setGroupMembers(groupId, selectedContactMap.values(), this);
        }
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResult(final int statusCode) {
        // Only these three status codes hide the progress dialog and close the editor; the UI work
        // is posted through runOnUiThreadSafely.
        if (statusCode == 200
                || statusCode == 300
                || statusCode == 400) {

            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    Logger2.logVerbose(TAG, "Updating the group with status code as " + statusCode);
                    AppUtils.hideProgressDialog();
                    dismiss();
                }
            });
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, so it must run after setupViews has assigned
        // searchBox.
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
    }

    @Override
    public void onParticipantsLoaded(ArrayList<DirectoryEntry> participants) {
        // Search results whose key is in the selection get the group ID. The key is the IMP ID or,
        // if that is empty, the entry ID; onParticipantAdded uses the same rule.
        if (participants != null) {
            for (DirectoryEntry de : participants) {
                String id = de.getImpId();
                if (TextUtils.isEmpty(id)) {
                    id = de.getId();
                }

                if (selectedContactMap.containsKey(id)) {
                    de.setGroupId(groupId);
                }
            }
        }
    }

    @Override
    public void onParticipantsCleared() {

    }

    @Override
    public void onParticipantsEmpty() {

    }

    public void dismissOrUpdateLanding() {

    }

    public void shouldUpdateLandingPage() {

    }

    @Override
    public void onParticipantAdded(DirectoryEntry entry) {
        // Same key rule as onParticipantsLoaded, applied to a single entry added to the results.
        String id = entry.getImpId();
        if (TextUtils.isEmpty(id)) {
            id = entry.getId();
        }

        if (entry != null && selectedContactMap.containsKey(id)) {
            entry.setGroupId(groupId);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        DirectoryEntry de = contactAdapter.getItem(position);

        if (de != null) {
            // The key falls back from IMP ID to entry ID to number, one step further than the
            // member keys in onViewCreated, so local numbers without IDs can still be selected.
            String id = de.getImpId();
            if (TextUtils.isEmpty(id)) {
                id = de.getId();
                if (TextUtils.isEmpty(id)) {
                    // This could be a number
                    id = de.getNumber();
                }
            }

            // Copies the display name into the first name before conversion, as saveGroup does for
            // the same local entries.
            if (de.isLocal() && de instanceof PhoneNumbers) {
                de.setFirstName(de.getDisplayName());
            }
            Contact2 dbContact = ContactsManager.getInstance().toDbContact(de);
            // selectedContacts toggles by Contact2 equality while the map toggles by key. A tap on
            // a selected key removes it from the map and from favorites; a tap on a new key adds
            // the converted contact, plus the raw entry to favorites when it is a local phone
            // number.
            if (!selectedContacts.contains(dbContact)) {
                selectedContacts.add(dbContact);
            } else {
                selectedContacts.remove(dbContact);
            }
            if (selectedContactMap.containsKey(id)) {
                de.setGroupId(null);
                selectedContactMap.remove(id);
                favorites.remove(id);
            } else {
                de.setGroupId(groupId);
                selectedContactMap.put(id, dbContact);
                if (de.isLocal() && de instanceof PhoneNumbers) {
                    favorites.put(id, (PhoneNumbers) de);
                }
            }

            // Refreshes the list and, when the group has an ID, pushes the updated selection to
            // the controller before the summary line is rebuilt.
            contactAdapter.refresh();
            if (!TextUtils.isEmpty(groupId)) {
                contactAdapter.updatePresence(groupId, selectedContactMap);
            }
        }
        toggleSlidingLayer();
    }
}
