package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.log.Logger2;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.voicemanagercloud.app.android.R;

import io.reactivex.n;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.callback.dialog.CallDialogFragment;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.LinkRecord;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.WebLinkDialogFragment;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoiceMailFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, CallActionListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        MenuAdapter.MenuActionListener, LineListener {

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private MenuAdapter menuAdapter;
    private ArrayList<LinkRecord> menuItems;
    private TextView headerText;
    private ImageView avatarImage;
    private PresenceManager.PresenceNotification presenceNotification;
    private AppInitializer appController;
    private boolean fastLoginPending;
    private RelativeLayout overlayLayout;
    private Intent launchIntent;
    private boolean isExpandSearchView;

    private boolean active=false;
    private Intent callIntent;
    MenuItem menuItem;
    private boolean isTablet;
    private Intent missedCallIntent;
    private Timer loginTokenTimer;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private void addWebLinks() {
        Logger2.logDebug("HomeScreenActivity", "create Web link");
        Iterator<LinkRecord> iterator = menuItems.iterator();
        int countDivider = 0;
        while (iterator.hasNext()) {
            LinkRecord linkRecord = iterator.next();
            if (linkRecord.getKey() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (linkRecord.getKey() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (countDivider != 0) {
                    iterator.remove();
                }
                countDivider++;
            }
        }

        if (getConfigDetails() != null) {
            LinkBean linkBean = getConfigDetails().getLinkBean();
            if (linkBean != null && linkBean.isEnabled() && linkBean.getLinkSize() > 0) {
                ArrayList<LinkRecord> records = null;
                List<LinkBean.Link> links = linkBean.getLinks();
                Logger2.logDebug("HomeScreenActivity", "Link type: " + linkBean.getType());
                if (linkBean.getType().equals("direct")) {
                    if (links != null && links.size() > 0) {
                        records = new ArrayList<>();
                        int[] drawables = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                        int count = 0;
                        for (LinkBean.Link link : links) {
                            if (link.isEnabled()) {
                                int index = count % 3;
                                LinkRecord rec = new LinkRecord(
                                        getResources().getInteger(R.integer.menu_support_link_id),
                                        0, drawables[index]);
                                rec.setLink(link);
                                records.add(rec);
                            }
                            count = count + 1;
                        }
                    }
                } else {
                    if (links != null && links.size() > 0) {
                        records = new ArrayList<>();
                        records.add(
                                new LinkRecord(getResources().getInteger(R.integer.menu_support_link_id),
                                        R.string.support_links, R.drawable.link));
                    }
                }
                if (records != null && records.size() > 0) {
                    Logger2.logDebug("HomeScreenActivity", "web button links size: " + records.size());
                    LinkRecord divider = new LinkRecord(
                            getResources().getInteger(R.integer.menu_divider_id_3),
                            0, 0);
                    int position = menuItems.indexOf(divider);
                    records.add(0, divider);
                    if (position != -1) {
                        menuItems.addAll(position,records);
                    }
                }
            }
        }
    }

    public void fetchContactDetails(final LinkBean.Link link, boolean shouldShow, final boolean skipLanding) {
        Logger2.logDebug("HomeScreenActivity", "Fetch contact details ");
        if (shouldShow) {
            AppUtils.showProgressDialog(this,"");
        }
        Contact2 user = ContactsManager.getInstance().findContactByNumber(ContactsManager.getInstance().getCurrentUser());
        if (user == null) {
            DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabase();
            if (databaseManager != null) {
                UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
                if (profileData != null) {
                    String jabber = profileData.getImpId();
                    if (!TextUtils.isEmpty(jabber)) {
                        user = databaseManager.findContactByJid(jabber);
                    }
                    String bwUserId = profileData.getUserId();
                    if (user == null && !TextUtils.isEmpty(bwUserId)) {
                        user = databaseManager.findContactByJid(bwUserId);
                    }
                }
            }
        }
        resolveWebLink(user, link, skipLanding);
    }

    private void resolveWebLink(final Contact2 user, final LinkBean.Link link, boolean skipLanding) {
        Logger2.logDebug("HomeScreenActivity", "web link replace tag with value");
        if (!XsiSessionManager.getInstance().isBusy() && XsiSessionManager.getInstance().getUserProfile() != null) {
            XsiSessionManager.getInstance().ensureSession();
            if (XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                if (link != null && !TextUtils.isEmpty(link.getUrl())) {
                    Logger2.logDebug("HomeScreenActivity", "login Details available");
                    String webLink = link.getUrl();
                    if (webLink.contains("OptionalBWToken") &&
                            "ext".equalsIgnoreCase(link.getTarget()))
                        webLink = webLink.replaceAll("OptionalBWToken", "BWToken");
                    ConfigDetailsBean config = getConfigDetails();
                    String extensionNumber = config != null? getConfigDetails().getSipUsername() : null;
                    String workPhone = null;
                    String mobilePhone = null;
                    String extension = null;
                    if (user != null) {
                        workPhone = AppUtils.getValueByType(user, 2, false);
                        mobilePhone = AppUtils.getValueByType(user, 8, false);
                        extension = AppUtils.getValueByType(user, 4, false);
                    }
                    boolean isEncode = link.isEncode();
                    Logger2.logDebug("HomeScreenActivity", "Before replace url "
                            + webLink.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                    webLink = webLink.replaceAll("%(\\((?i)BWUserID\\))",
                            encodeParam(XsiSessionManager.getInstance().getUserIdentity(), isEncode))
                            .replaceAll("%(\\((?i)FirstName\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getFirstName(), isEncode))
                            .replaceAll("%(\\((?i)LastName\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getLastName(), isEncode))
                            .replaceAll("%(\\((?i)Username\\))", encodeParam(extensionNumber, isEncode))
                            .replaceAll("%(\\((?i)JID\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getImpId(), isEncode))
                            .replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(XsiSessionManager.getInstance().getUserProfile().getEmailAddress(), isEncode))
                            .replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workPhone, isEncode))
                            .replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobilePhone, isEncode))
                            .replaceAll("%(\\((?i)Extension\\))", encodeParam(extension, isEncode))
                            .replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), isEncode))
                            .replaceAll("%(\\((?i)XSP\\))", encodeParam(XsiSessionManager.getInstance().getCredentialsRequest().getXspUrl(), isEncode))
                            .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");

                    Logger2.logDebug("HomeScreenActivity", "After replace url "
                            + webLink.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

                    if (webLink.contains("%(BWToken)")) {
                        if (tryAwaitLoginToken()) {

                            Logger2.logDebug("HomeScreenActivity", "Fetch LoginToken");
                            final String url = webLink;
                            final boolean getDetails = skipLanding;
                            XsiSessionManager.getInstance()
                                    .observeHubToken()
                                    .subscribe(s -> onLoginTokenReceived(url,
                                            "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", link, getDetails, s),
                                            t -> onLoginTokenError(t));
                        } else {
                            Logger2.logDebug("HomeScreenActivity", "Fetching LoginToken in progress");
                        }
                    } else {
                        openUrl(link, webLink, skipLanding);
                    }
                }
            }
        } else {
            PrimaryWebFragment webFragment = (PrimaryWebFragment) getSupportFragmentManager()
                    .findFragmentByTag(PrimaryWebFragment.TAG);
            if (webFragment != null) {
                webFragment.setLoading(false);
                webFragment.setProgressVisibility(View.GONE);
            }
        }
    }

    private void onLoginTokenReceived(String url, String token_regex, LinkBean.Link link, boolean skipLanding, String token) throws Exception {
        Logger2.logDebug("HomeScreenActivity", "After replace LoginToken " + url.replaceAll(token_regex, "******&"));
        String webLink = url.replaceAll("%(\\((?i)BWToken\\))", token);
        openUrl(link, webLink, skipLanding);
        cancelAwaitLoginToken();
    }

    private void onLoginTokenError(Throwable e) throws Exception {
        AppUtils.hideProgressDialog();
        Logger2.logException("HomeScreenActivity", e.getMessage(), e);
        cancelAwaitLoginToken();
    }

    private boolean tryAwaitLoginToken() {
        if (loginTokenTimer == null) {
            awaitLoginToken();
            return true;
        }
        return false;
    }

    public void awaitLoginToken() {
        Logger2.logDebug("HomeScreenActivity", "awaitLoginToken...");
        cancelAwaitLoginToken();
        loginTokenTimer = new Timer();
        loginTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.logDebug("HomeScreenActivity", "LoginToken wait time out");
                loginTokenTimer = null;
            }
        }, 20 * 1000);
    }

    public void cancelAwaitLoginToken() {
        if (loginTokenTimer != null) {
            Logger2.logDebug("HomeScreenActivity", "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }

    private String encodeParam(String value, boolean isEncode) {
        String result = value;
        try {
            if (value == null) {
                result = "";
            } else if (isEncode) {
                result = Uri.encode(value, "UTF-8");// encode special characters like &,=
            }
        } catch (Exception ex) {
            Logger2.logException("HomeScreenActivity", ex.getMessage(), ex);
            result = value;
        }
        return result;
    }

    private void openUrl(LinkBean.Link link, String webLink, boolean skipLanding) {

        try {
            if (!fastLoginPending) {
                AppUtils.hideProgressDialog();
                Logger2.logDebug("HomeScreenActivity", "encoded url: "
                        + webLink.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                PrimaryWebFragment webFragment = (PrimaryWebFragment) getSupportFragmentManager()
                        .findFragmentByTag(PrimaryWebFragment.TAG);
                if (skipLanding || webFragment == null) {
                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                        runOnUiThread(() -> loadMainTabUrl(webLink));
                    } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
                        runOnUiThread(() -> loadCswUrl(webLink));
                    } else {
                        Analytics.getInstance().track("Web Link");
                        Intent welcomeIntent = new Intent(Intent.ACTION_VIEW);
                        welcomeIntent.setData(Uri.parse(webLink));
                        AppUtils.startActivitySafely(welcomeIntent);
                    }
                } else {
                    if (link.getUrl().equalsIgnoreCase(webFragment.getLandingUrl())) {
                        PreferenceUtil.setUserString("landing_page_url_params", webLink);
                    }
                    runOnUiThread(() -> HomeScreenActivity.setWebLinkUrl(webFragment, webLink));
                }

            }
        } catch (Exception e) {
            Logger2.logException("HomeScreenActivity", e.getMessage(), e);

        }
    }

    private static void setWebLinkUrl(PrimaryWebFragment webFragment, String webLink) {
        webFragment.loadUrl(webLink);
    }

    private void loadMainTabUrl(String webLink) {
        WebLinkDialogFragment webFragment = (WebLinkDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(WebLinkDialogFragment.TAG);
        if (webFragment != null) {
            webFragment.loadUrl(webLink);
        }
    }

    private void loadCswUrl(String webLink) {
        WebLinkDialogFragment webFragment = (WebLinkDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(WebLinkDialogFragment.TAG);
        if (webFragment != null) {
            webFragment.setUrlAndLoad(webLink);
        }
    }

    public void showWebLinkFragment(LinkBean.Link link) {
        Logger2.logVerbose("HomeScreenActivity", "Launching Web Link View Fragment");
        WebLinkDialogFragment callingFragment = new WebLinkDialogFragment();
        callingFragment.setLink(link);
        callingFragment.setDismissListener((DialogDismissListener) null);
        getDialogQueue().showDialog(callingFragment, WebLinkDialogFragment.TAG);
    }

    public void dismissWebLinkFragment() {
        WebLinkDialogFragment callingFragment = (WebLinkDialogFragment) getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        if (callingFragment != null) {
            callingFragment.dismiss();
            refreshFragments(false);
        } else {
            popBackStack2(false);
        }
    }

    public void showSipFragment(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        if (getResources().getBoolean(R.bool.isTablet)) {
            args.putInt("fragmentId", 2003);
            showCommonDialog(args);
        } else {
            CallingModuleManager.getInstance().dismissCallDialogs();
            showNewCallFragment(args, null);
        }
    }

    public void showNewCallFragment(Bundle args, FragmentManager childFragmentManager) {
        ContactDetailDialogFragment contactDetailFragment =
                (ContactDetailDialogFragment)getSupportFragmentManager().findFragmentByTag(
                        "ContactDetailDialogFragment");
        if (contactDetailFragment != null) {
            contactDetailFragment.dismiss();
        }
        if (null != toolbar) {
            toolbar.collapseActionView();
        }
        Logger2.logVerbose("HomeScreenActivity", "Launching New Call Fragment");
        NewCallFragment newCallFragment = new NewCallFragment();
        newCallFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = null;
        if(childFragmentManager == null){
            fragmentTransaction
                    = getSupportFragmentManager().beginTransaction();
        }  else {
            fragmentTransaction
                    = childFragmentManager.beginTransaction();
        }

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right
                , R.anim.slide_out_left
                , R.anim.slide_in_left
                , R.anim.slide_out_right);

        fragmentTransaction.replace(R.id.content_frame, newCallFragment, NewCallFragment.TAG);
        fragmentTransaction.addToBackStack(NewCallFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showDialpadFragment(int type, int numberType, FragmentManager childFragmentManager) {
        Logger2.logVerbose("HomeScreenActivity", "Launching Dialpad Fragment");
        DialpadFragment dialpadFragment = new DialpadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sip_type", type);
        bundle.putInt("type", numberType);
        dialpadFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = null;
        if(childFragmentManager == null){
            fragmentTransaction
                    = getSupportFragmentManager().beginTransaction();
        }  else {
            fragmentTransaction
                    = childFragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right
                , R.anim.slide_out_left
                , R.anim.slide_in_left
                , R.anim.slide_out_right);

        fragmentTransaction.replace(R.id.content_frame, dialpadFragment, DialpadFragment.TAG);
        fragmentTransaction.addToBackStack(DialpadFragment.TAG);

        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showVoicemail2() {
        Logger2.logDebug("HomeScreenActivity", "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager fragmentManager;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentManager != null && fragmentManager.findFragmentById(R.id.content_frame) instanceof VoiceMailFragment) {
            Logger2.logDebug("HomeScreenActivity", "Voice mail fragment is already in foreground");
            return;
        }

        Fragment fragmentDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (fragmentDialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) fragmentDialog).dismissAllowingStateLoss();
        }

        Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            ((CallDialogFragment) callDialog).dismissAllowingStateLoss();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", 1025);
            args.putInt("position", 0);
            showCommonDialog(args);
        } else {
            navigateTo(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        Logger2.logVerbose("HomeScreenActivity", "Request New Sip Call");
        showSipFragment(1);
    }

    public void requestSipTransfer() {
        Logger2.logVerbose("HomeScreenActivity", "Request Sip Transfer ");
        showSipFragment(2);
    }

    public void requestSipConference() {
        Logger2.logVerbose("HomeScreenActivity", "Request Sip Conference ");
        showSipFragment(3);
    }

    @Override
    public void showCallScreen(com.belrito.android.common.calls.Call call, boolean fromMinimizeToActive) {
        if(CallingModuleManager.getInstance().isInCall()){
            CallingModuleManager.getInstance().showVideoCallDialog();
        }

    }

    @Override
    public void showXsiCall() {
        Logger2.logVerbose("HomeScreenActivity", "Show Xsi Call");
        new Handler().post(() -> showXsiCall2());
    }

    private static void showXsiCall2() {
        CallingModuleManager.getInstance().showAudioCallDialog();
    }

    @Override
    public void showDialpad() {
        Logger2.logVerbose("HomeScreenActivity", "Show Dialpad Tab");
        DialPadDialogFragment dialFragment =
                (DialPadDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("DialPadDialogFragment");
        if (null == dialFragment) {
            dialFragment = new DialPadDialogFragment();
        }
        if(!dialFragment.isAdded()) {
            getDialogQueue().showDialog(dialFragment, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showParticipants(com.belrito.android.common.calls.Call sipCall) {
        String xsiRoomId = CallingModuleManager.getInstance().getGroupChatRoomName(sipCall);
        if (!TextUtils.isEmpty(xsiRoomId)) {

            n.fromIterable(MessageHistoryManager.getInstance().getAllMessages())
                    .filter(i -> matchesGroupChat(xsiRoomId, i))
                    .subscribeOn(io.reactivex.h.a_2.b())
                    .observeOn(io.reactivex.a.b.a_2.a())
                    .subscribe(new io.reactivex.f.c<MessageBean>() {

                        @Override
                        public void onNext(MessageBean messageBean) {
                            openMatchedMessage(messageBean);
                        }

                        private void openMatchedMessage(MessageBean messageBean) {
                            showParticipantsFragment(getMessageWindowId(messageBean), xsiRoomId);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger2.logDebug("HomeScreenActivity", throwable.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }

                    });

        } else {
            showConferenceParticipants(sipCall.getRemoteContactInfosList());
        }
    }

    private boolean matchesGroupChat(String xsiRoomId, MessageBean messageBean) throws Exception {
        return "groupchat".equalsIgnoreCase(messageBean.getType()) &&
                xsiRoomId.equalsIgnoreCase(getConversationTitle(messageBean));
    }

    @Override
    public void showVoicemail() {
        this.postOnMainThread(() -> openHomeTab());
    }

    private void openHomeTab() {
        boolean isVmEnabled = CallingModuleManager.getInstance().isVisualVoiceMailEnabled();
        if (isVmEnabled) {
            if (XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                showVoicemail2();
            }
        } else {
            Bundle args = new Bundle();
            args.putInt("type", 0);
            showDialPad(args, null);
        }
    }

    @Override
    public void showMissedCalls() {
        if (AppUtils.isCallHistoryAvailable()) {
            Logger2.logVerbose("HomeScreenActivity", "Show call log Tab");
            CallingModuleManager.getInstance().dismissCallDialogs();
            showCallHistory(null, null);
        }
    }

    /**
     * To dismiss all the dialogs, which extends the BaseDialogFragment.
     */
    public void dismissAllDialogs(FragmentManager fragmentManager) {
        Logger2.logVerbose("HomeScreenActivity", "dismiss all dialogs");
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (null != fragment) {
                if (fragment instanceof BaseDialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    public void updateVoicemailCount(){
        Logger2.logDebug("HomeScreenActivity", "update vm count");
        refreshPresence();
        updateHamburgerIcon();
    }


    public void refreshVoicemailCount() {
        Logger2.logDebug("HomeScreenActivity", "update vm count");
        refreshPresence();
        updateHamburgerIcon();
    }

    public void refreshVoipMenuState() {
        if (menuAdapter != null) {
            LinkRecord record = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
            if (record != null) {
                boolean isActive = CallingModuleManager.getInstance().isVoipEnabled() &&
                        (CallSettings.getInstance().getOutgoingCallOption() == 3);
                Logger2.logDebug("HomeScreenActivity", "Outgoing Call Option :" + isActive);
                record.setActive(isActive);
                refreshPresence();
            }
        }
    }

}
