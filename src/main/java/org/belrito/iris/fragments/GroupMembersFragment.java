/*
 * Shows the members of one contact group in a swipe-refreshable list with presence indicators, and
 * offers menu actions to add members, start a chat or broadcast, and rename the group. Data
 * arrives through setGroup, which takes members from a Group, or setContacts, which takes a plain
 * contact list and switches the fragment into a read-only "loaded" mode with no menu actions and
 * swipe disabled. Both paths refill the shared contacts list that the adapter renders, sort it and
 * request presence; presence results land in presenceList through the Retrofit callbacks. Removing
 * a member, dismissing the add dialog, renaming the group or a ContactsManager content change each
 * call loadGroupMembers, whose result returns to onListLoaded and re-enters setGroup. The content
 * observer is registered in the first bindViews and unregistered in onDestroy.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupMembersAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.listeners.ListCallback;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.LicenseFeatures;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMembersFragment extends BaseFragment
        implements DialogInterface.OnDismissListener,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ListCallback<Group>, DialogDismissListener, StateListener, ItemClickSupport.OnItemClickListener, Callback<PresenceInfoResponse>,
        SelectGroupDialog.GroupNameListener {
    public static final String TAG = "aa";
    private View rootView;
    private SuperRecyclerView membersList;
    private View emptyView;
    /**
     * Created and registered with ContactsManager only once, in the first bindViews, so a
     * recreated view does not register a second observer.
     */
    private MembersObserver observer;
    private String groupId;
    private GroupMembersAdapter membersAdapter;
    /**
     * Handed to the adapter when it is built, so the code changes it in place with clear and
     * addAll and then notifies the adapter, rather than assigning a new list.
     */
    private List<Contact2> contacts = new ArrayList<>();
    private List<GroupMember> members;
    private Group group;
    /**
     * Set only by setContacts and never reset; while true the screen is a read-only participant
     * view.
     */
    private boolean loaded;
    private DividerItemDecoration divider;
    private Toolbar toolbar3;
    /**
     * Also handed to the adapter; filled first from requestPresence's return value, then replaced
     * by onResponse or emptied by onFailure.
     */
    private ArrayList<PresenceBean> presenceList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones use the activity options menu; tablets use the toolbar menu, which
        // refreshOptionsMenu prepares directly.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_members, null, false);
        Analytics.getInstance().trackScreen("Group Members");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first because it creates the adapter and views that later steps and
        // callbacks touch.
        bindViews(view);
        setupListeners();
        setupData();
        setupPresence();
    }

    public void bindViews(View view) {
        findToolbar();
        emptyView = view.findViewById(R.id.nothingView);
        final TextView emptyText = (TextView) view.findViewById(R.id.emptyText);
        emptyText.setTextColor(DynamicBranding.getColor(getContext(), R.color.SecondaryText));

        final ImageView newChat = (ImageView) view.findViewById(R.id.groups_big);
        AppUtils.tintImage(newChat, R.color.SymbolicGray);
        membersList = (SuperRecyclerView) view.findViewById(R.id.group_members_list);
        // In loaded mode there is nothing to fetch, so the refresh indicator is turned off.
        if (loaded) {
            membersList.setRefreshing(false);
        }

        membersAdapter = new GroupMembersAdapter(getActivity(), contacts, presenceList, this);
        membersAdapter.setHasStableIds(true);
        LinearLayoutManager lm =
                new LinearLayoutManager(getAppContext());
        membersList.setLayoutManager(lm);
        membersList.setRefreshListener(this);
        // Swipe-to-delete is off in loaded mode, so members cannot be removed from a plain contact
        // list.
        membersAdapter.setSwipeDisabled(loaded);
        // The divider survives view recreation; removing it before adding keeps it from being
        // attached twice to the same list.
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }
        membersList.removeItemDecoration(divider);
        membersList.addItemDecoration(divider);
        membersList.setAdapter(membersAdapter);
        ItemClickSupport.from(membersList.getRecyclerView()).setOnItemClickListener(this);

        // Falls back to the generic groups string when there is no group or its name is empty.
        String title = group != null && !TextUtils.isEmpty(group.getName()) ? group.getName() : getString(R.string.groups);
        setToolbarTexts(loaded ? getString(R.string.participant) : title, null, null, null, null);

        if (observer == null) {
            observer = new MembersObserver(new Handler());
            ContactsManager.getInstance().registerObserver(observer);
        }

        // In loaded mode the empty view stays hidden, because contacts is never null; otherwise it
        // shows only when the group has no members.
        if ((loaded && contacts != null) || (group.getMembers() != null && group.getMembers().size() > 0)) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void findToolbar() {
        toolbar3 = getToolbar2();
    }

    @Override
    public void setBackVisible(boolean visible) {
        refreshOptionsMenu();
    }

    public void setupListeners() {

    }

    public void setupData() {

    }

    public void setupPresence() {

    }

    /**
     * loaded is set before the null check, so even a null argument switches the fragment to
     * read-only mode.
     */
    public void setContacts(ArrayList<Contact2> contacts) {
        loaded = true;
        if (contacts != null) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            this.contacts.clear();
            if (contacts != null) {
                this.contacts.addAll(contacts);
            }

            if (this.contacts.size() > 0) {
                Collections.sort(this.contacts, new GroupMemberComparator());
            }

            if (membersAdapter != null) {
                membersAdapter.notifyDataSetChanged();
            }

            // requestPresence returns a list at once, used as the initial presence; the
            // asynchronous answer later replaces it in onResponse or clears it in onFailure.
            if (this.contacts.size() > 0 && AppUtils.isPresenceComponentPresent()) {
                List<PresenceBean> presenceArray = PresenceManager2.getInstance().requestPresence(this.contacts, this);
                presenceList.clear();
                presenceList.addAll(presenceArray);
            }
            refreshOptionsMenu();
        }
    }

    /**
     * On tablets the menu lives on toolbar3 and is prepared directly; on phones invalidating the
     * options menu makes the activity call onPrepareOptionsMenu again.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                onPrepareOptionsMenu(toolbar3.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Rows are built from members that have a contact, so a group of three members, one with no
     * contact, shows two rows sorted by GroupMemberComparator.
     */
    public void setGroup(Group groupName) {
        groupId = groupName.getGroupId();
        group = groupName;
        if (groupName.getMembers() != null && groupName.getMembers().size() > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            members = groupName.getMembers();
            contacts.clear();
            for (GroupMember member : members) {
                Contact2 contact = member.getContact();
                if (contact != null) {
                    contacts.add(contact);
                }
            }

            if (contacts.size() > 0) {
                Collections.sort(contacts, new GroupMemberComparator());
            }

            if (membersAdapter != null) {
                membersAdapter.notifyDataSetChanged();
            }

            if (contacts.size() > 0 && AppUtils.isPresenceComponentPresent()) {
                List<PresenceBean> presenceArray = PresenceManager2.getInstance().requestPresence(contacts, this);
                presenceList.clear();
                presenceList.addAll(presenceArray);
            }

        } else {
            // No members: the list is cleared and the empty view shown; presence is not requested
            // and presenceList keeps its old entries.
            contacts.clear();
            if (membersAdapter != null) {
                membersAdapter.notifyDataSetChanged();
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        refreshOptionsMenu();
    }

    @Override
    public int[] getVisibleMenuIds() {
        // No menu items in read-only mode or when the message gateway is not valid.
        if (loaded || !AppUtils.isMessageGatewayValid()) {
            return new int[0];
        }

        return new int[]{R.id.action_mark, R.id.action_user, R.id.action_edit_group};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!loaded && AppUtils.isMessageGatewayValid()) {
            final MenuItem actionUser = menu.findItem(R.id.action_user);
            final MenuItem actionMark = menu.findItem(R.id.action_mark);
            final MenuItem settings = menu.findItem(R.id.action_settings);

            actionUser.setIcon(R.drawable.action_add);
            AppUtils.tintDrawable(actionUser.getIcon(), R.color.PrimaryText);
            actionUser.setVisible(true);
            MenuItemCompat.setContentDescription(actionUser, getString(R.string.add_to_groups));
            // Offline, adding is disabled and its icon dimmed to alpha 130 of 255.
            if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                actionUser.setEnabled(true);
                actionUser.getIcon().setAlpha(255);
            } else {
                actionUser.setEnabled(false);
                actionUser.getIcon().setAlpha(130);
            }
            // With presence enabled, only contacts that have an IMP id or CI email count toward
            // showing the chat actions.
            List<Contact2> tempContacts = this.contacts;
            if (AppUtils.isPresenceEnabled()) {
                tempContacts = getDisplayableContacts();
            }

            // Chat and broadcast items need full mode, the integrated IMP license feature, a valid
            // gateway, a network connection and at least one counted contact; otherwise both are
            // hidden.
            if (AppUtils.isFullMode() && LicenseFeatures.getInstance().hasIntegratedImp() && AppUtils.isMessageGatewayValid() && tempContacts != null && tempContacts.size() > 0) {
                if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                    settings.setVisible(true);

                    // The disableBroadcast resource hides the broadcast item even when all other
                    // conditions hold.
                    if (getResources().getBoolean(R.bool.disableBroadcast)) {
                        actionMark.setVisible(false);
                    } else {
                        actionMark.setVisible(true);
                        actionMark.setTitle(R.string.new_broadcast);
                    }

                    settings.setVisible(true);
                    settings.setTitle(R.string.notification_new_message);
                } else {
                    settings.setVisible(false);
                    actionMark.setVisible(false);
                }
            } else {
                settings.setVisible(false);
                actionMark.setVisible(false);
            }
        }
    }

    /**
     * Looks up each contact by display name and user id and keeps it only when the match has a
     * non-empty IMP id or CI email; contacts with no match are dropped.
     */
    private ArrayList<Contact2> getDisplayableContacts() {
        ArrayList<Contact2> displayableContacts = new ArrayList<>();
        for (Contact2 contacts : contacts) {
            SubscriberDetails subscriberDetails = AppUtils.findContact(contacts.getDisplayName(), contacts.getUserId());
            if (subscriberDetails != null && (!TextUtils.isEmpty(subscriberDetails.getImpid()) || !TextUtils.isEmpty(subscriberDetails.getCiDetailEmail()))) {
                displayableContacts.add(contacts);
            }
        }
        return displayableContacts;
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // The menu is inflated before onPrepareOptionsMenu so the visibility rules apply to the
        // toolbar's items.
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean state, int id, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(state, listener, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With an invalid gateway every item is consumed and nothing happens.
        if (!AppUtils.isMessageGatewayValid()) {
            return true;
        }
        switch (item.getItemId()) {

            case R.id.action_user:
                AddToGroupFragment addToGroup = new AddToGroupFragment();
                addToGroup.setGroup(group);
                // This fragment is the dismiss listener, so closing the add dialog reloads the
                // group in onDismiss.
                addToGroup.setDismissListener(this);
                BaseActivity baseActivity = getBaseActivity();
                if (baseActivity != null) {
                    baseActivity.getDialogQueue().showDialog(addToGroup, AddToGroupFragment.TAG);
                }
                return true;
            case R.id.action_settings:
                // Uses the same filtered list as onPrepareOptionsMenu; for example, with a limit
                // of 10 and 12 counted contacts an alert with the limit is shown instead of a
                // chat.
                List<Contact2> tempContacts = this.contacts;
                if (AppUtils.isPresenceEnabled()) {
                    tempContacts = getDisplayableContacts();
                }

                if (tempContacts != null && tempContacts.size() > getMaxGroupSize()) {
                    ((BaseActivity) getActivity()).showAlert(getString(R.string.max_limit_group_title), String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxGroupSize())));
                } else {
                    ((HomeScreenActivity) getActivity()).startNewChat(false, tempContacts, 2);
                }
                return true;
            // Uses the full contacts list without the presence filter.
            case R.id.action_mark:
                ((HomeScreenActivity) getActivity()).startNewChat(false, contacts, 4);
                return true;
            case R.id.action_edit_group:
                showEditGroupDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ContactsManager.getInstance().loadGroupMembers(groupId, this);
    }

    @Override
    public void onClick(View v) {
        // The removed contact comes from the row's view tag; rows with neither a user id nor a
        // primary number are left in place.
        if (v.getId() == R.id.swipeDelete) {
            if (!AppUtils.isMessageGatewayValid()) {
                return;
            }
            Contact2 contact = (Contact2) v.getTag();
            if (contact != null) {
                if (TextUtils.isEmpty(contact.getUserId()) && TextUtils.isEmpty(contact.getPrimaryNumber())) {

                } else {
                    // The member is removed locally first; the remaining list is then sent as the
                    // group's whole membership.
                    contacts.remove(contact);
                    Analytics.getInstance().trackMemberRemoved();
                    fetchPresence();
                }
            }
        }
    }

    /**
     * Shows a progress dialog and sends the current contacts to the server for this group; the
     * outcome arrives in onResult.
     */
    private void fetchPresence() {
        AppUtils.showProgressDialog(getActivity(), "");
        ContactsManager.getInstance().setGroupMembers(groupId, contacts, this);
    }

    @Override
    public void onResult(final int statusCode) {
        // Only status codes 200, 300 and 400 hide the progress dialog and reload the group; any
        // other code is ignored here.
        if (statusCode == 200 || statusCode == 300 || statusCode == 400) {
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    AppUtils.hideProgressDialog();
                    ContactsManager.getInstance().loadGroupMembers(groupId, GroupMembersFragment.this);
                }
            });

        }
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // Cleared first so a response without users leaves no stale presence entries.
        presenceList.clear();
        PresenceInfoResponse res = response.body();
        if (res != null && res.getUsers() != null && res.getUsers().size() > 0) {
            presenceList.addAll(res.getUsers());
        }
        postToActivity(new Runnable() {
            @Override
            public void run() {
                membersAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        presenceList.clear();
        postToActivity(new Runnable() {
            @Override
            public void run() {
                membersAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onListLoaded(final List<Group> list) {
        postToActivity(new Runnable() {
            @Override
            public void run() {
                // Only the first group in the list is used; an empty list or null first entry
                // changes nothing.
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    setGroup(list.get(0));
                    // The title is set to the group name only outside read-only mode, where the
                    // title stays the participant string.
                    if (!loaded && !TextUtils.isEmpty(list.get(0).getName())) {
                        getTitleView().setText(list.get(0).getName());
                    }
                }
            }
        });
    }

    private int getMaxGroupSize() {
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
    }

    private void showEditGroupDialog() {
        AddGroupFragment fragment = new AddGroupFragment();
        Bundle bundle = new Bundle();
        // The bundle opens the dialog in edit mode for the current group's id and name.
        bundle.putBoolean("isNewgroupCreate", false);
        bundle.putString("groupname", group.getName());
        bundle.putString("groupid", groupId);
        fragment.setArguments(bundle);
        // This fragment is the name listener, so a rename triggers onGroupNamed.
        fragment.setListener(this);
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogQueue().showDialog(fragment, getFragmentManager(), AddGroupFragment.TAG);
        }
    }

    @Override
    public void onGroupNamed(String groupName) {
        // Renamed in the edit dialog: reload the group, onListLoaded shows the stored name
        ContactsManager.getInstance().loadGroupMembers(groupId, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ContactsManager.getInstance().unregisterObserver(observer);
    }

    @Override
    public void onDialogDismiss() {

    }

    @Override
    public void onRefresh() {
        Logger2.logDebug(TAG, "SyncIssue::getContactStorage in the GroupMembersFragment");
        if (contacts.size() > 0 && AppUtils.isPresenceComponentPresent()) {
            List<PresenceBean> presenceArray = PresenceManager2.getInstance().requestPresence(contacts, this);
            presenceList.clear();
            presenceList.addAll(presenceArray);
        }
        if (membersAdapter != null) {
            membersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Contact2 contact = (Contact2) membersAdapter.getItem(position);
        // Only contacts with a non-empty contact id open a contact screen.
        if (contact != null && !TextUtils.isEmpty(contact.getContactId())) {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", contact.getContactId());
            ((HomeScreenActivity) getBaseActivity()).routeContactBundle(bundle);
        }
    }

    /**
     * Reloads the group whenever ContactsManager reports a content change with a Uri; the Uri
     * itself is not inspected.
     */
    class MembersObserver extends ContentObserver {
        public MembersObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Skipped once the fragment is detached, since the reload result would post to a
            // missing activity.
            if (getActivity() == null) {
                return;
            }

            ContactsManager.getInstance().loadGroupMembers(groupId, GroupMembersFragment.this);
        }
    }
}
