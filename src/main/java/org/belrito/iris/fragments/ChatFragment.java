/*
 * A fragment that shows one conversation window, sends new messages in it and builds its toolbar
 * menu. onViewCreated takes a MessageBean from the arguments, and loadMessage replaces it with the
 * stored record and derives windowId, remoteId, chatType and domain from it. After a short delay,
 * setupViews builds the views, and the fragment observes chat items for the window and lists them.
 * chatType, with the room state from RoomManager, decides which panel shows (compose box,
 * read-only notice or join-room button) and which menu items are visible. A ContentObserver
 * registered in onStart reloads the items on change URIs, and a keyboard listener scrolls the list
 * while the soft keyboard is open.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.callback.dialog.CallDialogFragment;
import org.belrito.iris.callbacks.CalendarItem;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.crop.ImageCropHelper;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.viewmodel.ContactInfoViewModel;
import org.belrito.iris.viewmodel.MessageListViewModel;

import retrofit2.Callback;

/**
 * Handles its own menu-item clicks (context menu and toolbar) and view clicks, so one onClick
 * switch serves the toolbar title, the compose controls and the chat rows whose adapter is given
 * this fragment as listener.
 */
public class ChatFragment extends BaseFragment
        implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Log tag passed to each Logger2 call in this class.
     */
    public static final String TAG = "r";

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. It runs the
     * delayed setup in loadMessage, delivers ChatContentObserver callbacks and runs their 500 ms
     * reloads. onDestroyView clears all of its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Directory entry of the other party, set by userObserver once contactViewModel delivers it.
     * The dialing calls pass it as the call target, so it is null until that load finishes.
     */
    private DirectoryEntry xsiUser;
    /**
     * Singleton taken in onCreateView. loadMessage dereferences it without a check, so
     * onCreateView must run before any loadMessage call.
     */
    private MessageHistoryManager chatWindowManager;
    /**
     * Last non-null presence given to updatePresence, or a PresenceBean that setPresenceState
     * builds from a state label.
     */
    private PresenceBean presence;
    /**
     * Message id to scroll to on the next item load. scrollToMessage uses it once and then clears
     * it, so later reloads scroll to the end again.
     */
    private String scrollToMsgId;
    /**
     * Copied from the loaded message type. Almost every branch in this class compares it
     * case-insensitively against "chat", "SMS", "groupchat", "groupchatad", "groupalias",
     * "groupbroadcast" and "groupalert".
     */
    private String chatType;
    /**
     * Status text of the matched contact's presence, refreshed only when updateTitle finds a
     * contact.
     */
    private String contactStatus;
    /**
     * The other side of the conversation: To for outgoing messages and From for incoming ones. For
     * groupchat it becomes the chat id of the room, or the window id as a fallback. sendMessage
     * uses it as both the To and the contact id.
     */
    private String remoteId;
    /**
     * Key of the conversation. It selects which chat items the view model loads and is copied onto
     * every message sent from here.
     */
    private String windowId;
    /**
     * Read from the chatwindowBundle. A value of "join" (any case) makes the delayed setup press
     * the join button if it is visible.
     */
    private String actionString;
    /**
     * Search text from the chatwindowBundle. It is passed to ChatAdapter, and when it is non-empty
     * the list scrolls to the opening message instead of the last one.
     */
    private String queryString;
    /**
     * Domain of the conversation, copied onto each outgoing message.
     */
    private String domain;
    /**
     * Member list of the message. loadMessage sets it only for groupalias, groupalert and
     * groupbroadcast. When it is set, sendMessage attaches a de-duplicated JID list.
     */
    private List<GroupMsgMember> members;

    /**
     * Current conversation record. Most handlers read its sender flag, To and From to find the
     * other party, and messageObserver or loadMessage may replace it.
     */
    private MessageBean messageBean;

    private TextView titleView, subtitleView;

    private EditText messageInput;
    private TextView sendButton;
    private ImageView helpIcon, broadcastIcon, secondaryIcon;
    private TextView readOnlyMessage, webexMeetingView, joinRoomButton, replyToView;
    /**
     * Read from the "pagingEnabled" argument. When true, updateTitle skips its whole title and
     * subtitle block.
     */
    private boolean pagingEnabled = false;

    private View readOnlyView, composeView, rootView;
    /**
     * Built on the first showNavigation call and reused after that.
     */
    private View.OnClickListener navigationClickListener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    /**
     * Contacts for the other members, rebuilt by updateSubtitle and given to the participant list
     * screens.
     */
    private ArrayList<Contact2> participants;
    /**
     * Empty list handed to ChatAdapter when it is built. Items arrive later through
     * onChatItemsChanged.
     */
    private ArrayList<CalendarItem> chatList;
    /**
     * Display height in pixels, refreshed on configuration change. The keyboard detector compares
     * the visible window frame against it.
     */
    private int screenHeight;
    private String replyName;
    /**
     * Starts true, and setupViews can only turn it false. It is re-evaluated only while still
     * true, so once false it stays false for the life of the fragment. The send button is enabled
     * only while it is true.
     */
    private boolean inputEnabled = true;
    private View joinRoomParent;
    private Button webexJoinButton;
    private RelativeLayout webexJoinRoomLayout;

    /**
     * Created in onCreateView, registered with MessageHistoryManager and MucManager in onStart,
     * and unregistered in onStop.
     */
    private ContentObserver contentObserver = null;
    private MessageListViewModel messagesViewModel;
    private ContactInfoViewModel contactViewModel;
    /**
     * Keyboard-visibility subscription. onStart creates it only when null, and onStop disposes it
     * and sets it to null so the next onStart subscribes again.
     */
    private Disposable subscription;
    private Toolbar toolbar;

    /**
     * Receives chat item lists from the view model and hands them to onChatItemsChanged. The raw
     * Observer is cast to the element type.
     */
    private final Observer<List<CalendarItem>> chatItemsObserver = new Observer() {
        @Override
        public void onChanged(@Nullable Object value) {
            handleChatItems((List<CalendarItem>) value);
        }

        public void handleChatItems(@Nullable List<CalendarItem> newValue) {
            onChatItemsChanged(newValue);
        }
    };

    /**
     * A non-null message replaces messageBean and runs the whole loadMessage sequence again, which
     * also posts another delayed setupViews. A null value is ignored.
     */
    private final Observer<MessageBean> messageObserver = new Observer() {
        @Override
        public void onChanged(@Nullable Object value) {
            handleMessage((MessageBean) value);
        }

        public void handleMessage(@Nullable MessageBean message) {
            if (message != null) {
                messageBean = message;
                loadMessage();
            }
        }
    };

    /**
     * Stores the entry even when it is null, then passes it to AppUtils.fillMissingContactInfo.
     */
    private final Observer<DirectoryEntry> userObserver = new Observer() {
        @Override
        public void onChanged(@Nullable Object value) {
            handleUser((DirectoryEntry) value);
        }

        public void handleUser(@Nullable DirectoryEntry user) {
            xsiUser = user;
            AppUtils.fillMissingContactInfo(user);
        }
    };

    /**
     * Turns on options-menu callbacks and records the screen height before any view exists, so the
     * keyboard detector has a baseline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        DisplayMetrics display = getResources().getDisplayMetrics();
        screenHeight = display.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.chat_layout, null, false);
        // Built with the fragment's handler, so onChange runs on that handler's thread.
        contentObserver = new ChatContentObserver(handler);
        chatWindowManager = MessageHistoryManager.getInstance();

        return rootView;
    }


    /**
     * Registers under the class simple name as key. removeObserver in onStop uses the same key, so
     * each start and stop pairs one registration with one removal.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (chatWindowManager != null) {
            chatWindowManager.addObserver(ChatFragment.class.getSimpleName(), contentObserver);
        }

        MucManager.getInstance().registerObserver(contentObserver);

        // joinRoomButton is null until setupViews has run, so the first onStart skips this. Later
        // restarts redraw the group-chat panels for any change in room state made while the
        // fragment was stopped.
        if (joinRoomButton != null) {
            refreshGroupChatState();
        }

        observeKeyboard();
    }

    /**
     * Undoes onStart in reverse: removes both content observer registrations and disposes the
     * keyboard subscription.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (chatWindowManager != null) {
            chatWindowManager.removeObserver(ChatFragment.class.getSimpleName());
        }

        MucManager.getInstance().unregisterObserver(contentObserver);

        // Disposing cancels the emitter, and its cancel action removes the global layout listener
        // from rootView.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Both view models are scoped to this fragment. Without arguments, messageBean stays null and
     * loadMessage never runs, so no views are set up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Analytics.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(view, savedInstanceState);
        messagesViewModel = ViewModelProviders.of(this).get(MessageListViewModel.class);
        contactViewModel = ViewModelProviders.of(this).get(ContactInfoViewModel.class);

        Bundle arguments = getArguments();
        if (arguments != null) {
            pagingEnabled = arguments.getBoolean("pagingEnabled", false);
            messageBean = (MessageBean) arguments.getSerializable("messageBean");
            loadMessage();
        }
    }

    /**
     * Resolves the conversation and schedules the UI. The stored record with the same id wins over
     * the argument. Other fields are then derived, the contact load and the delayed setup are
     * started, and room participants are fetched. It needs messageBean, chatWindowManager and a
     * "chatwindowBundle" in the arguments, none of which is null-checked here.
     */
    private void loadMessage() {
        MessageBean record = chatWindowManager.getMessage(messageBean.getMsgId());
        if (record != null) {
            // The stored record's own type would replace the argument's SMS custom type, so that
            // type is copied onto the record first.
            if ("SMS".equalsIgnoreCase(messageBean.getCustomType())) {
                record.setType(messageBean.getCustomType());
            }
            messageBean = record;
        } else {
            // No stored record yet: a copy of the argument bean is used, so later changes do not
            // touch the argument object.
            messageBean = new MessageBean(messageBean);
        }

        windowId = messageBean.getWindowId();
        domain = messageBean.getDomain();
        chatType = messageBean.getType();
        if (AppUtils.isOutgoing(messageBean)) {
            remoteId = messageBean.getTo();
        } else {
            remoteId = messageBean.getFrom();
        }

        // Room conversations address the room, not the person. For example, when RoomManager maps
        // the other user to a chat id, that id becomes remoteId. If it maps to nothing, the window
        // id is used.
        if ("groupchat".equalsIgnoreCase(chatType)) {
            String mailbox = RoomManager.getInstance().getChatId(null, remoteId);
            if (mailbox != null) {
                remoteId = mailbox;
            } else {
                remoteId = messageBean.getWindowId();
            }
        }

        Bundle chatwindowBundle = getArguments().getBundle("chatwindowBundle");
        queryString = (String) chatwindowBundle.get("queryString");
        actionString = (String) chatwindowBundle.get("actionString");

        // A search result opens at the matching message, so the message's own id becomes the
        // scroll target.
        if (!TextUtils.isEmpty(queryString)) {
            scrollToMsgId = messageBean.getMsgId();
        }

        if (!TextUtils.isEmpty(chatType)) {
            if ("groupalias".equalsIgnoreCase(chatType) ||
                    "groupalert".equalsIgnoreCase(chatType) ||
                    "groupbroadcast".equalsIgnoreCase(chatType)) {
                members = messageBean.getMemberList();
            }
        }

        if (messageBean != null) {
            // For groupchat the contact is the other side of the message (To when this user sent
            // it, else From). Every other type uses the stored contact id.
            String id = "groupchat".equalsIgnoreCase(chatType) ? (messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom()) : messageBean.getContactId();
            contactViewModel.loadContact(id).observe(this, userObserver);
        }

        // The delay puts view setup and the chat-item subscription after the current message loop.
        // The runnable checks again that arguments and activity exist, because the fragment may be
        // detached by then. onDestroyView removes it if the view goes away first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getArguments() == null || getActivity() == null) {
                    return;
                }

                setupViews(getView());

                MutableLiveData messages = messagesViewModel.loadChatItems(windowId);
                messages.observe(ChatFragment.this, chatItemsObserver);

                // A "join" action presses the join button only after setupViews has decided
                // whether the join panel is visible.
                if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                    performJoinIfVisible();
                }
            }
        }, 210);

        initPaging();

        subscribeToPresence();
    }

    /**
     * Only asks MucManager for participants when it already holds the room for remoteId. A null
     * callback is passed, so the result is not handled here.
     */
    private void subscribeToPresence() {
        if (MucManager.getInstance().hasRoom(remoteId)) {
            MucManager.getInstance().fetchParticipants(remoteId, (Callback) null);
        }
    }

    /**
     * The rootView parameter hides the field of the same name. loadMessage passes getView(), which
     * is the view onCreateView stored, so both names point to one view here.
     */
    public void setupViews(View rootView) {

        Bundle arguments = getArguments();
        boolean isForward = false;
        if (arguments != null) {
            Bundle chatwindowBundle = arguments.getBundle("chatwindowBundle");
            // A fragmentId of 2009 in the chatwindowBundle marks the forwarding case. The bundle
            // must be present, because it is read without a null check.
            if (chatwindowBundle.getInt("fragmentId", -1) == 2009) {
                isForward = true;
            }
        }

        // The parent fragment must be a ContainerFragment, since its toolbar is taken by a direct
        // cast.
        toolbar = ((ContainerFragment) getParentFragment()).getToolbar();

        // While forwarding, the fragment leaves the options-menu callbacks and fills the toolbar
        // itself. It clears the menu, inflates main_menu and calls onPrepareOptionsMenu directly
        // to set which items show.
        if (isForward) {
            // Override actionbar options when forwarding message
            setHasOptionsMenu(false);
            toolbar.collapseActionView();
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        // Toolbar items go to onOptionsItemSelected, so toolbar taps and options-menu taps follow
        // one code path.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(this);
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        sendButton = rootView.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        // Starts disabled. The TextWatcher below turns it on only when the input holds text and
        // inputEnabled is true.
        sendButton.setEnabled(false);

        this.rootView.setBackgroundColor(DynamicBranding.getColor(getAppContext(),
                R.color.ChatBackground));

        composeView = rootView.findViewById(R.id.composeView);
        readOnlyView = rootView.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        DynamicBranding.setViewColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = rootView.findViewById(R.id.help);
        AppUtils.tintImage(helpIcon, R.color.PrimaryBackground);

        readOnlyMessage = rootView.findViewById(R.id.readOnlyMessage);
        messageInput = rootView.findViewById(R.id.messageComposeEdtText);
        // The flags combine plain text, a capital letter at the start of each sentence and
        // multi-line entry.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        joinRoomParent = rootView.findViewById(R.id.joinRoomParent);
        joinRoomButton = rootView.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);
        joinRoomButton.setOnClickListener(this);
        webexJoinRoomLayout = rootView.findViewById(R.id.webexJoinRoomLayout);
        webexJoinButton = rootView.findViewById(R.id.webexJoinRoomButton);
        webexJoinButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButtonReverse));
        webexJoinButton.setOnClickListener(this);
        webexMeetingView = rootView.findViewById(R.id.webex_meeting);
        DynamicBranding.tintPrimaryButton(getActivity(), webexJoinButton);

        // Sending needs the integrated IMP license and messaging to be enabled. Because this runs
        // only while the flag is still true, a later setupViews call cannot turn sending back on.
        if (inputEnabled) {
            inputEnabled = LicenseFeatures.getInstance().hasIntegratedImp() && AppUtils.isMessagingEnabled();
        }


        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only emptiness is checked, so input of only spaces still enables the button. The
                // sendMessage click then trims it and drops it.
                if (!TextUtils.isEmpty(editable.toString()) && inputEnabled) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        rootView.findViewById(R.id.list_content_view).setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.chat_listView);
        recyclerView.setBackgroundColor(DynamicBranding.getColor(getAppContext(),
                R.color.ChatBackground));

        broadcastIcon = this.rootView.findViewById(R.id.broadcast);

        chatList = new ArrayList<>();

        adapter = new ChatAdapter(getActivity(), chatList, queryString, this);

        layoutManager = new LinearLayoutManager(getAppContext());
        layoutManager.setStackFromEnd(false);
        // Adds 60 pixels below the last row only, so the newest item clears the bottom edge.
        // requireNonNull depends on the adapter being attached, which happens before the list is
        // laid out.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.bottom = 60;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new
                DividerItemDecoration(getContext(), R.drawable.chat_list_divider));
        recyclerView.setAdapter(adapter);

        // Change animations are turned off and the change and move durations set to zero, so rows
        // redrawn by the notifyDataSetChanged calls in onChatItemsChanged and refreshMessages do
        // not cross-fade or slide.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator =
                    (SimpleItemAnimator) animator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
            simpleItemAnimator.setChangeDuration(0);
            simpleItemAnimator.setMoveDuration(0);
        }

        replyToView = rootView.findViewById(R.id.replyTo);
        replyToView.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));

        initPaging();

        // updateTitle runs before the per-type branches because it sets replyName, which the
        // incoming groupbroadcast branch shows in its reply link.
        updateTitle(messageBean);

        AppUtils.tintImage(broadcastIcon, R.color.DimmedText);

        // Chooses the bottom panel by chat type. SMS and chat/groupalias leave the compose box
        // usable. groupbroadcast and groupalert allow writing only on outgoing windows. groupchat
        // hands off to refreshGroupChatState. All other types get the read-only notice.
        if (!TextUtils.isEmpty(chatType)) {
            Logger2.logInfo(TAG, "Chat Type " + chatType);
            if ("SMS".equalsIgnoreCase(chatType)) {
                if (secondaryIcon != null)
                    secondaryIcon.setVisibility(View.GONE);
                messageInput.setHint(R.string.new_sms_message_hint);
                titleView.setText(remoteId);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else if (chatType.equalsIgnoreCase("chat") || chatType.equalsIgnoreCase("groupalias")) {
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
                messageInput.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
            } else if (chatType.equalsIgnoreCase("groupbroadcast") && !getResources().getBoolean(R.bool.disableBroadcast)) {
                if (AppUtils.isOutgoing(messageBean)) {
                    // Outgoing broadcast windows keep both the read-only view and the compose box
                    // visible, and the broadcast icon marks the compose box.
                    readOnlyView.setVisibility(View.VISIBLE);
                    composeView.setVisibility(View.VISIBLE);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);

                    // On an incoming broadcast the one-way notice is informational only, so its
                    // click listener and help icon are removed.
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setText(getString(R.string.one_way));
                    readOnlyMessage.setTextColor(DynamicBranding.getColor(readOnlyMessage.getContext(), R.color
                            .DimmedText));

                    helpIcon.setVisibility(View.GONE);

                    if (messageBean != null && !TextUtils.isEmpty(messageBean.getFrom())) {

                        // replyName came from updateTitle. Without it the link shows the sender's
                        // raw From id, for example "Reply to" followed by that id.
                        if (!TextUtils.isEmpty(replyName)) {
                            replyToView.setText(String.format(getString(R.string.reply_to), replyName));
                        } else {
                            replyToView.setText(String.format(getString(R.string.reply_to), messageBean.getFrom()));
                        }

                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if (chatType.equalsIgnoreCase("groupalert") && !getResources().getBoolean(R.bool.disableBroadcast)) {
                if (AppUtils.isOutgoing(messageBean)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);

                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyMessage.setText(R.string.one_way);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setTextColor(DynamicBranding.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                refreshGroupChatState();
            } else {
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyView.setOnClickListener("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType) ? null : this);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(DynamicBranding.getColor(readOnlyMessage.getContext(), R.color
                        .DimmedText));
                helpIcon.setVisibility("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType) ? View.GONE : View.VISIBLE);
            }
        }

        if (AppUtils.isArcDevice()) {
            // set the listener for key even to send button when pressing enter on chat keyword on arc
            messageInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (sendButton.isEnabled()) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            sendButton.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });
            messageInput.setOnEditorActionListener(AppUtils.createSendOnEnterListener(messageInput));
        }
    }

    /**
     * Only plain "chat" windows show presence. With no network the subtitle is hidden instead of
     * showing a stale status.
     */
    private void refreshPresenceStatus() {
        if (getActivity() != null && !TextUtils.isEmpty(chatType)) {
            if ("chat".equalsIgnoreCase(chatType)) {
                if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                    updatePresence(presence);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The media button gets the send-media menu with its clear item hidden. The root view and the
     * call button get the dialing menu, with the Bundle stored under the R.id.data tag. Every item
     * is routed to onMenuItemClick.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            inflater.inflate(R.menu.user_profile_menu, menu);
            menu.findItem(R.id.clear).setVisible(false);
        }

        Bundle itemBundle = null;
        if (v == rootView || v.getId() == R.id.action_call) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            itemBundle = (Bundle) v.getTag(R.id.data);
        }

        // When a Bundle was found, each item gets an Intent carrying it under "menuItemView".
        // onMenuItemClick reads the "dialRoom" flag back from that extra.
        for (int i = 0, cnt = menu.size(); i < cnt; ++i) {
            if (itemBundle != null) {
                Intent it = new Intent();
                it.putExtra("menuItemView", itemBundle);
                menu.getItem(i).setIntent(it);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    private void initPaging() {
        if (pagingEnabled) {
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener itemClickListener) {
    }

    /**
     * Uses this fragment's own listener, not the one passed in. On tablets the listener first
     * expands the chat header fragment, then pops the back stack. The icon is -1 when
     * useDefaultNavIcon is true, else the arrow drawable.
     */
    @Override
    protected void showNavigation(boolean showIcon, int icon, View.OnClickListener clickListener) {
        if (navigationClickListener == null) {
            navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        ChatHeaderFragment fragment = (ChatHeaderFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag(ChatHeaderFragment.TAG);
                        if (fragment != null) {
                            fragment.setExpanded(true);
                        }
                    }
                    ((HomeScreenActivity) getActivity()).popBackStack2(false);
                }
            };
        }

        if (AppUtils.useDefaultNavIcon()) {
            ((HomeScreenActivity) getActivity()).updateNavigation(showIcon, navigationClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).updateNavigation(showIcon, navigationClickListener, R.drawable.action_top_nav_arrow);
        }
    }

    /**
     * Sets the toolbar title, and for some types the subtitle, from the matched contact. It
     * returns early when there is no activity or the fragment is being removed, and it ends with
     * updateSubtitle in every other case.
     */
    private void updateTitle(MessageBean chatMsg) {
        if (getActivity() == null) {
            return;
        }

        if (isRemoving()) {
            return;
        }

        if (!TextUtils.isEmpty(chatType)) {
            String roomId = null;
            // The lookup id differs by type. groupchat uses the message From, and all other types
            // use the contact id.
            boolean isRoom = "groupchat".equalsIgnoreCase(chatType);
            if (isRoom) {
                roomId = chatMsg.getFrom();
            } else {
                roomId = chatMsg.getContactId();
            }
            Contact2 contact = null;
            if (!TextUtils.isEmpty(roomId)) {
                contact = ContactsManager.getInstance().getContact(roomId);
            }
            // With no regular contact, SMS windows try the SMS contact store. Presence status is
            // read only for a regular contact.
            if (contact == null) {
                if (chatType.equalsIgnoreCase("SMS")) {
                    contact = ContactsManager.getInstance().getSmsContact(chatMsg.getContactId());
                }
            } else {
                contactStatus = PresenceManager2.getInstance().getPresenceByJid(contact.getImpId()) != null ? PresenceManager2.getInstance().getPresenceByJid(contact.getImpId()).getStatus() : null;
            }
            if (contact != null) {
                replyName = AppUtils.getDisplayName(contact);
            }
            // replyName keeps its value across calls, so a later call that finds no contact keeps
            // the previous name. Only an empty name falls back to the contact id.
            if (TextUtils.isEmpty(replyName)) {
                replyName = chatMsg.getContactId();
            }

            // With paging on, this block is skipped and the title keeps whatever it showed before,
            // but updateSubtitle still runs.
            if (!pagingEnabled) {
                subtitleView.setVisibility(View.GONE);

                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));
                    subtitleView.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast")
                        || chatType.equalsIgnoreCase("groupalert")) {
                    // An outgoing window is titled as a company or plain broadcast by its To
                    // address. The subtitle tells reply-allowed groupbroadcast apart from one-way
                    // groupalert.
                    if (AppUtils.isOutgoing(chatMsg)) {
                        // Broadcast window
                        if (AppUtils.isCompanyAddress(chatMsg.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }
                        subtitleView.setVisibility(View.VISIBLE);
                        if (chatMsg != null && chatMsg.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        } else {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        // Use 1:1 chat title
                        titleView.setText(replyName);
                        if (!TextUtils.isEmpty(contactStatus)) {
                            subtitleView.setText(contactStatus);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (chatMsg.getType().equalsIgnoreCase("groupchatad")) {
                    titleView.setText(getString(R.string.group_chat));
                    subtitleView.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    if (roomId.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(getString(R.string.others_room), replyName));
                    }
                } else {
                    titleView.setText(replyName);
                    if (presence == null) {
                        setPresenceState(PresenceBean.PresenceState.PRESENCE_PENDING);
                    } else {
                        updatePresence(presence);
                    }
                }
            }
        }

        updateSubtitle(chatMsg);
    }

    /**
     * Builds a member subtitle for groupalias, and for outgoing groupbroadcast or groupalert
     * windows not sent to a company address. It refreshes the participants field from the
     * message's member list on the way. A computed empty subtitle leaves the current subtitle
     * untouched.
     */
    public void updateSubtitle(MessageBean chatMsg) {
        boolean addSubtitle = !TextUtils.isEmpty(chatType);
        String subtitle = "";
        if (addSubtitle) {
            boolean isBroadcast = false;
            if (chatType.equalsIgnoreCase("groupalias")) {
                isBroadcast = true;
            } else if (chatType.equalsIgnoreCase("groupbroadcast")
                    || chatType.equalsIgnoreCase("groupalert")) {
                if (!AppUtils.isCompanyAddress(chatMsg.getTo())) {
                    isBroadcast = true;
                }
                // An incoming broadcast is titled as a 1:1 chat in updateTitle, so it gets no
                // member subtitle here.
                if (isBroadcast && !AppUtils.isOutgoing(chatMsg)) {
                    isBroadcast = false;
                }
            }

            if (isBroadcast) {
                List<GroupMsgMember> participants = chatMsg.getMemberList();
                int num = 0;
                // The same list object is reused across calls and cleared first, so repeated
                // updates do not add members twice.
                if (this.participants == null) {
                    this.participants = new ArrayList<>();
                } else {
                    this.participants.clear();
                }
                if (participants != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < participants.size(); ++i) {
                        Contact2 memberContact = null;
                        String id = participants.get(i).getMemberId();
                        // The signed-in user is skipped by username, compared ignoring case. Each
                        // member id must be non-null for this call.
                        if (!id.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                            // The lookup tries the known contacts, then findContact, and finally
                            // builds a placeholder contact whose contact id and IMP id are both
                            // the raw member id.
                            memberContact = ContactsManager.getInstance().getContact(id);
                            if (memberContact == null) {
                                memberContact = ContactsManager.getInstance().findContact(id);
                            }
                            if (memberContact == null) {
                                memberContact = new Contact2();
                                memberContact.setContactId(id);
                                memberContact.setImpId(id);
                            }
                            // The label falls back from first name to last name to the contact
                            // label helper, and to the raw id if all are empty.
                            String info = memberContact.getFirstname();
                            if (TextUtils.isEmpty(info)) {
                                info = memberContact.getLastname();
                            }
                            if (TextUtils.isEmpty(info)) {
                                info = AppUtils.getContactLabel(memberContact, true);
                            }
                            // Only the first two names go into the text, but every member still
                            // joins the participants list.
                            if (num < 2) {
                                // Show up to two names
                                if (num > 0) {
                                    builder.append(", ");
                                }
                                if (!TextUtils.isEmpty(info)) {
                                    builder.append(info);
                                } else {
                                    builder.append(id);
                                }
                                ++num;
                            }
                            // Add participants
                            this.participants.add(memberContact);
                        }
                    }

                    // For example, members [self, A, B, C] leave three participants and the text
                    // "A, B". 3 - 2 = 1, so the "more users" format gets "A, B" and "1". With two
                    // or fewer, the names alone are shown.
                    if (this.participants.size() - 2 > 0) {
                        subtitle = String.format(getString(R.string.group_name_more_user), builder.toString(), String.valueOf(this.participants.size() - 2));
                    } else {
                        subtitle = builder.toString();
                    }
                }
            }

            if (subtitleView != null && !TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
                ((HomeScreenActivity) getActivity()).updateTextSize(subtitleView, titleView);
            }
        }
    }


    /**
     * Each back-visibility change re-checks the presence subtitle. The flag itself is not used.
     */
    @Override
    public void setBackVisible(boolean backVisible) {
        refreshPresenceStatus();
    }

    /**
     * Replaces the adapter contents with the new list. With a non-empty list it also scrolls and,
     * when no call dialog is showing, marks the window read. With a null or empty list the adapter
     * is only cleared. Nothing happens once onDestroy has cleared the adapter.
     */
    public void onChatItemsChanged(final List<CalendarItem> items) {
        ChatAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.getItemCount();
            this.adapter.clear();
            if (items != null && items.size() > 0) {
                prepareChatItems();
                this.adapter.addItems(items);
                this.adapter.notifyDataSetChanged();
                // Posted to the RecyclerView so the scroll runs after it has laid out the new
                // items.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToMessage(items);
                    }
                });
                // Reading is not recorded while the call dialog with the "calldialogfragment" tag
                // is showing.
                CallDialogFragment callDialog = (CallDialogFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("calldialogfragment");
                if (getActivity() != null && !getActivity().isFinishing() && (callDialog == null
                        || callDialog.getDialog() == null || !callDialog.getDialog().isShowing())) {
                    // The window is marked read, and the chat header is told the same state value
                    // 2, only when the window has unread messages. This avoids writes on every
                    // reload.
                    int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(messageBean.getWindowId());
                    MessageBean bean = messageBean;
                    if (bean != null && unreadCount > 0) {
                        chatWindowManager.markWindowRead(bean.getWindowId(), 2);
                        ChatHeaderFragment fragment = (ChatHeaderFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag(ChatHeaderFragment.TAG);
                        if (fragment != null) {
                            fragment.updateWindowState(messageBean.getWindowId(), 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * When a scroll target is set, the list jumps to the first MessageBean with that id and the
     * target is cleared whether or not it was found. A missing target leaves the position
     * unchanged. With no target it shows the last item, for example position 4 of 5.
     */
    private void scrollToMessage(List<CalendarItem> list) {
        if (list.size() > 0) {
            if (scrollToMsgId != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof MessageBean && ((MessageBean) list.get(i)).getMsgId().equals(scrollToMsgId)) {
                        recyclerView.scrollToPosition(i);
                        break;
                    }
                }
                scrollToMsgId = null;
                return;
            }
            recyclerView.scrollToPosition(list.size() - 1);
        }
    }

    /**
     * Only the call action is listed as visible.
     */
    @Override
    public int[] getVisibleMenuIds() {
        return new int[]{
                R.id.action_call,
        };
    }

    /**
     * Sets which toolbar items show, and their titles, from chat type, room state and whether this
     * user sent the message. It returns before super.onPrepareOptionsMenu when the menu has no
     * action_call. Several items, such as delete_chat and action_profile, are looked up and used
     * without null checks, so the menu must contain them.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        String remote = null;
        if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
            remote = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
        } else {
            remote = messageBean.getContactId();
        }

        // Room state of the other party. The code treats 1 as a joinable room and 2 as a URL-only
        // room.
        int roomState = RoomManager.getInstance().getRoomTypeFor(remote);

        MenuItem menuCallItem = menu.findItem(R.id.action_call);
        if (menuCallItem == null) {
            return;
        }

        MenuItemCompat.setContentDescription(menuCallItem, getString(R.string.call));
        if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            menuCallItem.setIcon(R.drawable.action_top_nav_call_room_icon);
            MenuItemCompat.setContentDescription(menuCallItem, getString(R.string.call_room));
        }

        super.onPrepareOptionsMenu(menu);

        MenuItem deleteItem = menu.findItem(R.id.delete_chat);

        // The span covers the whole "delete" title, so the entire label is drawn in the branded
        // red.
        SpannableString spannableString = new SpannableString(getString(R.string.delete));
        int color = DynamicBranding.getColor(getContext(), R.color.SymbolicRed);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
        deleteItem.setTitle(spannableString);
        deleteItem.setVisible(true);

        MenuItem viewParticipantsItem = menu.findItem(R.id.action_view_participants);
        MenuItemCompat.setContentDescription(viewParticipantsItem,
                getString(R.string.view_participants));

        MenuItem profileItem = menu.findItem(R.id.action_profile);
        profileItem.setVisible(false);
        MenuItemCompat.setContentDescription(profileItem, getString(R.string.profile));

        String from = HttpManager.getInstance().getUsername();
        if (!TextUtils.isEmpty(chatType)) {
            // A groupchatad window from someone else shows the call item only when the room can be
            // shown for calls. With rooms enabled, the state must also be 1. Without rooms, the
            // user must have a room.
            if (chatType.equalsIgnoreCase("groupchatad") &&
                    (messageBean.getFrom() == null ||
                            (messageBean.getFrom() != null
                                    && !messageBean.getFrom().equalsIgnoreCase(from)))) {
                if (AppUtils.isRoomsEnabled()) {
                    menuCallItem.setVisible(RoomManager.getInstance().canShowMyRoomForCall(xsiUser) && roomState == 1);
                } else {
                    menuCallItem.setVisible(RoomManager.getInstance().canShowMyRoomForCall(xsiUser)
                            && RoomManager.getInstance().hasRoom(xsiUser));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {
                // The same item is titled join or call depending on canJoinRoom. It shows for
                // state 1 with rooms enabled, or for any user with a room when rooms are disabled.
                MenuItem menuJoinRoom = menu.findItem(R.id.action_mark);
                menuJoinRoom.setTitle(AppUtils.canJoinRoom(remote) ? getString(R.string.join_room) : getString(R.string.call_room));
                if ((AppUtils.isRoomsEnabled() && roomState == 1) || (!AppUtils.isRoomsEnabled() &&
                        RoomManager.getInstance().hasRoom(xsiUser))) {
                    menuJoinRoom.setVisible(true);
                } else {
                    menuJoinRoom.setVisible(false);
                }

                if (DialManager.getInstance().canCallNow()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }

                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);

                menuCallItem.setVisible(true);
                // Shared content needs hub support, hub enabled, a parent status code of 0 and the
                // HUB_ENABLED user preference, which defaults to true.
                if (AppUtils.isHubSupported() && HubManager.getInstance().isHubEnabled() && ((ContainerFragment) getParentFragment()).getStatusCode() == 0 && PreferenceUtil.getUserBoolean("HUB_ENABLED", true)) {
                    menu.findItem(R.id.shared_content).setVisible(true);
                }
                MenuItem menuItem = menu.findItem(R.id.action_new_broadcast);
                menuItem.setVisible(true);
                // The title of the broadcast item matches its click handler. State 2 offers join.
                // State 1 offers leave when MucManager holds the room and join otherwise. Any
                // other state hides it.
                if (roomState == 2) {
                    //Webex scenario
                    menuItem.setTitle(getString(R.string.join_room));
                } else if (roomState == 1) {
                    Logger2.logDebug(TAG, "MyRoom is enabled showing Join Room option");
                    String newRemote = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                    // Maps the other user to the room chat id before asking MucManager, the same
                    // mapping loadMessage applies to groupchat ids.
                    newRemote = RoomManager.getInstance().getChatId(null, newRemote);
                    if (MucManager.getInstance().hasRoom(newRemote)) {
                        Logger2.logDebug(TAG, "Room is Active setting menu item name to - Leave Room");
                        menuItem.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        Logger2.logDebug(TAG, "Room is not Active setting menu item name to - Join Room");
                        menuItem.setTitle(getString(R.string.join_room));
                    }
                } else {
                    Logger2.logDebug(TAG, "MyRoom is disabled hiding Join Room option");
                    menuItem.setVisible(false);
                }
            } else if (chatType.equalsIgnoreCase("groupbroadcast")
                    || chatType.equalsIgnoreCase("groupalert")) {
                // Participants can be viewed only on outgoing broadcasts to non-company addresses.
                // Incoming ones offer the sender's profile. Calls are hidden for both.
                if (!AppUtils.isCompanyAddress(remoteId) && AppUtils.isOutgoing(messageBean)) {
                    viewParticipantsItem.setVisible(true);
                }

                if (!AppUtils.isOutgoing(messageBean)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }
                menuCallItem.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                menuCallItem.setVisible(RoomManager.getInstance().canShowMyRoomForCall(xsiUser) && roomState == 1);
            } else {
                menuCallItem.setVisible(true);
            }

            // A second pass that can override the first. groupalias always shows participants and
            // hides the call. groupchat adjusts its items by whether this is the user's own room.
            if (chatType.equalsIgnoreCase("groupalias")) {
                viewParticipantsItem.setVisible(true);
                menuCallItem.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                menu.findItem(R.id.get_new_msg).setVisible(false);
                // In the user's own room, copying a guest link requires guest access support,
                // guest client enabled in the config, a non-empty link from buildGuestLink and
                // room state 1. The config object is dereferenced without a check.
                if (!TextUtils.isEmpty(remote)
                        && remote.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                    String guestUrl = MucManager.getInstance().buildGuestLink();

                    MenuItem copyGuestJoinLinkMenuItem =
                            menu.findItem(R.id.action_copy_guest_join_link);
                    ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                    if (RoomManager.getInstance().isGuestAccessSupported()
                            && configDetailsBean.isGuestClientEnabled()
                            && !TextUtils.isEmpty(guestUrl) && 1 == roomState) {
                        Logger2.logDebug(TAG, "Rooms support is enabled");
                        copyGuestJoinLinkMenuItem.setVisible(true);
                    } else {
                        copyGuestJoinLinkMenuItem.setVisible(false);
                    }
                } else {
                    Contact2 memberContact = null;
                    if (remote != null) {
                        memberContact = ContactsManager.getInstance().getContact(remote);
                        if (memberContact == null) {
                            memberContact = ContactsManager.getInstance().findContact(remote);
                        }
                    }

                    menu.findItem(R.id.view_profile).setVisible(true);
                    MenuItem menuItem = menu.findItem(R.id.menu_call);
                    // Call and chat titles add the full name only when both first and last names
                    // are present. Otherwise the plain labels are used.
                    if (memberContact != null && !TextUtils.isEmpty(memberContact.getFirstname()) && !TextUtils.isEmpty(memberContact.getLastname())) {
                        menuItem.setTitle(getString(R.string.menu_call) + " " + memberContact.getFirstname() + " " + memberContact.getLastname());
                    } else {
                        menuItem.setTitle(getString(R.string.menu_call));
                    }
                    menuItem.setVisible(true);
                    menuItem = menu.findItem(R.id.menu_chat);
                    if (memberContact != null && !TextUtils.isEmpty(memberContact.getFirstname()) && !TextUtils.isEmpty(memberContact.getLastname())) {
                        menuItem.setTitle(getString(R.string.chat) + " " + memberContact.getFirstname() + " " + memberContact.getLastname());
                    } else {
                        menuItem.setTitle(getString(R.string.chat));
                    }
                    menuItem.setVisible(true);
                }
                // Inside an active room of state 1 the user can view participants or leave, and
                // deleting the window is hidden.
                if (MucManager.getInstance().hasRoom(remoteId) && roomState == 1) {
                    menu.findItem(R.id.action_view_participants).setVisible(true);
                    menu.findItem(R.id.action_leave_room).setVisible(true);
                    deleteItem.setVisible(false);
                }
            }

            if (chatType.equalsIgnoreCase("SMS")) {
                menu.findItem(R.id.menu_sms_action_profile).setVisible(true);
            }

            // Update call button to image view to handle long click
            if (menuCallItem.isVisible() && menuCallItem.getIcon() != null) {
                ImageView view = new ImageView(getActivity());
                view.setId(menuCallItem.getItemId());
                view.setImageDrawable(menuCallItem.getIcon());
                view.setContentDescription(getString(R.string.call));
                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    view.setContentDescription(getString(R.string.call_room));
                }
                menuCallItem.setActionView(view);
                menuCallItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press dials directly with option 4097. Group chats dial only when
                        // rooms are disabled, so the press is consumed but does nothing when rooms
                        // are enabled.
                        if (!chatType.equalsIgnoreCase("groupchat")) {
                            DialManager.getInstance().dialContact(getActivity(),
                                    xsiUser,
                                    4097);
                        } else {
                            if (!AppUtils.isRoomsEnabled()) {
                                DialManager.getInstance().resolveAndDial(getActivity(),
                                        xsiUser,
                                        4097);
                            }
                        }
                        return true;
                    }
                });
                menuCallItem.getActionView().setOnClickListener(this);
            }
        }
    }

    /**
     * Stores only a non-null presence, but the UI runnable reads the parameter. A null argument
     * therefore shows the offline state even when an earlier presence is stored.
     */
    public void updatePresence(final PresenceBean presence) {
        if (presence != null) {
            this.presence = presence;
        }

        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (subtitleView != null) {
                        if (AppUtils.isPresenceEnabled() && ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                            if (presence != null && !TextUtils.isEmpty(presence.getShowValue())) {
                                String dnd = getString(R.string.status_dnd);
                                // Hidden while the phone-only call dialer fragment is shown. The
                                // status text is drawn by PresenceManager2.
                                subtitleView.setVisibility(isCallDialerShown() ? View.GONE : View.VISIBLE);
                                PresenceManager2.getInstance()
                                        .showStatus(subtitleView, presence, true);
                            } else {
                                setPresenceState(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                            }
                        } else {
                            subtitleView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a PresenceBean from the state's label and stores it as the current presence. That
     * bean is what refreshPresenceStatus passes to updatePresence later.
     */
    private void setPresenceState(PresenceBean.PresenceState state) {
        if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
            subtitleView.setVisibility(isCallDialerShown() ? View.GONE : View.VISIBLE);
            presence = new PresenceBean(PresenceManager2.getPresenceLabel(state));
            PresenceManager2.getInstance().showStatus(subtitleView, presence, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Single click switch for the toolbar, the panels, the compose controls and the row views that
     * ChatAdapter wires to this fragment.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.replyTo:
                startReplyToChat();
                break;
            // Taps on the list background or on row parts toggle the adapter's highlight mode.
            case R.id.list_content_view:
            case R.id.timeGap:
            case R.id.roomInfoView:
            case R.id.incoming_root:
            case R.id.baloonRootItem:
                if (adapter != null) {
                    adapter.toggleHighlight();
                }
                break;
            case R.id.joinRoomButton:
                Logger2.logDebug(TAG, "Onclick of Join Room");
                String id = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                int roomState = RoomManager.getInstance().getRoomTypeFor(id);
                // State 1 joins through MucManager, showing "joining" and a progress indicator
                // until the observable reports success or error. Any other state opens the room
                // URL, or shows a toast when there is none.
                if (roomState == 1) {
                    //MyRoom Scenario
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);
                    Observable jRoomObservable = MucManager.getInstance().joinRoom(getActivity(), id, remoteId, null);
                    AppUtils.showProgress(getActivity(), "");
                    jRoomObservable.subscribe((o) -> {
                        onJoinRoomSuccess(o);
                    }, (o) -> {
                        onJoinRoomError(o);
                    });
                } else {
                    //Webex scenario
                    String roomUrl = RoomManager.getInstance().getWebexUrl(null, id);
                    if (!TextUtils.isEmpty(roomUrl)) {
                        AppUtils.openUrl(roomUrl);
                    } else {
                        Logger2.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), this.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.webexJoinRoomButton:
                Logger2.logDebug(TAG, "Onclick of Webex Metting Room");
                String member = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                String roomUrl = RoomManager.getInstance().getWebexUrl(null, member);
                if (!TextUtils.isEmpty(roomUrl)) {
                    AppUtils.openUrl(roomUrl);
                } else {
                    Logger2.logDebug(TAG, "Webex url is empty");
                    Toast.makeText(getActivity(), this.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.sendMessage:
                String msg = messageInput.getText().toString();
                // For example, input of three spaces trims to length 0 and is only logged, even
                // though the send button was enabled.
                if (msg.trim().length() > 0) {
                    sendMessage(msg, null);
                } else {
                    Logger2.logDebug(TAG, "Empty chat messages are ignored.");
                }
                break;
            case R.id.toolbar_subtitle:
                Logger2.logDebug(TAG, "Onclick of toolbar Subtitle to show Participants");
                showParticipantList();
                break;
            case R.id.toolbar_title:
                openContactProfile(messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom());
                break;
            case R.id.sendMedia:
                Logger2.logDebug(TAG, "Onclick of Camera Icon");
                AppUtils.showMediaMenu(this, view);
                break;
            case R.id.sendMediaLayout:
                AppUtils.showMediaMenu(this, view.findViewById(R.id.sendMedia));
                break;
            case R.id.voiceCommandMsg:
                Logger2.logDebug(TAG, "Onclick of Voice Icon");
                // Asks for up to five free-form results in en-US. Request code 1234 is matched in
                // onActivityResult, which puts the top result into the input.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                startActivityForResult(intent, 1234);
                break;
            case R.id.msgSendErrorImg:
                showSendError(view);
                break;
            case R.id.chatProfile:
                openParticipantProfile((MessageBean) view.getTag());
                break;
            case R.id.readOnlyView:
                ((BaseActivity) getActivity()).showAlert(
                        getString(R.string.read_only_chat),
                        getString(R.string.read_only_message));
                break;
            case R.id.action_call:
                // In groupchat with room video the dialing menu opens with dialRoom true, which
                // onMenuItemClick later reads. Without room video it resolves and dials with type
                // 1. Other chats dial the contact with type 1.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (DialManager.getInstance().isRoomVideoEnabled()) {
                        Bundle dialingInfo = new Bundle();
                        dialingInfo.putBoolean("dialRoom", true);
                        AppUtils.showDialingMenu(this, view, dialingInfo);
                    } else {
                        DialManager.getInstance().resolveAndDial(getActivity(), xsiUser, 1);
                    }
                } else {
                    DialManager.getInstance().dialContact(getActivity(), xsiUser, 1);
                }
                break;
        }
    }

    /**
     * Dialing menu items are read first: dialRoom true resolves and dials the room, otherwise the
     * contact is dialed. Camera and gallery items then open the crop helper. Every item is finally
     * passed to the base class's onOptionsItemSelected, not the override below.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean roomCall = false;
        Intent intent = menuItem.getIntent();
        if (intent != null) {
            Bundle callIntentData = intent.getBundleExtra("menuItemView");
            if (callIntentData != null) {
                roomCall = callIntentData.getBoolean("dialRoom");
            }
        }
        if (roomCall) {
            // perform room call
            if (menuItem.getItemId() == R.id.video_call || menuItem.getItemId() == R.id.voice_call) {
                Logger2.logDebug(TAG, "Establishing voice call");
                // The voice_call item gives type 1. Any other item that reaches this, namely
                // video_call, gives type 2.
                int callType = menuItem.getItemId() != R.id.voice_call ?
                        2 : 1;
                DialManager.getInstance().resolveAndDial(getActivity(),
                        xsiUser,
                        callType);
            }
        } else {
            if (menuItem.getItemId() == R.id.video_call || menuItem.getItemId() == R.id.voice_call) {
                Logger2.logDebug(TAG, "Launching voice or video call");
                int callType = menuItem.getItemId() != R.id.voice_call ?
                        2 : 1;
                DialManager.getInstance().dialContact(getActivity(),
                        xsiUser,
                        callType);
            }
        }

        switch (menuItem.getItemId()) {
            case R.id.camera:
                ImageCropHelper.openCamera(this);
                break;
            case R.id.gallery:
                ImageCropHelper.openGallery(this);
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns true for each item handled here and passes unknown ids to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_video_call:
                DialManager.getInstance().dialContact(getActivity(),
                        xsiUser,
                        2);
                break;
            case R.id.action_view_participants:
                Logger2.logDebug(TAG, "Onclick of View Room Participants");
                showParticipantList();
                break;
            case R.id.action_leave_room:
                Logger2.logDebug(TAG, "Onclick of Leave Room");
                // Leaves the room by the chat id mapped from the other user. The progress shown
                // here is hidden by refreshGroupChatState, which the content observer runs on a
                // room-list update URI.
                String leaveRoomid = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                String mailbox = RoomManager.getInstance().getChatId(null, leaveRoomid);
                AppUtils.showProgress(getActivity(), "");
                MucManager.getInstance().leaveRoom(mailbox, false);
                break;
            case R.id.action_mark:
                if (DialManager.getInstance().isRoomVideoEnabled()) {
                    Bundle dialingInfo = new Bundle();
                    dialingInfo.putBoolean("dialRoom", true);
                    AppUtils.showDialingMenu(this, rootView, dialingInfo);
                } else {
                    DialManager.getInstance().resolveAndDial(getActivity(),
                            this.xsiUser,
                            1);
                }
                break;
            case R.id.action_copy_guest_join_link:
                Logger2.logDebug(TAG, "Onclick of copy guest join link");
                String guestLink = MucManager.getInstance().buildInvitationText();
                // An empty invitation text gives a short toast instead of a clipboard copy. The
                // two invitation items below follow the same rule.
                if (!TextUtils.isEmpty(guestLink)) {
                    AppUtils.copyToClipboard(getContext(), guestLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_copy_my_room_invitation:
                Logger2.logDebug(TAG, "Onclick of copy my room invitation");
                String myRoomInvitation = MucManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppUtils.copyToClipboard(getContext(), myRoomInvitation);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_email_my_room_invitation:
                Logger2.logDebug(TAG, "Onclick of email my room invitation");
                String myRoomInvitation1 = MucManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(myRoomInvitation1)) {
                    // The subject is the room invitation format filled with the app's full name.
                    // The invitation text is the email body.
                    String subject = String.format(
                            getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name));
                    AppUtils.sendEmail(getContext(), subject, myRoomInvitation1, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_new_broadcast:
                String newRemoteid = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                int newRoomState = RoomManager.getInstance().getRoomTypeFor(newRemoteid);
                // Mirrors the title chosen in onPrepareOptionsMenu. State 2 opens the room URL.
                // Otherwise the item leaves the active room or joins it, and joining needs a
                // mapped room id.
                if (newRoomState == 2) {
                    //Webex scenario
                    String newRoomUrl = RoomManager.getInstance().getWebexUrl(null, newRemoteid);
                    if (!TextUtils.isEmpty(newRoomUrl)) {
                        AppUtils.openUrl(newRoomUrl);
                    } else {
                        Logger2.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), this.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    //Myroom scenario
                    String roomId = RoomManager.getInstance().getChatId(null, newRemoteid);
                    if (MucManager.getInstance().hasRoom(roomId)) {
                        Logger2.logDebug(TAG, "Onclick of Leave Room from option menu");
                        MucManager.getInstance().leaveRoom(roomId, false);
                    } else {
                        if (roomId != null) {
                            Logger2.logDebug(TAG, "Onclick of Join Room from option menu");
                            Observable joinRoomObservable = MucManager.getInstance().joinRoom(getActivity(), newRemoteid, roomId, null);
                            AppUtils.showProgress(getActivity(), "");
                            joinRoomObservable.subscribe((o) -> {
                                onMenuJoinRoomSuccess(o);
                            }, (o) -> {
                                onMenuJoinRoomError(o);
                            });

                        } else {
                            Logger2.logDebug(TAG, "RoomId is null failed to Join Room");
                            Toast.makeText(getActivity(), this.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case R.id.action_user:
                // Show participants
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 2001);
                    bundle.putSerializable("participantList", participants);
                    ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);
                } else {
                    ((HomeScreenActivity) getActivity()).startConversation(ContactsManager.getInstance().toUserModels(participants), null);
                }
                break;
            case R.id.menu_call:
                Logger2.logDebug(TAG, "Onclick of Call");
                String rId = null;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    rId = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                } else {
                    rId = messageBean.getContactId();
                }
                Contact2 memberContact = null;
                if (rId != null) {
                    memberContact = ContactsManager.getInstance().getContact(rId);
                    if (memberContact == null) {
                        memberContact = ContactsManager.getInstance().findContact(rId);
                    }
                }
                // Nothing happens when no contact matches. When a call can be placed now, the
                // dialing menu opens with dialRoom false. Otherwise the stored contact is dialed
                // with type 1.
                if (memberContact != null) {
                    if (DialManager.getInstance().canCallNow()) {
                        Bundle dialingInfo = new Bundle();
                        dialingInfo.putBoolean("dialRoom", false);
                        AppUtils.showDialingMenu(this, rootView, dialingInfo);
                    } else {
                        DialManager.getInstance().dialStoredContact(getActivity(), memberContact, 1);
                    }
                }

                break;
            case R.id.menu_chat:
                Logger2.logDebug(TAG, "Onclick of Chat");
                String reId = null;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    reId = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                } else {
                    reId = messageBean.getContactId();
                }

                Contact2 newMemberContact = null;
                if (reId != null) {
                    newMemberContact = ContactsManager.getInstance().getContact(reId);
                    if (newMemberContact == null) {
                        newMemberContact = ContactsManager.getInstance().findContact(reId);
                    }
                }
                // Starts a 1:1 chat addressed to the contact's IMP id, or to its display name when
                // the contact has no IMP id.
                if (TextUtils.isEmpty(newMemberContact != null ? newMemberContact.getImpId() : null)) {
                    startChatWith(AppUtils.getDisplayName(newMemberContact));
                } else {
                    startChatWith(newMemberContact != null ? newMemberContact.getImpId() : null);
                }
                break;
            case R.id.view_profile:
            case R.id.action_profile:
                openContactProfile(messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom());
                break;
            case R.id.shared_content:
                // Switches the parent container to page 1.
                if (getParentFragment() != null && getParentFragment() instanceof ContainerFragment) {
                    ((ContainerFragment) getParentFragment()).setCurrentPage(1);
                }
                break;
            case R.id.get_new_msg:
                // Refresh
                HttpManager.getInstance().fetchMessagesSince(PreferenceUtil.getLastMhSyncTime());
                break;
            case R.id.delete_chat:
                // Deletes the window's messages and tracks the deleted count, then removes the
                // window from the header list if the window itself was deleted. The back stack is
                // popped even when messageBean is null.
                if (messageBean != null) {
                    int size = chatWindowManager.deleteMessages(messageBean.getWindowId());
                    Analytics.getInstance().getChatEvents().trackDelete(messageBean.getType(), size);
                    if (MessageHistoryManager.getInstance().deleteWindow(messageBean.getWindowId())) {
                        ChatHeaderFragment fragment = (ChatHeaderFragment)
                                getActivity().getSupportFragmentManager()
                                        .findFragmentByTag(ChatHeaderFragment.TAG);
                        if (fragment != null) {
                            fragment.removeChatWindow(messageBean.getWindowId());
                        }
                    }
                }
                ((HomeScreenActivity) getActivity()).popBackStack2(false);
                break;
            case R.id.menu_sms_action_profile:
                Logger2.logDebug(TAG, "Onclick of menu SMS profile");
                openContactProfile(messageBean.getContactId());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Success only hides the progress. The panels change through refreshGroupChatState when room
     * updates arrive.
     */
    private static void onJoinRoomSuccess(Object o) throws Exception {
        AppUtils.hideProgress();
    }

    /**
     * After a failed join, the join panel is shown again, unless MucManager now holds the room for
     * remoteId.
     */
    private void onJoinRoomError(Object o) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        AppUtils.hideProgress();
        if (!MucManager.getInstance().hasRoom(remoteId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }


    private static void onMenuJoinRoomSuccess(Object o) throws Exception {
        AppUtils.hideProgress();
    }

    private void onMenuJoinRoomError(Object o) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        AppUtils.hideProgress();
        if (!MucManager.getInstance().hasRoom(remoteId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Redraws the bottom panels for groupchat only. In state 1 with the IMP license, an active
     * room shows the compose box and an inactive one the join button. State 2 shows the URL join
     * layout. Any other state shows the read-only notice. It ends by refreshing the menu.
     */
    private void refreshGroupChatState() {
        if ("groupchat".equalsIgnoreCase(chatType)) {
            AppUtils.hideProgress();
            String to = null;
            if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
                to = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
            } else {
                to = messageBean.getContactId();
            }

            int roomState = RoomManager.getInstance().getRoomTypeFor(to);
            String roomUrl = RoomManager.getInstance().getWebexUrl(null, to);

            if (roomState == 1 && LicenseFeatures.getInstance().hasIntegratedImp()) {
                webexJoinRoomLayout.setVisibility(View.GONE);
                if (MucManager.getInstance().hasRoom(remoteId)) {
                    setJoinRoomVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    // Once the room is active, its participants are fetched so the room's member
                    // data is current.
                    subscribeToPresence();
                    readOnlyView.setVisibility(View.GONE);
                } else {
                    composeView.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    readOnlyView.setVisibility(View.GONE);
                }
            } else if (roomState == 2) {
                if (!TextUtils.isEmpty(roomUrl)) {
                    String myPersonalRoom = "<a href='" + roomUrl + "'> " +
                            getString(R.string.webex_my_personal_room) + "</a>";
                }
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);
                webexJoinRoomLayout.setVisibility(View.VISIBLE);
                webexJoinButton.setVisibility(View.VISIBLE);
                webexMeetingView.setVisibility(View.VISIBLE);
                readOnlyView.setVisibility(View.GONE);
            } else {
                webexJoinRoomLayout.setVisibility(View.GONE);
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(DynamicBranding.getColor(readOnlyMessage.getContext(), R.color
                        .DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }

            if (roomState == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }

            refreshOptionsMenu();
        }
    }

    /**
     * Phones whose landing page is MESSAGING rebuild through the activity's options menu. All
     * other cases re-run onPrepareOptionsMenu on the toolbar menu, which needs setupViews to have
     * set the toolbar.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            boolean isTabletMode =
                    ((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.MESSAGING ?
                            true : false;
            if (isTabletMode && !getResources().getBoolean(R.bool.isTablet)) {
                getActivity().invalidateOptionsMenu();
            } else {
                if (toolbar != null) {
                    onPrepareOptionsMenu(toolbar.getMenu());
                }
            }
        }
    }


    public void refreshMessages() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds an outgoing MessageBean for the current window and sends it through HttpManager, then
     * clears the input. A non-null messageId is reused, so a retry keeps the failed message's id.
     * Otherwise a random UUID is used.
     */
    private void sendMessage(String text, String messageId) {

        MessageBean chatMsg = new MessageBean();

        chatMsg.setTo(remoteId);
        chatMsg.setType(chatType);
        chatMsg.setLang(AppUtils.getLanguage());
        chatMsg.setBody(text);

        if (messageId != null) {
            chatMsg.setMsgId(messageId);
        } else {
            chatMsg.setMsgId(UUID.randomUUID().toString());
        }

        chatMsg.setWindowId(windowId);

        if (members != null) {
            ArrayList<JID> memberList = new ArrayList<>();

            // Member ids become JIDs, and the contains check drops repeats by JID equality. For
            // example, members [a, a, b] give two JIDs when equal ids make equal JIDs.
            for (GroupMsgMember m : members) {
                JID jid = new JID(m.getMemberId());
                if (!memberList.contains(jid)) {
                    memberList.add(jid);
                }
            }
            chatMsg.setMembers(memberList);
        }

        // Set domain of conversation
        chatMsg.setDomain(domain);

        // Set from to the current user
        chatMsg.setFrom(HttpManager.getInstance().getUsername());

        // Set contact id
        chatMsg.setContactId(remoteId);

        // Set created time stamp to post time
        chatMsg.setCreatedTs(System.currentTimeMillis());

        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setMessage(chatMsg);
        // The send is recorded in analytics before the request is made.
        trackSend(chatMsg);
        HttpManager.getInstance().sendMessage(sendMessageRequest);
        messageInput.setText("");
    }

    private void trackSend(MessageBean chatMsg) {
        // Integer.MIN_VALUE is reported when the message has no member list. Otherwise the member
        // count is reported.
        int size = Integer.MIN_VALUE;
        String chatType = chatMsg.getType();
        if (chatMsg.getMembers() != null) {
            size = chatMsg.getMembers().size();
        }
        Analytics.getInstance().trackMessageSent(chatType, size);
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Removes every pending handler callback, including the delayed setup and the content
            // observer's reloads, so none of them runs against a destroyed view.
            handler.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the adapter cleared, later onChatItemsChanged, refreshMessages and keyboard scroll
        // calls do nothing.
        adapter = null;
        ((HomeScreenActivity) getActivity()).onChatViewDestroyed();
        super.onDestroy();
    }

    private void hideKeyboard() {
        // Any exception is only logged. For example, if setupViews never ran, messageInput is null
        // and the resulting exception is caught here.
        try {
            InputMethodManager mgr = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Helper for opening the contact profile.
     */
    private void openContactProfile(String from) {
        // Empty ids are ignored. The bundle carries the id and this window's message type to the
        // activity's contact routing.
        if (!TextUtils.isEmpty(from)) {
            Bundle args = new Bundle();
            args.putString("contactId", from);
            args.putString("msgType", messageBean.getType());
            ((HomeScreenActivity) getBaseActivity()).routeContactBundle(args);
        }
    }

    /**
     * In room messages the participant nickname, when present, identifies the sender. Otherwise
     * the From address is used. Guest participants also pass a display name built from the guest
     * first and last names.
     */
    private void openParticipantProfile(MessageBean msg) {
        String type = msg.getType();
        String from = null;
        if (type.equalsIgnoreCase("groupchat")
                || type.equalsIgnoreCase("groupchatad")) {
            if (!TextUtils.isEmpty(msg.getParticipant())) {
                from = msg.getParticipant();
            } else {
                from = msg.getFrom();
            }
        } else {
            from = msg.getFrom();
        }
        if (!TextUtils.isEmpty(from)) {
            Bundle args = new Bundle();
            args.putString("msgType", messageBean.getType());
            args.putString("contactId", from);
            if (type.equalsIgnoreCase("groupchat")
                    || type.equalsIgnoreCase("groupchatad")) {
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(msg.getParticipant());
                if (participant.isGuest()) {
                    args.putString("guestDisplayName",
                            AppUtils.buildFullName(msg.getGuestFirst(),
                                    msg.getGuestLast()));
                }
            }
            ((HomeScreenActivity) getBaseActivity()).routeContactBundle(args);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation changes the display height, so the keyboard threshold is recomputed from the
        // new metrics.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
    }

    /**
     * Opens a new 1:1 chat with the sender of an incoming broadcast. The empty outgoing bean gets
     * a window from MessageHistoryManager before the activity opens it.
     */
    private void startReplyToChat() {
        MessageBean outgoingMessageBean = new MessageBean();
        outgoingMessageBean.setBody("");
        outgoingMessageBean.setFrom(HttpManager.getInstance().getUsername());
        outgoingMessageBean.setTo(messageBean.getFrom());
        outgoingMessageBean.setType("chat");
        outgoingMessageBean.setLang(AppUtils.getLanguage());
        outgoingMessageBean.setCreatedTs(System.currentTimeMillis());
        outgoingMessageBean.setIsSender(true);

        MessageHistoryManager.getInstance().assignWindow(outgoingMessageBean);
        ((HomeScreenActivity) getActivity()).openMessage(outgoingMessageBean);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes above 65536 are reduced modulo 65536 before matching. For example, 66770
        // becomes 1234, the voice-input request.
        int id = requestCode > 65536 ?
                requestCode % 65536 : requestCode;
        switch (id) {
            case 1234:
                if (resultCode == Activity.RESULT_OK) {
                    List<String> resultList = intent.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    String keyword = "";
                    if (resultList != null && resultList.size() > 0) {
                        // Use the best result
                        keyword = resultList.get(0);
                        messageInput.setText(keyword);
                    }
                }
                break;
        }
    }

    /**
     * Shows the room participants dialog for remoteId through the activity's dialog queue.
     * Dismissing it hides any progress indicator.
     */
    private void showParticipants() {
        Logger2.logDebug(TAG, "Launching Participants Fragment");
        ParticipantsDialogFragment dialog = new ParticipantsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", remoteId);
        dialog.setArguments(bundle);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.hideProgress();
            }
        });
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogQueue().showDialog(dialog, getChildFragmentManager(), ParticipantsDialogFragment.TAG);
        }
    }

    /**
     * Same steps as startReplyToChat, but addressed to the given participant id.
     */
    private void startChatWith(String participantId) {
        MessageBean outgoingMessageBean = new MessageBean();
        outgoingMessageBean.setBody("");
        outgoingMessageBean.setFrom(HttpManager.getInstance().getUsername());
        outgoingMessageBean.setTo(participantId);
        outgoingMessageBean.setType("chat");
        outgoingMessageBean.setLang(AppUtils.getLanguage());
        outgoingMessageBean.setCreatedTs(System.currentTimeMillis());
        outgoingMessageBean.setIsSender(true);

        MessageHistoryManager.getInstance().assignWindow(outgoingMessageBean);
        ((HomeScreenActivity) getActivity()).openMessage(outgoingMessageBean);
    }

    /**
     * Always false on tablets. On phones it is true only while a NewCallFragment is added to the
     * activity.
     */
    public boolean isCallDialerShown() {
        boolean callDialerShown = false;
        if (!getResources().getBoolean(R.bool.isTablet) && getActivity() != null &&
                (!getActivity().isFinishing())) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);
            callDialerShown = fragment != null && fragment.isAdded();
        }
        return callDialerShown;
    }

    /**
     * Perform the join action of the visible button
     */
    public void performJoinIfVisible() {
        // Clicks the join button only while its parent panel is visible, which setupViews must
        // already have decided.
        if (joinRoomParent.getVisibility() == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    private void setJoinRoomVisibility(int visibility) {
        joinRoomParent.setVisibility(visibility);
    }

    /**
     * Broadcast-like types show the participants built by updateSubtitle, as a dialog on tablets
     * or a conversation start on phones. All other types open the room participants dialog.
     */
    private void showParticipantList() {
        if (chatType.equalsIgnoreCase("groupalias")
                || chatType.equalsIgnoreCase("groupbroadcast")
                || chatType.equalsIgnoreCase("groupalert")) {
            // Show participants
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2001);
                bundle.putSerializable("participantList", participants);
                ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);
            } else {
                ((HomeScreenActivity) getActivity()).startConversation(ContactsManager.getInstance().toUserModels(participants), null);
            }
        } else {
            showParticipants();
        }
    }

    /**
     * Reacts to change URIs from the message history and room managers. It filters and dispatches
     * on the URI, then schedules a reload of the window's chat items. Participant-list updates are
     * the only URIs that return early.
     */
    private class ChatContentObserver extends ContentObserver {
        public ChatContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);
            if (getActivity() == null) {
                return;
            }

            if (uri != null) {
                // Participant-list updates cause no reload and no sound.
                if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    return;
                }

                // The receive sound plays only while AppUtils.enabled is set and the fragment is
                // not hidden, for message-update URIs. The flag is cleared after every change, so
                // one set flag gives at most one sound.
                if (AppUtils.enabled && !isHidden()
                        && uri.toString().startsWith(getString(R.string.messageupdate))) {
                    AppUtils.playSound(R.raw.receive_sound);
                }

                List<String> pathParam = uri.getPathSegments();
                // A contacts-update path with a contactId parameter refreshes the header only when
                // that id matches the other side of the conversation, ignoring case.
                if (pathParam != null && pathParam.size() > 0
                        && pathParam.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    String contactId = uri.getQueryParameter("contactId");
                    if (messageBean != null && contactId != null) {
                        String to = AppUtils.isOutgoing(messageBean) ? messageBean.getTo() : messageBean.getFrom();
                        if (contactId.equalsIgnoreCase(to)) {
                            if (getParentFragment() != null && getParentFragment() instanceof ContainerFragment) {
                                ((ContainerFragment) getParentFragment()).updateHeader(messageBean);
                            }
                        }
                    }
                } else {
                    // Other contacts URIs refresh the header without an id match. vcard updates
                    // rebuild the menu. A cancelled join resets the button label.
                    if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                        if (messageBean != null) {
                            if (getParentFragment() != null) {
                                ((ContainerFragment) getParentFragment()).updateHeader(messageBean);
                            }
                        }
                    } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                        refreshOptionsMenu();
                    } else if (uri.toString().equals(getString(R.string.canceljoinroomupdate))) {
                        joinRoomButton.setText(R.string.join_room);
                    }
                }
            }
            AppUtils.enabled = false;
            // After 500 ms the window's items are reloaded. A room-list update also redraws the
            // group-chat panels, which hides any progress shown by a join or leave.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messagesViewModel.loadChatItems(windowId);
                    if (uri != null
                            && uri.toString().equalsIgnoreCase(
                            getString(R.string.mucroomlistupdate))) {
                        refreshGroupChatState();
                    }
                }
            }, 500);
        }
    }

    /**
     * Subscribes once per start. distinctUntilChanged passes only keyboard transitions, so layout
     * passes that repeat the same state cause no scroll.
     */
    private void observeKeyboard() {
        if (subscription == null) {
            subscription = Observable.<Boolean>create((e) -> {
                onKeyboardEmitter(e);
            }).distinctUntilChanged()
                    .subscribe(value -> scrollToBottomIfNeeded(value));
        }
    }

    /**
     * Emits on every global layout whether the visible window frame has shrunk by more than 15% of
     * the screen height. For example, with a height of 2000, a frame of 1200 leaves 800 > 300 and
     * emits true, while a frame of 1900 leaves 100 and emits false.
     */
    private void onKeyboardEmitter(ObservableEmitter<Boolean> e) throws Exception {
        ViewTreeObserver.OnGlobalLayoutListener keyboardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // determine if keyboard is shown or hidden
                rootView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                int heightDiff = screenHeight - windowVisibleDisplayFrame.height();
                if (heightDiff > screenHeight * 0.15) {
                    e.onNext(true);
                } else {
                    e.onNext(false);
                }
            }
        };
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(keyboardObserver);

        // Disposing the subscription removes this listener, so no layout callbacks arrive after
        // onStop.
        e.setCancellable(() -> {
            removeKeyboardListener(keyboardObserver);
        });
    }

    private void removeKeyboardListener(ViewTreeObserver.OnGlobalLayoutListener observer) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(observer);
    }

    /**
     * Scrolls only when the keyboard opens and the list has items. It targets the item count, one
     * past the last index.
     */
    private void scrollToBottomIfNeeded(Boolean showing) throws Exception {
        if (showing) {
            if (adapter != null) {
                if (adapter.getItemCount() > 0) {
                    layoutManager.smoothScrollToPosition(recyclerView, null, adapter.getItemCount());
                }
            }
        }
    }

    /**
     * Shows a retry dialog for a message that failed to send.
     *
     * @param view The view from which the selected message is retrieved.
     */
    private void showSendError(View view) {
        // Retry Message
        final MessageBean bean = (MessageBean) view.getTag();
        // Choosing try again resends the tagged message's body with its original id. Cancel does
        // nothing.
        AppUtils.showAlertDialog(getActivity(),
                getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again),
                getActivity().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry the message
                        if (bean != null) {
                            sendMessage(bean.getBody(), bean.getMsgId());
                        }
                    }
                });
    }

    public void prepareChatItems() {
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }
}
