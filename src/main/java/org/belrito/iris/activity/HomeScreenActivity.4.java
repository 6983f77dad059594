package org.belrito.iris.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.voicemanagercloud.app.android.R;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactChangeNotifier;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.controller.AppController;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.presence.PresenceController;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LogHelper;
import org.belrito.iris.util.PreferenceUtil;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
							   View.OnClickListener,
							   View.OnLongClickListener,
							   SearchView.OnQueryTextListener,
							   CallActionListener,
							   com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
							   com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
							   MenuAdapter.MenuActionListener,
							   LineListener
{
	private View contentView;

	private RelativeLayout connectivityBanner;

	private TextView titleView;

	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

	private Intent startIntent;

	private Intent pendingIntent;

	private Intent missedCallIntent;

	MenuItem menuItem;

	private Toolbar toolbar;

	private Toolbar mainToolbar;

	private DrawerLayout drawerLayout;

	private ArrayList<LinkRecord> linkRecords;

	private boolean keepSession;

	// Set when the activity goes to the background, cleared again on resume
	private boolean active;

	private ContactsObserver contactsObserver;

	private ViewGroup rootLayout;

	private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();

	private boolean expanded = false;

	private String currentTitle = null;

	private Handler handler2 = new Handler();

	private boolean launchedFromVoiceCall = false;

	private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

	private PresenceManager.PresenceNotification presenceNotification;

	private Intent deepLinkIntent;

	private BroadcastReceiver callStateReceiver;

	private BroadcastReceiver presenceReceiver;

	private BroadcastReceiver messageReceiver;

	private BroadcastReceiver systemReceiver;

	private BroadcastReceiver configReceiver;

	private Runnable pendingTask;

	private static void initLogger()
	{
		String appName = XsiSessionManager.getInstance().getAppName();

		LogHelper.init(appName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.main_menu, menu);

		setupSearchMenu(menu);

		return true;
	}

	public void setupSearchMenu(Menu menu)
	{
		// Associate searchable configuration with the SearchView.

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = null;

		AppUtils.tintDrawable(item.getIcon(), R.color.PrimaryText);
		AppUtils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.PrimaryText);
		MenuItemCompat.setContentDescription(item, getString(R.string.ctd_searchButton));
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				Logger2.logVerbose("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");

				SearchView searchView = (SearchView) item.getActionView();
				searchView.setOnQueryTextListener(HomeScreenActivity.this);

				// Get the appropriate fragment manager

				FragmentManager fragmentManager = getDialogChildFragmentManager();

				if(fragmentManager == null)
				{
					fragmentManager = getSplitViewFragmentManager();
				}

				if(fragmentManager == null)
				{
					fragmentManager = getSupportFragmentManager();
				}

				Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);

				if (fragment instanceof ChatHeaderFragment)
				{
					((ChatHeaderFragment) fragment).setFabOption(false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				Logger2.logVerbose("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
				FragmentManager fm = getDialogChildFragmentManager();

				if(fm == null)
				{
					fm = getSplitViewFragmentManager();
				}

				if(fm == null)
				{
					fm = getSupportFragmentManager();
				}

				Fragment fragment = fm.findFragmentById(R.id.content_frame);

				if (fragment instanceof DirectoryFragment)
				{
					popBackStack2(getResources().getBoolean(R.bool.isTablet));
				}
				else if(fragment instanceof ChatHeaderFragment)
				{
					((ChatHeaderFragment) fragment).setFabOption(true);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							collapseToolbar();
						}
					});
				}

				fragment = fm.findFragmentById(R.id.menu_frame);

				if(fragment instanceof ChatHeaderFragment)
				{
					((ChatHeaderFragment) fragment).setFabOption(true);
					setSlidingState(false, null, -1);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							collapseMainToolbar();
						}
					});
				}

				return true;
			}

			private void collapseToolbar() {

				toolbar.collapseActionView();
			}

			private void collapseMainToolbar() {

				mainToolbar.collapseActionView();
				mainToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
			}
		});

		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// User is searching

				FragmentManager fm = getDialogChildFragmentManager();

				if(fm == null)
				{
					fm = getSupportFragmentManager();
				}

				Fragment fragment = fm.findFragmentById(R.id.content_frame);

				if(fragment != null && fragment instanceof DirectoryFragment)
				{
					DirectoryFragment dirFragment = (DirectoryFragment) fragment;
					dirFragment.updateEmptyViews(hasFocus);
				}
			}
		});

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default

		menuItem = menu.findItem(R.id.action_search);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//Find the tool bar item.

		menuItem = menu.findItem(R.id.action_search);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(expanded)
		{
			return false;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

		if (splitView != null && splitView.isAdded())
		{
			if (!AppUtils.isTabletLandscape())
			{
				splitView.setupSlidingLayer();
			}
			splitView.dismiss();
		}
		else if(drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			Logger2.logVerbose("HomeScreenActivity", "Closing the Navigation Drawer");
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else if(menuItem != null && menuItem.isActionViewExpanded())
		{
			Logger2.logVerbose("HomeScreenActivity", "Closing the Expanded SearchView");
			menuItem.collapseActionView();
		}
		else
		{
			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

			if(isContentFrameEmpty())
			{
				if(menuFragment instanceof ChatHeaderFragment || menuFragment instanceof PrimaryWebFragment
						|| menuFragment instanceof CallHistoryFragment || menuFragment instanceof FavoritesFragment)
				{
					if(menuFragment instanceof PrimaryWebFragment)
					{
						PrimaryWebFragment fragment = (PrimaryWebFragment) menuFragment;
						if(fragment.handleBackPress())
						{
							Logger2.logDebug("HomeScreenActivity", "handel landing web page back navigation");
							return;
						}
					}
					Logger2.logVerbose("HomeScreenActivity", " Move the task containing this activity to the back of the activity stack");
					moveTaskToBack(true);
					return;
				}
			}
			else
			{
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

				if(fragment != null )
				{
					if(fragment instanceof ContainerFragment)
					{
						if(menuFragment instanceof ChatHeaderFragment)
						{
							((ChatHeaderFragment) menuFragment).enableSelection(true);
						}
					}
					else if(fragment instanceof ContactProfileFragment2 || fragment instanceof ContactProfileFragment)
					{
						if(menuFragment instanceof CallHistoryFragment)
						{
							CallHistoryFragment historyFragment = (CallHistoryFragment) menuFragment;
							historyFragment.clearSelectedEntry();
							historyFragment.clearPosition(true);
						}
					}
					else if(fragment instanceof NewCallFragment)
					{
						((NewCallFragment) fragment).popNewCall();
						return;
					}
					else if(fragment instanceof ConferenceParticipantsFragment)
					{
						((ConferenceParticipantsFragment) fragment).closeFragment();
						return;
					}

				}
			}

			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(AppUtils.isPresenceEnabled())
		{
			PresenceController.getInstance().addNotificationListener(presenceNotification);
			refreshPresence();
		}

		if("action_voice_call".equalsIgnoreCase(getIntent().getAction()))
		{
			launchedFromVoiceCall = true;
			Logger2.logDebug("AutomaticUpdateCheck", "From - onResume()");
		}

		if(active)
		{
			active = false;

			if(!"action_voice_call".equalsIgnoreCase(getIntent().getAction()))
			{
				checkForUpdates();
				Logger2.logDebug("AutomaticUpdateCheck", "From - onResume()");
			}

			if(isContentFrameEmpty())
			{
				showToolbarAction(true, null, -1);
			}

			AppController.getInstance().refresh();

			if(AppController.isInitialized())
			{
				AppController.getInstance().getNotificationHandler(this).start();
				AppController.getInstance().syncState();
			}

			HubManager.getInstance().refresh();

			Fragment newCallFragment = getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);

			if(newCallFragment != null && newCallFragment.isVisible() && !AppController.getInstance().hasActiveCall())
			{
				popBackStack2(false);
			}

			if(getSessionState().isDirty())
			{
				refreshCallSettings();
			}

			if(AppUtils.hasPendingUpdate())
			{
				applyPendingUpdate();
			}

			if(missedCallIntent != null)
			{
				Logger2.logDebug("HomeScreenActivity", "Process mMissedCallIntent");
				AppController.getInstance().getNotificationHandler(this).process(missedCallIntent);
				missedCallIntent = null;
			}

			refreshViews();
		}
		else
		{
			handler2.post(() -> resumeAfterLaunch());
		}

		if(connectivityBanner != null)
		{
			if(ConnectivityHelper.getInstance().isConnected(this))
			{
				connectivityBanner.setVisibility(View.GONE);
			}
			else
			{
				connectivityBanner.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resumeAfterLaunch()
	{
		if(isFinishing())
		{
			return;
		}

		if(AppController.isInitialized())
		{
			if(AppController.getInstance().isCallSettingsEnabled())
			{
				CallSettings.getInstance().getOutgoingCallOption();
			}
			AppController.getInstance().getNotificationHandler(this).start();
			AppController.getInstance().syncState();
		}

		AppController.getInstance().attach(this);

		postUiLoaded();
	}

	private void postUiLoaded()
	{
		// Wait until the content view has been laid out
		contentView.post(() -> onUiLoaded());
	}

	private void onUiLoaded()
	{
		Logger2.logDebug("HomeScreenActivity", "After UI get loaded");

		if(AppUtils.hasPendingUpdate())
		{
			applyPendingUpdate();
		}

		setUiLoaded(true);

		registerListeners(this);
	}

	@Override
	protected void onPause()
	{
		if(AppUtils.isPresenceEnabled())
		{
			PresenceController.getInstance().removeNotificationListener(presenceNotification);
		}

		if(AppController.isInitialized())
		{
			AppController.getInstance().getNotificationHandler(this).pause();
		}

		super.onPause();

		MucManager.getInstance().pause();

		active = true;
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		handler2.post(() -> afterPostResume());
	}

	private void afterPostResume()
	{
		if(isFinishing())
		{
			return;
		}

		if(AppController.isInitialized())
		{
			AppController.getInstance().getNotificationHandler(this).resume();
		}

		Call911Manager.checkEmergencyCalling(this);

		checkPendingNotifications();

		Intent intent = pendingIntent;

		if(intent != null && !active)
		{
			handleIntent((Intent) intent.clone());
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			unregisterReceiverSafely(connectivityReceiver);
		}
		catch(Exception e)
		{
			Logger2.logError("HomeScreenActivity", e.getMessage(), e);
		}

		AppUtils.onAppBackground();
		PreferenceUtil.init();
		PreferenceUtil.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
	}

	@Override
	protected void onDestroy()
	{
		Logger2.logDebug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");

		if(AppController.isInitialized())
		{
			AppController.getInstance().release(keepSession);
		}

		super.onDestroy();

		removeCallback(pendingTask);

		Logger2.logDebug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");

		try
		{
			if(contactsObserver != null)
			{
				if(PermissionChecker.hasContactsPermission())
				{
					getContentResolver().unregisterContentObserver(contactsObserver);
				}
				ContactChangeNotifier.getInstance().unregisterObserver(contactsObserver);
			}
		}
		catch(Exception e)
		{
			Logger2.logError("HomeScreenActivity", "Error while unregister observer", e);
		}

		unregisterLocalReceiver(presenceReceiver);
		unregisterLocalReceiver(callStateReceiver);
		unregisterLocalReceiver(configReceiver);
		unregisterLocalReceiver(messageReceiver);
		unregisterReceiverSafely(systemReceiver);
		unregisterReceiverSafely(connectivityReceiver);

		if(clipChangedListener != null)
		{
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipChangedListener);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		AccountSettings ucConfiguration = CallController.getInstance().getUCConfiguration();
		if (ucConfiguration.isShowCallerId() && v.getId() == R.id.shortcut_more_layout )
		{
			menuInflater.inflate(R.menu.send_meeting_invite_menu, menu);
			String callerId = ucConfiguration.getCallerId();
			if (!TextUtils.isEmpty(callerId))
			{
				MenuItem itemView = menu.findItem(R.id.copyGuestJoinLink);
				itemView.setVisible(true);
			}
			else
			{
				MenuItem itemView = menu.findItem(R.id.copyGuestJoinLink);
				itemView.setVisible(false);
			}
		}
		if (v.getId() == R.id.callRoomId || v instanceof WebView ||
			v.getId() == R.id.slider)
		{
			menuInflater.inflate(R.menu.dialing_service_menu, menu);
		}

		String callingNumber = null;
		if(v.getId() == R.id.slider)
		{
			callingNumber = (String) v.getTag(R.id.data);
		}

		int count = menu.size();
		for(int i = 0; i < count; i++)
		{
			MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(this);

			if(!TextUtils.isEmpty(callingNumber))
			{
				Intent intent = new Intent();
				intent.putExtra("callingNumber", callingNumber);
				item.setIntent(intent);
			}
		}
	}

	public void updateMessagesFragment(boolean fabBtn)
	{
		FragmentManager fm = getSplitViewFragmentManager();

		if(fm == null)
		{
			fm = getSupportFragmentManager();
		}

		Fragment msgs = fm.findFragmentById(R.id.menu_frame);

		if(msgs instanceof ChatHeaderFragment)
		{
			((ChatHeaderFragment) msgs).setFabOption(fabBtn);
		}
	}

	public void showHome()
	{
		showMessages(null, null);
	}

	public void showMessages(Bundle b, FragmentManager fragmentManager)
	{
		if(b == null)
		{
			b = new Bundle();
		}

		if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING)
		{
			popBackStackTo(ChatHeaderFragment.TAG);
		}

		boolean landingPageEnabled = getLandingPageType() != DeploymentModel.TargetType.MESSAGING;

		// Check if the current device is tablet or not

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if(landingPageEnabled && isTablet)
		{
			// Show as a sliding panel on this same activity

			// Check if we have a fragment id or not

			int fragmentId = b.getInt("fragmentId", -1);

			if(fragmentId == -1)
			{
				b.putInt("fragmentId", 2008);
				showSplitView(b);
				return;
			}
		}

		if(fragmentManager == null)
		{
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();

		int containerId;

		if(!landingPageEnabled || b.getInt("fragmentId", -1) != -1)
		{
			clearSession();

			// Don't animate the transition

			ft.setTransition(FragmentTransaction.TRANSIT_NONE);

			containerId = R.id.menu_frame;
		}
		else
		{
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

			containerId = R.id.content_frame;
		}

		currentTitle = "Conversation Summary";

		// Create a new messages fragment

		Fragment messagesFragment = fragmentManager.findFragmentByTag(ChatHeaderFragment.TAG);

		if (messagesFragment == null)
		{
			Logger2.logDebug("HomeScreenActivity", "MessagesFragment not found");

			messagesFragment = new ChatHeaderFragment();

			messagesFragment.setArguments(b);

			ft.addToBackStack(ChatHeaderFragment.TAG);
		}
		else
		{
			Logger2.logDebug("HomeScreenActivity", "MessagesFragment found");

			if(messagesFragment.getArguments() != null)
			{
				messagesFragment.getArguments().clear();
				messagesFragment.getArguments().putAll(b);
			}
		}

		ft.replace(containerId, messagesFragment, ChatHeaderFragment.TAG);

		Analytics.getInstance().trackScreen(currentTitle);

		ft.commitAllowingStateLoss();

		invalidateOptionsMenu();
	}

	private void showPrimaryWeb(boolean reloadPage)
	{
		popBackStackTo(PrimaryWebFragment.TAG);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if(isTablet)
		{
			findViewById(R.id.content_frame).setVisibility(View.GONE);
			findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		boolean fromBackground = !active;

		if(fromBackground)
		{
			while(fm.getBackStackEntryCount() > 0)
			{
				fm.popBackStackImmediate();
			}
		}

		Fragment primaryFragment = fm.findFragmentByTag(PrimaryWebFragment.TAG);

		if (primaryFragment == null)
		{
			Logger2.logDebug("HomeScreenActivity", "PrimaryWebFragment not found");
			primaryFragment = new PrimaryWebFragment();
			LinkBean.Link landingPage = null;
			if (getConfigDetails() != null  && getConfigDetails().getDeploymentModel() != null)
			{
				landingPage = getConfigDetails().getDeploymentModel().getLandingPageLink();
			}
			else
			{
				Logger2.logDebug("HomeScreenActivity","Config not loadded sending blank");
				landingPage = new LinkBean.Link();
				landingPage.setUrl(PreferenceUtil.getUserString("landing_page_url", "about:blank"));
			}
			PrimaryWebFragment webFragment = (PrimaryWebFragment) primaryFragment;
			webFragment.setLandingLink(landingPage);
			webFragment.setLoading(reloadPage);
			ft.addToBackStack(PrimaryWebFragment.TAG);
		}
		else
		{
			Logger2.logDebug("HomeScreenActivity", "PrimaryWebFragment found");
		}

		ft.replace(R.id.menu_frame, primaryFragment, PrimaryWebFragment.TAG);

		ft.commitAllowingStateLoss();

		// Update the options menu

		invalidateOptionsMenu();
	}

	private void popBackStackTo(String targetTag)
	{
		// Pop-back-stack now

		boolean fromBackground = !active;

		if(fromBackground)
		{
			Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

			if(menuFragment != null && !TextUtils.isEmpty(menuFragment.getTag()) && menuFragment.getTag().equalsIgnoreCase(targetTag))
			{
				while(getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					getSupportFragmentManager().popBackStackImmediate();
				}
			}
		}
	}
}
