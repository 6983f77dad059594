package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.log.Logger2;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.CallService;
import com.belrito.android.xsilibrary.core.ServiceMap;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.voicemanagercloud.app.android.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.n;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.BooleanListener;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, CallActionListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener,
        LineListener {

    private MenuAdapter menuAdapter;
    private RelativeLayout contentLayout;
    private RelativeLayout overlayLayout;
    private Dialog dialog;
    private ArrayList<LinkRecord> menuItems;
    private View rootView;
    private BroadcastReceiver signOutReceiver;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();
    private BroadcastReceiver callReceiver3;
    private TextView emptyTextView;
    private TextView headerText;
    MenuItem menuItem;
    private BooleanListener locationCallback;
    private ViewGroup contentContainer;
    private Status connectionStatus;
    private Toolbar toolbar;
    private String currentTitle = null;

    public void updateNavigation(final boolean showHamburger, final View.OnClickListener onClickListener, int resId) {
        if (showHamburger) {
            updateHamburgerIcon();
        } else {
            if (resId != -1) {
                Drawable drawable = AppUtils.getTintedDrawable(resId, R.color.PrimaryText);
                toolbar.setNavigationIcon(drawable);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(onClickListener);
        }
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        if (getResources().getBoolean(R.bool.isTablet) && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
        } else if (isContentFrameEmpty()) {
            toolbar.setNavigationIcon(null);
            if (!getResources().getBoolean(R.bool.isTablet) || getResources()
                    .getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                toolbar.setVisibility(View.GONE);
            } else {
                hideToolbarView(R.id.unreadcount);
                hideToolbarView(R.id.toolbar_title);
                hideToolbarView(R.id.toolbar_subtitle);
                hideToolbarView(R.id.toolbar_cancel);
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbarView(int id) {
        if (toolbar != null) {
            View view = toolbar.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void popBackStack2(boolean isDialog) {
        if (isDialog) {
            FragmentManager childFragmentManager = getDialogChildFragmentManager();
            if (childFragmentManager != null && childFragmentManager.getBackStackEntryCount() > 0) {
                if (childFragmentManager.getBackStackEntryCount() == 1) {
                    dismissCommonDialog();
                } else {
                    childFragmentManager.popBackStackImmediate();
                }
            }
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.logVerbose("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data == null ? "" : data.toString()));
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1020) {
            SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
            if (settingsFragment != null) {
                settingsFragment.updateChatHeadsItem();
            }
        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (locationCallback != null) {
                    Logger2.logDebug("HomeScreenActivity", "Location::log Device Location service is accepted");
                    locationCallback.onStateChanged(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger2.logDebug("HomeScreenActivity", "Location::log Device Location service is rejected");
            }
        } else if (requestCode == 10020) {
            if (data != null) {
                int id = data.getIntExtra("id", -1);
                if (id == 1012) {
                    launchAnywhere();
                }
            }
        } else if (requestCode == 10112) {
            AppUtils.updateSchemaLaunch(this, false);
            return;
        }
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        if (dialogFragment != null && (dialogFragment.isVisible() || (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing())) && dialogFragment instanceof UserProfileFragment) {
            dialogFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void cancelPendingRequest() {
        CallSettingsManager.Feature feature = CallSettingsManager.getInstance().getFeature(200);
        if (feature != null) {
            feature.setTag("HomeScreenActivity");
            CallSettingsManager.getInstance().hasEnabledLocation(feature);
        }
    }

    private void joinOrLeaveRoom() {
        Logger2.logDebug("HomeScreenActivity", "Joing room from side menu");
        final RoomManager roomManager = RoomManager.getInstance();
        final int roomType = roomManager.getRoomTypeFor(HttpManager.getInstance().getUsername());
        // Type 2 rooms are opened through their Webex link
        if (roomType == 2) {
            final String link = roomManager.getWebexUrl(null, HttpManager.getInstance().getUsername());
            if (!TextUtils.isEmpty(link)) {
                AppUtils.openUrl(link);
            } else {
                Logger2.logDebug("HomeScreenActivity", "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            final DirectoryEntry ownContactInfo = ContactsManager.getInstance().getCurrentUser();
            if (ownContactInfo == null) {
                Logger2.logDebug("HomeScreenActivity", "ownContactInfo is null");
                return;
            }
            String roomId = roomManager.getChatId(ownContactInfo.getId(), ownContactInfo.getImpId());
            if (roomId != null) {
                if (MucManager.getInstance().hasRoom(roomId)) {
                    Logger2.logDebug("HomeScreenActivity", "Room is active called leaveRoom");
                    MucManager.getInstance().leaveRoom(roomId, false);
                } else {
                    Logger2.logDebug("HomeScreenActivity", "Room is not active called joinRoom");
                    joinRoom2(roomId, ownContactInfo.getImpId());
                }
            } else {
                Logger2.logDebug("HomeScreenActivity", "joinRoom --- roomId is null");
            }
        }
        refreshPresence();
    }

    public io.reactivex.f.b_2 createRefreshObserver(boolean isInitial, final DirectoryEntry ownContactInfo) {
        return new io.reactivex.f.b_2() {
            @Override
            public void onError(Throwable e) {
                Logger2.logException("HomeScreenActivity", e.getMessage(), e);
                runOnUiThread(this::showUnavailableMessage);
            }

            private void showUnavailableMessage() {
                Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                AppUtils.hideProgressDialog();
            }

            @Override
            public void onComplete() {
                AppUtils.hideProgressDialog();
            }

            @Override
            public void onNext(Object obj) {
                // Retry once with a fresh observer when the server asks for a token refresh
                if (isInitial && obj instanceof String) {
                    if (((String) obj).equalsIgnoreCase("refresh token")) {
                        HttpManager.getInstance().callRoom(ownContactInfo, createRefreshObserver(false, ownContactInfo));
                    }
                }
            }
        };
    }

    public void joinRoom2(String windowId, String serviceUri) {
        if (TextUtils.isEmpty(windowId)) {
            Logger2.logDebug("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ContainerFragment) {
            final ContainerFragment containerFragment = (ContainerFragment) fragment;
            MessageBean bean = containerFragment.getCurrentMessage();
            if (!TextUtils.isEmpty(bean.getWindowId()) && (bean.getWindowId().startsWith(windowId) || bean.getWindowId().equalsIgnoreCase(windowId))) {
                containerFragment.openCurrentRoom();
                return;
            }
        }
        final IrisApp appInstance = (IrisApp) getApplicationContext();
        ArrayList<MessageBean> messages = appInstance.getDatabase().queryMessages(windowId, serviceUri, 1);
        if (messages != null && messages.size() > 0) {
            MessageBean message = messages.get(0);
            openMessageFull(message, true, 0);
        }
    }

    // With useToast set only the pull-call menu entry is refreshed; otherwise the pulled call is dialed
    private void startPullCall(final boolean useToast) {
        if (XsiSessionManager.getInstance().getCredentialUsername() == null) {
            return;
        }
        final HomeScreenActivity activity = this;
        XsiSessionManager.getInstance().observeFacCode()
                .subscribeOn(io.reactivex.h.a_2.a())
                .flatMap(serviceMap -> toPhoneMaybe(serviceMap))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(callService -> activity.handlePullCallResult(useToast, callService))
                .flatMap(callService -> activity.dialPulledCall(useToast, callService))
                .subscribeOn(io.reactivex.h.a_2.a())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> ignoreResult((Object) result)
                        , error -> activity.showPullCallError(useToast, error));
    }

    private static io.reactivex.s toPhoneMaybe(final ServiceMap serviceMap) throws Exception {
        if (serviceMap != null) {
            final CallService callService = serviceMap.getCallRetrieveService();
            if (callService != null && !TextUtils.isEmpty(callService.getDialNumber())) {
                return n.just(callService);
            } else {
                return n.empty();
            }
        } else {
            return n.empty();
        }
    }

    private io.reactivex.s handlePullCallResult(final boolean useToast, final CallService callService) throws Exception {
        if (useToast) {
            if (menuAdapter != null) {
                menuAdapter.setPresenceEnabled(callService == null);
                refreshPresence();
            }
            if (callService == null) {
                LinkRecord pullCallItem = parseSliderItem(getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null) {
                    menuItems.remove(pullCallItem);
                }
            }
            return n.empty();
        } else {
            return n.just(callService);
        }
    }

    private io.reactivex.s dialPulledCall(final boolean useToast, final CallService callService) throws Exception {
        if (!useToast) {
            if (callService != null && !TextUtils.isEmpty(callService.getDialNumber())) {
                Analytics.getInstance().clearCallSource(null);
                DialManager.getInstance().setOwnNumber(PhoneNumberUtils.stripSeparators(callService.getDialNumber()));
                DialManager.getInstance().dialNumber(this, PhoneNumberUtils.stripSeparators(callService.getDialNumber()), 1);
                return n.empty();
            } else {
                showAlert(getString(R.string.error), getString(R.string.pull_call_error));
                return n.empty();
            }
        } else {
            return n.empty();
        }
    }

    private void showPullCallError(final boolean useToast, final Throwable error) throws Exception {
        if (!useToast) {
            showAlert(getString(R.string.error), getString(R.string.pull_call_error));
        }
    }

    private void handleDeepLinkCall(String number) {
        Logger2.logDebug("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
            return;
        }
        if (DialManager.getInstance().canCallNow()) {
            rootView.post(() -> {
                openDialContextMenu(number);
            });
        } else {
            DialManager.getInstance().dialNumber(this, number, 1);
        }
    }

    private void openDialContextMenu(String number) {
        rootView.setTag(R.id.data, number);
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }

    public void showDialPad(Bundle bundle, FragmentManager fm) {
        popBackStackTo(DialpadFragment.TAG);
        clearSession();
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD && getResources().getBoolean(R.bool.isTablet) && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2002);
            showCommonDialog(bundle);
            return;
        }
        final FragmentManager fragmentManager = (fm != null ? fm : getSupportFragmentManager());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        currentTitle = "DialPad";
        Analytics.getInstance().trackScreen(currentTitle);
        Fragment fragment;
        int containerId;
        if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
            clearSession();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            containerId = R.id.menu_frame;
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }
        fragment = fragmentManager.findFragmentByTag(DialpadFragment.TAG);
        if (fragment == null) {
            Logger2.logDebug("HomeScreenActivity", "DialpadFragment not found");
            fragment = new DialpadFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(DialpadFragment.TAG);
        } else {
            Logger2.logDebug("HomeScreenActivity", "DialpadFragment found");
        }
        fragmentTransaction.replace(containerId, fragment, DialpadFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getDialogQueue().isResumed()) {
            return;
        }
        Logger2.logDebug("HomeScreenActivity", "{=} on configuration changed");
        boolean isDarkMode = AppUtils.toggleDarkMode();
        Fragment settingsFragment = null;
        if (isDarkMode) {
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragmentTransaction.detach(menuFragment);
            if (contentFragment != null) {
                fragmentTransaction.detach(contentFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupSlider(getWindow().getDecorView().getRootView());
            setupToolbar();
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.attach(menuFragment);
            if (contentFragment != null) {
                fragmentTransaction.attach(contentFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            if (CallingModuleManager.getInstance().isInCall()) {
                CallingModuleManager.getInstance().dismissCallDialogs();
                updateProgressVisibility();
            }
            updatePhoneNumberFragment(getSupportFragmentManager());
        }
        if (getResources().getBoolean(R.bool.isTablet) || AppUtils.isArcDevice()) {
            if (getDialogQueue().isSuppressed()) {
                Logger2.logDebug("HomeScreenActivity", "configuration changed & updating landing page");
                // Recreate everything here
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                getDialogQueue().setSuppressed(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupSlider(getWindow().getDecorView().getRootView());
                setupToolbar();
            } else {
                FragmentTransaction fragmentTransaction;
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                fragmentTransaction.detach(menuFragment);
                if (contentFragment != null) {
                    fragmentTransaction.detach(contentFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupSlider(getWindow().getDecorView().getRootView());
                setupToolbar();
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.attach(menuFragment);
                if (contentFragment != null) {
                    if (AppUtils.isTabletLandscape() || isNoDialogShowing()) {
                        fragmentTransaction.attach(contentFragment);
                    }
                }
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                if (CallingModuleManager.getInstance().isInCall()) {
                    updateProgressVisibility();
                }
                if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isTabletLandscape()) {
                    findViewById(R.id.content_frame).setVisibility(View.GONE);
                    findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
                }
                if (getResources().getBoolean(R.bool.isTablet)) {
                    FragmentManager fm = getDialogChildFragmentManager();
                    if (fm != null) {
                        settingsFragment = fm.findFragmentByTag(DialpadFragment.TAG);
                    }
                    if (settingsFragment != null && settingsFragment.getView() != null && settingsFragment.isVisible()) {
                        AppUtils.setupDialPad(this, settingsFragment.getView());
                    }
                }
            }
        } else {
            postOnMainThread((Runnable) this::updateToolbarForContent);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View currentFocusView = getCurrentFocus();
            if (currentFocusView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger2.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    private void updateVoicemailMenu() {
        if (!AppUtils.isVoicemailCallAvailable()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    private void updatePullCallMenu() {
        boolean callPullDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (callPullDisabled || (configDetailsBean != null && !configDetailsBean.isCallPullEnabled()) || AppUtils.isMlMode() || !AppUtils.isCallingAvailable(this)) {
            removeMenuItem(R.array.menu_pullcall, false);
        } else {
            insertMenuItem(R.array.menu_pullcall, R.array.menu_divider_2);
        }
    }
}
