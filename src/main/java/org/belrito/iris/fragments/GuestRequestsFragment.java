/*
 * Lists the guest requests that MucManager holds and lets the user accept or decline each one. The
 * fragment keeps one MUCInfo list that it shares with the adapter. refreshList refills that list
 * from MucManager when the view is created, on pull-to-refresh, after an expired-request alert,
 * and when the observer reports a join update. The observer is registered with MucManager and the
 * app database between onStart and onStop. Accept and reject choose a room call or a request call
 * by the entry's type, show a progress dialog and report the outcome in a short toast.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GuestParticipantsAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.AppUtils;

public class GuestRequestsFragment extends BaseFragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener  {
	public static final String TAG = "ac";
	private View                 rootView;
	private View				 emptyView;
	private SuperRecyclerView recyclerView;
	private GuestParticipantsAdapter adapter;
	private List<MUCInfo> mucInfos;
	private ContentObserver contentObserver;
	/**
	 * A Handler built this way is bound to the looper of the thread that creates the fragment. It
	 * is passed to the observer so that onChange is delivered there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists before onStart registers it, and the same instance is
		// used for every start/stop cycle.
		contentObserver = new RequestsChangeObserver(handler);
		// The fragment takes part in the options menu only on tablets.
		setHasOptionsMenu(getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_superrecyclerview, null,
				false);
		return rootView;
	}

	public void initViews(View view) {
		getToolbar2();
		setToolbarTexts(getString(R.string.guest_requests), null, null, null, null);
		emptyView = view.findViewById(R.id.nothingView);
		recyclerView = (SuperRecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setRefreshListener(this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		// On the first call from onViewCreated, adapter is still null; loadRequests sets the real
		// adapter right after.
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		// initViews must run first, because loadRequests and refreshList use recyclerView and
		// emptyView. loadRequests must come before refreshList, which clears mucInfos and notifies
		// the adapter.
		loadRequests();
		bindListeners();
		refreshList();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so the list reacts to changes only while
		// the fragment is started.
		MucManager.getInstance().registerObserver(contentObserver);
		DatabaseManager databaseManager = ((IrisApp)getAppContext()).getDatabase();
		if (databaseManager != null)
			databaseManager.registerNamedObserver(GuestRequestsFragment.class.getSimpleName(), contentObserver);
	}

	@Override
	public void onStop() {
		super.onStop();
		MucManager.getInstance().unregisterObserver(contentObserver);
		DatabaseManager databaseManager = ((IrisApp)getAppContext()).getDatabase();
		if (databaseManager != null) {
			databaseManager.unregisterNamedObserver(GuestRequestsFragment.class.getSimpleName());
		}
	}

	public void loadRequests() {
		// The list returned here becomes the adapter's backing list; refreshList later changes its
		// contents in place.
		mucInfos = MucManager.getInstance().getMucInfoList();
		adapter = new GuestParticipantsAdapter(getContext(), mucInfos);
		adapter.setClickListener(this);
		recyclerView.setAdapter(adapter);
	}

	public void refreshList() {
		List<MUCInfo> participants = MucManager.getInstance().getMucInfoList();
		mucInfos.clear();
		// When MucManager has no entries, notification 1012 is cleared and the empty view is
		// shown.
		if (participants == null || participants.size() == 0) {
			SystemNotificationManager.getInstance().clearNotification(1012, true);
			emptyView.setVisibility(View.VISIBLE);
		}
		else {
			mucInfos.addAll(participants);
			emptyView.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener clickListener) {
		// Inside a dialog, the dialpad menu is inflated into the dialog's toolbar and prepared
		// right away.
		dialogFragment.inflateToolbarMenu(toolbar, R.menu.dialpad, clickListener);
		onPrepareOptionsMenu(toolbar.getMenu());
		dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	protected void showNavigation(boolean show, int resId, View.OnClickListener clickListener) {
		((HomeScreenActivity) getActivity()).setSlidingState(show, clickListener, resId);
	}

    @Override
    public void onRefresh() {
	    // Pull-to-refresh just re-reads MucManager's current list through refreshList.
	    refreshList();
    }

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.accept) {
			// Each button carries its MUCInfo in the view tag.
			final MUCInfo mucInfo = (MUCInfo)view.getTag();
			// An expired request is not sent; isExpired has already shown the timeout alert.
			if (isExpired(mucInfo))
				return;
			io.reactivex.Observable<String> observable;
			// Entries of type 2 are accepted with the iq id, room jid and nick; all other types
			// pass the whole MUCInfo.
			if(mucInfo.getMucInfoType() == 2) {
				observable = MucManager.getInstance().acceptGuestRoom(mucInfo.getIqId(), mucInfo.getRoomJid(),
						mucInfo.getParticipantNick());
			} else {
				observable = MucManager.getInstance().acceptGuestRequest(mucInfo);
			}
			AppUtils.showProgressDialog(getActivity(), "");
			// Neither callback refreshes the list itself; they hide the progress dialog and show a
			// toast.
			observable.subscribe(s -> onAcceptSuccess(mucInfo, s), throwable -> onAcceptError(throwable));
		} else if (viewId == R.id.reject) {
			final MUCInfo mucInfo = (MUCInfo)view.getTag();
			io.reactivex.Observable<String> observable;
			if(mucInfo.getMucInfoType() == 2) {
				observable = MucManager.getInstance().rejectGuestRoom(mucInfo.getIqId(), mucInfo.getRoomJid(),
						mucInfo.getParticipantNick());
			} else {
				observable = MucManager.getInstance().rejectGuestRequest(mucInfo);
			}
			AppUtils.showProgressDialog(getActivity(), "");
			observable.subscribe(s -> onRejectSuccess(mucInfo, s), throwable -> onRejectError(throwable));
		}
	}

	private void onAcceptSuccess(MUCInfo mucInfo, String response) throws Exception {
		AppUtils.hideProgressDialog();
		// The dialog is hidden before the attachment check, so it is dismissed even if the
		// fragment has been detached. The toast is shown only while attached.
		if (getActivity() == null)
			return;
		String message = getString(R.string.request_accepted, describeRequester(mucInfo));
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	private void onAcceptError(Throwable throwable) throws Exception {
		AppUtils.hideProgressDialog();
		if (getActivity() == null)
			return;
		Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
	}

	private void onRejectSuccess(MUCInfo mucInfo, String response) throws Exception {
		AppUtils.hideProgressDialog();
		if (getActivity() == null)
			return;
		String message = getString(R.string.request_declined, describeRequester(mucInfo));
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	private void onRejectError(Throwable throwable) throws Exception {
		AppUtils.hideProgressDialog();
		if (getActivity() == null)
			return;
		Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
	}

	private String describeRequester(MUCInfo mucInfo) {
		// Picks the name for the toast in this order: combined first and last name, then, for
		// entries not of type 2, the display name of the contact whose id equals the nick, or else
		// the nick itself. After that comes the inviter jid, and otherwise an empty string.
		String name = "";
		if (mucInfo != null) {
			name = AppUtils.combineNames(mucInfo.getFirstName(), mucInfo.getLastName());
			if (!TextUtils.isEmpty(name))
				return name;
			if ((mucInfo.getMucInfoType() != 2) && !TextUtils.isEmpty(mucInfo.getParticipantNick())) {
				Contact2 contact = ContactsManager.getInstance().findContactById(mucInfo.getParticipantNick());
				if (contact != null)
					return contact.getDisplayName();
				return mucInfo.getParticipantNick();
			}
			if (!TextUtils.isEmpty(mucInfo.getInviterJid()))
				return mucInfo.getInviterJid();
		}
		return "";
	}

	private boolean isExpired(MUCInfo mucInfo) {
		if (mucInfo != null) {
			long timout;
			// With a positive time stamp, the timeout is getTimeout seconds, for example 30
			// becomes 30000 ms; otherwise a 60-second default, 60000 ms, applies. The request
			// counts as expired once the current time passes getCreatedTs plus that many
			// milliseconds.
			if (mucInfo.getTimeStamp() > 0)
				timout = TimeUnit.SECONDS.toMillis(mucInfo.getTimeout());
			else
				timout = TimeUnit.SECONDS.toMillis(60L);
			if (System.currentTimeMillis() > (mucInfo.getCreatedTs() + timout)) {
				AppUtils.showAlertDialog(getActivity(), "", getString(R.string.request_timeout), getString(R.string.ok), null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Tapping OK refreshes the list, so it again reflects MucManager's
								// current entries.
								refreshList();
							}
						});
				return true;
			}
		}
		return false;
	}

	public void bindListeners() {

	}

	class RequestsChangeObserver extends ContentObserver {
		public RequestsChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			if (getActivity() == null)
				return;
			// A join-update uri, compared without regard to case, refreshes the whole list. A
			// contacts-update uri only redraws the existing rows, so names taken from contacts can
			// change.
			if (uri.toString().equalsIgnoreCase(getString(R.string.mucgcjoinupdate)))
				refreshList();
			else if (uri.toString().equals(getString(R.string.contactsupdate)) && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
