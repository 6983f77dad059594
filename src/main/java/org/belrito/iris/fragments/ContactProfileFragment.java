/*
 * Shows one contact's profile as a list of rows in a recycler view, built from a PhoneNumbers
 * object passed in the fragment arguments. onViewCreated reads the arguments, looks up the stored
 * Contact2 record and wires the list, then calls refreshContact. refreshContact fills the rows at
 * once and, for available contacts, reloads the numbers on a background task before rebuilding.
 * Row taps are dispatched by the row's kind and the string resource id it stores to dialing,
 * messaging, favorites, group selection or the system contacts app, and long taps copy a row's
 * text. Favorite changes go to ContactsManager with this fragment as the StateListener, and
 * onResult rebuilds the rows when a result arrives.
 */
package org.belrito.iris.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.BuddyEntry;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.image.AsyncOperation;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.LicenseFeatures;

public class ContactProfileFragment extends BaseFragment implements View.OnClickListener,
        View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, StateListener, ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener {

    public static final String TAG = "al";
    /**
     * The list handed to ProfileAdapter in setupViews; buildProfileItems clears and refills this
     * same instance, so the adapter sees new rows after notifyDataSetChanged.
     */
    ArrayList<BuddyEntry> items;
    /**
     * Used for dialing, messaging, favorites and group selection; onViewCreated sets it to the
     * same object as initialContact.
     */
    private PhoneNumbers contact;
    /**
     * Read from the "contactInfo" argument; refreshContact does nothing while it is null.
     */
    private PhoneNumbers initialContact;
    private RelativeLayout roomsLayout;
    private ProfileAdapter adapter;
    /**
     * Built once on the first showNavigation call and reused afterwards.
     */
    private View.OnClickListener menuClickListener2;
    /**
     * From the "unavailableContact" argument. When true there is no progress dialog and no
     * background reload, the adapter uses display mode 3, and the phone-contact and
     * view-in-Android-contacts rows are left out.
     */
    private boolean unavailable;
    private DividerItemDecoration divider;
    /**
     * May be null; then no favorite row is added and the groups row shows an empty string.
     */
    private Contact2 contactRecord;
    private View rootView;
    private SuperRecyclerView profileList;
    /**
     * Mode 1 makes the favorite and groups rows live and tappable; any other value shows both with
     * the unavailable text.
     */
    private int viewMode = 1;
    private AsyncOperation<PhoneNumbers, Void, PhoneNumbers> loadTask;

    /**
     * Empty hooks; onViewCreated calls setupDefaults and then setupExtras after setupViews, so an
     * override can rely on the adapter and list already existing.
     */
    public void setupExtras() {
    }

    public void setupDefaults() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Contact Profile");
        // The options menu is used only when the fragment is shown as a content view; with no
        // arguments isProfileDialog returns true, so there is no menu.
        setHasOptionsMenu(!isProfileDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's XML layout params are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.fragment_contact_profile, null, false);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before the view is created; they are read here without a null
        // check.
        unavailable = args.getBoolean("unavailableContact");
        initialContact = (PhoneNumbers) args.getSerializable("contactInfo");
        contact = initialContact;
        contactRecord = ContactsManager.getInstance().findContact(contact);

        setupViews(view);
        setupDefaults();
        setupExtras();

        // The dialog is shown only when refreshContact will start a background load, since that
        // task's onPostExecute is what hides it.
        if (!unavailable) {
            AppUtils.showProgressDialog(getActivity(), "");
        }
        refreshContact();
    }

    public void setupViews(View view) {
        initToolbar();

        // The divider is created once; it is removed and re-added below so a repeated setupViews
        // does not stack two copies.
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }


        profileList = (SuperRecyclerView) view.findViewById(R.id.profile_list);

        items = new ArrayList<>();
        adapter = new ProfileAdapter(getActivity(), items, this, this);
        // Stable ids let the recycler view match rows across notifyDataSetChanged calls.
        adapter.setHasStableIds(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        profileList.setLayoutManager(layoutManager);
        profileList.addItemDecoration(new DividerItemDecoration(getActivity(),
                R.color.transparent,
                R.dimen.left_right_margin));
        // Unavailable contacts get display mode 3, all others mode 1.
        adapter.setDisplayMode(unavailable ? 3 : 1);
        profileList.setAdapter(adapter);
        profileList.removeItemDecoration(divider);
        profileList.addItemDecoration(divider);

        roomsLayout = (RelativeLayout) view.findViewById(R.id.rooms_layout_root);
        roomsLayout.setVisibility(View.GONE);

        // Taps and long taps on whole rows of the inner RecyclerView go to onItemClick and
        // onItemLongClick.
        ItemClickSupport itemClickSupport = ItemClickSupport.from(profileList.getRecyclerView());
        itemClickSupport.setOnItemClickListener(this);
        itemClickSupport.setOnItemLongClickListener(this);
    }

    private void initToolbar() {
        Bundle bundle = new Bundle();
        // The toolbar is set up for the RECENT_CALLS target and told whether the fragment is shown
        // as a dialog.
        bundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        bundle.putBoolean("profileDialog", isProfileDialog());
        setupToolbar(bundle);

        setToolbarTexts(getString(R.string.profile), null, null, null, null);
    }

    /**
     * Rows are built right away from the current contact so the list is filled without waiting.
     * Called from onViewCreated, onRefresh and when the group dialog is dismissed.
     */
    public void refreshContact() {
        if (initialContact != null) {
            buildProfileItems(contact);

            if (!unavailable) {
                loadTask = new AsyncOperation<PhoneNumbers, Void, PhoneNumbers>() {
                    @Override
                    protected PhoneNumbers doInBackground(PhoneNumbers... params) {
                        // Runs off the UI thread and returns the same object it was given.
                        ContactNameCache.getInstance().loadPhoneNumbers(params[0]);
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(PhoneNumbers element) {
                        // The progress dialog is hidden before the detach check, so it goes away
                        // even if the fragment has left its activity.
                        AppUtils.hideProgressDialog();
                        if (getActivity() != null) {
                            if (element != null) {
                                // The stored record is looked up again so the favorite and group
                                // rows reflect the data just loaded.
                                contactRecord = ContactsManager.getInstance().findContact(contact);
                                buildProfileItems(element);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                };

                loadTask.execute(initialContact);
            }
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener itemClickListener) {
        dialog.inflateToolbarMenu(toolbar, R.menu.main_menu, itemClickListener);

        // The menu belongs to this toolbar rather than the activity, so onPrepareOptionsMenu is
        // called by hand to adjust its items.
        onPrepareOptionsMenu(toolbar.getMenu());

        // ContactDetailDialogFragment gets a close icon tinted with the primary text colour; other
        // dialogs get the plain close icon.
        if (dialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) dialog).setNavigationAction(AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText), null);
        } else {
            dialog.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        // Toolbar menu items go through the same onOptionsItemSelected path as a normal options
        // menu.
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected void showNavigation(boolean show, final int iconResId, View.OnClickListener onClickListener) {
        if (menuClickListener2 == null) {
            // Going back clears the selection and saved position in CallHistoryFragment, if
            // present, and then pops the back stack.
            menuClickListener2 = new View.OnClickListener() {
                public void onClick(View view) {
                    CallHistoryFragment callFrag = (CallHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
                    if (callFrag != null) {
                        callFrag.clearSelectedEntry();
                        callFrag.clearPosition(true);
                    }
                    ((HomeScreenActivity) getActivity()).popBackStack2(false);
                }
            };
        }

        // In a dialog, or when not in tablet landscape, the caller's show flag and icon are used;
        // in tablet landscape as a content view navigation is always shown with icon -1.
        if (isProfileDialog() || !AppUtils.isTabletLandscape())
            ((HomeScreenActivity) getActivity()).setSlidingState(show, menuClickListener2, iconResId);
        else
            ((HomeScreenActivity) getActivity()).setSlidingState(true, menuClickListener2, -1);
    }

    /**
     * Rows come out in a fixed order: header, kind 4 row, names, phone-contact actions, numbers,
     * view in contacts, then favorite and groups. For example, display "Ann", first "Ann", last
     * "Lee" gives a display name row and a last name row, because a first or last name equal to
     * the display name is skipped.
     */
    private ArrayList<BuddyEntry> buildProfileItems(PhoneNumbers contact) {
        ContactsManager contactDb = ContactsManager.getInstance();

        // A null contact returns null and leaves the current rows untouched.
        if (contact == null) {
            return null;
        }

        // The list is cleared in place instead of replaced, because the adapter holds a reference
        // to this instance.
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }

        items.add(new BuddyEntry(0, contact, null));
        items.add(new BuddyEntry(4));

        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            items.add(new BuddyEntry(3, R.string.profile_display_name, contact.getDisplayName()));
        }

        if (!TextUtils.isEmpty(contact.getFirstName()) && !contact.getFirstName().equals(contact.getDisplayName())) {
            items.add(new BuddyEntry(3, R.string.profile_first_name, contact.getFirstName()));
        }

        if (!TextUtils.isEmpty(contact.getLastName()) && !contact.getLastName().equals(contact.getDisplayName())) {
            items.add(new BuddyEntry(3, R.string.profile_last_name, contact.getLastName()));
        }

        // These action rows carry no label; onItemClick only logs when they are tapped.
        if (AppUtils.hasSmsDomain() && !unavailable) {
            items.add(new BuddyEntry(3, R.string.add_to_phone_contacts, null));
            items.add(new BuddyEntry(3, R.string.add_to_existing_contact, null));
        }

        if (!TextUtils.isEmpty(contact.getWork())) {
            items.add(new BuddyEntry(3, R.string.profile_work_phone, contact.getWork()));
        }
        if (!TextUtils.isEmpty(contact.getExtension())) {
            items.add(new BuddyEntry(3, R.string.profile_extension, contact.getExtension()));
        }
        if (!TextUtils.isEmpty(contact.getMobile())) {
            items.add(new BuddyEntry(3, R.string.profile_mobile, contact.getMobile()));
        }
        if (!TextUtils.isEmpty(contact.getHome())) {
            items.add(new BuddyEntry(3, R.string.profile_personal_phone, contact.getHome()));
        }

        if (!unavailable) {
            items.add(new BuddyEntry(3, R.string.view_in_android_contacts, null));
        }


        // Favorite and group rows appear only outside limited mode and when the license reports
        // hasIntegratedImp.
        if (!AppUtils.isLimitedMode() && LicenseFeatures.getInstance().hasIntegratedImp()) {

            if (viewMode == 1) {
                // No record gives no favorite row. A record without a resolved id is checked by
                // contact id, and only if that id is present. Otherwise it is checked by the
                // resolved id. A favorite gets the add_to_favorite text with checked true, and a
                // non-favorite gets remove_favorite with false.
                if (contactRecord == null) {
                    //No action
                } else if (TextUtils.isEmpty(contactRecord.getResolvedImpId())) {
                    if (!TextUtils.isEmpty(contactRecord.getContactId())) {
                        if (contactDb.isFavoriteById(contactRecord.getContactId())) {
                            items.add(new BuddyEntry(3, R.string.add_to_favorite, true));
                        } else {
                            items.add(new BuddyEntry(3, R.string.remove_favorite, false));
                        }
                    }
                } else {
                    if (contactDb.isFavoriteContact(contactRecord.getResolvedImpId())) {
                        items.add(new BuddyEntry(3, R.string.add_to_favorite, true));
                    } else {
                        items.add(new BuddyEntry(3, R.string.remove_favorite, false));
                    }
                }

                // Group names are joined with ", ", so groups Sales and Support give "Sales,
                // Support". The string is empty when there is no record, no private id or no
                // groups, and the groups row is still added.
                String groupsString = "";
                if (contactRecord == null || TextUtils.isEmpty(contactRecord.getPrivateId())) {
                    //No action
                } else {
                    List<Group> groups2 = ContactsManager.getInstance().getGroups(contactRecord.getPrivateId());
                    if (groups2 != null && groups2.size() > 0) {
                        for (Group g : groups2) {
                            if (groupsString.length() != 0) {
                                groupsString += ", ";
                            }
                            groupsString += g.getName();
                        }
                    }
                }

                items.add(new BuddyEntry(3, R.string.groups, groupsString));
            } else {
                items.add(new BuddyEntry(3, R.string.groups, getString(R.string.unavailable)));
                items.add(new BuddyEntry(3, R.string.add_to_favorite, getString(R.string.unavailable)));
            }
        }

        return items;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // On dismiss the group dialog triggers refreshContact. It is queued through the
            // activity's dialog queue only while a BaseActivity is attached.
            case R.id.profile_select_group:
                SelectGroupDialog selectGroup = new SelectGroupDialog();
                Bundle args = new Bundle();
                args.putSerializable("contact", contact);
                selectGroup.setArguments(args);
                selectGroup.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDialogDismiss() {
                        refreshContact();
                    }
                });
                BaseActivity activity = getBaseActivity();

                if (activity != null) {
                    activity.getDialogQueue().showDialog(selectGroup,
                            getFragmentManager(),
                            SelectGroupDialog.TAG);
                }
                break;
            case R.id.profile_add_favorite:
                // The tag's checked state is flipped and redrawn at once. updateFavorite sends the
                // new state, and onResult rebuilds the rows later.
                if (view.getTag() != null && view.getTag() instanceof BuddyEntry) {
                    BuddyEntry be = (BuddyEntry) view.getTag();
                    if (be.isChecked()) {
                        be.setChecked(false);
                    } else {
                        be.setChecked(true);
                    }
                    updateFavorite(be.isChecked());
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.shortcut_sms_root_layout:
                // Text
                BuddyEntry e2 = (BuddyEntry) view.getTag();
                // The entry's label holds the number; an empty label sends nothing.
                String textNumber = e2.getLabel();

                if (!TextUtils.isEmpty(textNumber)) {
                    sendMessage(textNumber, getString(R.string.sms));
                }

                break;
            case R.id.shortcut_call_layout:
                Analytics.getInstance().trackCall(null);
                // Dials the whole contact with mode 1; a long press on the same view uses mode
                // 4097.
                DialManager.getInstance().dialContact(getActivity(), contact, 1);

                break;
            case R.id.profile_call:
                BuddyEntry e = (BuddyEntry) view.getTag();
                e.getCount();
                String callNumber = e.getLabel();

                // Dials the number stored as the tagged entry's label with mode 1; onItemClick
                // forwards the number rows here.
                DialManager.getInstance().dialNumber(getActivity(), callNumber, 1);
                break;
        }
    }

    private void updateFavorite(boolean isFav) {
        // This progress dialog is hidden in onResult when the favorite change reports back to this
        // listener.
        AppUtils.showProgressDialog(getActivity(), "");
        if (isFav) {
            Analytics.getInstance().trackFavoriteAdded();
        } else {
            Analytics.getInstance().trackFavoriteRemoved();
        }
        ContactsManager.getInstance().setFavorite(contact, isFav, this);

    }

    /**
     * Builds an empty outgoing "chat" message from the current user to the given address, assigns
     * it a window and closes the profile, then opens the message screen.
     */
    private void sendMessage(String thread, String type) {
        MessageBean messageBean = new MessageBean();
        messageBean.setBody("");
        messageBean.setFrom(HttpManager.getInstance().getUsername());
        messageBean.setTo(thread);
        messageBean.setType("chat");
        messageBean.setCustomType(type);
        messageBean.setLang(AppUtils.getLanguage());
        messageBean.setCreatedTs(System.currentTimeMillis());
        messageBean.setIsSender(true);

        MessageHistoryManager.getInstance().assignWindow(messageBean);

        dismissHost();

        ((HomeScreenActivity) getActivity()).openMessage(messageBean);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == null) {
            return false;
        }

        // Only the two call views are handled and the event consumed. Any other id returns false
        // so normal long-press handling goes on.
        switch (view.getId()) {
            case R.id.profile_call:
                BuddyEntry e = (BuddyEntry) view.getTag();
                String callNumber = e.getLabel();

                // Same as a tap on a number row but with dial mode 4097 instead of 1.
                DialManager.getInstance().dialNumber(getActivity(), callNumber, 4097);
                break;
            case R.id.shortcut_call_layout:
                DialManager.getInstance().dialContact(getActivity(), contact, 4097);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onRefresh() {
        refreshContact();
    }

    public void onResult(int resultType) {
        // Only codes 200, 300 and 400 trigger a rebuild; any other code leaves the rows and the
        // progress dialog as they are.
        if (resultType == 200
                || resultType == 300
                || resultType == 400) {
            // The rebuild is handed to postToActivity instead of running inside the callback.
            postToActivity(new Runnable() {
                @Override
                public void run() {

                    // On tablets a 200 result also refreshes the chat header and container
                    // fragments, when they are present.
                    if (getResources().getBoolean(R.bool.isTablet) && resultType == 200) {
                        ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG);

                        if (chatHeaderFragment != null) {
                            chatHeaderFragment.refreshHeader();
                        }

                        ContainerFragment containerFragment = (ContainerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ContainerFragment.TAG);

                        if (containerFragment != null) {
                            containerFragment.refreshHeader();
                        }
                    }

                    buildProfileItems(contact);
                    AppUtils.hideProgressDialog();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Rows are told apart by kind, and kind 3 rows by the string resource id stored in their
        // count.
        BuddyEntry contactEntry = (BuddyEntry) adapter.getItem(position);

        if (contactEntry == null) {
            return;
        }

        // Open the contact in the system contacts app
        if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.view_in_android_contacts) {
            Intent i3 = new Intent(Intent.ACTION_VIEW);
            // Builds a system contacts URI from the contact's id and starts a view intent, or
            // shows a toast through startActivityOrToast.
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(contact.getId()));
            i3.setData(uri);

            AppUtils.startActivityOrToast(i3, getActivity());
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.profile_send_sms) {
            // Open messaging
            if (contactEntry.getLabel() != null
                    && AppUtils.isPhoneNumber(contactEntry.getLabel())) {
                // First tries the launch intent of the configured SMS package with the number in
                // "address". If that package has no launch intent, it falls back to an
                // ACTION_SENDTO smsto URI with the number encoded. A missing handler is only
                // logged.
                String msgPkgName = getString(R.string.packagename_sms);
                PackageManager mgr = v.getContext().getPackageManager();
                Intent launch = mgr.getLaunchIntentForPackage(msgPkgName);

                if (null != launch) {
                    launch.putExtra("address", contactEntry.getLabel());
                    launch.setType("vnd.android-dir/mms-sms");
                } else {
                    launch = new Intent(android.content.Intent.ACTION_SENDTO);
                    launch.setData(Uri.parse("smsto:"
                            + Uri.encode(contactEntry.getLabel())));
                }

                try {
                    startActivity(launch);
                } catch (ActivityNotFoundException e) {
                    Logger2.logException(ContactProfileFragment.TAG, e.getMessage(), e);
                }
            }
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.profile_work_phone) {
            // Number rows reuse the call handling by passing the row's profile_call child view to
            // onClick.
            onClick(v.findViewById(R.id.profile_call));
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.profile_mobile) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.profile_personal_phone) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.profile_extension) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.add_to_phone_contacts) {
            Logger2.logDebug(TAG, "Onclick of Add to Phone Contacts.");
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.add_to_existing_contact) {
            Logger2.logDebug(TAG, "Onclick of Add to Existing Contact.");
        } else if (contactEntry.getKind() == 3
                && (contactEntry.getCount() == R.string.remove_favorite || contactEntry.getCount() == R.string.add_to_favorite)) {
            // The favorite toggle and group picker respond only in view mode 1 and when the
            // message gateway is valid.
            if (viewMode == 1
                    && AppUtils.isMessageGatewayValid()) {
                // toggle
                onClick(v.findViewById(R.id.profile_add_favorite));
            }
        } else if (contactEntry.getKind() == 3
                && contactEntry.getCount() == R.string.groups) {
            if (viewMode == 1
                    && AppUtils.isMessageGatewayValid()) {
                onClick(v.findViewById(R.id.profile_select_group));
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        // Any kind 3 row copies its label as plain text under the clip label "ProfileData" and
        // consumes the long press. Other kinds return false.
        BuddyEntry e = (BuddyEntry) adapter.getItem(position);
        if (e != null && e.getKind() == 3) {
            Context context = v.getContext();
            if (context != null) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = new ClipData("ProfileData", new String[]{"text/plain"}, new ClipData.Item(e.getLabel()));
                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * True when there are no arguments or "contentView" is absent or false.
     */
    private boolean isProfileDialog() {
        Bundle bundle = getArguments();
        return bundle != null ? !bundle.getBoolean("contentView", false) : true;
    }

    /**
     * Inside ContactDetailDialogFragment the dialog is dismissed; otherwise the fragment is popped
     * from the host activity's back stack.
     */
    private void dismissHost() {
        if (getParentFragment() instanceof ContactDetailDialogFragment)
            ((ContactDetailDialogFragment) getParentFragment()).dismiss();
        else
            ((HomeScreenActivity) getActivity()).popBackStack2(false);
    }
}
