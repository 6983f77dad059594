package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AutoConfigBwksFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.belrito.iris.fragments.LocationEditFragment;
import org.belrito.iris.fragments.MeetingSettingsFragment;
import org.belrito.iris.fragments.NetworkSettingsFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home screen activity.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        CallActionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {
    private static final String LOG_TAG = "HomeScreenActivity";
    private boolean expanded = false;
    private View rootView;
    private RelativeLayout contentLayout;
    private AccessibilityManager accessibilityManager;
    private TextView callRoomButton;
    private Dialog dialog;
    MenuItem menuItem;
    private Toolbar toolbar;
    private MenuAdapter menuAdapter;
    private ArrayList<LinkRecord> menuItems;
    private GoogleApiClient googleApiClient;
    private long lastPresenceFetchTime = 0;
    
    private SlidingLayer slidingLayer;
    private String queryString;
    private Intent callIntent2;

    private void applySearchQuery(String query) {
        queryString = query;
        FragmentManager dialogFragmentManager = getDialogChildFragmentManager();
        if (dialogFragmentManager == null) {
            dialogFragmentManager = getSplitViewFragmentManager();
        }
        if (dialogFragmentManager == null) {
            dialogFragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = dialogFragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).setSearchQuery(query);
        } else if (fragment instanceof ChatHeaderFragment) {
            ((ChatHeaderFragment) fragment).setSearchQuery(query);
        } else {
            fragment = dialogFragmentManager.findFragmentById(R.id.menu_frame);
            if (fragment instanceof ChatHeaderFragment) {
                ((ChatHeaderFragment) fragment).setSearchQuery(query);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        applySearchQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        applySearchQuery(query);
        FragmentManager dialogFragmentManager = getDialogChildFragmentManager();
        if (dialogFragmentManager == null)
            dialogFragmentManager = getSupportFragmentManager();
        Fragment fragment = dialogFragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).onQueryChanged(query);
        }
        return true;
    }

    public void launchGroupMembers(ArrayList<Contact2> members, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Group Member from Member List");
        GroupMembersFragment chatMembersFragment = new GroupMembersFragment();
        chatMembersFragment.setContacts(members);
        FragmentTransaction transaction;
        if (fragmentManager == null)
            transaction = getSupportFragmentManager().beginTransaction();
        else 
            transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, chatMembersFragment, GroupMembersFragment.TAG);
        transaction.addToBackStack(GroupMembersFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchHubScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Hub Screen");
        HubSettingsFragment hubFragment = new HubSettingsFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, hubFragment, HubSettingsFragment.logTag);
        transaction.addToBackStack(HubSettingsFragment.logTag);

        transaction.commitAllowingStateLoss();
    }

    public void launchScfNotification(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching SCF Notification Screen");
        ScfModuleManager.getInstance().showFragment("", fragmentManager);
    }

    public void launchDialingService(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, dialingServiceFragment, DialingServiceFragment.TAG);
        transaction.addToBackStack(DialingServiceFragment.TAG);
        transaction.commitAllowingStateLoss();       
    }

    public void launchMeetingScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Meeting Screen");
        MeetingSettingsFragment meetingFragment = new MeetingSettingsFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, meetingFragment, MeetingSettingsFragment.TAG);
        transaction.addToBackStack(MeetingSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchCallFromScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching CallFrom Screen");
        CallFromFragment callFromFragment = new CallFromFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callFromFragment, "CallFromFragment");
        transaction.addToBackStack("CallFromFragment");
        transaction.commitAllowingStateLoss();
    }

    public void launchAnywhereScreen(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching AnyWhere Screen");
        NetworkSettingsFragment networkSettingsFragment = new NetworkSettingsFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, networkSettingsFragment, NetworkSettingsFragment.LOG_TAG);
        transaction.addToBackStack(NetworkSettingsFragment.LOG_TAG);

        transaction.commitAllowingStateLoss();
    }

    public void launchAnywhere() {
        callIntent2 = null;

        Bundle bundle = new Bundle();
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2005);
            showCommonDialog(bundle);

        } else {
            launchAnywhereWithArgs(bundle, null);
        }
    }

    public void launchAnywhereWithArgs(Bundle b, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching AnyWhere Screen");
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }

        GuestRequestsFragment fragment;
        fragment = (GuestRequestsFragment) fragmentManager.findFragmentByTag(GuestRequestsFragment.TAG);
        if (fragment == null) {
            fragment = new GuestRequestsFragment();
            fragment.setArguments(b);
            transaction.addToBackStack(GuestRequestsFragment.TAG);
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, GuestRequestsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchDefaultFragment(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching AnyWhere Screen");
        AnywhereFragment fragment = new AnywhereFragment();
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, AnywhereFragment.TAG);
        transaction.addToBackStack(AnywhereFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchSecondaryScreen(FragmentManager fragmentManager) {
        FragmentTransaction transaction;
        DirectoryFragment fragment;
        fragment = new DirectoryFragment();
        if (fragmentManager == null) 
            transaction = getSupportFragmentManager().beginTransaction();
        else
            transaction = fragmentManager.beginTransaction();
        
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, DirectoryFragment.TAG);
        transaction.addToBackStack(DirectoryFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchSettingsScreen(Bundle args, FragmentManager fragmentManager) {
        SettingsFragment fragment;
        FragmentTransaction transaction;

        fragment = new SettingsFragment();

        fragment.setArguments(args);
        if (fragmentManager == null) 
            transaction = getSupportFragmentManager().beginTransaction();
        else
            transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, SettingsFragment.TAG);
        transaction.addToBackStack(SettingsFragment.TAG);
        transaction.commitAllowingStateLoss();

    }

    public void launchCallForwardSettings(int callForwardId, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Call Forward Settings Screen");
        CallForwardSettingsFragment callForwardSettingsFragment = new CallForwardSettingsFragment();
        Bundle data = new Bundle();
        data.putInt("call_fwd_id", callForwardId);
        callForwardSettingsFragment.setArguments(data);
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callForwardSettingsFragment, CallForwardSettingsFragment.TAG);
        transaction.addToBackStack(CallForwardSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
        setAccessibilityUnimportant();
    }

    public void launchCallForwardRing(int callForwardId, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Call Forward Ring Screen");
        CallForwardRingFragment callForwardRing = new CallForwardRingFragment();
        Bundle data = new Bundle();
        data.putInt("call_fwd_id", callForwardId);
        callForwardRing.setArguments(data);
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callForwardRing, CallForwardRingFragment.TAG);
        transaction.addToBackStack(CallForwardRingFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchAddLocation(String phoneNumber, FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching Add Location Screen");
        LocationEditFragment addlocation = new LocationEditFragment();
        Bundle data = new Bundle();
        data.putString("telephonenumber", phoneNumber);
        addlocation.setArguments(data);
        FragmentManager sFragmentManager;
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else
            sFragmentManager = fragmentManager;
        
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, addlocation, LocationEditFragment.TAG);
        transaction.addToBackStack(LocationEditFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchCallSettings(FragmentManager fragmentManager) {
        Logger2.logVerbose(LOG_TAG, "Launching CallSettings Fragment");
        FragmentManager sFragmentManager;
        CallSettingsFragment webCallSettingsFragment = new CallSettingsFragment();
        if (fragmentManager == null)
            sFragmentManager = getSupportFragmentManager();
        else 
            sFragmentManager = fragmentManager;
        FragmentTransaction transaction = sFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, webCallSettingsFragment, CallSettingsFragment.TAG);
        transaction.addToBackStack(CallSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void launchAutoConfigBwks(boolean onLogin) {
        Logger2.logVerbose(LOG_TAG, "Launching Auto config bwks Screen");
        AutoConfigBwksFragment autoConfigBwkSFragment = new AutoConfigBwksFragment();
        Bundle data = new Bundle();
        data.putBoolean("onLogin", onLogin);
        autoConfigBwkSFragment.setArguments(data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(autoConfigBwkSFragment, "AutoConfigBwkSFragment");
        transaction.commitAllowingStateLoss();
    }

    public void launchPhoneNumberScreen() {
        Logger2.logVerbose(LOG_TAG, "Launching phone number screen");
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "PhoneNumberFragment");
        transaction.commitAllowingStateLoss();
    }

    private void showPhoneNumberOrUpdate() {
        if(TextUtils.isEmpty(PreferenceUtil.getUserPhoneNumber(null)) && !AppUtils.isPhoneOnlyTablet()){
            ConfigDetailsBean bean = AppUtils.getConfigDetails();
            if (bean != null && bean.isPhoneNumberEnabled())
                launchPhoneNumberScreen();
            else {
                checkAutomaticUpgrade();
                Logger2.logDebug("AutomaticUpdateCheck", "From - no phonenumber enabled");
            }
        }
    }

    private void handleLaunchIntent(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("launch_login", false)) {
            PermissionManager.requestAllPermissions(this, null);
            if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
                String mode = getIntent().getStringExtra("launch_bwks");
                getIntent().removeExtra("launch_bwks");
                if ("auto_config_bwks_number".equals(mode)) {
                    launchAutoConfigBwks(true);
                } else if ("phone_number".equals(mode)){
                    launchPhoneNumberScreen();
                } else {
                    String phoneNumber = PreferenceUtil.getUserPhoneNumber(null);
                    CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                    CallSettingsManager.getInstance().notifyDialingService();
                    PermissionManager.showUnrestrictedDataDialog(this);
                    Logger2.logDebug("AutomaticUpdateCheck", "From - login - number already added to bwks");
                    CallSettingsManager.getInstance().refreshIfNeeded();
                    checkAutomaticUpgrade();
                }
            }
        } else {
            showPhoneNumberOrUpdate();
            return;
        }
        handleDeepLink(getIntent());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.logVerbose(LOG_TAG, "Google API Client On Connected");
        PresenceManager2.getInstance().subscribeLocation(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger2.logVerbose(LOG_TAG, "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger2.logVerbose(LOG_TAG, "Google API Client On Failed");
        if (isFinishing()) {
            return;
        }
        Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0);
        if (d != null) {
            d.show();
        }
    }

    public void loadAvatar() {
        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
        if (profileData != null) {
            updateAvatarName(profileData);
        } else {
            XsiSessionManager.getInstance().observeProfile(true)
                    .b(io.reactivex.h.a_2.b())
                    .a(io.reactivex.a.b.a_2.a())
                    .a(result->applyUserProfile(result), error->logAvatarError(error));
        }
    }

    private void applyUserProfile(AppUtils.OptionalValue<UserProfileData> result) throws Exception {
        UserProfileData profileData = result.getValue();
        if (profileData != null) {
            XsiSessionManager.getInstance().setUserProfile(profileData);
            updateAvatarName(profileData);
        }
    }

    private static void logAvatarError(Throwable error) throws Exception {
        Logger2.logException(LOG_TAG, "Error while reload avatar", error);
    }

    private void updateAvatarName(UserProfileData userProfile) {
        if (userProfile != null) {
            try {
                if (!TextUtils.isEmpty(userProfile.getFirstName()) && !TextUtils.isEmpty(userProfile.getLastName())) {
                    if(AppUtils.isNonLatinName(userProfile.getFirstName(), userProfile.getLastName())){
                        menuAdapter.getPresenceHolder().setDisplayName(userProfile.getLastName() + userProfile.getFirstName());
                    }
                    else if(AppUtils.displayFirstNameFirst) {
                        menuAdapter.getPresenceHolder().setDisplayName(userProfile.getFirstName() + " " + userProfile.getLastName());
                    } else {
                        menuAdapter.getPresenceHolder().setDisplayName(userProfile.getLastName() + ", " + userProfile.getFirstName());
                    }
                }
                menuAdapter.getPresenceHolder().updateAvatar(getApplicationContext());
            } catch (Exception e) {
                Logger2.logException(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    public void clearSession() {
        AppUtils.hideProgressDialog();
    }

    @Override
    public void onLineSelected(HistoryEntry callInfo) {
        runOnUiThread(() -> showNotificationSnackbar(callInfo));
    }

    private void showNotificationSnackbar(HistoryEntry notification) {
        Logger2.logVerbose(LOG_TAG, "Opening the Notification in the Snackbar");
        if (notification != null) {
            if (!slidingLayer.isOpened())
                toggleNotificationPanel();
            updateNotification(notification);
        } else {
            if (slidingLayer.isOpened()) {
                toggleNotificationPanel();
            }
            updateHamburgerIcon();
        }
    }

    public void refreshUiAsync() {
        runOnUiThread(() -> refreshUi());
    }

    private void refreshUi() {
        refreshPresence();
    }

    public void requestRefresh() {
        refreshUiAsync();
    }

    public void setSlidingState(boolean shouldShowHeaders, View.OnClickListener listener, int drawableRes) {
        updateNavigation(!(expanded = shouldShowHeaders), listener, drawableRes);
    }
}
