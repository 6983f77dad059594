/*
 * Shows the user's contact groups in a pull-to-refresh list and lets them create, open and delete
 * groups. Group data comes from ContactsManager.loadGroups into onListLoaded, which sorts each
 * group's members and refills the one groups list that the adapter also holds. A content observer,
 * the closing of the create dialog and each delete result all start that same reload. Deleting
 * goes through deleteGroup, and its outcome arrives in onResult. The add action is enabled only
 * while the network is connected, and on tablets its menu is refreshed through the toolbar instead
 * of the activity.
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
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupListAdapter;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.listeners.ListCallback;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.http.HttpManager;

public class GroupsFragment extends BaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		ListCallback<Group>, StateListener, ItemClickSupport.OnItemClickListener {

	public static final String TAG = "ab";

	private View rootView;
	private View               emptyView;
	private GroupsChangeObserver contentObserver;
	private SuperRecyclerView recyclerView;
	private GroupListAdapter adapter;
	private DividerItemDecoration listDivider;
	private MenuItem           menuItem;
	private Toolbar            toolbar4;
	private List<Group>		   groups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On phones the fragment adds to the activity's options menu. On tablets it does not, and
		// refreshOptionsMenu prepares the toolbar's own menu instead.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_groups, null, false);
		Analytics.getInstance().trackScreen("Groups");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: initViews creates the groups list and adapter that onListLoaded fills, so
		// it must run before registerListener starts the first load.
		initViews(view);
		prepareData();
		bindListeners();
		registerListener();
	}

	public void initViews(View view) {
		setupToolbar();
		emptyView = view.findViewById(R.id.nothingView);
		((TextView) view.findViewById(R.id.emptyText)).setTextColor(DynamicBranding.getColor(getContext(), R.color.SecondaryText));
		AppUtils.setImageTint((ImageView) view.findViewById(R.id.groups_big), R.color.SymbolicGray);

		// This same list instance is handed to the adapter, so onListLoaded changes its contents
		// in place (clear, then addAll) and never replaces the reference.
		groups = new ArrayList<Group>();
		adapter = new GroupListAdapter(getActivity(), groups, this);
		adapter.setHasStableIds(true);

		recyclerView = (SuperRecyclerView) view.findViewById(R.id.groups_list);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		// The divider is created once per fragment and reused. Removing it before adding means the
		// same decoration is never attached twice to this recycler view.
		if (listDivider == null) {
			listDivider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
		}
		recyclerView.removeItemDecoration(listDivider);
		recyclerView.addItemDecoration(listDivider);
		recyclerView.setRefreshListener(this);
		recyclerView.setAdapter(adapter);

		ItemClickSupport.from(recyclerView.getRecyclerView()).setOnItemClickListener(this);
		// Registered only once per fragment instance, even if the view is rebuilt; onDestroy
		// unregisters it.
		if (contentObserver == null) {
			contentObserver = new GroupsChangeObserver(new Handler());
			ContactsManager.getInstance().registerObserver(contentObserver);
		}
	}

	private void setupToolbar() {
		toolbar4 = getToolbar2();
		setToolbarTexts(getString(R.string.groups), null, null, null, null);
	}

	public void bindListeners() {
	}

	public void registerListener() {
		// The loaded groups come back through onListLoaded.
		ContactsManager.getInstance().loadGroups(this);
	}

	@Override
	public void setBackVisible(boolean backVisible) {
		// The flag itself is not used; any call just refreshes the menu state, such as the add
		// item's enabled look.
		refreshOptionsMenu();

	}

	private void refreshOptionsMenu() {
		if (getActivity() != null) {
			// On tablets the toolbar menu is prepared again directly, because the activity menu is
			// not used there. Otherwise the activity rebuilds its menu, which calls
			// onPrepareOptionsMenu again.
			if (getResources().getBoolean(R.bool.isTablet) && toolbar4 != null) onPrepareOptionsMenu(toolbar4.getMenu());
			else getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public int[] getVisibleMenuIds() {
		// With group management off, the array is empty, so no toolbar action is shown.
		if (AppUtils.isGroupManagementEnabled())
			return new int[]{R.id.action_add};
		return new int[]{
		};
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener clickListener) {
		// Inside a dialog, main_menu is inflated into the dialog's toolbar and prepared at once,
		// so the add item's enabled state matches connectivity from the start.
		dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, clickListener);
		onPrepareOptionsMenu(toolbar.getMenu());
		dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Precondition: every menu passed here contains action_add, since the item is used
		// directly.
		MenuItem item = menu.findItem(R.id.action_add);
		MenuItemCompat.setContentDescription(item, getString(R.string.add_group));

		// Offline, the item is disabled and its icon alpha drops from 255 (fully opaque) to 130,
		// about half, so it looks greyed out.
		if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
			item.setEnabled(true);
			item.getIcon().setAlpha(255);
		} else {
			item.setEnabled(false);
			item.getIcon().setAlpha(130);
		}
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		// Toolbar clicks from the dialog go through the same switch as the activity menu.
		return onOptionsItemSelected(item);
	}

	@Override
	protected void showNavigation(boolean show, int resId, View.OnClickListener clickListener) {
		((HomeScreenActivity) getActivity()).setSlidingState(show, clickListener, resId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				showCreateGroupDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void showCreateGroupDialog() {
		AddGroupFragment addGroupFragment = new AddGroupFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNewgroupCreate", true);
		addGroupFragment.setArguments(bundle);
		// Closing the dialog reloads the list through onDismiss, so a newly created group appears.
		addGroupFragment.setOnDismissListener2(this);
		BaseActivity baseActivity = getBaseActivity();
		// Without an attached BaseActivity the dialog is not shown; otherwise it is shown through
		// the activity's dialog queue.
		if (baseActivity != null)
			baseActivity.getDialogQueue().showDialog(addGroupFragment, getFragmentManager(), AddGroupFragment.TAG);
	}

	@Override
	public void onListLoaded(final List<Group> loadedGroups) {
		Logger2.logDebug(TAG, "GroupsFragment onQueryCompleted : " + loadedGroups);
		// The list and view changes are handed to postToActivity instead of being made in the
		// callback itself.
		postToActivity(new Runnable() {
			@Override
			public void run() {
				// A null result and an empty result are handled alike: the list is emptied and the
				// empty view is shown.
				if (loadedGroups != null && loadedGroups.size() > 0) {
					emptyView.setVisibility(View.GONE);
					if (adapter != null) {
						groups.clear();
                        for (Group loadedGroup : loadedGroups) {
                            // Each group's member list is sorted in place with
                            // GroupMemberComparator before display. Groups with null members are
                            // left as they are, and the groups themselves keep the order in which
                            // they were received.
                            if (loadedGroup.getMembers() != null)
	                            Collections.sort(loadedGroup.getMembers(), new GroupMemberComparator());
                        }
						groups.addAll(loadedGroups);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (groups != null)
						groups.clear();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void prepareData() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the one-time registration in initViews.
		ContactsManager.getInstance().unregisterObserver(contentObserver);
		((HomeScreenActivity) getActivity()).setSlidingState(false, null, -1);
		((HomeScreenActivity) getActivity()).setAccessibilityImportant();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Each delete button carries its Group in the view tag.
		if (viewId == R.id.swipeDelete) {
			//show confirmation dialog
			Group group = (Group) view.getTag();
			if (group != null)
				if (group.getMembers() != null && group.getMembers().size() > 0) {
					String content = String.format(getString(R.string.delete_group_body), group.getName(), String.valueOf(group.getMembers().size()));
					showDeleteConfirmation(getString(R.string.delete_group), content, group.getGroupId());
				} else
					deleteGroup(group.getGroupId());
		}
	}

	/**
	 * callback on new group dialog dismissed
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reloads after every dismissal, whether or not a group was created.
		ContactsManager.getInstance().loadGroups(GroupsFragment.this);
	}

	@Override
	public void onRefresh() {
		Logger2.logDebug(TAG, "SyncIssue::getContactStorage in the GroupsFragment");
		// Starts a contact-storage sync from the last stored sync time; this method does not
		// reload the list itself.
		HttpManager.getInstance().syncContactStorage (PreferenceUtil.getLastContactSyncTime());
	}

	@Override
	public void onItemClick(RecyclerView parent, int position, View v) {
		Group group = (Group) adapter.getItem(position);
		// Groups with a null or empty id are skipped, so tapping them does nothing.
		if (group != null && !TextUtils.isEmpty(group.getGroupId()))
		{
			Logger2.logDebug(TAG, "Group Id::" + group.getGroupId());
			((HomeScreenActivity)getActivity()).showGroupMember(getFragmentManager(), group);
		}
	}

	/**
	 * Registered with ContactsManager in initViews. A change reported with a uri reloads the
	 * groups list.
	 */
	class GroupsChangeObserver extends ContentObserver {
		public GroupsChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Logger2.logDebug(TAG, "GroupsFragment onChange called : " + uri);
			super.onChange(selfChange, uri);
			// No reload is started while the fragment has no activity.
			if (getActivity() == null)
				return;
			ContactsManager.getInstance().loadGroups(GroupsFragment.this);
		}
	}

	@Override
	public void onDestroyView() {
		if (menuItem != null)
			menuItem.setVisible(false);
		super.onDestroyView();
	}

	private void showDeleteConfirmation(String title, String body, final String groupId) {
		AppUtils.showAlertDialog(getActivity(), title, body, getString(R.string.delete),
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button deletes; any other button just closes the
						// alert.
						if (which == DialogInterface.BUTTON_POSITIVE)
							deleteGroup(groupId);
					}
				});
	}

	private void deleteGroup(String groupId) {
		// The progress dialog stays up until onResult handles the delete result.
		AppUtils.showProgressDialog(getActivity(), "");
		ContactsManager.getInstance().deleteGroup(groupId, (StateListener) this);
	}

	@Override
	public void onResult(int status) {
		// For status 200, 300 or 400, the work is posted through postToActivity: the progress
		// dialog is hidden and the groups are reloaded, so the deleted group disappears.
		if (status == 200 || status == 300 || status == 400)
			postToActivity(new Runnable() {
				@Override
				public void run() {
					AppUtils.hideProgressDialog();
					ContactsManager.getInstance().loadGroups(GroupsFragment
							.this);
				}
			});
	}
}
