package org.belrito.iris.activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.log.Logger2;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.PaFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.call.CallManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.MyRoomManager;
import org.belrito.iris.call.PresenceSettingsManager;
import org.belrito.iris.call.SignOutManager;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.voicemail.VoicemailFragment;

public class HomeScreenActivity extends org.belrito.iris.activity.BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallActionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {

    private static final String LOG_TAG = "HomeScreenActivity";

    private BroadcastReceiver callReceiver;

    private BroadcastReceiver callReceiver2;

    private BroadcastReceiver signOutReceiver;

    private boolean fastLoginPending;

    MenuItem menuItem;

    private RelativeLayout contentLayout;

    private Toolbar toolbar;

    private ArrayList<LinkRecord> menuItems;

    private DrawerLayout drawerLayout;

    private String currentTitle = null;

    private boolean active;

    private Handler handler2 = new Handler();

    private BroadcastReceiver networkReceiver;

    private PresenceManager.PresenceNotification presenceNotification;

    private Status connectionStatus;

    private BroadcastReceiver callReceiver3;

    private MenuAdapter menuAdapter;

    private Runnable delayedTask;

    public void showSplitView(Bundle bundle)
    {
        SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (splitView != null && splitView.getDialog() != null && splitView.getDialog().isShowing())
        {
            splitView.update(bundle);
        }
        else
        {
            Logger2.logInfo(LOG_TAG, "Launching SplitViewFragment");
            SplitViewFragment newSplitView = new SplitViewFragment();
            newSplitView.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(newSplitView, "SplitViewFragment");
            transaction.commitAllowingStateLoss();
        }
    }

    public void showCallsFragment(Bundle bundle, FragmentManager manager)
    {
        highlightMenuItem(CallsFragment.TAG);
        prepareToolbar();
        if (bundle == null)
        {
            bundle = new Bundle();
        }
        // On tablets the calls list is opened through the tablet layout instead
        if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS
                && getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1)
        {
            bundle.putInt("fragmentId", 2004);
            openTabletFragment(bundle);
            return;
        }
        if (manager == null)
        {
            manager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        currentTitle = "Conversation Summary";
        AnalyticsManager.getInstance().trackScreen(currentTitle);
        int containerId;
        if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS)
        {
            prepareToolbar();
            transaction.setTransition(0);
            containerId = R.id.menu_frame;
        }
        else
        {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }
        Fragment fragment = manager.findFragmentByTag(CallsFragment.TAG);
        if (fragment == null)
        {
            Logger2.logDebug(LOG_TAG, "CallsFragment not found");
            fragment = new CallsFragment();
            fragment.setArguments(bundle);
        }
        else
        {
            Logger2.logDebug(LOG_TAG, "CallsFragment found");
        }
        transaction.addToBackStack(CallsFragment.TAG);
        transaction.replace(containerId, fragment, CallsFragment.TAG);
        transaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    public void onMenuAction(int position, int actionId, FragmentManager manager, View view)
    {
        Logger2.logInfo(LOG_TAG, "Launching Support Links fragment");
        FragmentTransaction transaction;
        if (manager == null)
        {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            // Return to the root screens unless the directory is showing
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment))
            {
                int rootEntries = AppUtils.isTabletLayout() ? 2 : 1;
                while (getSupportFragmentManager().getBackStackEntryCount() > rootEntries)
                {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
        else
        {
            transaction = manager.beginTransaction();
        }
        String backStackName = null;
        switch (actionId)
        {
            case 1001:
                Logger2.logInfo(LOG_TAG, "Launching Messages fragment");
                showMessages();
                return;
            case 1002:
                Logger2.logInfo(LOG_TAG, "Launching Call My Room fragment");
                if (CallManager.getInstance().isMobilityCallAllowed())
                {
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                }
                else
                {
                    DirectoryEntry entry = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callEntry(this, entry, 1);
                }
                break;
            case 1005:
                Logger2.logInfo(LOG_TAG, "Launching Favories fragment");
                transaction.replace(R.id.content_frame, new FavoritesFragment(), FavoritesFragment.TAG);
                backStackName = FavoritesFragment.TAG;
                refreshToolbar();
                break;
            case 1006:
                Logger2.logInfo(LOG_TAG, "Launching Groups fragment");
                transaction.replace(R.id.content_frame, new GroupsFragment(), GroupsFragment.TAG);
                backStackName = GroupsFragment.TAG;
                refreshToolbar();
                break;
            case 1007:
                Logger2.logInfo(LOG_TAG, "Launching Directory fragment");
                transaction.replace(R.id.content_frame, new DirectoryFragment(), DirectoryFragment.TAG);
                backStackName = DirectoryFragment.TAG;
                refreshToolbar();
                break;
            case 1009:
                Logger2.logInfo(LOG_TAG, "Launching DialPad fragment");
                transaction.replace(R.id.content_frame, new DialPadFragment(), DialPadFragment.TAG);
                backStackName = DialPadFragment.TAG;
                refreshToolbar();
                break;
            case 1010:
                Logger2.logInfo(LOG_TAG, "Launching Call History fragment");
                showCallsFragment(null, null);
                refreshToolbar();
                return;
            case 1013:
                Logger2.logInfo(LOG_TAG, "Launching Call Forward fragment");
                CallForwardFragment callForward = new CallForwardFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("call_fwd_id", 201);
                callForward.setArguments(bundle);
                transaction.replace(R.id.content_frame, callForward, CallForwardFragment.TAG);
                backStackName = CallForwardFragment.TAG;
                break;
            case 1014:
                Logger2.logInfo(LOG_TAG, "Launching Personal Assistant fragment");
                transaction.replace(R.id.content_frame, new PaFragment(), PaFragment.TAG);
                backStackName = PaFragment.TAG;
                break;
            case 1015:
                Logger2.logInfo(LOG_TAG, "Launching Preferences fragment");
                transaction.replace(R.id.content_frame, new SettingsFragment(), SettingsFragment.TAG);
                backStackName = SettingsFragment.TAG;
                refreshToolbar();
                break;
            case 1017:
                Logger2.logInfo(LOG_TAG, "Launching Update Password fragment");
                showUpdatePassword();
                break;
            case 1018:
                Logger2.logInfo(LOG_TAG, "Launching Support Links fragment");
                ConfigDetailsBean bean = getConfigDetails();
                if (bean != null)
                {
                    LinkBean linkBean = bean.getLinkBean();
                    // Direct links open the selected link instead of the links list
                    if (linkBean != null && linkBean.getType().equals("direct"))
                    {
                        LinkBean.Link link = menuItems.get(position).getLink();
                        if (link != null && link.getUrl() != null)
                        {
                            if (link.getTarget() != null && (link.getTarget().equalsIgnoreCase("main")
                                    || link.getTarget().equalsIgnoreCase("csw")))
                            {
                                openLinkInMainView(link);
                            }
                            else
                            {
                                openLink(link, true, true);
                            }
                        }
                        return;
                    }
                    transaction.replace(R.id.content_frame, new SupportLinksFragment(), SupportLinksFragment.TAG);
                    backStackName = SupportLinksFragment.TAG;
                }
                break;
            case 1019:
                Logger2.logInfo(LOG_TAG, "Launching About fragment");
                AboutFragment about = new AboutFragment();
                getDialogLauncher().show(about, AboutFragment.TAG);
                backStackName = AboutFragment.TAG;
                break;
            case 1020:
                Logger2.logInfo(LOG_TAG, "Launching Help WebPage");
                AppUtils.openHelpPage();
                break;
            case 1021:
                Logger2.logInfo(LOG_TAG, "Clicked on Signout option");
                SignOutManager.getInstance().confirmSignOut(this);
                break;
            case 1025:
                Logger2.logInfo(LOG_TAG, "Clicked on voice mail option");
                if (CallingModuleManager.getInstance().isVisualVoicemailEnabled())
                {
                    transaction.replace(R.id.content_frame, new VoicemailFragment(), VoicemailFragment.TAG);
                    backStackName = VoicemailFragment.TAG;
                }
                else if (CallingModuleManager.isVoicemailDialAvailable())
                {
                    String voicemailNumber = CallingModuleManager.getInstance().getVoicemailNumber();
                    CallManager.getInstance().callNumber(this, voicemailNumber, 1);
                }
                refreshToolbar();
                break;
            case 1029:
                Logger2.logInfo(LOG_TAG, "Clicked on call pull option");
                startPullCall(false);
                break;
            case 1031:
                showFeatureFragment();
                break;
            case 1032:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                showUserProfile();
                break;
            case 1033:
                showFeatureOptions();
                break;
            case 1034:
                Logger2.logInfo(LOG_TAG, "Launching Call Settings fragment");
                transaction.replace(R.id.content_frame, new CallSettingsFragment(), CallSettingsFragment.TAG);
                backStackName = DirectoryFragment.TAG;
                break;
            default:
                break;
        }
        if (backStackName != null)
        {
            transaction.addToBackStack(backStackName);
        }
        if (menuItem != null && menuItem.isActionViewExpanded())
        {
            menuItem.collapseActionView();
        }
        transaction.commitAllowingStateLoss();
    }

    public void showUpdatePassword()
    {
        UpdatePasswordFragment updatePassword = new UpdatePasswordFragment();
        getDialogLauncher().show(updatePassword, UpdatePasswordFragment.TAG);
    }

    public void cleanUpData()
    {
        Logger2.logDebug(LOG_TAG, "HomeScreenActivity cleanUpData Started");
        try
        {
            if (menuAdapter != null && menuItems != null)
            {
                menuItems.clear();
                refreshPresence();
            }
            ChatHeaderFragment chatHeader = (ChatHeaderFragment) getSupportFragmentManager().
                    findFragmentByTag(ChatHeaderFragment.TAG);
            if (chatHeader != null)
            {
                chatHeader.onStop();
            }
            runOnUiThread(() -> clearWebViewCache());
            clearCookies();
            unregisterLocalReceiver(callReceiver2);
            unregisterLocalReceiver(callReceiver);
            unregisterLocalReceiver(callReceiver3);
            unregisterLocalReceiver(signOutReceiver);
            unregisterGlobalReceiver(networkReceiver);
            ((IrisApp) AppUtils.getAppContext()).releaseResources();
        }
        catch (Exception e)
        {
            Logger2.logException(LOG_TAG, e.getMessage(), e);
        }
        Logger2.logDebug(LOG_TAG, "HomeScreenActivity cleanUpData Completed");
    }

    private void clearWebViewCache()
    {
        new WebView(this).clearCache(true);
    }

    private void clearCookies()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                Logger2.logDebug(LOG_TAG, "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
            else
            {
                Logger2.logDebug(LOG_TAG, "clear cookies below lollipop");
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }
        catch (Exception ex)
        {
            Logger2.logException(LOG_TAG, "Error while clearing cookies", ex);
        }
    }
    public boolean isSigningOut()
    {
        return fastLoginPending;
    }

    public void signOut(boolean isTokenExpired)
    {
        fastLoginPending = true;
        Logger2.logDebug(LOG_TAG, "Signing out...");
        ((IrisApp) AppUtils.getAppContext()).signOut(isTokenExpired);
        HttpManager.getInstance().onSignOut(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        String dialString = null;
        Intent intent = item.getIntent();
        if (intent != null && intent.hasExtra("callingNumber"))
        {
            dialString = intent.getStringExtra("callingNumber");
        }
        switch (item.getItemId())
        {
            case R.id.voice_call:
                Logger2.logDebug(LOG_TAG, "Establishing voice call");
                if (!TextUtils.isEmpty(dialString))
                {
                    CallManager.getInstance().callNumber(this, dialString, 1);
                }
                else
                {
                    DirectoryEntry entry = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callEntry(this, entry, 1);
                }
                break;

            case R.id.video_call:
                Logger2.logDebug(LOG_TAG, "Establishing video call");
                if (!TextUtils.isEmpty(dialString))
                {
                    CallManager.getInstance().callNumber(this, dialString, 2);
                }
                else
                {
                    DirectoryEntry entry = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callEntry(this, entry, 2);
                }
                break;

            case R.id.emailMyRoomInvitation:
                Logger2.logDebug(LOG_TAG, "Onclick of Email My Room Invitation");
                String invitationString = MucManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(invitationString))
                {
                    AppUtils.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name)), invitationString, null, null);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                Logger2.logDebug(LOG_TAG, "Onclick of Copy Guest Join Link");
                String guestLink = MucManager.getInstance().buildGuestLink();
                if (!TextUtils.isEmpty(guestLink))
                {
                    AppUtils.copyToClipboard(this, guestLink);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyMyRoomInvitation:
                Logger2.logDebug(LOG_TAG, "Onclick of Copy My Room Invitation");
                String invitationLinkString = MucManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(invitationLinkString))
                {
                    AppUtils.copyToClipboard(this, invitationLinkString);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.call_progress_bar:
                if (CallingModuleManager.getInstance().hasActiveCall())
                {
                    CallingModuleManager.getInstance().showCallScreen();
                }
                break;

            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                startPullCall(false);
                break;

            case R.id.shortcut_more_layout:
                Logger2.logDebug(LOG_TAG,"Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);

                break;
            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                refreshHttpData();
                joinOrLeaveRoom();
                break;
            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                refreshHttpData();
                if (CallManager.getInstance().isMobilityCallAllowed())
                {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
                else
                {
                    DirectoryEntry entry = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callEntry(this, entry, 1);
                }
                break;
            case R.id.notificationPanel:
            case R.id.more:
                toggleNotificationPanel();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.cancel:
                toggleNotificationPanel();
                break;
            case R.id.presence_container:
                if (PresenceSettingsManager.getInstance().isAvailable(this) && AppUtils.isPresenceFeatureEnabled())
                {
                    showFeatureFragment();
                }
                else
                {
                    showUserProfile();
                }
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                showUserProfile();
                break;
            case R.id.toolbar_cancel:
                popBackStack2(false);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onLongClick(View v)
    {
        if (v.getId() == R.id.shortcut_call_room_layout || v.getId() == R.id.callRoomId)
        {
            drawerLayout.closeDrawers();
            DirectoryEntry entry = MyRoomManager.getInstance().getMyRoom();
            CallManager.getInstance().callEntry(this, entry, 4097);
            return true;
        }
        return false;
    }
    public void startDelayedTask()
    {
        new LoginHelper(this).start();
        handler2.postDelayed(delayedTask, 20000);
    }

    public void postShowTask() {
        handler2.post(() -> initScreen());
    }
}
