package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.google.android.gms.common.api.GoogleApiClient;
import com.voicemanagercloud.app.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.ConfigurationManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.ParticipantsDialogFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.reactivestreams.Publisher;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        CallActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {
    private static final String TAG = "HomeScreenActivity";
    MenuItem menuItem;
    private androidx.appcompat.widget.Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private RelativeLayout contentLayout;
    private AppInitializer appController;
    private MenuAdapter menuAdapter;
    private Dialog dialog;
    private ImageView avatarImage;
    private int badgeCount = 0;
    private GoogleApiClient googleApiClient;
    private CallSettingsObserver callSettingsObserver;
    private boolean callSettingsLoaded;
    private SlideSwitchListener dataManager;
    private ArrayList<LinkRecord> menuItems;
    private Intent launchIntent;
    private Intent callIntent2;
    private BroadcastReceiver broadcastReceiver;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    /**
     * This method is called to set the overflow button color
     * and set padding for the overflow button
     */
    public void tintOverflowButton() {
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    final ArrayList<View> outViews = new ArrayList<>();
                    decorView.findViewsWithText(outViews,
                            getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty() || outViews.get(0) == null) {
                        return;
                    }
                    if (outViews.get(0) instanceof AppCompatImageView) {
                        AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                                (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(DynamicBranding.getColor(HomeScreenActivity.this, R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);

                    } else if (outViews.get(0) instanceof androidx.appcompat.widget.AppCompatImageButton) {
                        androidx.appcompat.widget.AppCompatImageButton overflow = (androidx.appcompat.widget.AppCompatImageButton) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                                (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(DynamicBranding.getColor(HomeScreenActivity.this, R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                    }

                    ViewTreeObserver obs = decorView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                } catch (Exception ex) {
                    Logger2.logException(TAG, "Error while setting OverflowButtonColor", ex);
                }
            }
        });
    }

    public void launchRecentJoinedRoom() {
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING
                || !AppUtils.isFullMode()) {
            return;
        }

        String roomId = MucManager.getInstance().getPendingRoom();
        if (isSelectedWindow(roomId)) {
            MucManager.getInstance().setPendingRoom((String) null);
        }

        FragmentManager fm;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            fm = getSplitViewFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        if (fm != null && (fm.findFragmentByTag(ChatHeaderFragment.TAG) != null || fm.findFragmentByTag(ContainerFragment.TAG) != null)) {
            return;
        }

        Logger2.logDebug(TAG, "launch recent joined room");
        showHome();
    }

    /**
     * Checks if a day has passed since last update and
     * runs an upgrade check if it has.
     */
    public void checkAutomaticUpgrade() {
        if (!AppUtils.isUpdateRequired()) {
            return;
        }

        long updateTime = PreferenceUtil.getAutomaticUpdateTimestamp();

        if (updateTime == 0) {
            return;
        }
        if (System.currentTimeMillis() - updateTime > 24 * 60 * 60 * 1000) {
            UCaaSManager.getInstance().fetchUcaasConfig()
                    .toFlowable(BackpressureStrategy.LATEST)
                    .a(config -> runUpgradeCheck(config))
                    .b(Schedulers.b())
                    .a(AndroidSchedulers.mainThread())
                    .a(HomeScreenActivity::logUpgradeCompleted, HomeScreenActivity::logUpgradeFailed);
        } else {
            appController.checkActivationStatus(this)
                    .b(Schedulers.a())
                    .a(AndroidSchedulers.mainThread())
                    .f();
        }
    }

    private Publisher runUpgradeCheck(ConfigDetailsBean config) throws Exception {
        ConfigurationManager.getInstance();
        ConfigurationManager.applyConfig(config);
        return appController.checkActivationStatus(this);
    }

    private static void logUpgradeCompleted(Boolean check) throws Exception {
        Logger2.logDebug(TAG, "Automatic upgrade check is completed");
    }

    private static void logUpgradeFailed(Throwable ex) throws Exception {
        Logger2.logDebug(TAG, "Automatic upgrade check failed");
    }

    private String getConversationTitle(MessageBean messageBean) {

        String userId = (messageBean.isSender()) ? messageBean.getTo() : messageBean.getFrom();

        if (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
            return getResources().getString(R.string.my_room);
        }

        Contact2 contact = null;
        if (!TextUtils.isEmpty(userId)) {
            contact = ContactsManager.getInstance().findContactByImpId(userId);
        }

        String displayName = contact != null ? AppUtils.getDbDefaultDisplayName(contact) : null;
        if (TextUtils.isEmpty(displayName)) {
            displayName = userId;
        }
        return String.format(getString(R.string.others_room), displayName);
    }

    private String getMessageWindowId(MessageBean messageBean) {
        String userId = (AppUtils.isOwnMessage(messageBean)) ? messageBean.getTo() : messageBean.getFrom();
        String chatid = RoomManager.getInstance().getChatId(null, userId);
        return chatid == null ? messageBean.getWindowId() : chatid;
    }

    private void showParticipantsFragment(final String roomId, final String toolbartitle) {

        Logger2.logDebug(TAG, "Launching Participants Fragment");

        ParticipantsDialogFragment participantsFragment = new ParticipantsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("roomId", roomId);
        arguments.putString("toolbartitle", toolbartitle);
        arguments.putBoolean("ShowSticky", true);
        participantsFragment.setArguments(arguments);
        participantsFragment.setDismissListener(dialog -> onDialogDismissed(dialog));

        getDialogQueue().showDialog(participantsFragment, ParticipantsDialogFragment.TAG);
    }

    private static void onDialogDismissed(DialogInterface dialog) {
        AppUtils.hideProgressDialog();
    }

    /**
     * This method is used to show the conference participant screen
     *
     * @param participantDetails - List of participant
     */
    public void showConferenceParticipants(Vector<DirectoryEntry> participantDetails) {

        Bundle arguments = new Bundle();
        arguments.putSerializable("participantlist", participantDetails);
        if (getResources().getBoolean(R.bool.isTablet)) {
            //If it is in tablet mode launch the conference participant dialog
            arguments.putInt("fragmentId", 2012);
            showCommonDialog(arguments);
        } else {
            //else launch the participant fragment from that activity
            CallingModuleManager.getInstance().dismissCallDialogs();
            showConferenceParticipantsFragment(arguments, null);
        }
    }

    /**
     * This method is used to launch the conference participant's fragment using the provided FragmentManager
     *
     * @param arguments - list of participants
     * @param fm        - FragmentManager
     */
    public void showConferenceParticipantsFragment(Bundle arguments, FragmentManager fm) {
        Logger2.logVerbose(TAG, "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment conferenceFragment = new ConferenceParticipantsFragment();
        conferenceFragment.setArguments(arguments);

        FragmentTransaction transaction;
        if (fm == null) {
            transaction = getSupportFragmentManager()
                    .beginTransaction();
        } else {
            transaction = fm.beginTransaction();
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, conferenceFragment, ConferenceParticipantsFragment.TAG)
                .addToBackStack(ConferenceParticipantsFragment.TAG)
                .commitAllowingStateLoss();

    }

    /**
     * Refresh current fragment
     */
    public void refreshCurrentFragment() {
        Fragment fragment = null;
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

        } else {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                FragmentManager fm = getDialogChildFragmentManager();
                if (fm != null) {
                    fragment = fm.findFragmentByTag(CallHistoryFragment.TAG);
                }
            } else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }

        if (fragment != null && fragment instanceof CallHistoryFragment) {
            CallHistoryFragment fragment2 = (CallHistoryFragment) fragment;
            fragment2.onRefresh();
        }

    }

    /**
     * This method is used to check whether the common dialog is showing or not
     *
     * @return true if it is not showing
     */
    public boolean isNoDialogShowing() {
        CommonDialogFragment dialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (dialogFragment == null || dialogFragment.getDialog() == null
                || !dialogFragment.getDialog().isShowing()) {
            return true;
        }
        return false;
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger2.logDebug(TAG, "Added " + receiver.getClass().getName());
        unregisterLocalReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger2.logDebug(TAG, "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger2.logException(TAG, "Error while unregister local receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    private void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger2.logDebug(TAG, "Added " + receiver.getClass().getName());
        unregisterGlobalReceiver(receiver);
        registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void unregisterGlobalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger2.logDebug(TAG, "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger2.logException(TAG, "Error while unregister receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    @Override
    public void onMenuItemClicked(int slot) {

        View view = recyclerView.getChildAt(slot);
        if (slot == 0) {
            return;
        }

        if (slot != RecyclerView.NO_POSITION) {
            LinkRecord link = menuItems.get(slot);
            LinkRecord clickedLink = menuItems.get(slot);
            if (!clickedLink.isVisible()) {
                return;
            }

            if (clickedLink.getKey() == getResources().getInteger(R.integer.menu_use_voip)) {
                if (dataManager != null) {
                    dataManager.setOutgoingCallOption(link, !link.isActive());
                    return;
                }

                View slideSwitch = view.findViewById(R.id.slideswitch);
                if (null != slideSwitch) {
                    Rect rect = new Rect();
                    slideSwitch.getHitRect(rect);
                    return;
                }
            }

            if (clickedLink.getKey() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                return;
            }

            drawerLayout.closeDrawers();

            if (slot < 0) {
                return;
            }
            int fragmentID = menuItems.get(slot).getKey();

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            if (isTablet && isMenuItemAllowed(fragmentID)) {
                Bundle data = new Bundle();
                data.putInt("fragmentId", fragmentID);
                data.putInt("position", slot);

                showCommonDialog(data);
            } else {
                navigateTo(slot, fragmentID, null, null);
            }
        }
    }

    /**
     * This method is used to set the selected menu item position
     *
     * @param position - Selected item position
     */
    public void setSelectedPosition(int position) {
        this.badgeCount = position;
    }

    /**
     * This method is used to get the previous selected menu item position
     *
     * @return - previous selected menu item position
     */
    public int getSelectedPosition() {
        return badgeCount;
    }

    /**
     * Refresh recent calls fragment
     */
    public void refreshRecentCalls() {

        if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS) {
            return;
        }
        CallHistoryFragment callHistoryFragment =
                (CallHistoryFragment) getSupportFragmentManager()
                        .findFragmentByTag(CallHistoryFragment.TAG);
        if (null != callHistoryFragment)
            callHistoryFragment.refreshOptionsMenu();
    }

    /**
     * This method is used to get google client object
     *
     * @return GoogleApiClient
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    private void refreshPresence() {

        if (menuAdapter != null) {
            Logger2.logVerbose(TAG, "Updating the presence");
            recyclerView.getRecycledViewPool().clear();
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method is to handle the condition for navigating to the respective screen based on the intent
     */
    private void handleLaunchIntent() {

        if (callIntent2 != null) {
            launchAnywhere();
        }
    }

    private void updatePhoneNumberFragment(FragmentManager fm) {
        PhoneNumberFragment phoneNumberFragment = (PhoneNumberFragment) fm.
                findFragmentByTag("PhoneNumberFragment");
        if (phoneNumberFragment != null && phoneNumberFragment.getView() != null) {
            phoneNumberFragment.initViews(phoneNumberFragment.getView());
        }
    }

    private static void ignoreResult(Object r) throws Exception {
        //ignore
    }

    @Override
    public void onStateChanged() {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    class CallSettingsObserver extends ContentObserver {
        CallSettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    callSettingsLoaded = true;
                    AppUtils.hideProgressDialog();
                    handleDeepLink(launchIntent != null ? launchIntent : getIntent());
                    CallSettingsManager.getInstance().unregisterObserver(callSettingsObserver);

                    LinkRecord l = new LinkRecord(getResources().
                            getInteger(R.integer.menu_use_voip), 0, 0);

                    int index = menuItems.indexOf(l);
                    if (index != -1) {
                        LinkRecord link = menuItems.get(index);
                        boolean state = CallingModuleManager.getInstance().isVoipEnabled()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        if (link.isActive() != state) {
                            link.setActive(state);
                            refreshPresence();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactNameCache.getInstance().refreshAsync();
                } else if (uri.toString().equals(getString(R.string.vcardupdate)) || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    if (HomeScreenActivity.this.menuAdapter != null) {
                        updateRoomButtons();
                        refreshPresence();
                    }
                }

            } catch (Exception ex) {
                Logger2.logException(TAG, ex.getMessage(), ex);
            } finally {
                launchIntent = null;
            }
        }
    }

    public class SlideSwitchListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * This method is called when the slide switch is turned on
         */
        public void onSlideSwitchOn(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            setOutgoingCallOption(menuItems.get(position), true);
        }

        /**
         * This method is called when the slide switch is turned off
         */
        public void onSlideSwitchOff(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            setOutgoingCallOption(menuItems.get(position), false);
        }

        private void setOutgoingCallOption(LinkRecord link, boolean enable) {
            AppUtils.showProgressDialog(HomeScreenActivity.this, "");
            Single.create((SingleOnSubscribe<Object>) emitter -> applyOutgoingCallOption(enable, link, emitter))
                    .b(appController.getBackgroundScheduler())
                    .a(AndroidSchedulers.mainThread())
                    .a((Consumer<Object>) o -> onOutgoingCallOptionApplied(o));
        }

        private void applyOutgoingCallOption(boolean enable, LinkRecord link, SingleEmitter<Object> emitter) throws Exception {
            int callingMode;
            if (enable) {
                PreferenceUtil.setUserInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                callingMode = 3;
            } else {
                int oldMode = CallSettingsManager.getInstance().getDefaultCallingMode();
                callingMode = PreferenceUtil.getUserInt("lastOutgoingCallOption", oldMode);
            }
            AppUtils.setOutgoingCallOption2(callingMode);
            CallingModuleManager.getInstance().refreshActiveCalls();
            CallSettingsManager.Feature f = CallSettingsManager.getInstance().
                    getFeature(207);
            CallSettingsManager.getInstance().hasEnabledLocation(f);

            if (!enable) {
                CallSettingsManager.getInstance().rememberOutgoingOption(3);
            }

            boolean state = CallingModuleManager.getInstance().isVoipEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            Logger2.logDebug(TAG, "Outgoing Call Option :" + state);
            link.setActive(state);
            emitter.onSuccess(true);
        }

        private void onOutgoingCallOptionApplied(Object i) throws Exception {
            int position = menuAdapter.indexOfItemId(getResources().getInteger(R.integer.menu_use_voip));
            menuAdapter.notifyItemChanged(position);
            AppUtils.hideProgressDialog();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSlideSwitchOn(buttonView);
            } else {
                onSlideSwitchOff(buttonView);
            }
        }
    }

    /**
     * This class is used to get the Network state update.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger2.logDebug(TAG, "Received message during network state change");
            ConnectivityHelper.getInstance();

            boolean connected = false;
            NetworkInfo networkInfo = ConnectivityHelper.getConnectedNetworkInfo(context);
            if (networkInfo != null && networkInfo.isConnected()) {
                Logger2.logDebug(TAG, "Connected to the network" + ", Connected to " + (ConnectivityHelper.getInstance().isOnWifi(context) ? "Wifi" : "Mobile") + " Network");
                connected = true;
                int loginStatus = PreferenceUtil.getUserInt("LOGIN_STATUS", -1);
                if (loginStatus == 101) {
                    appController.loadXsiSession()
                            .flatMap(session -> fastLogin(session))
                            .subscribeOn(appController.getNetworkScheduler())
                            .subscribe(value -> logFastLoginAttempt(value), ex -> onFastLoginFailed(ex));
                }
                contentLayout.setVisibility(View.GONE);
                SystemNotificationManager.getInstance().clearNetworkErrorNotification();
                DnsResolver.resetVisits();

            } else {
                contentLayout.setVisibility(View.VISIBLE);
            }
            applyToFragments(getSupportFragmentManager(), connected);
            refreshPresence();
        }

        private ObservableSource fastLogin(XsiSession session) throws Exception {
            doFastLogin2(session);
            return Observable.just(true);
        }

        private void logFastLoginAttempt(Boolean value) throws Exception {
            Logger2.logDebug(TAG, "Trying to do fastlogin.");
        }

        private void onFastLoginFailed(Throwable ex) throws Exception {
            Logger2.logVerbose(TAG, "Either username or password is empty," +
                    "so launching the LoginActivity");
            cleanUpData();
            SessionManager.getInstance().startLogin(HomeScreenActivity.this);
            finish();
        }
    }
}
