/*
 * Shows one message conversation as a two-page ViewPager under a toolbar whose title and subtitle
 * follow the conversation's peer and presence. onViewCreated reads the "message" argument, builds
 * the toolbar and pager, fills the header, and then asks for the peer's vCard. Presence arrives by
 * three routes: a PresenceTracker subscription, the Retrofit callback this class implements, or
 * stored beans. All three end in applyPresence, which posts the subtitle change to the UI and
 * passes the bean to the chat page. A Handler repeats requestPresence every 60 seconds until
 * onDestroyView. onStop unsubscribes the tracker and marks the window read.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.chat2.PresenceTracker;
import com.belrito.android.common.chat2.ToolbarHost;
import com.belrito.android.common.chat.ChatFragment;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.cisco.uc.Presence;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessagePagerAdapter;
import org.belrito.iris.customviews.CirclePageIndicator;
import org.belrito.iris.datamodel.ProfileSettings;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContainerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ToolbarHost, Callback<PresenceInfoResponse> {

    /**
     * Tag passed to every Logger2 call in this class.
     */
    public static final String TAG = "aj";
    private View rootView;
    private ViewPager viewPager;
    private TextView titleView, subtitleView, cancelView;
    private CirclePageIndicator pageIndicator;
    private MessagePagerAdapter pagerAdapter;
    /**
     * Current conversation message. initViews sets it from the arguments and updateHeader replaces
     * it; the presence poll, buildProfileJson and onStop all read this field rather than a copy.
     */
    private MessageBean message;
    /**
     * Built lazily on the first tracker-based requestPresence and reused for every later request;
     * onStop unsubscribes it.
     */
    private PresenceTracker presenceTracker;
    /**
     * True only when presence is enabled and ScfModuleManager already has a conversation for this
     * window. It hides the hub page indicator and makes applyPresence return without touching the
     * subtitle.
     */
    private boolean scfWindowOpen;
    /**
     * Created once in showNavigation and handed to the activity on each call.
     */
    private View.OnClickListener navigationClickListener;
    /**
     * Time in milliseconds of the last scheduled presence request. Zero means none yet, so the
     * first unforced call is never throttled.
     */
    private long lastPresenceRequest = 0;
    private Toolbar toolbar;
    /**
     * Last presence shown. It is overwritten by tracker callbacks, onResponse, the
     * PresenceManager2 fetch and the placeholder from showPresenceState, and updateHeader
     * reapplies it without waiting for the network.
     */
    private PresenceBean presenceBean;
    /**
     * The repeating poll task. Only one instance exists per view; onDestroyView cancels it and
     * sets it to null.
     */
    private Runnable presenceRunnable;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so the delayed poll runs
     * there even when requestPresence is called from another thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragmentId argument of 2009 marks the split layout, which gets no options menu. A
        // missing id reads as -1, so the menu is enabled.
        boolean isTwoPane = getArguments().getInt("fragmentId", -1) == 2009;
        setHasOptionsMenu(!isTwoPane);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_message_details, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first: it sets message and pagerAdapter, which updateHeader and
        // fetchContactDetails read.
        initViews(view);
        initListeners();
        initData();
        fetchContactDetails();
    }

    public void initViews(View view) {
        Bundle argument = getArguments();
        boolean isTwoPane = argument.getInt("fragmentId", -1) == 2009;
        // These options tell setupToolbar the messaging target and whether the split layout is in
        // use.
        Bundle options = new Bundle();
        options.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        options.putBoolean("split", isTwoPane);
        // Read now but applied only at the end, after the pager has its adapter.
        final int launchMode = argument.getInt("launch_mode");
        toolbar = setupToolbar(options);

        toolbar.setNavigationContentDescription(getString(R.string.ctd_back));
        titleView = getTitleView();
        subtitleView = getSubtitleView();
        cancelView = getCancelView();
        // Unread count, subtitle and cancel start hidden. The subtitle becomes visible only when
        // updateHeader or presence code shows it.
        getUnreadCountView().setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        if(titleView != null) {
            titleView.setText("");
            titleView.setVisibility(View.VISIBLE);
        }

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        message = (MessageBean) argument.getSerializable("message");
        // Short-circuit: ScfModuleManager is asked only when presence is enabled. The message
        // argument must be present, because getWindowId is called on it.
        scfWindowOpen = AppUtils.isPresenceEnabled() &&
                ScfModuleManager.getInstance().getConversation(message.getWindowId()) != null;
        pagerAdapter = new MessagePagerAdapter(getChildFragmentManager(), message, argument);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of 1 keeps both fragments alive while either is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);
        // The pager does not save or restore its own state with the parent hierarchy, so the
        // starting page comes from the arguments each time the view is built.
        viewPager.setSaveFromParentEnabled(false);
        viewPager.addOnPageChangeListener(this);
        pagerAdapter.notifyDataSetChanged();
        updateHeader(message);
        ((HomeScreenActivity) getActivity()).updateTextSize(getSubtitleView(), getTitleView());
        // The page indicator appears only when the hub is enabled by both config and user setting
        // and no SCF window is open.
        if (HubManager.getInstance().isConfigUCOneHubEnabled() && HubManager.getInstance().isHubEnabled() && !scfWindowOpen) {
            final String messageType = message.getType();
            if ("chat".equalsIgnoreCase(messageType)) {
                pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
                pageIndicator.setVisibility(View.VISIBLE);
                pageIndicator.setFillColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));
                pageIndicator.setPageColor(DynamicBranding.getColor(getContext(), R.color.SecondaryText));
                pageIndicator.setViewPager(viewPager);
            }
            // The indicator is non-null here only if the chat branch just created it. A "chat"
            // message with custom type "SMS" gets the indicator and then loses it, and paging is
            // disabled. A plain "SMS" type has no indicator, so this does nothing.
            if ("SMS".equalsIgnoreCase(messageType) || "SMS".equalsIgnoreCase(message.getCustomType())) {
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.GONE);
                    viewPager.setEnabled(false);
                }
            }
        } else {
            Logger2.logDebug(TAG, "Disabling hub feature due to config Setting : " + HubManager.getInstance().isConfigUCOneHubEnabled() + " User settings : " + HubManager.getInstance().isHubEnabled());
        }

        // A launch_mode of 1 posts the page switch so it runs after the pager has laid out. Every
        // other value stays on page 0.
        if (launchMode == 1) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(launchMode);
                }
            });
        }

    }

    public Toolbar currentToolbar() {
        return toolbar;
    }


    /**
     * Resolves the conversation peer and starts a vCard fetch for it. It returns without a request
     * when no room is available, when message is null, or when the peer is not among the known
     * contacts.
     */
    public void fetchContactDetails() {
        if(!RoomManager.getInstance().isMyRoomAvailable() || message == null) {
            return;
        }
        String personIdToFetch = null;
        if("groupchat".equalsIgnoreCase(message.getType())) {
            // In a group chat the peer is the recipient when this user sent the message, otherwise
            // the sender.
            personIdToFetch = message.isSender() ?message.getTo() : message.getFrom();
        } else {
            personIdToFetch = message.getContactId();
        }
        Contact2 contact = ContactsManager.getInstance().findContactByImpId(personIdToFetch);
        if(contact == null) {
            return;
        }
        String vCardUrl;
        // Prefers the IMP id and falls back to the user id. If both are empty, no fetch is made.
        if(!TextUtils.isEmpty(contact.getImpId())) {
            vCardUrl = contact.getImpId();
        } else {
            vCardUrl = contact.getUserId();
        }
        if(!TextUtils.isEmpty(vCardUrl)) {
            HttpManager.getInstance().fetchVCard(vCardUrl);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment target,
                                    Toolbar.OnMenuItemClickListener listener) {
        // After inflating main_menu, onPrepareOptionsMenu runs at once so item state matches the
        // current conversation. The target must be a SplitViewFragment, because of the cast on the
        // next statement. On tablet landscape the navigation drawable is null; elsewhere it is the
        // tinted back arrow.
        target.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        ((SplitViewFragment) target).setNavigationButton(AppUtils.isTabletLandscape() ? null :
                AppUtils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.PrimaryText), null, true);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int iconId, View.OnClickListener listener) {
        // The listener is built once. A click makes the ChatHeaderFragment's back button visible
        // again, if that fragment exists, and then pops the activity back stack.
        if (navigationClickListener == null) {
            navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatHeaderFragment headerFragment = (ChatHeaderFragment) getActivity().getSupportFragmentManager()
                            .findFragmentByTag(ChatHeaderFragment.TAG);
                    if (headerFragment != null) headerFragment.setBackVisible(true);
                    ((HomeScreenActivity) getActivity()).popBackStack2(false);
                }
            };
        }
        // Sliding state is always turned on with the shared listener. The icon id is -1 on tablet
        // landscape and the back arrow elsewhere.
        if (AppUtils.isTabletLandscape()) {
            ((HomeScreenActivity) getActivity()).setSlidingState(true, navigationClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setSlidingState(true, navigationClickListener, R.drawable.action_top_nav_arrow);
        }
    }

    public void initData() {

    }

    public void initListeners() {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Presence callbacks stop while the fragment is not visible; requestPresence subscribes
        // again later.
        if (presenceTracker != null) {
            // stop listening to presence callbacks
            presenceTracker.unsubscribe();
        }
        if (message == null) return;
        // The window is marked read only when it still has unread messages, so a window already
        // read causes no extra update.
        int unreadCount = MessageHistoryManager.getInstance().getCountFor(message.getWindowId());
        if (message != null && unreadCount > 0) {
            MessageHistoryManager.getInstance().markWindowRead(message.getWindowId(), 2);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Leaving for page 1 gets that page's fragment from the adapter. A HubFragment there is
        // loaded with the profile JSON, which is null for non-chat messages. Any open soft
        // keyboard is then hidden.
        if (position == 1) {
            Object obj = pagerAdapter.instantiateItem(viewPager, position);
            if (obj instanceof HubFragment) {
                HubFragment hubFragment = (HubFragment) obj;
                hubFragment.loadContextualView(buildProfileJson(),false);
            }
            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
        // On tablet landscape the visible indicator's bottom margin changes with the page: the
        // message margin on page 0 and the hub margin on every other position.
        if (AppUtils.isTabletLandscape()) {
            if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension((position == 0) ? R.dimen.msg_pager_indicator_margin : R.dimen.hub_pager_indicator_margin));
                pageIndicator.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // The hub fragment is told it is no longer visible to the user while this container is
        // paused.
        Fragment hubFragment = pagerAdapter.getHubFragment();
        if (hubFragment != null) {
            hubFragment.setUserVisibleHint(false);
        }
    }

    /**
     * Builds the hub's profile settings as JSON, for chat messages only. Self is found by the
     * logged-in username and the peer by the message's contact id. A missing contact is replaced
     * by one created from that id. Any other message type returns null.
     */
    public String buildProfileJson() {
        if (message.getType().equalsIgnoreCase("chat")) {
            Contact2 selfContact = ContactsManager.getInstance().findContactByImpId(HttpManager.getInstance().getUsername());
            Contact2 peerContact = ContactsManager.getInstance().findContactByImpId(message.getContactId());
            ProfileSettings profileSettings = ProfileSettings.buildTabSettings(
                    (selfContact == null) ? ContactsManager.getInstance().createContactFromNumber(HttpManager.getInstance().getUsername()) : selfContact,
                    (peerContact == null) ? ContactsManager.getInstance().createContactFromNumber(message.getContactId()) : peerContact);
            Gson gson = new GsonBuilder().create();
            return gson.toJson(profileSettings);
        }
        return null;
    }

    @Override
    public void showDialog(String userName, String subtitleText, String domain, boolean updateCapabilities) {
        // The title takes the given name at a fixed pixel size and loses any click handler.
        getTitleView().setText(userName);
        getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
        getTitleView().setOnClickListener(null);
        // With updateCapabilities, presence is looked up by subtitleText. When presence is
        // available it comes from ScfModuleManager. Otherwise the Contact2 is found from
        // subtitleText and domain, and its presence is read from the PresenceManager2 cache by JID
        // or fetched on a miss. An unknown contact gives null, which hides the subtitle.
        if (updateCapabilities) {
            final PresenceBean presenceBean;
            if (AppUtils.isPresenceAvailable()) {
                presenceBean = ScfModuleManager.getInstance().getPresenceBean(subtitleText);
            } else {
                Contact2 contact2 = ScfModuleManager.getInstance().findContact2(subtitleText, domain);
                if (contact2 != null) {
                    PresenceBean cachedPresence = PresenceManager2.getInstance().getPresenceByJid(contact2.getContactId());
                    presenceBean = cachedPresence == null
                            ? PresenceManager2.getInstance().fetchContactPresence(contact2, null) : cachedPresence;
                } else {
                    presenceBean = null;
                }
            }
            updatePresenceView(presenceBean);
        } else {
            updatePresenceView(null);
        }
    }

    /**
     * Unlike applyPresence, this does not check scfWindowOpen or network state: a non-null bean is
     * always shown, and null hides the subtitle. It does nothing when the fragment is not added.
     */
    private void updatePresenceView(final PresenceBean presenceBean) {
        if (!isAdded())
            return;
        postToActivity(new Runnable() {
            @Override
            public void run() {
                if (presenceBean != null) {
                    subtitleView.setVisibility(View.VISIBLE);
                    PresenceManager2.getInstance().showStatus(subtitleView, presenceBean, true);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setSwitchEnabled(String conversationId, boolean isEnabled) {
        Logger2.logDebug(TAG, "Launching Participants Fragment");
        ParticipantsDialogFragment fragment = new ParticipantsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", conversationId);
        bundle.putBoolean("isScfChat", true);
        bundle.putBoolean("isModerator", isEnabled);
        fragment.setArguments(bundle);
        fragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.hideProgressDialog();
            }
        });
        // The dialog goes through the activity's dialog queue. Without a BaseActivity nothing is
        // shown.
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogQueue().showDialog(fragment, getChildFragmentManager(), ParticipantsDialogFragment.TAG);
        }
    }

    @Override
    public void showToast(String conversationId) {
        Logger2.logDebug(TAG, "Launching SCF Notification Fragment");
        // Asks ScfModuleManager to show its fragment for this conversation in the parent fragment
        // manager; setTitle below hides it again.
        ScfModuleManager.getInstance().showFragment(conversationId, getFragmentManager());
    }

    @Override
    public void setTitle(String conversationId) {
        Logger2.logDebug(TAG, "Launching SCF Space Edit Fragment");
        ScfModuleManager.getInstance().hideFragment(conversationId, getFragmentManager());
    }

    @Override
    public Toolbar getToolbar() {
        return currentToolbar();
    }

    /**
     * Stores the message and rebuilds the header from its type. The fallback title is the
     * contact's display name, or the raw contact id when none is found. The per-type branches then
     * override title and subtitle. Last, the chat page's subtitle is updated; this happens even
     * when the type is empty.
     */
    public void updateHeader(MessageBean message) {
        final String messageType = message.getType();
        this.message = message;
        if (!TextUtils.isEmpty(messageType)) {
            String titleText = "";

            String subtitleText = null;
            String contactId = null;
            if ("groupchat".equalsIgnoreCase(messageType)) {
                // Same peer choice as fetchContactDetails: the recipient for group chats this user
                // sent, otherwise the sender.
                contactId = message.isSender() ? message.getTo() : message.getFrom();
            } else {
                contactId = message.getContactId();
            }
            Contact2 contact = TextUtils.isEmpty(contactId)
                    ? null : ContactsManager.getInstance().findContactByImpId(contactId);
            if (contact != null) {
                titleText = AppUtils.getDbDefaultDisplayName(contact);
                if (contact.getSubscriberDetails() != null) {
                    subtitleText = contact.getSubscriberDetails().getDisplayName();
                }
            }
            if (TextUtils.isEmpty(titleText)) {
                titleText = message.getContactId();
            }
            // Hidden first, so any branch that does not set the subtitle leaves it hidden.
            subtitleView.setVisibility(View.GONE);
            if (messageType.equalsIgnoreCase("groupalias")) {
                titleView.setText(getString(R.string.group_messaging));
            } else if (message.getType().equalsIgnoreCase("groupchatad")) {
                titleView.setText(getString(R.string.group_chat));
            } else if (message.getType().equalsIgnoreCase("groupbroadcast") || message.getType().equalsIgnoreCase("groupalert")) {
                // Own broadcasts get a fixed title, with "company" wording when the recipient is
                // in the current domain. The subtitle says whether replies are allowed:
                // groupbroadcast allows them, groupalert is one-way. Broadcasts from others show
                // the sender's name and, if present, the subscriber display name.
                if (AppUtils.isOwnMessage(message)) {
                    if (AppUtils.isCurrentDomain(message.getTo()))
                        titleView.setText(getString(R.string.company_broadcast));
                    else
                        titleView.setText(getString(R.string.broadcast));

                    subtitleView.setVisibility(View.VISIBLE);
                    if (message != null && message.getType().equalsIgnoreCase("groupbroadcast")) {
                        subtitleView.setText(R.string.broadcast_with_reply);
                    } else
                        subtitleView.setText(R.string.broadcast_one_way_message);
                } else {
                    titleView.setText(titleText);
                    if (!TextUtils.isEmpty(subtitleText)) {
                        subtitleView.setText(subtitleText);
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("groupchat".equalsIgnoreCase(messageType)) {
                // The title reads as this user's own room only when the peer id equals the
                // logged-in username, ignoring case; otherwise the peer's name is put into the
                // others-room format.
                if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                    titleView.setText(getString(R.string.my_room));
                } else {
                    titleView.setText(String.format(getString(R.string.others_room), titleText));
                }
            } else if ("SMS".equalsIgnoreCase(messageType) || "SMS".equalsIgnoreCase(message.getCustomType())) {
                // The title is the other party's id with the SMS domain suffix removed; an id of
                // "1234" followed by that suffix shows as "1234".
                String smsUserName = AppUtils.isOwnMessage(message) ? message.getTo() : message.getFrom();
                final String replaceUser = AppUtils.getSmsDomainWithAt();
                titleText = smsUserName.replace(replaceUser, "");
                titleView.setText(titleText);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else {
                titleView.setText(titleText);
                // With no presence known yet, the subtitle shows a pending placeholder. Otherwise
                // the last known presence is shown again at once.
                if (presenceBean == null)
                    showPresenceState(PresenceBean.PresenceState.PRESENCE_PENDING);
                else
                    applyPresence(presenceBean);
            }
            // Chat headers also start an unforced presence request, which the 60-second throttle
            // may skip.
            if ("chat".equalsIgnoreCase(messageType)) {
                requestPresence(message, false);
            }
        }
        if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().updateSubtitle(message);
        }
    }

    /**
     * Requests the peer's presence and keeps a repeat scheduled. It returns early when the message
     * or its type is missing, when there is no presence component, or when the network is down.
     * Unless passthrough is true, it also returns when a request was made at most 60 seconds ago.
     * Example: last request at 0 s, an unforced call at 30 s returns, and one at 61 s proceeds;
     * exactly 60000 ms still returns.
     */
    public void requestPresence(final MessageBean message, boolean passthrough) {
        Logger2.logDebug(TAG, "PresenceRequest");
        if (message == null) return;
        String chatType = message.getType();
        if (TextUtils.isEmpty(chatType)) return;
        if (!AppUtils.isPresenceComponentPresent() || !ConnectivityHelper.getInstance().isNetworkConnected(getActivity()))
            return;

        // Unless forced, request presence at most once per minute
        if (!passthrough && lastPresenceRequest != 0 && System.currentTimeMillis() - lastPresenceRequest <= 60 * 1000)
            return;

        // The presence target is the other party: the recipient for own messages, the sender
        // otherwise.
        final String targetId = AppUtils.isOwnMessage(message) ? message.getTo() : message.getFrom();
        if ("chat".equalsIgnoreCase(chatType)) {
            // The runnable is built once and re-reads the message field, so it follows later
            // updateHeader changes. Otherwise the pending copy is removed before rescheduling, so
            // at most one poll waits at a time.
            if (presenceRunnable == null) {
                presenceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger2.logDebug(TAG, "PresenceRequest Runnable");
                        requestPresence(ContainerFragment.this.message, false);
                    }
                };
            } else {
                handler.removeCallbacks(presenceRunnable);
            }
            Logger2.logDebug(TAG, "PresenceRequest :: " + targetId);
            handler.postDelayed(presenceRunnable, 60 * 1000);
            // Recorded after scheduling; every request that gets this far resets the throttle
            // window.
            lastPresenceRequest = System.currentTimeMillis();
            if (AppUtils.isPresenceAvailable()) {
                // Without an SCF conversation, presence comes through the tracker subscription and
                // this method returns; the tracker applies the result later. With a conversation,
                // the stored bean is applied again.
                if (ScfModuleManager.getInstance().getConversation(message.getWindowId()) == null) {
                    if (presenceTracker == null) {
                        presenceTracker = new PresenceTracker() {
                            @Override
                            public void onRefresh() {

                            }

                            @Override
                            public void onPresenceChanged(Presence presence) {
                                // Callbacks that arrive after detach or while the activity
                                // finishes are dropped; the others are moved to the UI thread.
                                if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                getActivity().runOnUiThread(() -> applyPresence(presence));
                            }

                            private void applyPresence(Presence presence) {
                                // Saved into the outer field, so updateHeader can reuse it without
                                // a new request.
                                presenceBean = ScfModuleManager.getInstance().getPresenceBean(presence.getContactId());
                                ContainerFragment.this.applyPresence(presenceBean);
                            }
                        };
                    }
                    ScfModuleManager.getInstance().requestPresence(targetId, presenceTracker);
                    return;
                }
                applyPresence(presenceBean);
            } else {
                // This fragment is passed as the second argument; whatever the call returns is
                // applied now. onResponse or onFailure apply the network result when it arrives.
                presenceBean = PresenceManager2.getInstance().fetchPresenceByJid(targetId, this);
                applyPresence(presenceBean);
            }
        }
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // Responses that arrive after the activity is gone or finishing are ignored. Only chat
        // conversations are updated.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (message != null && "chat".equalsIgnoreCase(message.getType())) {
            PresenceInfoResponse presenceInfoResponse = response.body();
            // Only the first user in the response is used; its list is cast to ArrayList and the
            // entry to PresenceBean. A null body or an empty list applies null, which shows
            // offline. The chat page's messages are then refreshed.
            if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
                presenceBean = (PresenceBean) ((ArrayList) presenceInfoResponse.getUsers()).get(0);
                applyPresence(presenceBean);
            } else {
                applyPresence((PresenceBean)null);
            }
            if (pagerAdapter.getChatFragment() != null) {
                pagerAdapter.getChatFragment().refreshMessages();
            }
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (message != null && "chat".equalsIgnoreCase(message.getType())) {
            // A failed request shows the offline state through the same null path.
            applyPresence((PresenceBean)null);
        }
    }

    /**
     * Shows a presence bean in the subtitle on the UI thread and hands it to the chat page. It
     * does nothing when the fragment is not added or an SCF window is open. Inside the posted
     * task: no presence component or no network hides the subtitle, and a null bean or an empty
     * show value shows offline. Any other bean is shown, but kept hidden while the call dialer is
     * open. Exceptions in the task are logged, not thrown.
     */
    private void applyPresence(final PresenceBean presenceBean) {
        if (!isAdded() || scfWindowOpen)
            return;
        postToActivity(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!AppUtils.isPresenceComponentPresent() || !ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                        subtitleView.setVisibility(View.GONE);
                        return;
                    }
                    if (presenceBean == null || TextUtils.isEmpty(presenceBean.getShowValue())) {
                        showPresenceState(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                    } else {
                        subtitleView.setVisibility(isPresenceSuppressed() ? View.GONE : View.VISIBLE);
                        PresenceManager2.getInstance().showStatus(subtitleView, presenceBean, true);
                    }
                } catch (Exception ex) {
                    Logger2.logException(TAG, ex.getMessage(), ex);
                }
            }
        });
        // This runs at once, not in the posted task, so the chat page may get the bean, or null,
        // before the subtitle changes.
        if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().updatePresence(presenceBean);
        }
    }

    /**
     * When connected, it builds a placeholder bean labelled with the state and stores it in
     * presenceBean, so a later updateHeader shows that placeholder again. When offline, the
     * subtitle is hidden.
     */
    private void showPresenceState(PresenceBean.PresenceState state) {
        if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
            subtitleView.setVisibility(isPresenceSuppressed() ? View.GONE : View.VISIBLE);
            presenceBean = new PresenceBean(PresenceManager2.getPresenceLabel(state));
            PresenceManager2.getInstance().showStatus(subtitleView, presenceBean, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    private boolean isPresenceSuppressed() {
        // The presence subtitle stays hidden while the chat page reports its call dialer as shown.
        return pagerAdapter.getChatFragment() != null && pagerAdapter.getChatFragment().isCallDialerShown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).setSlidingState(false, null, -1);
    }

    /**
     * Forces a presence request that skips the 60-second throttle. It runs on a new thread, for
     * chat conversations only, and does nothing when no message is set.
     */
    public void refreshPresenceOnLaunch() {
        final MessageBean messageBean = message;
        if (messageBean == null) return;
        final String chatType = messageBean.getType();
        if (!TextUtils.isEmpty(chatType) && "chat".equalsIgnoreCase(chatType)) {
            Logger2.logDebug(TAG, "Update presence on launch from call fragment");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the message field again when the thread runs rather than the local
                    // copy taken above.
                    requestPresence(message, true);
                }
            }).start();
        }
    }

    public MessageBean getMessage() {
        return message;
    }

    public void notifyChatVisible() {
        // Passed to the chat page, which joins only if it is visible.
        if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().performJoinIfVisible();
        }
    }

    public void setCurrentPage(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public int getStatusCode() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void showAlert(int category, String contactId, String id3) {
        Contact2 contact2 = ScfModuleManager.getInstance().findContact2(contactId, id3);
        String roomId = null;
        if (contact2 != null) {
            switch (category) {
                case R.id.action_call:
                    DialManager.getInstance().dialStoredContactNumber(getActivity(), contact2, 1);
                    break;
                case R.id.action_video_call:
                    DialManager.getInstance().dialStoredContactNumber(getActivity(), contact2, 2);
                    break;
                case R.id.action_callroom:
                    DialManager.getInstance().dialStoredContact(getActivity(), contact2, 1);
                    break;
                case R.id.action_joinroom:
                    // Join and leave both look up the room by the contact's IMP id. With no room
                    // id, a toast says the room info is not available.
                    roomId = RoomManager.getInstance().getChatId(null, contact2.getImpId());
                    if (roomId != null) {
                        io.reactivex.Observable joinObservable = MucManager.getInstance().joinRoom(getActivity(), contact2.getImpId(), roomId, null);
                        // The progress dialog shows until the join completes. On an error it is
                        // hidden and an error toast appears.
                        AppUtils.showProgressDialog(getActivity(), "");
                        joinObservable.subscribe(_response -> {
                            AppUtils.hideProgressDialog();
                        }, throwable -> {
                            Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                            AppUtils.hideProgressDialog();
                        });
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_leaveroom:
                    roomId = RoomManager.getInstance().getChatId(null, contact2.getImpId());
                    if (roomId != null) {
                        MucManager.getInstance().leaveRoom(roomId, false);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_viewprofile:
                    Bundle bundle = new Bundle();
                    bundle.putString("contactId", contact2.getContactId());
                    ((HomeScreenActivity) getBaseActivity()).routeContactBundle(bundle);
                    break;
                case R.id.action_viewsharedcontent:
                    // Shared content means switching the pager to page 1.
                    setCurrentPage(1);
                    break;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Each ChatFragment child gets this fragment as its host, so its toolbar and presence
        // calls come back here.
        if (childFragment instanceof ChatFragment) {
            ((ChatFragment) childFragment).setHost(this);
        }
    }

    /**
     * Rebuilds the header from the stored message; without one it does nothing.
     */
    public void refreshHeader() {
        if (message != null) {
            updateHeader(message);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending poll and clears the runnable, so the next requestPresence builds a
        // new one. The tracker is not touched here; onStop unsubscribes it.
        if (presenceRunnable != null) {
            handler.removeCallbacks(presenceRunnable);
            presenceRunnable = null;
        }
    }
}
