package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoiceMailFragment;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        CallActionListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {

    private Dialog dialog;
    private View rootView;
    private AccessibilityManager am;
    private TextView tvCallRoom;
    private TextView tvRoomHeader;
    private TextView emptyText;
    private RelativeLayout signOutRoomInfoLayout;
    private AppInitializer appController;
    private Intent intent;
    MenuItem miSearch;
    private Toolbar toolbar;
    private MenuAdapter menuAdapter;
    private ArrayList<LinkRecord> menuItems;
    private boolean isEnabled;
    private Handler handler2 = new Handler();
    private long lastPresenceFetchTime = 0;
    private boolean checked = false;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private int badgeCount = 0;
    private PresenceManager.PresenceNotification notification;
    private Intent callIntent2;
    private BroadcastReceiver xsiReceiver;
    private BroadcastReceiver xsiReceiver2;
    private BroadcastReceiver signOutReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver voIPCallEndReceiver;

    public void updateTextSize(TextView larger, TextView textToFix) {
        if (larger != null && textToFix != null) {
            if (larger.getVisibility() == View.VISIBLE) {
                float desiredSize = getResources().getDimension(R.dimen.FixedMediumStyle);
                textToFix.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize);
            } else {
                float desiredSize = getResources().getDimension(R.dimen.FixedNavigationStyle);
                textToFix.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize);
            }
        } else if (textToFix != null) {
            float desiredSize = getResources().getDimension(R.dimen.FixedNavigationStyle);
            textToFix.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize);
        }
    }

    public boolean isActive() {
        return isEnabled;
    }

    public boolean handleDeepLink(Uri url, View view) {
        String linkValue = "unrecognized scheme";
        int menu = -1;
        String flink = url.getHost();
        String action = url.getQueryParameter("ref");
        switch (flink) {
            case "callhistory":
                if (AppUtils.isCallHistoryEnabled()) {
                    menu = 1010;
                }
                break;
            case "messages":
                menu = 1001;
                break;
            case "dialpad":
                menu = 1009;
                break;
            case "voicemail":
                menu = 1025;
                break;
            case "favorites":
                menu = 1005;
                break;
            case "groups":
                menu = 1006;
                break;
            case "directory":
                menu = 1007;
                break;
            case "availability":
                menu = 1031;
                break;
            case "profile":
                menu = 1032;
                break;
            case "location":
                menu = 1033;
                break;
            case "callroom":
                menu = 1002;
                break;
            case "settings":
                menu = 1015;
                break;
            case "callsettings":
                menu = 1034;
                break;
            case "about":
                menu = 1019;
                break;
            case "close":
                dismissWebLinkFragment();
                return true;
            case "weblink":
                Logger2.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean cdb = getConfigDetails();
                if (cdb != null) {
                    LinkBean linkBean = cdb.getLinkBean();
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        int size = linkBean.getLinks() != null ? linkBean.getLinks().size() : 0;
                        for (int i = 0; i < size; i++) {
                            String ref = ((LinkBean.Link) linkBean.getLinks().get(i)).getRef();
                            if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(action) && ref.equalsIgnoreCase(action)) {
                                LinkBean.Link link = (LinkBean.Link) linkBean.getLinks().get(i);
                                if (link != null && link.getUrl() != null) {
                                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main"))
                                        showWebLinkFragment(link);
                                    else {
                                        fetchContactDetails(link, true, true);
                                    }
                                    linkValue = "OK";
                                    break;
                                }
                            }
                        }
                    } else {
                        menu = 1018;
                    }
                } else {
                    menu = -1;
                }
                break;
            default:
                Logger2.logDebug("DeepLink", "URL not supported");
                return false;
        }
        if (menu != -1) {
            linkValue = "OK";
            if (getResources().getBoolean(R.bool.isTablet) && isMenuItemAllowed(menu)) {
                Bundle b = new Bundle();
                b.putInt("fragmentId", menu);
                showCommonDialog(b);
            } else {
                navigateTo(-1, menu, null, view);
            }
        }
        AnalyticsManager.getInstance().getDeepLinkTracker().trackDeepLink(url.toString(), linkValue);
        return true;
    }

    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }

    private boolean isFragmentMismatched(Fragment fragment) {
        boolean isMismatch = false;

        if (fragment == null)
            return false;

        DeploymentModel.TargetType target = getLandingPageType();

        if (target == DeploymentModel.TargetType.MESSAGING && !(fragment instanceof ChatHeaderFragment)
                || target == DeploymentModel.TargetType.RECENT_CALLS && !(fragment instanceof CallHistoryFragment)
                || target == DeploymentModel.TargetType.WEB_VIEW && !(fragment instanceof PrimaryWebFragment)
                || target == DeploymentModel.TargetType.DIAL_PAD && !(fragment instanceof DialpadFragment)) {

            isMismatch = true;
        }

        if (isMismatch) {
            if (getActivityState().isForeground()) {
                resetToLandingPage();
            } else {
                getActivityState().setRefreshPending(true);
            }
        }
        return isMismatch;
    }

    private void updateEmptyText() {
        if (emptyText != null) {
            DeploymentModel.TargetType target = getLandingPageType();
            if (target == DeploymentModel.TargetType.MESSAGING) {
                emptyText.setText(R.string.no_message_selected);
            } else if (target == DeploymentModel.TargetType.RECENT_CALLS) {
                emptyText.setText(R.string.no_call_selected);
            } else {
                emptyText.setText("");
            }
        }
    }

    public void resetToLandingPage() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        DeploymentModel.TargetType target = getLandingPageType();

        if (target == DeploymentModel.TargetType.WEB_VIEW) {
            showPrimaryWeb(getConfigDetails() == null);
        } else if (target == DeploymentModel.TargetType.RECENT_CALLS) {
            showCallHistory(null, null);
        } else if (target == DeploymentModel.TargetType.DIAL_PAD) {
            showDialPad(null, null);
        } else {
            showMessages(null, null);
        }

        updateEmptyText();

        getActivityState().setRefreshPending(false);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog d) {
        dialog = d;
    }

    public void refreshMenuFragment() {
        if (isAtTopLevel()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            if (fragment instanceof ChatHeaderFragment) {
                ((ChatHeaderFragment) fragment).refresh();
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).refresh();
            } else if (fragment instanceof DialpadFragment) {
                ((DialpadFragment) fragment).refresh();
            }
        }
    }

    public boolean isContentFrameEmpty() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment == null || !fragment.isAdded();
    }

    public boolean isMainFragmentShown() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (fragment != null) {
                return !fragment.hasNoFragmentWithTag(ChatHeaderFragment.TAG)
                        || !fragment.hasNoFragmentWithTag(ContainerFragment.TAG);
            }
        } else {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (menuFragment instanceof ChatHeaderFragment || contentFragment instanceof ChatHeaderFragment ||
                    contentFragment instanceof ContainerFragment) {
                return true;
            }
        }
        return false;
    }

    public void refreshFragments(boolean refreshWeb) {
        if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            if (menuFragment instanceof PrimaryWebFragment) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 1 || refreshWeb) {
                    ((PrimaryWebFragment) menuFragment).reload();
                }
            }
        }

        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment instanceof VoiceMailFragment) {
            ((VoiceMailFragment) contentFragment).onRefresh();
        }
    }

    public DeploymentModel.TargetType getLandingPageType() {
        DeploymentModel.TargetType type = DeploymentModel.TargetType.MESSAGING;
        int targetNum = PreferenceUtil.getUserInt("landing_page", -1);
        if (targetNum != -1) {
            try {
                type = DeploymentModel.TargetType.values()[targetNum];
            } catch (Exception e) {
                Logger2.logException("HomeScreenActivity", "Error while get landing page", e);
            }
        }
        return type;
    }

    private void handleSettingsIntent(Intent intent) {
        // go to Settings if needed
        Logger2.logDebug("HomeScreenActivity", "handleSettingIntent");
        if (intent != null && ("notification_settings".equalsIgnoreCase(intent.getAction())
                || "widget_settings".equalsIgnoreCase(intent.getAction()))) {
            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                AnalyticsManager.getInstance().trackEvent("Settings - Notification", "call control settings - notification");
            } else {
                AnalyticsManager.getInstance().trackEvent("Settings - Widget", "call control settings - widget");
            }

            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle b = new Bundle();
                b.putInt("fragmentId", 2006);
                b.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFrom());
                showCommonDialog(b);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag(SettingsFragment.TAG) != null) {
                    return;
                }
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);

                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {
                    while (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStackImmediate();
                    }
                }

                SettingsFragment settingsFragment = new SettingsFragment();

                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFrom());
                settingsFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, settingsFragment, SettingsFragment.TAG);
                fragmentTransaction.addToBackStack(null);

                if (miSearch != null && miSearch.isActionViewExpanded()) {
                    miSearch.collapseActionView();
                }

                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void applyToFragments(FragmentManager fm, boolean enabled) {
        List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f != null) {
                if (f.getActivity() != null && f.isAdded()) {
                    if (f instanceof BaseDialogFragment) {
                        ((BaseDialogFragment) f).setActionsEnabled(enabled);
                    } else if (f instanceof BaseFragment) {
                        ((BaseFragment) f).setActionsEnabled(enabled);
                    } else if (f instanceof PhoneNumberFragment) {
                        ((PhoneNumberFragment) f).setActionsEnabled(enabled);
                    }
                }
                applyToFragments(f.getChildFragmentManager(), enabled);
            }
        }
    }

    private void updateXsiWidget(Context appContext) {
        // check for XSI widget as well
        if (AppUtils.isXsiSignedIn() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            Logger2.logDebug("HomeScreenActivity", "update XSI Widget");
            AppUtils.updateWidgets(1,
                    CallFeatureWidgetProvider.class);

            AppUtils.updateCallControlNotification(this,
                    !AppUtils.isCallFromEnabled() && !AppUtils.isCallFromRequired() ? "notification_signin" : "notification_signin_call_from");
        } else {
            PreferenceUtil.setUserBoolean("call_control_notification", false);
            AppUtils.updateCallControlNotification(appContext, "notification_signout");
            AppUtils.updateWidgets(2,
                    CallFeatureWidgetProvider.class);
        }
    }

    public void refreshListFragment() {
        FragmentManager fm;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fm = getDialogChildFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        if (fm != null) {
            VoiceMailFragment listVmsFragment = (VoiceMailFragment) fm.findFragmentByTag(VoiceMailFragment.TAG);
            if (listVmsFragment != null) {
                listVmsFragment.pauseAudio();
            }
        }
    }

    public void setAccessibilityImportant() {
        if (am != null && am.isEnabled()) {
            ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG);
            if (chatHeaderFragment != null && chatHeaderFragment.getView() != null) {
                chatHeaderFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void setAccessibilityUnimportant() {
        if (am != null && am.isEnabled()) {
            ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) getSupportFragmentManager().findFragmentByTag(ChatHeaderFragment.TAG);
            if (chatHeaderFragment != null && chatHeaderFragment.getView() != null) {
                chatHeaderFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    private void updateRoomButtons() {
        DirectoryEntry dialEntry = ContactsManager.getInstance().getCurrentUser();
        int type = RoomManager.getInstance().getRoomTypeForCall(dialEntry);
        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
        if (type == 2) {
            tvRoomHeader.setVisibility(View.VISIBLE);
            tvRoomHeader.setText(R.string.join_room);
            tvCallRoom.setVisibility(View.GONE);
            if (signOutRoomInfoLayout.getVisibility() == View.GONE) {
                signOutRoomInfoLayout.setVisibility(View.VISIBLE);
            }
        } else if (type == 1) {
            if (RoomManager.getInstance().isMyRoomAvailable()) {
                tvRoomHeader.setVisibility(View.VISIBLE);
            } else {
                tvRoomHeader.setVisibility(View.GONE);
            }
            if (RoomManager.getInstance().canShowMyRoomForCall(dialEntry)) {
                tvCallRoom.setVisibility(View.VISIBLE);
            } else {
                tvCallRoom.setVisibility(View.GONE);
            }
            if (AppUtils.isRoomJoinOnly()) {
                tvCallRoom.setText(R.string.join_room);
            } else {
                tvCallRoom.setText(R.string.call_room);
            }
            if (profileData != null) {
                String chatId = RoomManager.getInstance().getChatId(profileData.getUserId(), profileData.getImpId());
                if (MucManager.getInstance().hasRoom(chatId)) {
                    tvRoomHeader.setText(R.string.menu_leave_room);
                } else {
                    tvRoomHeader.setText(R.string.join_room);
                }
            }

            if (!RoomManager.getInstance().isMyRoomAvailable()
                    && !RoomManager.getInstance().canShowMyRoomForCall(dialEntry)) {
                signOutRoomInfoLayout.setVisibility(View.GONE);
            }
        } else {
            tvRoomHeader.setVisibility(View.GONE);
        }

        DirectoryEntry my = ContactsManager.getInstance().getCurrentUser();

        if (type != 2) {
            if (RoomManager.getInstance().canShowMyRoomForCall(dialEntry)) {
                tvCallRoom.setVisibility(View.VISIBLE);
            } else {
                tvCallRoom.setVisibility(View.GONE);
            }

            if (my != null && !AppUtils.isCallRoomRestricted() && !RoomManager.getInstance().hasConfCallForCall(my)) {
                tvCallRoom.setVisibility(View.GONE);
            }
        }
        if (!AppUtils.isCallRoomRestricted()) {
            tvCallRoom.setOnLongClickListener(this);
        }
        if (tvCallRoom.getVisibility() == View.GONE && tvRoomHeader.getVisibility() == View.GONE) {
            signOutRoomInfoLayout.setVisibility(View.GONE);
        } else {
            signOutRoomInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    public String getSelectedWindowId() {
        FragmentManager fm = getSplitViewFragmentManager();
        if (fm == null) {
            fm = getSupportFragmentManager();
        }

        ContainerFragment containerFragment = (ContainerFragment) fm.findFragmentByTag(ContainerFragment.TAG);

        if(containerFragment != null) {
            MessageBean curMessageBean = containerFragment.getMessageBean();
            if(curMessageBean != null) {
                return curMessageBean.getWindowId();
            }
        }
        return null;
    }

    public boolean isSelectedWindow(String windowId) {
        if (!TextUtils.isEmpty(windowId)) {
            return windowId.equalsIgnoreCase(getSelectedWindowId());
        }

        return false;
    }

    public void onCallEnded() {
        Logger2.logDebug("HomeScreenActivity", "ended");
        Logger2.logDebug("AutomaticUpdateCheck", "From - onCallended");
        if (checked) {
            checkAutomaticUpgrade();
            checked = false;
        }
        handler2.postDelayed(this::refreshPresence2, 1000);
    }

    private void refreshPresence2() {
        fetchPresence(0, true);
        refreshCurrentFragment();
    }

    private void fetchPresence(long time, boolean update) {
        if (AppUtils.isPresenceEnabled()) {
            if (lastPresenceFetchTime == 0 || (System.currentTimeMillis() - lastPresenceFetchTime > time )) {
                Callback<PresenceInfoResponse> presenceCallBack = null;
                if (update) {
                    presenceCallBack = new Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<PresenceInfoResponse> call,
                                               @NonNull Response<PresenceInfoResponse> response) {
                            refreshUiAsync();
                            if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

                                if (fragment instanceof PrimaryWebFragment) {
                                    ((PrimaryWebFragment) fragment).updatePresence();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<PresenceInfoResponse> call, @NonNull Throwable t) {
                        }
                    };
                }

                HttpManager.getInstance().getUserPresence(presenceCallBack);
                lastPresenceFetchTime = System.currentTimeMillis();
            }
        }
    }

    public void refreshVoipMenuAsync(boolean force) {
        rootView.post(() -> updateVoipMenuItem(force));
    }

    private void updateVoipMenuItem(boolean force) {
        if (rootView == null) {
            return;
        }
        if (getIntent().getBooleanExtra("launch_login", false)) {
            return;
        }

        if (menuAdapter != null) {
            LinkRecord adapterLink = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));

            boolean enabled = AppUtils.isVoipEnabled();
            if ((enabled && adapterLink == null) || (!enabled && adapterLink != null) || force) {
                // use common refresh
                Logger2.logDebug("HomeScreenActivity", "VOIP option not listed, update slider menu list");
                updateSliderMenu();
            }
        }
    }

}
