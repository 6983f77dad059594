/*
 * Lets the user choose which contact groups one directory contact belongs to, and create a new
 * group along the way. onCreate resolves the contact's group key and reads its current groups, and
 * once the views are bound a group load fills two parallel lists of GroupItem rows: one that taps
 * edit and one kept as the starting snapshot. Done sends the edited selection to ContactsManager
 * and reports each added or removed membership to Analytics, and the dialog closes when the update
 * result arrives. A newly named group is reloaded and preselected through pendingGroupName.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.adapters.GroupListAdapter2;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.listeners.ListCallback;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectGroupDialog extends BaseDialogFragment implements View.OnClickListener
                                                                      , ListCallback
                                                                      , StateListener
                                                                      , ItemClickSupport.OnItemClickListener
 , DialogInterface.OnDismissListener{
    public static final String  TAG = "ax";
    private TextView doneButton;
    /**
     * Groups from the last non-empty load; null until the first one arrives.
     */
    ArrayList<Group> allGroups;
    /**
     * Rows bound to the adapter, whose selected flags taps flip; later loads clear and refill this
     * same list so the adapter keeps pointing at it.
     */
    ArrayList<GroupItem> items = new ArrayList<GroupItem>();
    /**
     * Separate GroupItem objects built from the same load and never touched by taps, so
     * saveChanges can tell what changed.
     */
    ArrayList<GroupItem> originalItems = new ArrayList<GroupItem>();
    /**
     * Groups the contact already belonged to, read once in onCreate and used only to preselect
     * rows.
     */
    ArrayList<Group> selectedGroups;
    GroupListAdapter2 groupAdapter;
    RecyclerView groupList;
    private ImageView addToGroupIcon;
    private EditText groupNameField;

    private View emptyView;
    private DividerItemDecoration dividerDecoration;

    private View rootView;

    private DirectoryEntry contact;
    /**
     * Key used to read the contact's groups; stays null when no contact argument was passed.
     */
    String contactKey;
    private View addGroupButton;
    /**
     * Name of a group just created through AddGroupFragment, waiting for the next load to select
     * it; reset to empty once matched.
     */
    private String pendingGroupName;
    /**
     * Called unconditionally in onDismiss, so it has to be set through setDismissListener before
     * the dialog closes.
     */
    DialogDismissListener dismissListener;
    private TextView cancelButton3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        Bundle arg = getArguments();
        if(arg != null){
            contact = (DirectoryEntry)arg.getSerializable("contact");
        }
        if(contact != null){
            // Resolve the stored contact to find the key its groups are kept under
            Contact2 c = null;
            // Entries without an IMP id are looked up by their plain id instead; if no stored
            // contact matches, the IMP id itself becomes the key.
            if(TextUtils.isEmpty(contact.getImpId())){
                c = ContactsManager.getInstance().findContactByImpId(contact.getId());
            }
            else{
                c = ContactsManager.getInstance().findContactByImpId(contact.getImpId());
            }
            if(c != null){
                contactKey = c.getPrivateId();
            }
            else{
                contactKey = contact.getImpId();
            }
        }

        selectedGroups = (ArrayList<Group>) org.belrito.iris.call.ContactsManager.getInstance().getContactGroups(contactKey);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_group, null, false);
        // Routes every close of the dialog through this fragment's onDismiss, which forwards to
        // dismissListener.
        getDialog().setOnDismissListener(this);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        // Starts the group load; its result comes back through onListLoaded.
        shouldUpdateLandingPage();
    }

    public void dismissOrUpdateLanding() {

    }

    public void updateWindowLayout() {
    }

    public void bindViews(View v){
        cancelButton3 = (TextView) v.findViewById(R.id.cancel);
        cancelButton3.setOnClickListener(this);
        doneButton = (TextView)v.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        emptyView = v.findViewById(R.id.nothingView);
        ImageView im = (ImageView)v.findViewById(R.id.groups_big);
        AppUtils.tintImage(im, R.color.ControlBackground);
        groupNameField = (EditText) v.findViewById(R.id.group_name);

        groupList = (RecyclerView) v.findViewById(R.id.groupList);
        addGroupButton = v.findViewById(R.id.add_group);
        addGroupButton.setOnClickListener(this);
        addToGroupIcon = (ImageView)v.findViewById(R.id.profile_addToGroup);
        AppUtils.tintImage(addToGroupIcon, R.color.PrimaryBackground);
        ((TextView)v.findViewById(R.id.grpName)).setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));

        // The decoration is created once and reused if bindViews runs again.
        if(dividerDecoration == null){
            dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        groupList.setLayoutManager(layoutManager);
        groupList.addItemDecoration(dividerDecoration);
        ItemClickSupport.from(groupList).setOnItemClickListener(this);

    }

    public void shouldUpdateLandingPage(){
        // ContactsManager answers through onListLoaded; this is also rerun after a new group is
        // named, so a load can happen more than once per dialog.
        org.belrito.iris.call.ContactsManager.getInstance().loadGroups(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.add_group:
                onParticipantsCleared();
                break;
            case R.id.done:
                saveChanges();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener is told before the fragment's own dismiss handling runs.
        dismissListener.onDialogDismiss();
        super.onDismiss(dialog);
    }

    private void saveChanges() {
        // Stays visible until onResult hides it.
        AppUtils.showProgressDialog(getActivity(), "");
        List<Group> selectedGroups = new ArrayList<Group>();
        for(GroupItem gi : items){
            if(gi.selected){
                selectedGroups.add(gi.getGroup());
            }
        }

        // Each current row is matched to its snapshot row by group id, ignoring case; unselected
        // to selected counts one add, the reverse one removal. Example: snapshot {A on, B off} and
        // now {A off, B on} gives one removal and one add.
        for (GroupItem item:items) {
            for (GroupItem item1:originalItems) {
                if (item.getGroup().getGroupId().equalsIgnoreCase(item1.getGroup().getGroupId())) {
                    if (item.selected && !item1.selected) {
                        //add to group
                        Analytics.getInstance().trackAddedToGroup();
                    } else if(!item.selected && item1.selected) {
                        //remove from group
                        Analytics.getInstance().trackRemovedFromGroup();
                    }
                }
            }
        }
        // Sends the whole selected list, not just the changes; this fragment's onResult closes the
        // dialog afterwards.
        org.belrito.iris.call.ContactsManager.getInstance().updateContactGroups(contact, selectedGroups, this);
    }

    @Override
    public void onListLoaded(List groups) {

        // The load callback may come from another thread, so list and view changes run on the UI
        // thread.
        runOnUiThreadSafely(new Runnable() {

            @Override
            public void run() {

                if (groups != null && groups.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    // Reload branch: the lists are refilled in place because the adapter already
                    // holds items; member sorting by first name happens only here.
                    if (groupAdapter != null) {
                        allGroups.clear();
                        for (Object obj : groups) {
                            Group g = (Group) obj;
                            Collections.sort(g.getMembers(), new NameComparator());
                        }

                        allGroups.addAll(groups);
                        items.clear();
                        items.addAll(setupSlidingLayer());
                        // Runs between the two builds, so a pending new group is selected in items
                        // but not in originalItems, and saveChanges then counts it as added.
                        toggleSlidingLayer();
                        originalItems.clear();
                        originalItems.addAll(setupSlidingLayer());
                        groupAdapter.notifyDataSetChanged();
                    }
                    else {
                        // First load: the lists are created and handed to a new adapter with
                        // stable ids.
                        allGroups = new ArrayList<Group>(groups);
                        items = setupSlidingLayer();
                        toggleSlidingLayer();
                        originalItems = setupSlidingLayer();
                        groupAdapter = new GroupListAdapter2(getAppContext(), items);
                        groupAdapter.setHasStableIds(true);
                        groupList.setAdapter(groupAdapter);
                    }
                } else {
                    // A null or empty result only shows the empty view; rows from an earlier load
                    // stay as they were.
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
        });


    }

    /**
     * Makes one fresh GroupItem per loaded group, selected when selectedGroups contains it by
     * Group's equals; returns an empty list when nothing is loaded. Fresh objects on each call
     * keep items and originalItems independent.
     */
    public ArrayList<GroupItem> setupSlidingLayer() {
        ArrayList<GroupItem> itemList = new ArrayList<GroupItem>();
        if (allGroups != null && allGroups.size() > 0) {
            for (Group group : allGroups) {
                GroupItem gi = new GroupItem();
                gi.group = group;
                gi.selected = false;
                if (selectedGroups != null && selectedGroups.size() > 0)
                    if (selectedGroups.contains(group)) {
                        gi.selected = true;
                    }
                itemList.add(gi);
            }

        }
        return itemList;
    }

    /**
     * Row model pairing a group with its selected flag.
     */
    public class GroupItem {
        Group group;
        boolean selected;
        public Group getGroup() {
            return group;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    @Override
    public void onResult(int code) {
        // Only these three codes hide the progress dialog and close; any other code leaves both
        // showing.
        if (code == 200 || code == 300 || code == 400) {
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    AppUtils.hideProgressDialog();
                    dismiss();
                }
            });

        }
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        // The adapter's item is the GroupItem held in items, so flipping it changes what
        // saveChanges sends.
        GroupItem item = (GroupItem) groupAdapter.getItem(position);

        item.setSelected(!item.selected);
        groupAdapter.notifyDataSetChanged();
    }

    public void setDismissListener(DialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }


    /**
     * Opens AddGroupFragment in new-group mode through the activity's dialog queue, and nothing
     * opens when getBaseActivity returns null. Once a name comes back it is stored and the groups
     * reloaded, so the new group shows up already selected.
     */
    public void onParticipantsCleared(){

        AddGroupFragment addGroupFragment = new AddGroupFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("isNewgroupCreate", true);
        addGroupFragment.setArguments(arg);
        addGroupFragment.setListener(new GroupNameListener() {
            @Override
            public void onGroupNamed(String groupName) {
                pendingGroupName = groupName;
                shouldUpdateLandingPage();
            }
        });
        BaseActivity act = getBaseActivity();
        if(act != null){
            act.getDialogQueue().showDialog(addGroupFragment, AddGroupFragment.TAG);
        }

    }

    /**
     * Selects the first row whose group name equals pendingGroupName exactly, then clears it.
     * Example: pending "Team" with rows [Home, Team] selects Team and sets pending to "". With no
     * match the name stays pending for the next load.
     */
    public void toggleSlidingLayer(){
       if(!TextUtils.isEmpty(pendingGroupName)){

           for(GroupItem item : items){
               if(item.getGroup().getName().equals(pendingGroupName)){
                   item.setSelected(true);
                   pendingGroupName = "";
                   break;
               }
           }
       }
    }
    /**
     * Callback AddGroupFragment uses to hand back the new group's name.
     */
    public interface GroupNameListener{

        void onGroupNamed(String groupName);
    }

    /**
     * Orders group members by contact first name with String.compareTo, which is case-sensitive,
     * so "Zoe" sorts before "adam"; members without a first name go after those with one.
     */
    public class NameComparator implements Comparator{

        @Override
        public int compare(Object obj1, Object obj2) {

            GroupMember m1 = (GroupMember)obj1;

            GroupMember m2 = (GroupMember)obj2;

            return compareNames(m1, m2);

        }

        public int compareNames(GroupMember m1, GroupMember m2) {

            if(m1.getContact().getFirstname() != null && m2.getContact().getFirstname() != null) {

                return m1.getContact().getFirstname().compareTo(m2.getContact().getFirstname());

            } else if(m1.getContact().getFirstname() != null) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
