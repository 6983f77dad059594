/*
 * Shows one contact's profile as a list of rows, with presence, room call and join buttons,
 * favorite and group rows, and an edit dialog for personal contacts. The arguments pick the
 * source: a contactId starts a background lookup chain, while a serialized DirectoryEntry or
 * Contact2 is converted in place. refreshProfile loads the contact and its presence, and
 * buildProfileItems refills the list the adapter shows. Presence callbacks, the content observer,
 * favorite results and edit results all rebuild that list and notify the adapter. Row clicks are
 * turned into onClick calls by view id, and onStart and onStop pair the presence subscription and
 * observer registration.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.chat2.PresenceTracker;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.PhoneFormatter;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Presence;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.BuddyEntry;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.dialogs.ProgressDialog;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.image.AsyncOperation;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile screen of a contact: details, presence, room actions, favorites and groups.
 */
public class ContactProfileFragment2 extends BaseFragment implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, StateListener,
        ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener, Callback<PresenceInfoResponse> {

    /**
     * Log tag passed to every Logger2 call in this class.
     */
    public static final String TAG = "t";
    /**
     * Container for the room buttons; updateRoomViews makes it visible only when at least one of
     * the two buttons below is visible.
     */
    private RelativeLayout roomsLayout;
    /**
     * Call-room button; short click goes to onClick and, when long click is registered, long click
     * goes to onLongClick.
     */
    private TextView callRoomView;
    /**
     * Join-room button; its label flips between join and leave in updateRoomViews depending on
     * whether the room is already joined.
     */
    private TextView joinRoomView;
    /**
     * When non-empty, refreshProfile loads the contact in the background by this key. The edit
     * dialog also fills it with the contact id after a save when it was empty.
     */
    String contactId;
    /**
     * Guest flag from the arguments; it keeps first and last name rows for type 3 profiles and
     * always hides the call-room button.
     */
    private boolean guestParticipant;
    /**
     * Guest names name a contact created from a bare number, and while either is set the
     * add-to-phone-contacts rows are left out.
     */
    private String guestFirstName;
    private String guestLastName;

    /**
     * Adapter over profileItems; it is created in initViews, so anything touching it must run
     * after that.
     */
    private ProfileAdapter adapter;
    /**
     * Single list instance shared with the adapter; buildProfileItems clears and refills it in
     * place rather than replacing it, so the adapter always sees the current rows.
     */
    private ArrayList<BuddyEntry> profileItems;
    /**
     * Directory form of the contact, used for dialing, room checks, favorites and SCF lookups, and
     * published as the current entry through AppUtils.setCurrentEntry.
     */
    private DirectoryEntry contactInfo;
    /**
     * Background lookup started by refreshProfile when contactId is set; onDestroy cancels it.
     */
    private AsyncOperation<String, Void, Contact2> loadTask;
    /**
     * Contact shown on screen; replaced by reloads, by the background lookup and by the content
     * observer, and mutated by the edit dialog.
     */
    private Contact2 contact;

    // 2: known contact, 3: contact built from a plain address
    private int profileType = 2;
    /**
     * Created only once, so the same decoration is reused if the view is rebuilt.
     */
    private DividerItemDecoration dividerDecoration;
    /**
     * Observer created in initViews and registered with presenceManager between onStart and
     * onStop.
     */
    private ContactObserver contentObserver;
    /**
     * Presence shown in the header row. buildProfileItems replaces null with a pending state, and
     * sets it back to null when the entry has no IMP id.
     */
    private PresenceBean presenceBean;
    private Toolbar toolbar;
    /**
     * Call log from the arguments, handed to the adapter as its hunt group.
     */
    private CallLog callLog;
    /**
     * Progress dialog shown while a favorite change is saved; onResult dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Toolbar cancel view reused as the Edit button; its click reaches onClick as toolbar_cancel.
     */
    private TextView editText;
    /**
     * Non-null only when SCF presence is in use. Otherwise presence arrives through the Retrofit
     * callbacks onResponse and onFailure.
     */
    private PresenceTracker presenceListener;
    /**
     * Back handler, created lazily once in showNavigation and reused afterwards.
     */
    private View.OnClickListener backClickListener;
    /**
     * Message history manager used only to register and remove the content observer.
     */
    private MessageHistoryManager presenceManager;
    /**
     * Handler created with the fragment; the content observer delivers its onChange calls through
     * it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Track screen
        Analytics.getInstance().trackScreen("Contact Profile");

        boolean asDialog = isProfileDialog();

        // Set if the menu has to be set
        setHasOptionsMenu(!asDialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skipped when SCF presence is off, in which case the tracker was never created, or while
        // no contact has been resolved yet.
        if (presenceListener != null && contact != null) {
            ScfModuleManager.getInstance().requestPresence(contact.getResolvedImpId(), presenceListener);
        }

        if (presenceManager != null) {
            // Registered under the class's simple name, which is the same key onStop removes it
            // by.
            presenceManager.addObserver(ContactProfileFragment2.class.getSimpleName(), contentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenceListener != null) {
            presenceListener.unsubscribe();
        }

        if (presenceManager != null) {
            presenceManager.removeObserver(ContactProfileFragment2.class.getSimpleName());
        }
    }

    @Override
    public void onRefresh() {

        if (contact != null) {

            if (!TextUtils.isEmpty(contact.getResolvedImpId())) {
                ContactsManager.getInstance().lookupContactAsync(contact.getResolvedImpId(),
                        ContactsManager.LookupType.IMP_ID, true);
            } else if (!TextUtils.isEmpty(contact.getUserId())) {
                ContactsManager.getInstance().lookupContactAsync(contact.getUserId(),
                        ContactsManager.LookupType.USER_ID, true);
            } else {
                // With neither id available there is nothing to look up, so only the current rows
                // are redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        refreshProfile();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {

        // Adapter rows can be null, in which case the tap is ignored.
        BuddyEntry buddyEntry = (BuddyEntry) adapter.getItem(position);

        if (buddyEntry == null) {
            return;
        }

        if (buddyEntry.getKind() == 3 &&
                (buddyEntry.getCount() == R.string.remove_favorite || buddyEntry.getCount() == R.string.add_to_favorite)) {

            // Only known contacts (type 2) with personal contacts enabled can toggle favorite;
            // other profiles show a placeholder row that does nothing when tapped.
            if (profileType == 2 && AppUtils.isPersonalContactsEnabled()) {

                onClick(view.findViewById(R.id.favorite_button));
            }

        } else if (buddyEntry.getKind() == 3 &&
                (buddyEntry.getCount() == R.string.profile_work_phone ||
                        buddyEntry.getCount() == R.string.profile_extension ||
                        buddyEntry.getCount() == R.string.profile_personal_phone ||
                        buddyEntry.getCount() == R.string.profile_mobile)) {

            // All phone-number rows go through the profile_call view, whose BuddyEntry tag tells
            // onClick which kind of number to dial.
            onClick(view.findViewById(R.id.profile_call));

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.profile_dial_in) {

            // Dial-in rows share the call view; onClick sees the profile_dial_in label and
            // resolves the contact's room instead of dialing the label text.
            onClick(view.findViewById(R.id.profile_call));

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.profile_email) {

            onClick(view.findViewById(R.id.profile_email));

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.profile_im) {

            onClick(view.findViewById(R.id.profile_im));

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.groups) {

            // Group editing has the same guard as favorites, because type 3 profiles only show an
            // unavailable placeholder here.
            if (profileType == 2 && AppUtils.isPersonalContactsEnabled()) {
                onClick(view.findViewById(R.id.groups));
            }

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.profile_address) {

            onClick(view.findViewById(R.id.profile_address));

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.add_to_phone_contacts) {

            // The two add-to-phone-contacts rows are only logged when tapped; no action follows.
            Logger2.logDebug(TAG, "Onclick of Add to Phone Contacts.");

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.add_to_existing_contact) {

            Logger2.logDebug(TAG, "Onclick of Add to Existing Contact.");

        } else if (buddyEntry.getKind() == 3 &&
                buddyEntry.getCount() == R.string.view_shared_content) {

            onClick(view.findViewById(R.id.profile_scf));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        FragmentActivity activity = getActivity();
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.dialing_service_menu, menu);

        int menuSize = menu.size();

        // Remember the pressed view in each item's intent
        for (int i = 0; i < menuSize; i++) {
            Intent menuIntent = new Intent();
            menuIntent.putExtra("menuItemView", v.getId());
            menu.getItem(i).setIntent(menuIntent);
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Intent intent = item.getIntent();
        // A missing intent counts as the call shortcut. A missing extra reads as -1, which is not
        // the shortcut id, so it takes the room path.
        boolean forMobility = intent != null && intent.getIntExtra("menuItemView", -1) != R.id.shortcut_call_layout;
        // Voice call maps to type 1, and any other item, video included, maps to type 2.
        int callType = (item.getItemId() == R.id.voice_call) ? 1 : 2;

        // Anything but the call shortcut dials the contact's room
        if (forMobility) {
            if (item.getItemId() == R.id.video_call || item.getItemId() == R.id.voice_call) {
                Logger2.logDebug(TAG, "Establishing voice or video call for Room");
                DialManager.getInstance().resolveAndDial(getActivity(), contactInfo, callType);
            }
        } else {
            if (item.getItemId() == R.id.video_call || item.getItemId() == R.id.voice_call) {
                Logger2.logDebug(TAG, "Establishing voice/video call");
                DialManager.getInstance().dialContact(getActivity(), contactInfo, callType);
            }
        }
        // The return value comes from the base class's options handling, not from whether a call
        // was placed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {

        BuddyEntry buddyEntry = (BuddyEntry) adapter.getItem(position);

        if (buddyEntry == null || buddyEntry.getKind() != 3) {
            return false;
        }

        Context context = view.getContext();

        if (context != null) {

            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip item holds the row's label, which for kind 3 rows is the displayed value,
            // for example a phone number or email.
            ClipData data = new ClipData(
                    "ProfileData",
                    new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                    new ClipData.Item(buddyEntry.getLabel()));

            manager.setPrimaryClip(data);
        }

        // Reports the press as consumed even when the view had no context and nothing was copied.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact_profile, parent, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load the views
        initViews(view);

        Bundle args = getArguments();

        if (args != null) {

            // The adapter was built in initViews with a null call log, so the hunt group is set
            // again once the argument is read.
            if (args.containsKey("callLog")) {
                callLog = (CallLog) args.getSerializable("callLog");

                if (callLog != null) {
                    adapter.setHuntGroup(callLog);
                }
            }

            contactId = args.getString("contactId");
            guestParticipant = args.getBoolean("isGuestParticipant");
            guestFirstName = args.getString("guestFirstName");
            guestLastName = args.getString("guestLastName");

            // Without a contactId the contact comes from serialized arguments and is resolved
            // right away. With one, contactInfo stays null until the background lookup in
            // refreshProfile finishes.
            if (TextUtils.isEmpty(contactId)) {
                contactInfo = (DirectoryEntry) args.getSerializable("contactInfo");

                if (contactInfo == null) {
                    contact = (Contact2) args.getSerializable("contactData");

                    if (contact != null) {

                        // A contact with no contact id, IMP id or user id gets a generated id, so
                        // later reloads, saves and observer lookups have a key.
                        if (TextUtils.isEmpty(contact.getContactId()) &&
                                TextUtils.isEmpty(contact.getResolvedImpId()) &&
                                TextUtils.isEmpty(contact.getUserId())) {
                            contact.setContactId(String.valueOf(AppUtils.generateUniqueId()));
                        }

                        contactInfo = ContactsManager.getInstance().toDbContactOrEntry(contact);
                    }

                } else {

                    // The same rule applies to an entry with neither id: it gets a generated IMP
                    // id.
                    if (TextUtils.isEmpty(contactInfo.getId()) && TextUtils.isEmpty(contactInfo.getImpId())) {
                        contactInfo.setImpId(String.valueOf(AppUtils.generateUniqueId()));
                    }

                    // The stored copy keyed by the converted contact id is checked for a private
                    // id. Only then is the contact treated as an editable personal contact, and it
                    // inherits that private id and any stored user id.
                    contact = ContactsManager.getInstance().toDbContact(contactInfo);
                    String key = contact.getContactId();

                    Contact2 temp = ContactsManager.getInstance().findContactInDatabase(key);
                    if (temp != null && !TextUtils.isEmpty(temp.getPrivateId()) && AppUtils.isPersonalContactsEnabled() &&
                            LicenseFeatures.getInstance().hasIntegratedImp()) {
                        // Restricted users never see the Edit button, even for editable contacts.
                        editText.setVisibility(AppUtils.isRestrictedUser() ? View.GONE : View.VISIBLE);
                        contact.setPrivateId(temp.getPrivateId());

                        if (!TextUtils.isEmpty(temp.getUserId())) {
                            contact.setUserId(temp.getUserId());
                        }
                    } else {
                        editText.setVisibility(View.GONE);
                    }
                }

                // Publishes the entry app-wide before the rows are built.
                if (contactInfo != null) {
                    // Set global entry.
                    AppUtils.setCurrentEntry(contactInfo);
                }
            }
        }

        // Hook with an empty body here, called once after the arguments are processed and before
        // the first refresh.
        onInitialized();

        onRefreshComplete();

        // Initialize data.
        refreshProfile();

        // On the contactId path contactInfo is still null here, so the room views are updated
        // later in the load task's onPostExecute.
        if (contactInfo != null) {
            updateRoomViews();
        }
    }

    public void initViews(View view) {

        // Setup toolbar
        initToolbar();

        presenceManager = MessageHistoryManager.getInstance();
        // The observer receives its callbacks through the fragment's handler.
        contentObserver = new ContactObserver(handler);

        // Initialize views
        SuperRecyclerView listView = (SuperRecyclerView) view.findViewById(R.id.profile_list);
        listView.setLayoutManager(new LinearLayoutManager(getAppContext()));
        // The list's swipe-to-refresh gesture calls onRefresh on this fragment.
        listView.setRefreshListener(this);

        roomsLayout = (RelativeLayout) view.findViewById(R.id.rooms_layout_root);
        callRoomView = (TextView) roomsLayout.findViewById(R.id.callRoomId);
        callRoomView.setOnClickListener(this);
        callRoomView.setTextColor(DynamicBranding.getColor(getContext(), R.color.TertiaryBackground));

        joinRoomView = (TextView) roomsLayout.findViewById(R.id.joinRoomId);
        joinRoomView.setOnClickListener(this);
        joinRoomView.setTextColor(DynamicBranding.getColor(getContext(), R.color.TertiaryBackground));

        // This list is the same object the adapter reads, which is why buildProfileItems only
        // clears and refills it.
        profileItems = new ArrayList<>();
        adapter = new ProfileAdapter(view.getContext(), profileItems, this, this);
        // On first creation callLog is still null here; onViewCreated sets it once the arguments
        // are read.
        adapter.setHuntGroup(callLog);
        adapter.setHasStableIds(true);

        if (dividerDecoration == null) {
            dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, adapter);
        }

        listView.addItemDecoration(dividerDecoration);
        listView.setAdapter(adapter);

        // Item taps and long presses on the inner RecyclerView are routed to onItemClick and
        // onItemLongClick.
        ItemClickSupport settings = ItemClickSupport.from(listView.getRecyclerView());
        settings.setOnItemClickListener(this);
        settings.setOnItemLongClickListener(this);

        // Without SCF presence no tracker exists, so presence comes from PresenceManager2 through
        // this fragment's Retrofit callbacks instead.
        if (AppUtils.useScfPresence()) {

            // Create listener for all presence updates.
            presenceListener = new PresenceTracker() {

                @Override
                public void onRefresh() {
                }

                @Override
                public void onPresenceChanged(Presence presence) {

                    // Drops updates once the fragment is detached or its activity is finishing,
                    // and hops to the UI thread before touching views.
                    if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {

                        getActivity().runOnUiThread(() -> updateFromPresence(presence));
                    }
                }

                private void updateFromPresence(Presence presence) {
                    // Takes the presence model for the updated contact from the module manager,
                    // then rebuilds the rows through updatePresence.
                    presenceBean = ScfModuleManager.getInstance().getPresenceBean(presence.getContactId());
                    updatePresence();
                }
            };
        }
    }

    private void initToolbar() {

        // Prepare the navigation target and pass the dialog setting
        Bundle bundle = new Bundle();
        bundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        bundle.putBoolean("profileDialog", isProfileDialog());

        toolbar = setupToolbar(bundle);
        setToolbarTexts(getString(R.string.profile), null, null, null, getString(R.string.edit));

        editText = getCancelView();
        editText.setOnClickListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (editText != null) {
            editText.setText(R.string.edit);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {

        // Load the main menu items
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);

        onPrepareOptionsMenu(toolbar.getMenu());

        // A contact detail dialog gets a tinted back arrow with no listener; any other dialog host
        // gets the plain arrow.
        if (fragment instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) fragment).setNavigationAction(
                    AppUtils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.PrimaryText),
                    null);
        } else {
            fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int iconResId, View.OnClickListener listener) {

        if (backClickListener == null) {
            backClickListener = (v) -> onCloseClicked(v);
        }

        if (!isProfileDialog() && AppUtils.isTwoPaneLayout()) {
            ((HomeScreenActivity) getActivity()).setSlidingState(true, backClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setSlidingState(show, backClickListener, iconResId);
        }
    }

    private void onCloseClicked(View view) {

        // Get the selection and clear it
        CallHistoryFragment historyFragment =
                (CallHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);

        if (historyFragment != null) {
            historyFragment.clearSelectedEntry();
            historyFragment.clearPosition(true);
        }

        ((HomeScreenActivity) getActivity()).popBackStack2(false);
    }

    private void refreshMenu() {
        // In dialog mode the dialog's own toolbar menu is prepared again directly; as a content
        // view the activity's options menu is invalidated instead.
        if (isProfileDialog()) {
            if (toolbar != null) {
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        } else {
            Activity activity = getActivity();

            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    public void refreshProfile() {

        // The vCard fetch is only started here; its result is not read in this method.
        if (contact != null && !TextUtils.isEmpty(contact.getResolvedImpId())) {
            // Fetch the latest vCard
            HttpManager.getInstance().fetchVCard(contact.getResolvedImpId());
        }

        if (TextUtils.isEmpty(contactId)) {

            if (contact != null && contact.getContactId() != null) {
                // Reloads by contact id to pick up stored changes, and keeps the old object if the
                // reload finds nothing.
                Contact2 temp = ContactsManager.getInstance().reloadContact(contact.getContactId());

                if (temp != null) {
                    contact = temp;
                }
            }

            if (contact != null && contact.getResolvedImpId() != null) {

                // SCF presence answers through the tracker. Otherwise the returned bean is used at
                // once, and this fragment's onResponse or onFailure later replaces it.
                if (AppUtils.useScfPresence()) {
                    ScfModuleManager.getInstance().requestPresence(contact.getResolvedImpId(), presenceListener);
                } else {
                    presenceBean = PresenceManager2.getInstance().fetchPresenceByJid(contact.getResolvedImpId(), this);
                }

                checkRoomVisibility(contact);
            } else {
                // A contact without an IMP id is shown as offline and gets no room check.
                presenceBean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
            }

            if (contact != null) {
                updateEditButton();
            }

            buildProfileItems();

        } else {

            // The stored copy, if any, is shown immediately while the background lookup below
            // refines it.
            contact = ContactsManager.getInstance().findContactInDatabase(contactId);

            if (contact != null) {

                if (contactInfo == null) {
                    contactInfo = ContactsManager.getInstance().toDbContactOrEntry(contact);
                }

                // Fills a missing display name on the entry from the contact so the header is not
                // blank.
                if (TextUtils.isEmpty(contactInfo.getDisplayName())) {
                    contactInfo.setDisplayName(contact.getDisplayName());
                }

                buildProfileItems();
                adapter.notifyDataSetChanged();
            }

            loadTask = new AsyncOperation<String, Void, Contact2>() {

                @Override
                protected void onPreExecute() {
                    // The progress dialog shown here is dismissed in onPostExecute, or in
                    // onDestroy if the task is cancelled first.
                    AppUtils.showProgressDialog(getActivity(), "");
                }

                @Override
                protected Contact2 doInBackground(String... params) {

                    // Cancellation is checked only once, at the start; after this point the
                    // lookups run to completion.
                    if (isCancelled()) {
                        return null;
                    }

                    contact = ContactsManager.getInstance().findContactById(params[0]);

                    if (contact == null) {
                        // The server result overwrites contactInfo, so a null result clears any
                        // entry set earlier from the stored copy.
                        contactInfo = ContactsManager.getInstance().fetchUserFromServer(params[0]);
                    }

                    if (contact == null && contactInfo != null) {
                        contact = ContactsManager.getInstance().toDbContact(contactInfo);
                    }

                    if (contact == null) {
                        contact = ContactsManager.getInstance().findFirstContactByKey(contactId);
                    }

                    if (AppUtils.isScfEnabled() && contact == null) {
                        // Both subscriber-detail keys are given the same contactId value.
                        SubscriberDetails details = AppUtils.findSubscriberDetails(contactId, contactId);

                        if (details != null) {
                            contact = ContactsManager.getInstance().findContactById(details.getCiDetailId());
                        }
                    }

                    if (contact != null && contact.getResolvedImpId() != null) {

                        if (AppUtils.useScfPresence()) {
                            // Presence is requested for the key passed to the task, not for the
                            // contact's resolved IMP id.
                            ScfModuleManager.getInstance().requestPresence(params[0], presenceListener);
                        } else {
                            presenceBean = PresenceManager2.getInstance().fetchPresenceByJid(params[0], ContactProfileFragment2.this);
                        }

                        // Ensures the header has a presence: offline when the non-SCF fetch
                        // returned nothing or no bean was set yet.
                        if (presenceBean == null) {
                            presenceBean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
                        }
                    }

                    if (contact == null) {

                        // No source knew this key, so the profile is treated as a contact built
                        // from a plain address. The Edit button is hidden on the UI thread,
                        // because this code runs in the background.
                        profileType = 3;

                        postToActivity(() -> hideEditButtonAsync());

                        contact = ContactsManager.getInstance().createContactFromNumber(params[0]);

                        // Guest names, when given, replace the name of the generated contact; for
                        // example "Ana" and "Lee" become the combined display name plus separate
                        // first and last names.
                        if (!TextUtils.isEmpty(guestFirstName) || !TextUtils.isEmpty(guestLastName)) {
                            contact.setDisplayName(AppUtils.combineNames(guestFirstName, guestLastName));
                            contact.setFirstname(guestFirstName);
                            contact.setLastname(guestLastName);
                        }
                    } else {

                        // updateEditButton posts its view change to the activity, so calling it
                        // from the background thread is valid.
                        updateEditButton();

                        // Fetch this contact's vCard
                        if (!TextUtils.isEmpty(params[0])) {
                            HttpManager.getInstance().fetchVCard(params[0]);
                        }
                    }

                    if (contactInfo == null) {
                        contactInfo = ContactsManager.getInstance().toDbContactOrEntry(contact);
                    }

                    // Keeps the entry's display name in step with the resolved contact.
                    if (!TextUtils.isEmpty(contact.getDisplayName())) {
                        contactInfo.setDisplayName(contact.getDisplayName());
                    }

                    // Room visibility is posted to the activity, and in UCaaS mode it also starts
                    // an asynchronous subscriber-details fetch.
                    checkRoomVisibility(contact);

                    return contact;
                }

                private void hideEditButtonAsync() {
                    editText.setVisibility(View.GONE);
                }

                @Override
                protected void onPostExecute(Contact2 contact2) {
                    AppUtils.dismissProgressDialog();

                    // A detached fragment has no views to update, so only the progress dialog is
                    // dismissed.
                    if (getActivity() != null) {

                        if (contactInfo != null) {
                            AppUtils.setCurrentEntry(contactInfo);
                        }

                        if (contact2 != null) {
                            buildProfileItems();
                            refreshMenu();
                            adapter.setDisplayMode(profileType);
                            adapter.notifyDataSetChanged();
                        }

                        if (contactInfo != null) {
                            updateRoomViews();
                        }
                    }
                }
            };

            // Runs with contactId as its single parameter, which is the params[0] read above.
            loadTask.execute(new String[]{contactId});
        }
    }

    @Override
    public void setBackVisible(boolean visible) {

        refreshMenu();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void checkRoomVisibility(Contact2 contact2) {

        int visibility = View.GONE;

        if (AppUtils.isChatEnabled() || AppUtils.isMeetingsEnabled()) {

            if (AppUtils.isUcaasEnabled()) {
                io.reactivex.Observable subscriber =
                        UCaaSManager.getInstance().fetchSubscriberDetailsObservable(contact2.getUserId(), false);

                subscriber = subscriber.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(AppUtils.getBackgroundLooper()));
                subscriber = subscriber.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                subscriber.subscribe((io.reactivex.functions.Consumer<List>) success -> onSharedItemsLoaded(success),
                        (io.reactivex.functions.Consumer<Throwable>) error -> onSharedItemsError(error));

                visibility = View.VISIBLE;
            } else if (!TextUtils.isEmpty(RoomManager.getInstance().getConfCallForChat(contact2))) {
                visibility = View.VISIBLE;
            }
        }

        // A lambda can capture only a final variable, so the computed value is copied before
        // posting.
        final int visibilityValue = visibility;
        postToActivity(() -> setRoomVisibility(visibilityValue));
    }

    private void onSharedItemsLoaded(List items) throws Exception {
        postToActivity(() -> updateSharedItems(items));
    }

    private void updateSharedItems(List items) {

        // An empty or null result leaves the rows as they are.
        if (items != null && items.size() > 0) {
            buildProfileItems();
            refreshMenu();
            adapter.setDisplayMode(profileType);
            adapter.notifyDataSetChanged();
        }
    }

    private void onSharedItemsError(Throwable error) throws Exception {
        // A failed subscriber-details fetch hides the call-room button.
        postToActivity(() -> hideRoomView());
    }

    private void hideRoomView() {
        callRoomView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void setRoomVisibility(int visibilityValue) {
        callRoomView.setVisibility(visibilityValue);
        adapter.notifyDataSetChanged();
    }

    private ArrayList<BuddyEntry> buildProfileItems() {

        try {

            if (contactInfo == null) {
                return null;
            }

            if (profileItems != null) {
                profileItems.clear();
            }

            // Handle this to show pending presence
            if (presenceBean == null) {
                presenceBean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));
            }

            ContactsManager manager = ContactsManager.getInstance();

            // Entries without an IMP id have no presence, so the header is built with a null bean.
            if (contactInfo.getImpId() == null) {
                presenceBean = null;
            }

            profileItems.add(new BuddyEntry(0, contactInfo, presenceBean));

            if (contactInfo != null) {

                if (!TextUtils.isEmpty(contactInfo.getImpId()) ||
                        !TextUtils.isEmpty(contactInfo.getMobile())) {
                    profileItems.add(new BuddyEntry(4, contactInfo));
                }
            }

            // Contacts built from a plain address get no display name row.
            if (profileType != 3 &&
                    !TextUtils.isEmpty(contact.getDisplayName())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_display_name,
                        contact.getDisplayName()));
            }

            if (profileType != 3 || guestParticipant) {

                // The first name row is skipped when it equals the display name; for example
                // display "Ana" and first "Ana" give no row, while "Ana Lee" and "Ana" give one.
                if (!TextUtils.isEmpty(contact.getFirstname()) &&
                        !contact.getFirstname().equals(contact.getDisplayName())) {
                    profileItems.add(new BuddyEntry(3,
                            R.string.profile_first_name, contact.getFirstname()));
                }
            }

            if (profileType != 3 || guestParticipant) {

                if (!TextUtils.isEmpty(contact.getLastname())) {
                    profileItems.add(new BuddyEntry(3,
                            R.string.profile_last_name, contact.getLastname()));
                }
            }

            // Title, department and location rows come from the contact detail and appear only for
            // known contacts.
            if (profileType == 2) {

                ContactDetail contactDetail = contact.getContactDetail();

                if (contactDetail != null) {

                    if (!TextUtils.isEmpty(contactDetail.getTitle())) {
                        profileItems.add(new BuddyEntry(3,
                                R.string.profile_title, contactDetail.getTitle()));
                    }

                    if (!TextUtils.isEmpty(contactDetail.getDepartment())) {
                        profileItems.add(new BuddyEntry(3,
                                R.string.profile_department, contactDetail.getDepartment()));
                    }

                    if (!TextUtils.isEmpty(contactDetail.getLocation())) {
                        profileItems.add(new BuddyEntry(3,
                                R.string.profile_location, contactDetail.getLocation()));
                    }
                }
            }

            // Offered when SMS is supported and the profile is not a known contact. Guest profiles
            // never get these rows because their names are set.
            if (AppUtils.isSmsSupported() &&
                    profileType != 2 &&
                    TextUtils.isEmpty(guestFirstName) && TextUtils.isEmpty(guestLastName)) {
                profileItems.add(new BuddyEntry(3,
                        R.string.add_to_phone_contacts, null));
                profileItems.add(new BuddyEntry(3,
                        R.string.add_to_existing_contact, null));
            }

            // Number types map to rows by label: 2 is work phone, the only one passed through the
            // phone formatter, then 4 extension, 8 mobile, 0 personal and 9 pager.
            ContactNumber number = manager.findFieldByType(contact, 2);

            if (number != null && !TextUtils.isEmpty(number.getAddress())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_work_phone, PhoneFormatter.formatPhoneAddress(number.getAddress())));
            }

            // add extension
            number = manager.findFieldByType(contact, 4);

            if (number != null && !TextUtils.isEmpty(number.getAddress())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_extension, number.getAddress()));
            }

            // add dial in for the contact's room
            if (!AppUtils.isUcaasEnabled() && RoomManager.getInstance().hasConfCallForCall(contactInfo)
                    && RoomManager.getInstance().canShowMyRoomForCall(contactInfo)) {

                String conf = RoomManager.getInstance().getConfCallString(contactInfo);

                if (!TextUtils.isEmpty(conf)) {
                    profileItems.add(new BuddyEntry(3, R.string.profile_dial_in, conf));
                } else {
                    profileItems.add(new BuddyEntry(3, R.string.profile_dial_in, getString(R.string.unavailable)));
                }
            }

            number = manager.findFieldByType(contact, 8);

            if (number != null && !TextUtils.isEmpty(number.getAddress())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_mobile, number.getAddress()));
            }

            number = manager.findFieldByType(contact, 0);

            if (number != null && !TextUtils.isEmpty(number.getAddress())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_personal_phone, number.getAddress()));
            }

            number = manager.findFieldByType(contact, 9);

            if (number != null && !TextUtils.isEmpty(number.getAddress())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.pager_number, number.getAddress()));
            }

            if (!TextUtils.isEmpty(contact.getEmailId())) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_email, contact.getEmailId()));
            }

            String address = ContactsManager.getInstance().formatPostalAddress(contact);

            if (!TextUtils.isEmpty(address)) {
                profileItems.add(new BuddyEntry(3,
                        R.string.profile_address, address));
            }

            // Check to see if SCF item should be added
            String ciDetailEmail = contactInfo.getCiDetailEmail();
            String ciDetailID = contactInfo.getCiDetailId();
            SubscriberDetails details = AppUtils.findSubscriberDetails(contactInfo.getId(), null);

            if (details == null || TextUtils.isEmpty(details.getCiDetailId())) {
                details = AppUtils.findSubscriberDetails(null, contactInfo.getImpId());
            }

            if (details != null) {
                ciDetailEmail = details.getCiDetailEmail();
                ciDetailID = details.getCiDetailId();
            }

            if (AppUtils.isScfEnabled() &&
                    (!TextUtils.isEmpty(ciDetailEmail) || !TextUtils.isEmpty(ciDetailID))) {

                profileItems.add(new BuddyEntry(3,
                        R.string.profile_scf, ciDetailEmail, ciDetailID));
            }

            // Check to see if IM item should be added
            if (getActivity() != null &&
                    AppUtils.isChatEnabled() &&
                    LicenseFeatures.getInstance().hasIntegratedImp() &&
                    !TextUtils.isEmpty(contact.getResolvedImpId())) {

                if (profileType == 2) {
                    profileItems.add(new BuddyEntry(3,
                            R.string.profile_im, contact.getResolvedImpId()));
                }
            }

            // Favorite and group entries
            if (!AppUtils.isRestrictedUser() && LicenseFeatures.getInstance().hasIntegratedImp()) {

                if (profileType == 2) {

                    // Favorite state is checked by private id, then IMP id, then contact id; the
                    // first match wins and later checks are skipped.
                    boolean isFav = false;

                    if (!TextUtils.isEmpty(contact.getPrivateId())) {
                        isFav = manager.isFavoritePrivateId(contact.getPrivateId());
                    }

                    if (!isFav && !TextUtils.isEmpty(contact.getResolvedImpId())) {
                        isFav = manager.isFavoriteContact(contact.getResolvedImpId());
                    }

                    if (!isFav && !TextUtils.isEmpty(contact.getContactId())) {
                        isFav = manager.isFavoriteById(contact.getContactId());
                    }

                    // The boolean is the row's checked state, which the favorite_button click
                    // flips before saving.
                    if (isFav) {
                        profileItems.add(new BuddyEntry(3,
                                R.string.remove_favorite, true));
                    } else {
                        profileItems.add(new BuddyEntry(3,
                                R.string.add_to_favorite, false));
                    }

                    // Add group listing.
                    StringBuilder groups = new StringBuilder("");

                    if (contact != null && !TextUtils.isEmpty(contact.getPrivateId())) {

                        List<Group> groupList = ContactsManager.getInstance().getGroupsForContact(contact.getPrivateId());

                        if (groupList != null && groupList.size() > 0) {

                            for (Group group : groupList) {

                                if (groups.length() != 0) {
                                    groups.append(", ");
                                }

                                groups.append(group.getName());
                            }
                        }
                    }

                    profileItems.add(new BuddyEntry(3, R.string.groups, groups.toString()));

                    // The shared-content row needs an IMP or user id, chat, hub settings, and the
                    // user's hub preference, which counts as on when it was never set.
                    if (contact != null &&
                            (!TextUtils.isEmpty(contact.getResolvedImpId()) || !TextUtils.isEmpty(contact.getUserId())) &&
                            AppUtils.isChatEnabled() &&
                            HubManager.getInstance().isHubSettingsEnabled() &&
                            PreferenceUtil.getUserBoolean("HUB_ENABLED", true)) {
                        profileItems.add(new BuddyEntry(3, R.string.view_shared_content, true));
                    }

                } else {
                    // Profiles other than type 2 show groups and favorite as unavailable
                    // placeholders; onItemClick ignores taps on them.
                    profileItems.add(new BuddyEntry(3, R.string.groups,
                            getString(R.string.unavailable)));
                    profileItems.add(new BuddyEntry(3, R.string.add_to_favorite,
                            getString(R.string.unavailable)));
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }

        return profileItems;
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewID = v.getId();

        switch (viewID) {

            case R.id.callRoomId:
                // When mobility calls are allowed, the call options menu is shown and
                // onMenuItemClick dials the room. Otherwise the room is dialed directly as a voice
                // call, type 1.
                if (DialManager.getInstance().isMobilityCallAllowed()) {
                    AppUtils.showCallOptions(this, v);
                } else {

                    if (!TextUtils.isEmpty(contact.getUserId())) {
                        // Copies the user id into the entry's IMP id before resolving, which
                        // changes the shared contactInfo for later actions too.
                        contactInfo.setImpId(contact.getUserId());
                    }

                    DialManager.getInstance().resolveAndDial(getActivity(), contactInfo, 1);
                }
                break;

            case R.id.joinRoomId:

                Logger2.logDebug(TAG, "Onclick of Join Contact's Room");

                // Default platform name; a vCard with a platform selection replaces it together
                // with that vCard's meetings URL.
                String chatName = "ucone";
                String qrUrl = null;

                String uid = !TextUtils.isEmpty(contact.getResolvedImpId()) ? contact.getResolvedImpId() : contact.getUserId();
                VCardBean cardInfo = ContactsManager.getInstance().getVCardBean(uid);

                if (cardInfo != null && !TextUtils.isEmpty(cardInfo.getPlatformSelection())) {
                    chatName = cardInfo.getPlatformSelection();
                    qrUrl = cardInfo.getWebexMeetingsUrl();
                }

                // This case-insensitive platform match opens the meetings URL, or shows a toast
                // when there is none, and then leaves the switch without any room handling.
                if ("webex".equalsIgnoreCase(chatName)) {

                    if (!TextUtils.isEmpty(qrUrl)) {
                        AppUtils.openUrl(qrUrl);
                    } else {
                        Logger2.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Without a resolved IMP id the join tap does nothing.
                if (!TextUtils.isEmpty(contact.getResolvedImpId())) {

                    String roomId = RoomManager.getInstance().getChatId(contact.getUserId(), contact.getResolvedImpId());

                    if (roomId != null) {

                        // Acts as a toggle: an already joined room is left and a progress dialog
                        // is shown, otherwise the room is joined and the profile is closed.
                        if (MucManager.getInstance().hasRoom(roomId)) {
                            MucManager.getInstance().leaveRoom(roomId, false);
                            AppUtils.showProgressDialog(getActivity(), "");
                        } else {
                            ((HomeScreenActivity) getActivity()).joinRoom2(roomId, contact.getResolvedImpId());
                            dismissOrGoHome();
                        }

                    } else {
                        Logger2.logDebug(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.favorite_button:

                // Flips the checked state on the row's own entry, saves it through toggleFavorite,
                // and redraws so the star updates before the save result arrives in onResult.
                if (v.getTag() != null && v.getTag() instanceof BuddyEntry) {
                    BuddyEntry entry = (BuddyEntry) v.getTag();

                    if (entry.isChecked()) {
                        entry.setChecked(false);
                    } else {
                        entry.setChecked(true);
                    }

                    toggleFavorite(entry.isChecked());
                    adapter.notifyDataSetChanged();
                }
                break;

            case R.id.groups: {

                final SelectGroupDialog fragment = new SelectGroupDialog();

                // Set arguments.
                Bundle args = new Bundle();
                args.putSerializable("contact", ContactsManager.getInstance().toDbContactOrEntry(contact));

                fragment.setArguments(args);

                // Closing the group dialog runs refreshProfile, so the groups row shows the new
                // membership.
                fragment.setDismissListener((DialogDismissListener) this::refreshProfile);

                final BaseActivity activity = getBaseActivity();
                if (activity != null) {
                    activity.getDialogQueue().showDialog(fragment, getFragmentManager(), SelectGroupDialog.TAG);
                }
            }
            break;

            case R.id.profile_im:
                String impLabel = ((BuddyEntry) v.getTag()).getLabel();

                if (!TextUtils.isEmpty(impLabel)) {
                    // When SMS is supported the message window is labelled with the SMS string;
                    // otherwise no name is passed.
                    sendMessage(impLabel, AppUtils.isSmsSupported() ? getString(R.string.sms) : null);
                }
                break;

            case R.id.profile_chat:
                BuddyEntry chatEntry = (BuddyEntry) v.getTag();
                startChat(chatEntry.getDetail(), chatEntry.getLabel());
                break;

            case R.id.profile_scf:

                SubscriberDetails details = AppUtils.findSubscriberDetails(contactInfo.getId(), contactInfo.getImpId());

                // When SCF details exist the contact's conversation is opened. Otherwise a message
                // window is opened in mode 1 for the resolved IMP id or, without one, the
                // preferred address.
                if (details != null && AppUtils.isScfEnabled() &&
                        (!TextUtils.isEmpty(details.getCiDetailId()) ||
                                !TextUtils.isEmpty(details.getCiDetailEmail()))) {

                    String roomName = details.getCiDetailId();
                    String roomJID = details.getCiDetailEmail();

                    startChat(roomName, roomJID);
                } else {

                    if (TextUtils.isEmpty(contact.getResolvedImpId())) {
                        startCall(AppUtils.getPreferredAddress(contact), null, 1);
                    } else {
                        startCall(contact.getResolvedImpId(), null, 1);
                    }
                }

                break;

            case R.id.profile_call:
            case R.id.profile_video_call:
                BuddyEntry entry = (BuddyEntry) v.getTag();
                // getCount holds the row's label resource id, which picks how to dial.
                int kind = entry.getCount();
                String addr = entry.getLabel();

                // The call button dials voice (1) and the video button dials video (2).
                int callType = (v.getId() == R.id.profile_call) ? 1 : 2;

                // Rows showing the unavailable text are rejected with a toast, the same as empty
                // ones.
                if (!TextUtils.isEmpty(addr) &&
                        !addr.equalsIgnoreCase(getString(R.string.unavailable))) {

                    if (kind == R.string.profile_dial_in) {
                        DialManager.getInstance().resolveAndDial(getActivity(), contactInfo, callType);
                    } else if (kind == R.string.profile_extension) {
                        // Extension rows dial the entry's extension, not the row text, and do
                        // nothing when the entry has none.
                        if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                            DialManager.getInstance().dialNumber(getActivity(), contactInfo.getExtension(), callType);
                        }
                    } else {
                        DialManager.getInstance().dialNumber(getActivity(), addr, callType);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.profile_email:
                String email = ((BuddyEntry) v.getTag()).getLabel();

                if (!TextUtils.isEmpty(email)) {
                    AppUtils.sendEmail(getActivity(), email);
                }
                break;

            case R.id.profile_address:
                String data = ((BuddyEntry) v.getTag()).getLabel();

                if (!TextUtils.isEmpty(data)) {
                    // Example: "1 Main St" becomes geo:0,0?q=1%20Main%20St, a geo query by address
                    // text with no coordinates.
                    Uri addressUri = Uri.parse("geo:0,0?q=" + Uri.encode(data));
                    Intent intentUri = new Intent(Intent.ACTION_VIEW, addressUri);
                    // Limits the intent to the maps app package; launching it is left to
                    // AppUtils.launchIntent.
                    intentUri.setPackage("com.google.android.apps.maps");
                    AppUtils.launchIntent(intentUri);
                }
                break;

            case R.id.shortcut_call_layout:

                // When calling is possible now the call options menu opens; otherwise the contact
                // is dialed directly as voice.
                if (DialManager.getInstance().canCallNow()) {
                    AppUtils.showCallOptions(this, v);
                } else {
                    DialManager.getInstance().dialContact(getActivity(),
                            contactInfo, 1);
                }

                break;

            case R.id.shortcut_chat_layout:

                // The chat shortcut prefers an SCF conversation and falls back to a message window
                // for the IMP id or the preferred address.
                details = AppUtils.findSubscriberDetails(contactInfo.getId(), contactInfo.getImpId());

                if (details != null && AppUtils.isScfEnabled() &&
                        (!TextUtils.isEmpty(details.getCiDetailId()) ||
                                !TextUtils.isEmpty(details.getCiDetailEmail()))) {

                    String roomName = details.getCiDetailId();
                    String roomJID = details.getCiDetailEmail();

                    startChat(roomName, roomJID);
                } else {

                    if (TextUtils.isEmpty(contact.getResolvedImpId())) {
                        sendMessage(AppUtils.getPreferredAddress(contact), null);
                    } else {
                        sendMessage(contact.getResolvedImpId(), null);
                    }
                }

                break;

            case R.id.shortcut_sms_root_layout:

                // SMS goes to the mobile number (type 8) when there is one, else to the work
                // number (type 2); with neither, nothing happens.
                String contactNumber = AppUtils.findNumber(contact, 8, true);

                if (TextUtils.isEmpty(contactNumber)) {
                    contactNumber = AppUtils.findNumber(contact, 2, false);
                }

                if (!TextUtils.isEmpty(contactNumber)) {
                    sendMessage(contactNumber, getString(R.string.sms));
                }

                break;

            case R.id.toolbar_cancel:
                // The toolbar button opens the edit dialog
                showEditDialog();
                break;
        }
    }

    private void startChat(String roomName, String roomJID) {

        ConversationManager.ConversationCreate callback = new ConversationManager.ConversationCreate() {

            @Override
            public void onSuccess(Conversation conversation) {

                MessageBean messageBean = ScfModuleManager.getInstance().toMessageBean(
                        ScfModuleManager.getInstance().getConversation(conversation.getConversationId()));

                // Opening the conversation is posted to the activity so it happens on the UI
                // thread.
                postToActivity(() -> openCreatedChat(messageBean));

                dismissOrGoHome();
                AppUtils.dismissProgressDialog();
            }

            private void openCreatedChat(MessageBean messageBean) {
                ((HomeScreenActivity) getActivity()).openMessage(messageBean);
            }

            @Override
            public void onError(int error) {
                ToastUtils.showShortToast(getAppContext(), getAppContext().getString(R.string.chat_error));
                AppUtils.dismissProgressDialog();
            }
        };

        if (!TextUtils.isEmpty(roomName)) {
            ScfModuleManager.getInstance().createGroupChat(roomName, null, callback);
        } else {
            ScfModuleManager.getInstance().createChat(roomJID, null, callback);
        }
    }

    @Override
    public boolean onLongClick(View view) {

        if (view == null) {
            return false;
        }

        int viewID = view.getId();

        switch (viewID) {

            case R.id.callRoomId:
                if (TextUtils.isEmpty(contact.getUserId())) {
                    DialManager.getInstance().resolveAndDial(getActivity(),
                            contactInfo, 4097);
                } else {

                    // Same as above, but the user id replaces the entry's IMP id before resolving.
                    contactInfo.setImpId(contact.getUserId());
                    DialManager.getInstance().resolveAndDial(getActivity(),
                            contactInfo, 4097);
                }

                return true;

            case R.id.profile_call:
                BuddyEntry entry = (BuddyEntry) view.getTag();
                String addr = entry.getLabel();

                if (!TextUtils.isEmpty(addr) && !addr.equalsIgnoreCase(getString(R.string.unavailable))) {
                    DialManager.getInstance().dialNumber(getActivity(), addr, 4097);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.shortcut_call_layout:
                // The call shortcut long press dials the entry's mobile number directly.
                DialManager.getInstance().dialNumber(getActivity(),
                        contactInfo.getMobile(), 4097);
                return true;

            default:
                break;
        }

        return false;
    }

    private void showEditDialog() {

        final EditContactDialog dialog = new EditContactDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // A cancelled dialog leaves the contact untouched.
                if (dialog.isCancelled()) {
                    return;
                }

                String displayName = dialog.getDisplayName();
                String personalPhone = dialog.getPersonalPhoneNumber();
                boolean changed;

                // A null name from the dialog keeps the current name.
                if (displayName != null && !displayName.equals(contact.getDisplayName())) {

                    if (contactInfo != null) {
                        contactInfo.setDisplayName(displayName);
                    }

                    contact.setDisplayName(displayName);
                    changed = true;
                } else {
                    changed = false;
                }

                List<ContactNumber> numbers = contact.getContactNumberList();
                ContactNumber personalNumber = null;

                if (numbers != null) {

                    // Type 0 is the personal phone
                    for (ContactNumber number : numbers) {
                        // Type 0 is the personal number; only the first one found is edited.
                        if (number.getType().intValue() == 0) {
                            personalNumber = number;
                            break;
                        }
                    }

                    // Compared case-insensitively; only a different value marks the contact as
                    // changed.
                    if (personalNumber != null && !personalPhone.equalsIgnoreCase(personalNumber.getAddress())) {
                        personalNumber.setAddress(personalPhone);
                        changed = true;
                    }
                } else {
                    // With no number list, a new one is attached so a personal number can be added
                    // to it.
                    numbers = new ArrayList<>();
                    contact.setContactNumberList(numbers);
                }

                // When the contact had no personal number, one is always added with the dialog's
                // value, so this path always saves.
                if (personalNumber == null) {
                    ContactNumber newNumber = new ContactNumber();
                    newNumber.setType(Integer.valueOf(0));
                    newNumber.setContactId(contact.getContactId());
                    newNumber.setAddress(personalPhone);
                    numbers.add(newNumber);
                    changed = true;
                }

                if (changed) {
                    Analytics.getInstance().trackContactEdited();
                    AppUtils.showProgressDialog(getActivity(), "");

                    // An edited contact opened without a contactId adopts its contact id, so the
                    // stored lookup below and later refreshes use it.
                    if (TextUtils.isEmpty(contactId) && contact != null) {
                        contactId = contact.getContactId();
                    }

                    Contact2 stored = ContactsManager.getInstance().findContactInDatabase(contactId);

                    // A stored copy with a private id means an existing personal contact, which is
                    // updated in place using that private id.
                    if (stored != null && !TextUtils.isEmpty(stored.getPrivateId())) {
                        contact.setPrivateId(stored.getPrivateId());
                        ContactsManager.getInstance().updatePersonalContact(contact, personalPhone, null,
                                ContactProfileFragment2.this);
                    } else {
                        ArrayList<Contact2> contacts = new ArrayList<>();

                        // New personal contacts get a generated private id, which also serves as
                        // their contact id when they have none.
                        if (TextUtils.isEmpty(contact.getPrivateId())) {
                            contact.setPrivateId(String.valueOf(AppUtils.generateUniqueId()));
                        }

                        if (TextUtils.isEmpty(contact.getContactId())) {
                            contact.setContactId(contact.getPrivateId());
                        }

                        DatabaseManager databaseManager = ((IrisApp) getAppContext()).getDatabase();

                        if (databaseManager != null) {
                            databaseManager.saveContact(contact);
                        }

                        contacts.add(contact);
                        // The key returned by the insert is passed to the personal-contact update;
                        // results come back through onResult on this fragment.
                        String key = ContactsManager.getInstance().insertContacts(contacts);
                        ContactsManager.getInstance().updatePersonalContact(contact, personalPhone, key,
                                ContactProfileFragment2.this);
                    }

                    // Runs on both paths, after the personal-contact update is started.
                    ContactsManager.getInstance().saveContact(contact);
                }
            }
        });

        if (contact != null) {
            Bundle args = new Bundle();
            args.putString("displayName", contact.getDisplayName());
            ContactNumber number = ContactsManager.getInstance().findFieldByType(contact, 0);
            // Passes an empty string when there is no personal number or its address is null.
            args.putString("personalPhoneNumber", number != null && number.getAddress() != null ? number.getAddress() : "");
            dialog.setArguments(args);
        }

        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogQueue().showDialog(dialog, getChildFragmentManager(), EditContactDialog.TAG);
        }
    }

    /**
     * Opens a message window for the address with the given launch mode.
     */
    private void startCall(String address, String name, int as_transfer) {
        MessageBean messageBean = AppUtils.createMessageBean(address, name);
        MessageHistoryManager.getInstance().assignWindow(messageBean);

        dismissOrGoHome();
        ((HomeScreenActivity) getActivity()).openMessageWithLaunchMode(messageBean, as_transfer);
    }

    /**
     * Opens a message window for the address.
     */
    private void sendMessage(String address, String name) {
        MessageBean messageBean = AppUtils.createMessageBean(address, name);
        MessageHistoryManager.getInstance().assignWindow(messageBean);

        dismissOrGoHome();
        ((HomeScreenActivity) getActivity()).openMessage(messageBean);
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {

        PresenceInfoResponse model = response.body();

        if (model != null && model.getUsers() != null && model.getUsers().size() > 0) {
            presenceBean = (PresenceBean) ((ArrayList) model.getUsers()).get(0);

            updatePresence();

            // Notify update.
            if (getContext() != null) {
                // Lets other screens that show directory presence know it changed.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("directory_presence_updated"));
            }

        } else {
            setOfflinePresence();
        }
    }

    private void updatePresence() {

        if (presenceBean != null) {

            postToActivity(new Runnable() {
                @Override
                public void run() {
                    buildProfileItems();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        } else {
            setOfflinePresence();
        }
    }


    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // A failed presence request shows the contact as offline.
        setOfflinePresence();
    }

    private void setOfflinePresence() {

        postToActivity(new Runnable() {
            @Override
            public void run() {
                presenceBean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
                buildProfileItems();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void toggleFavorite(boolean favorite) {

        // Show dialog.
        showProgressDialog();

        if (favorite) {
            Analytics.getInstance().trackFavoriteAdded();
        } else {
            Analytics.getInstance().trackFavoriteRemoved();
        }

        ContactsManager.getInstance().setFavorite(contactInfo, favorite, this);
    }

    @Override
    public void onDestroy() {

        // A running lookup is cancelled and its progress dialog dismissed, because onPostExecute
        // will not run after a cancel.
        if (loadTask != null && !loadTask.isCancelled()) {
            AppUtils.dismissProgressDialog();
            loadTask.cancel(true);
        }

        // Guest data is cleared with the fragment.
        guestLastName = null;
        guestFirstName = null;
        guestParticipant = false;

        super.onDestroy();
    }

    @Override
    public void onResult(int resultCode) {

        if (resultCode == 200 || resultCode == 300 || resultCode == 400) {

            postToActivity(new Runnable() {
                @Override
                public void run() {

                    // Only tablets with code 200 refresh the chat and container headers, which
                    // show the contact's name alongside the profile.
                    if (getResources().getBoolean(R.bool.isTablet) && resultCode == 200) {

                        ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG);

                        if (chatHeaderFragment != null) {
                            chatHeaderFragment.refreshHeader();
                        }

                        ContainerFragment containerFragment = (ContainerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ContainerFragment.TAG);

                        if (containerFragment != null) {
                            containerFragment.refreshHeader();
                        }
                    }

                    buildProfileItems();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private boolean isProfileDialog() {

        boolean asDialog = true;
        Bundle bundle = getArguments();

        // Shown as a dialog unless the arguments ask for a content view
        if (bundle != null) {
            asDialog = !bundle.getBoolean("contentView", false);
        }

        return asDialog;
    }

    /**
     * Hook with an empty body, called once from onViewCreated after the arguments are read.
     */
    public void onInitialized() {
    }

    /**
     * Hook with an empty body, called once from onViewCreated just before the first refresh.
     */
    public void onRefreshComplete() {
    }

    private void dismissOrGoHome() {

        if (getParentFragment() instanceof ContactDetailDialogFragment) {

            ContactDetailDialogFragment detailDialogFragment = (ContactDetailDialogFragment) getParentFragment();

            // dismiss the fragment
            detailDialogFragment.dismiss();
        } else {
            ((HomeScreenActivity) getActivity()).popBackStack2(false);
        }

    }

    /**
     * Shows or hides the room call and join buttons for the contact.
     */
    private void updateRoomViews() {

        // Types 1 and 3 never show room buttons.
        if (profileType == 1 ||
                profileType == 3) {
            roomsLayout.setVisibility(View.GONE);
            return;
        }

        // Room type for this contact
        int type = RoomManager.getInstance().getRoomTypeForCall(contactInfo);

        if (type == 2) {

            callRoomView.setVisibility(View.GONE);
            joinRoomView.setVisibility(View.VISIBLE);
            joinRoomView.setText(R.string.join_room);

            if (roomsLayout.getVisibility() == View.GONE) {
                roomsLayout.setVisibility(View.VISIBLE);
            }

        } else if (type == 1) {
            joinRoomView.setVisibility(View.VISIBLE);

            String roomId = RoomManager.getInstance().getChatId(contactInfo.getId(), contactInfo.getImpId());

            if (MucManager.getInstance().hasRoom(roomId)) {
                joinRoomView.setText(R.string.menu_leave_room);
            } else {
                joinRoomView.setText(R.string.join_room);
            }

            // In type 1, the layout is hidden here when neither a room exists nor the contact's
            // room may be shown; the final check at the end can still show it again.
            if (!RoomManager.getInstance().hasRoom() && !RoomManager.getInstance().canShowMyRoomForCall(contactInfo)) {
                roomsLayout.setVisibility(View.GONE);
            }

        } else {
            joinRoomView.setVisibility(View.GONE);
        }

        if (AppUtils.isRestrictedUser()) {
            callRoomView.setVisibility(View.GONE);
        }

        // For types other than 2 the call button follows canShowMyRoomForCall, and outside UCaaS
        // it is also hidden when the contact has no conference call.
        if (type != 2) {

            // Determine if the call button should be displayed.
            callRoomView.setVisibility((RoomManager.getInstance().canShowMyRoomForCall(contactInfo)) ? View.VISIBLE : View.GONE);

            if (contactInfo != null &&
                    !AppUtils.isUcaasEnabled() &&
                    !RoomManager.getInstance().hasConfCallForCall(contactInfo)) {
                callRoomView.setVisibility(View.GONE);
            }
        }

        if (guestParticipant) {
            callRoomView.setVisibility(View.GONE);
        }

        if (!AppUtils.isUcaasEnabled()) {
            callRoomView.setOnLongClickListener(this);
        }

        // An entry without an IMP id gets no room buttons.
        if (contactInfo != null && TextUtils.isEmpty(contactInfo.getImpId())) {
            roomsLayout.setVisibility(View.GONE);
            callRoomView.setVisibility(View.GONE);
        }

        // The layout's final visibility is decided here, from the two buttons, overriding the
        // layout settings made above.
        if (callRoomView.getVisibility() == View.GONE && joinRoomView.getVisibility() == View.GONE) {
            roomsLayout.setVisibility(View.GONE);
        } else {
            roomsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressDialog() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(null);
        Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setMessage("");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void updateEditButton() {

        if (!TextUtils.isEmpty(contact.getPrivateId()) &&
                !AppUtils.isRestrictedUser() &&
                AppUtils.isPersonalContactsEnabled() &&
                LicenseFeatures.getInstance().hasIntegratedImp()) {
            postToActivity(() -> showEditButton());
        } else {
            postToActivity(() -> hideEditButton());
        }
    }

    private void hideEditButton() {
        editText.setVisibility(View.GONE);
    }

    private void showEditButton() {
        editText.setVisibility(View.VISIBLE);
    }

    /**
     * Reacts to vCard, room-list and contact-store changes. Contact changes reload the contact and
     * rebuild the rows. Every matching change also updates the room views, dismisses the progress
     * dialog and redraws the list.
     */
    class ContactObserver extends ContentObserver {

        ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {

                super.onChange(selfChange, uri);

                // Resource lookups need an activity, so changes arriving while detached are
                // ignored.
                if (getActivity() == null) {
                    return;
                }

                // The vCard URI must match exactly and the room-list URI ignoring case, while any
                // URI containing the contacts-update string counts.
                if (uri.toString().equals(getString(R.string.vcardupdate)) ||
                        uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate)) ||
                        (uri.toString().contains(getString(R.string.contactsupdate)))) {

                    if (uri.toString().contains(getString(R.string.contactsupdate))) {

                        if (contact != null) {

                            // Looks the contact up by resolved IMP id, or by user id when there is
                            // none, and then by contact id.
                            Contact2 temp = ContactsManager.getInstance().findContactById(
                                    TextUtils.isEmpty(contact.getResolvedImpId()) ?
                                            contact.getUserId() :
                                            contact.getResolvedImpId());

                            if (temp == null) {
                                temp = ContactsManager.getInstance().findContactById(contact.getContactId());
                            }

                            if (temp != null) {
                                // The refreshed contact replaces the current one, and its entry is
                                // rebuilt and published as the current entry before the rows are
                                // rebuilt.
                                contact = temp;

                                contactInfo = ContactsManager.getInstance().toDbContactOrEntry(contact);

                                if (contactInfo != null) {
                                    AppUtils.setCurrentEntry(contactInfo);
                                }

                                buildProfileItems();
                            }

                        }
                    }

                    if (contactInfo != null) {
                        updateRoomViews();
                    }

                    AppUtils.dismissProgressDialog();
                    adapter.notifyDataSetChanged();

                }

            } catch (Exception e) {
                // Any failure while handling the change is logged and the change is dropped.
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }
}
