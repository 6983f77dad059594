package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.voicemanagercloud.app.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatHeaderFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.ContainerFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.EditLocationFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SetMyAvailabilityFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LicenseFeatures;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        CallActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuActionListener, LineListener {

    private static final String TAG = "HomeScreenActivity";
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;
    private ArrayList<LinkRecord> menuItems;
    private Toolbar toolbar;

    private boolean fastLoginPending;


    private Handler handler2 = new Handler();

    private String queryString;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver eventReceiver;

    MenuItem menuItem;

    private ViewGroup contentContainer;

    private void initScreen() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            updateRoomButtons();
        }

        updateSliderMenu();
        recyclerView.setAdapter(menuAdapter);

        CallingModuleManager.getInstance().refreshVoiceMailIfStale(TimeUnit.HOURS.toMillis(1));

        updateNavigation(true, this, -1);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!fastLoginPending) {
                    FragmentManager manager = getSupportFragmentManager();
                    Fragment currentFragment = manager.findFragmentById(R.id.content_frame);
                    if (isContentFrameEmpty()) {
                        Fragment menuFragment = manager.findFragmentById(R.id.menu_frame);
                        updateToolbar(menuFragment);
                    }
                    else {
                        updateToolbar(currentFragment);
                        updateTextSize( (TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView)toolbar.findViewById(R.id.toolbar_title));
                    }
                    Logger2.logDebug(TAG, "onBackStackChange " + currentFragment);
                    handler2.post(() -> refresh());
                }
            }
            private void refresh(){
                refreshMenuFragment();
            }
        });
    }


    private ArrayList<LinkRecord> loadSliderItems(Context context, int resId){
        Resources resources = context.getResources();
        TypedArray items = resources.obtainTypedArray(resId);
        ArrayList<LinkRecord> out = new ArrayList<LinkRecord>();
        try {
            LinkRecord option = null;
            Map<Integer, List<LinkRecord>> group = new HashMap<Integer, List<LinkRecord>>();
            for (int i=0; i<items.length(); i++) {
                TypedValue value = new TypedValue();
                items.getValue(i, value);
                option = parseSliderItem(context, value.resourceId);

                if(AppUtils.isLimitedMode()){
                    int divider;
                    if(getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW){
                        divider = R.integer.menu_divider_id_2;
                    }else if(getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD){
                        divider = R.integer.menu_dialpad_id;
                    }else{
                        divider = R.integer.menu_call_history_id;
                    }

                    // Skips items up to the divider, except directory, dialpad and the second divider
                    if(option.getKey() <= resources.getInteger(divider)
                        && option.getKey() != resources.getInteger(R.integer.menu_directory_id)
                        && option.getKey() != resources.getInteger(R.integer.menu_dialpad_id)
                        && option.getKey() != resources.getInteger(R.integer.menu_divider_id_2)){
                        continue;
                    }
                }

                out.add(option);
                //Present only when Integrated IMP is available
                if(option.getKey() == getResources().getInteger(R.integer.menu_favorites_id) && !LicenseFeatures.getInstance().hasIntegratedImp()){
                   out.remove(option);
                }else if (option.getKey() == getResources().getInteger(R.integer.menu_groups_id) && !LicenseFeatures.getInstance().hasIntegratedImp()) {
                    out.remove(option);
                }else if(option.getKey()== getResources().getInteger(R.integer.menu_use_voip)){
                    if(!AppUtils.isVoipOptionsEnabled()){
                        Logger2.logDebug(TAG,"VOIP not enabled, removing VOIP option from side menu");
                        out.remove(option);
                    }else {
                        // The option to use/change the calling mode is given only when VoIP
                        // is not the only calling mode allowed.
                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        boolean useVoipUIEnabled= configDetailsBean!=null && !configDetailsBean.isOnlyVoIPCallingModeSupported() && configDetailsBean.isCallVoipEnabled();
                        if (!useVoipUIEnabled) {
                            Logger2.logDebug(TAG, "VOIP is the only dialing options, So removed the use-voip UI");
                            out.remove(option);
                        }
                        boolean enableVoip = CallingModuleManager.getInstance().isVoipEnabled() && (CallSettings.getInstance().getOutgoingCallOption() == 3);
                        Logger2.logDebug(TAG,"Outgoing Call Option :"+enableVoip);
                        option.setActive(enableVoip);
                    }
                }else if(option.getKey() == getResources().getInteger(R.integer.menu_dialpad_id)){
                    boolean isDialpadEnabled = isDialpadEnabled() && (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD);
                    if(!isDialpadEnabled){
                        out.remove(option);
                    }else{
                        boolean isInCall = CallingModuleManager.getInstance().isInCall();
                        option.setVisible(!isInCall);
                    }
                }else if(option.getKey() == getResources().getInteger(R.integer.menu_voicemail)){
                    boolean isVoiceMsgEnabled = AppUtils.isVoicemailCallAvailable();
                    if(!isVoiceMsgEnabled){
                        out.remove(option);
                    }
                }else if(option.getKey() == getResources().getInteger(R.integer.menu_message_id) || option.getKey() == getResources().getInteger(R.integer.menu_divider_id_1)){
                    if(!AppUtils.isFullMode() || getLandingPageType() == DeploymentModel.TargetType.MESSAGING){
                        out.remove(option);
                    }
                }else if(option.getKey() == resources.getInteger(R.integer.menu_call_history_id)){
                    boolean isCallHistoryEnabled = getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS && AppUtils.isCallHistoryAvailable();
                    if(!isCallHistoryEnabled){
                        out.remove(option);
                    }
                }else if (option.getKey() == resources.getInteger(R.integer.menu_help_id)
                        && TextUtils.isEmpty(getString(R.string.helpURL))) {
                    // Only displays Help menu item when a valid help URL is present
                    out.remove(option);
                }

                if(option.getSpan()!=0){
                    List<LinkRecord> menu = group.get(option.getSpan());
                    if(menu==null){
                        menu = new ArrayList<LinkRecord>();
                        if(out.contains(option))
                            menu.add(option);
                        group.put(option.getSpan(), menu);
                    }else if(out.contains(option))
                        menu.add(option);
                }
            }

            Set<Integer> keys = group.keySet();
            for (Integer id : keys) {
                List<LinkRecord> menu = group.get(id);
                if(menu==null||menu.size()==0)
                    out.remove(new LinkRecord(id, 0, 0));
            }

            out.add(0,new LinkRecord(0, 0, 0));


        } catch (Exception e) {
            Logger2.logException(TAG, "Exception while getting slider items", e);
        } finally {
            items.recycle();
        }
        return out;
    }

    private LinkRecord parseSliderItem(Context context, int resourceId) {
        LinkRecord ret = null;
        Resources res = context.getResources();
        TypedArray item = res.obtainTypedArray(resourceId);
        try {
            ret = new LinkRecord(
                    item.getInt(res.getInteger(R.integer.actionId), 0)
                    , item.getResourceId(res.getInteger(R.integer.string), 0)
                    , item.getResourceId(res.getInteger(R.integer.drawable), 0));

            if(item.length()>3){
                ret.setPriority(item.getResourceId(res.getInteger(R.integer.actionHint), 0));
            }

            if(item.length()>4){
                ret.setSpan(res.getInteger(item.getResourceId(res.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception while getting slider items", e);
        } finally {
            item.recycle();
        }
        return ret;
    }

    public void showHomeFragment(Bundle args, FragmentManager fragmentManager) {
        if(getResources().getBoolean(R.bool.isTablet) && getLandingPageType() != DeploymentModel.TargetType.MESSAGING){
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if(splitViewFragment==null || splitViewFragment.hasNoFragmentWithTag(ChatHeaderFragment.TAG)){
                Bundle splitViewArgs = new Bundle();
                splitViewArgs.putBundle("details",args);
                splitViewArgs.putInt("fragmentId", 2008);
                showSplitView(splitViewArgs);
                return;
            }else if(args.getInt("fragmentId", -1)==-1){
                args.putInt("fragmentId", 2009);
                showSplitView(args);
                return;
            }
        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        ChatHeaderFragment chatHeaderFragment = (ChatHeaderFragment) fragmentManager.findFragmentByTag(ChatHeaderFragment.TAG);
        if (chatHeaderFragment != null){
            chatHeaderFragment.setRefreshRequired(true);
        }
        fragmentManager.popBackStack(ContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        //Remove transition
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ContainerFragment containerFragment = new ContainerFragment();
        containerFragment.setArguments(args);

        if(!getResources().getBoolean(R.bool.isTablet)){
            clearBackStackExceptRoot();
        }
        ft.replace(R.id.content_frame, containerFragment, ContainerFragment.TAG);
        ft.addToBackStack(ContainerFragment.TAG);
        ft.commitAllowingStateLoss();
        if(getResources().getBoolean(R.bool.isTablet) && args.getBoolean("remove_view", false)){
            CommonDialogFragment mainDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if(mainDialogFragment!=null)
                mainDialogFragment.dismiss();
        }

    }

    public void clearBackStackExceptRoot() {
        DeploymentModel.TargetType type = getLandingPageType();
        String fragmentToNotClear = null;
        switch (type) {
            case RECENT_CALLS:
                fragmentToNotClear = CallHistoryFragment.TAG;
                break;

            case MESSAGING:
                fragmentToNotClear = ChatHeaderFragment.TAG;
                break;

            case WEB_VIEW:
                fragmentToNotClear = PrimaryWebFragment.TAG;
                break;

            case DIAL_PAD:
                fragmentToNotClear = DialpadFragment.TAG;
                break;
        }

        for(int i=0; i < getSupportFragmentManager().getBackStackEntryCount(); i++){
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
            if( !(entry.getName().equalsIgnoreCase(fragmentToNotClear) || entry.getName().equalsIgnoreCase(ChatHeaderFragment.TAG)) ){
                getSupportFragmentManager().popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void openMessage(MessageBean message) {
        openMessageFull(message, false, 0);
    }

    public void openMessageWithLaunchMode(MessageBean message, int launchMode) {
        openMessageFull(message, false, launchMode);
    }

    public void openMessageFull(MessageBean message, boolean join, int launchType) {
        Bundle args = new Bundle();
        args.putSerializable("message", message);
        args.putString("queryString", queryString);
        args.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        args.putInt("launch_mode",launchType);
        if(join){
            args.putString("actionString", "join");
        }
        showHomeFragment(args,null);
    }

    public void startNewChatWithShare(boolean fromFab, List<?> selectedMembers, int chatType, String sharedText) {
        NewChatFragment newChatFragment = new NewChatFragment();
        Bundle args = new Bundle();
        if (fromFab) {
            args.putBoolean(getString(R.string.from_fab), fromFab);
        }
        args.putInt("chat_type", chatType);
        if (selectedMembers != null && selectedMembers.size() > 0){
            args.putSerializable("members", (Serializable) selectedMembers);
        }
        args.putString("shared_text", sharedText);
        newChatFragment.setArguments(args);
        getDialogQueue().add(newChatFragment, NewChatFragment.TAG);
    }

    public void startConversation(boolean fromFab, int chatType, String conversationId) {
        NewChatFragment newChatFragment = new NewChatFragment();
        Bundle args = new Bundle();
        if (fromFab) {
            args.putBoolean(getString(R.string.from_fab), fromFab);
        }
        args.putInt("chat_type", chatType);
        args.putString("conversation_id", conversationId);
        newChatFragment.setArguments(args);
        getDialogQueue().add(newChatFragment, NewChatFragment.TAG);
    }

    public void startNewChat(boolean fromFab, List<?> selectedMembers, int chatType) {
        Logger2.logVerbose(TAG, "Launching new chat window without share text");
        toolbar.collapseActionView();
        startNewChatWithShare(fromFab, selectedMembers, chatType, null);
    }

    public void showUserProfile(){
        if(XsiSessionManager.getInstance().getUserProfile() != null) {
            Logger2.logVerbose(TAG, "Launching User Profile Screen");

            UserProfileFragment profileFragment = new UserProfileFragment();
            Bundle args = new Bundle();
            String impId = XsiSessionManager.getInstance().getUserProfile().getImpId();
            args.putString("contactId", TextUtils.isEmpty(impId) ? XsiSessionManager.getInstance().getUserProfile().getUserId() : impId);
            profileFragment.setArguments(args);
            getDialogQueue().add(profileFragment, UserProfileFragment.TAG);
        }
    }

    private void showFeatureFragment(){
        if( AppUtils.isMessageGatewayValid() && AppUtils.isPresenceComponentPresent() ) {
        SetMyAvailabilityFragment fragment = new SetMyAvailabilityFragment();
        getDialogQueue().add(fragment, SetMyAvailabilityFragment.TAG);
        }
    }

    private void showSecondaryFragment(){
        EditLocationFragment fragment = new EditLocationFragment();
        getDialogQueue().add(fragment, EditLocationFragment.TAG);
    }

    public void routeContactBundle(Bundle args) {
        if (args != null) {
            if(HttpManager.getInstance().getUsername().equalsIgnoreCase(args.getString("contactId"))) {
                showUserProfile();
            }else {
                args.putBoolean("nativeContact", false);
                if (args.getBoolean("contentView", false)) {
                    if(getLandingPageType()!=DeploymentModel.TargetType.RECENT_CALLS) {
                        args.putInt("fragmentId", 2010);
                        showCommonDialog(args);
                    } else {
                        showContactProfileFragment(args,null);
                    }
                } else {
                    showContactDetailDialog(args);
                }
            }
        }
    }

    public void openContactProfileAsync(Bundle args) {
        handler2.post(() -> openContactProfile(args));
    }

    private void openContactProfile(Bundle args) {
        Logger2.logVerbose(TAG, "Launching Contact Profile Screen");

        if (args != null) {
            args.putBoolean("nativeContact", true);
            if (args.getBoolean("contentView", false)) {
                if(getLandingPageType()!=DeploymentModel.TargetType.RECENT_CALLS) {
                    args.putInt("fragmentId", 2011);
                    showCommonDialog(args);
                } else {
                    showNativeContactFragment(args,null);
                }
            } else {
                showContactDetailDialog(args);
            }
        }
    }

    private void showContactDetailDialog(Bundle args) {
        Logger2.logVerbose(TAG, "Launching Contact Profile Screen");

        ContactDetailDialogFragment dialogFragment = new ContactDetailDialogFragment();
        dialogFragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialogFragment, "ContactDetailDialogFragment");
        ft.commitAllowingStateLoss();
    }

    public void showContactProfileFragment(Bundle args, FragmentManager fragmentManager) {
        if (args != null) {
            if(fragmentManager == null){
                fragmentManager = getSupportFragmentManager();
            }
            fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Logger2.logVerbose(TAG, "Launching Contact Profile Screen");

            ContactProfileFragment2 fragment = new ContactProfileFragment2();
            fragment.setArguments(args);
            FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.content_frame, fragment, ContactProfileFragment2.TAG);
            ft.addToBackStack(ContactProfileFragment2.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    public void showNativeContactFragment(Bundle args, FragmentManager fragmentManager) {
        if (fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Logger2.logVerbose(TAG, "Launching Contact Details Screen for Native contacts");

        ContactProfileFragment fragment = new ContactProfileFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        ft.replace(R.id.content_frame, fragment, ContactProfileFragment.TAG);
        ft.addToBackStack(ContactProfileFragment.TAG);
        ft.commitAllowingStateLoss();

    }

    public void showCommonDialog(Bundle args) {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null &&
                commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            if (commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
                commonDialogFragment.getDialog().dismiss();
                showCommonDialog(args);
            } else {
                commonDialogFragment.updateArguments(args);
            }
        } else {
            Logger2.logVerbose(TAG, "Launching MainDialogFragment");

            commonDialogFragment = new CommonDialogFragment();
            commonDialogFragment.setArguments(args);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(commonDialogFragment, "CommonDialogFragment");
            ft.commitAllowingStateLoss();
        }
    }

    public void dismissCommonDialog() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    public FragmentManager getDialogChildFragmentManager() {
        FragmentManager childFragmentManager = null;
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            childFragmentManager = commonDialogFragment.getChildFragmentManager();
        }
        return childFragmentManager;
    }

    private FragmentManager getSplitViewFragmentManager(){
        FragmentManager fragmentManager=null;
        if(getLandingPageType()!= DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if(splitViewFragment!=null){
                fragmentManager = splitViewFragment.getChildFragmentManager();
            }
        }
        return fragmentManager;
    }

    public void showGroupMember(FragmentManager fragmentManager, Group group) {
        Logger2.logVerbose(TAG, "Launching Group Member from group data");

        GroupMembersFragment fragment = new GroupMembersFragment();
        fragment.setGroup(group);

        FragmentTransaction ft;
        if (fragmentManager ==null) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }else{
            ft = fragmentManager.beginTransaction();
        }
        ft.replace(R.id.content_frame, fragment, GroupMembersFragment.TAG);
        ft.addToBackStack(GroupMembersFragment.TAG);
        ft.commitAllowingStateLoss();
    }
}
