/*
 * Shows one conversation's messages in a RecyclerView fed by ChatAdapter, with a compose box, a
 * GIF send button and a toolbar menu drawn on the ToolbarHost passed to setHost. onViewCreated
 * reads the conversation id from the arguments and looks up its ReadMarker in the ChatManager
 * singleton. If a ReadMarker is found, setupViews wires the views; if not, the fragment backs out.
 * ChatManager is handed conversationObserver: its start method refreshes the list and scroll
 * position, and its stop method rebuilds the menu and header. Pull-to-refresh and a
 * RefreshTimerThread share the swipe spinner, and a layout listener that lives from onStart to
 * onStop scrolls the list when the soft keyboard opens.
 */
package com.belrito.android.common.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.GiphyActivity;
import com.belrito.android.common.adapter.ChatAdapter;
import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.common.chat2.Controllable;
import com.belrito.android.common.chat2.FeatureFlags;
import com.belrito.android.common.chat2.PresenceTracker;
import com.belrito.android.common.chat2.ReadMarker;
import com.belrito.android.common.chat2.ToolbarHost;
import com.belrito.android.common.giphy.GiphyImage;
import com.belrito.android.common.giphy.GiphyImageInfo;
import com.belrito.android.common.giphy.GiphyImageInfoList;
import com.belrito.android.common.giphy.GiphyViews;
import com.belrito.android.log.Logger2;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.SendFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Handles clicks for the send, new-messages, last-seen and GIF views. onPrepareOptionsMenu uses
 * host without a null check, so setHost must be called before the framework prepares the menu.
 */
public class ChatFragment extends Fragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener {


    private static final String TAG = "a";

    /**
     * Request code passed to startActivityForResult for GiphyActivity and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_GIPHY = 6;
    /**
     * Extras key under which the picker's result carries the chosen GiphyImageInfo.
     */
    private static final String SELECTED_GIPHY_FILE = "SELECTED_GIPHY_FILE";

    /**
     * Kept in a field so onStop removes the same listener instance that onStart registered; each
     * onStart builds a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private String conversationId;
    private View rootView;
    private ChatAdapter messageAdapter;
    private RecyclerView chatRecyclerView;
    private EditText composeEditText;
    /**
     * Set in onViewCreated from ChatManager. It stays null when the arguments were missing, and
     * onResume and setUserVisibleHint check for that.
     */
    private ReadMarker conversation;
    private TextView sendButton;
    private View newMessagesLayout;
    /**
     * Item count at the last observer refresh. The difference from the new count gives the number
     * of added items, which decides whether the list counted as being at the bottom.
     */
    private int lastItemCount = 0;
    private String targetMessageId;
    private ToolbarHost host;
    private boolean oneToOne;
    /**
     * Stays -1 until targetMessageId is found in the adapter. After that it holds the index, and
     * later scrolls go to the last item instead of the target.
     */
    private int targetPosition = -1;
    private PresenceTracker presenceListener;
    private SwipeRefreshLayout swipeContainer;
    /**
     * At most one timer exists: startRefreshTimer skips when one is set, and stopRefreshTimer
     * cancels it and drops it.
     */
    private RefreshTimerThread refreshTimer;
    /**
     * Display height in pixels, compared with the visible window frame to detect the keyboard. It
     * is re-read on configuration change.
     */
    private int screenHeight;


    // Returns true when the toolbar menu no longer matches the current conversation state.
    private boolean isMenuOutdated() {
        // Without a host or toolbar there is no menu to rebuild, so nothing counts as outdated.
        if (host == null || host.getToolbar() == null) {
            return false;
        }

        Menu popup = host.getToolbar().getMenu();
        if (popup == null) {
            return true;
        }

        // The expected archive title follows the same rule as onPrepareOptionsMenu. A mismatch
        // means the archive state changed after the menu was built.
        String archiveTitle;
        if (ChatManager.getInstance().isArchived(conversationId)) {
            archiveTitle = getString(R.string.action_removefavoritespace);
        } else {
            archiveTitle = getString(R.string.action_addfavoritespace);
        }

        MenuItem item = popup.findItem(R.id.action_addfavoritespace);
        if (item == null || !item.getTitle().toString().equals(archiveTitle)) {
            return true;
        }

        // Group menus have no per-contact items, so only the archive title is checked for them.
        if (!this.oneToOne) {
            return false;
        }

        // Uses a default FeatureFlags when every contact has the current user's email. Otherwise
        // it uses the details of the first contact with a different email, the same choice
        // onPrepareOptionsMenu makes.
        FeatureFlags flags = new FeatureFlags();
        for (Contact contact : conversation.getConversation().getContactList()) {
            if (!contact.getEmail().equals(ChatManager.getInstance().getCurrentUserEmail())) {
                flags = ChatManager.getInstance().getContactDetails(contact);
                break;
            }
        }
        // Each item is compared with the same flag that onPrepareOptionsMenu assigns to it. A
        // change to one mapping must be mirrored in the other, or the menu will be rebuilt on
        // every stop callback.
        if (popup.findItem(R.id.action_joinroom).isVisible() != flags.getVisible()) {
            return true;
        }
        if (popup.findItem(R.id.action_leaveroom).isVisible() != flags.getActive()) {
            return true;
        }
        if (popup.findItem(R.id.action_callroom).isVisible() != flags.getLocked()) {
            return true;
        }
        if (popup.findItem(R.id.action_call).isVisible() != flags.getAudioEnabled()) {
            return true;
        }
        if (popup.findItem(R.id.action_video_call).isVisible() != flags.getVideoEnabled()) {
            return true;
        }
        if (popup.findItem(R.id.action_viewsharedcontent).isVisible() != (flags.isSupported() && host.getStatusCode() == 0)) {
            return true;
        }
        if (popup.findItem(R.id.action_viewprofile).isVisible() != flags.getMuted()) {
            return true;
        }
        return false;
    }


    /**
     * refreshHeader and isMenuOutdated tolerate a null host, but onPrepareOptionsMenu and several
     * menu actions do not.
     */
    public void setHost(ToolbarHost host) {
        this.host = host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call onPrepareOptionsMenu, where the host toolbar's menu is rebuilt.
        setHasOptionsMenu(true);

        // Captured here and again in onConfigurationChanged, so the keyboard check uses the height
        // of the current orientation.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scf_chat_layout, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        String searchQuery = null;

        // Without arguments, conversation stays null and the fragment leaves. A missing target or
        // search query simply stays null.
        if (bundle != null) {
            conversationId = bundle.getString("conversation_id");
            targetMessageId = bundle.getString("target_message_id");
            conversation = ChatManager.getInstance().getReadMarker(conversationId);
            searchQuery = bundle.getString("search_query");
        }

        if (conversation != null) {
            setupViews(view, searchQuery);
        } else if (getActivity() != null && !isDetached()) {
            // An unknown conversation id leaves the screen by simulating a back press, posted to
            // the UI thread.
            getActivity().runOnUiThread(() -> goBack());
        }
    }

    private void goBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the keyboard listener is only active while the
        // fragment is started.
        registerLayoutListener();
    }

    @Override
    public void onStop() {
        // rootView always exists here because onCreateView sets it before the fragment can start.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onStop();
    }


    private void setupViews(View view, String searchQuery) {
        // Read before refreshHeader, which uses oneToOne to pick the other contact's id and email.
        this.oneToOne = conversation.getConversation().getOneToOne();

        refreshHeader();

        ColorScheme scheme = ChatManager.getInstance().getDataStore();

        sendButton = view.findViewById(R.id.sendMessage);
        sendButton.setTextColor(scheme.createButtonColorStateList(getContext()));
        sendButton.setOnClickListener(this);
        // Starts disabled. The text watcher enables it only for non-empty text, which also gates
        // the Enter key in handleComposeKey.
        sendButton.setEnabled(false);

        rootView.setBackgroundColor(scheme.getChatBackground(getContext()));
        view.findViewById(R.id.composeView).setBackgroundColor(scheme.getContentBackground(getContext()));



        View readOnlyLayout = view.findViewById(R.id.readOnlyView);
        readOnlyLayout.setOnClickListener(this);
        readOnlyLayout.setBackgroundColor(scheme.getContentBackground(view.getContext()));
        // The read-only notice shows only for announcement conversations that isEditable rejects.
        // Every other conversation hides it.
        if (!conversation.getConversation().getIsAnnouncement() || isEditable()) {
            readOnlyLayout.setVisibility(View.GONE);
        } else {
            readOnlyLayout.setVisibility(View.VISIBLE);
        }

        newMessagesLayout = view.findViewById(R.id.newMessagesLayout);
        Button newMessagesBtn = view.findViewById(R.id.newMessagesButton);
        newMessagesBtn.setOnClickListener(this);
        scheme.styleButton(newMessagesBtn);

        TextView roMessageLabel = view.findViewById(R.id.readOnlyMessage);
        roMessageLabel.setTextColor(scheme.getSecondaryContentText(view.getContext()));

        composeEditText = view.findViewById(R.id.messageComposeEdtText);

        composeEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);

        composeEditText.setTextColor(scheme.getPrimaryContentText(view.getContext()));
        composeEditText.setHintTextColor(scheme.getDimmedText(view.getContext()));
        composeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text enables sending, including text made only of spaces.
                sendButton.setEnabled(!TextUtils.isEmpty(editable.toString()));
            }
        });


        chatRecyclerView = view.findViewById(R.id.chat_listView);
        chatRecyclerView.setBackgroundColor(scheme.getChatBackground(getContext()));

        // onDestroy and the leave action clear this registration by passing null.
        ChatManager.getInstance().setConversationListener(conversationObserver);

        Date lastSeenTime = null;
        // For an unread conversation, the last-update time is read before the conversation is
        // marked read, so the adapter receives it as lastSeenTime. It also switches on the
        // new-messages button further down.
        if (conversation.isUnread()) {
            lastSeenTime = ChatManager.getInstance().getLastUpdated(conversationId);
            ChatManager.getInstance().onConversationRead(conversation.getConversation());
            Logger2.logDebug("ConversationUpdate", "onViewCreated");
            ChatManager.getInstance().notifyChanged();
        }

        messageAdapter = new ChatAdapter(view.getContext(), conversationId, this, lastSeenTime, searchQuery);

        // Adds the chat bottom-margin dimension only below the item at the adapter's last
        // position, so only the final message gets extra space.
        RecyclerView.ItemDecoration spaceFooter = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.bottom = (int) getResources().getDimension(R.dimen.chat_screen_recycler_view_bottom_margin);
                }
            }
        };

        chatRecyclerView.addItemDecoration(spaceFooter);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        chatRecyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this::loadOlderMessages);

        chatRecyclerView.setAdapter(messageAdapter);


        // Sets the starting count, so the observer's first refresh measures growth from this load.
        lastItemCount = messageAdapter.getItemCount();

        if (lastItemCount > 0) {
            // isTargeted is true only when a target was already found earlier. In that case the
            // list opens at the last item. Otherwise, for example with the target at index 4 of
            // 30, targetPosition becomes 4 and the list opens there. If the target is not found,
            // targetPosition stays -1 and the list opens at 29.
            boolean isTargeted = !TextUtils.isEmpty(targetMessageId) && targetPosition != -1;
            int targetIndex = messageAdapter.getItemCount() - 1;

            if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) {
                targetPosition = messageAdapter.indexOfMessage(targetMessageId);
                if (targetPosition != -1 && !isTargeted) {
                    targetIndex = targetPosition;
                }
            }

            chatRecyclerView.scrollToPosition(targetIndex);
        }

        // With 1 to 19 items, the spinner is shown unless the first message has type 22. A
        // background thread then waits one second and calls markConversationRead.
        if (messageAdapter.getItemCount() < 20 && messageAdapter.getItemCount() > 0) {
            Logger2.logDebug(TAG, "getNextMessagesForConversation");
            if (messageAdapter.getMessageAt(0).getType() != 22) {
                swipeContainer.setRefreshing(true);
            }
            // An interrupted sleep is ignored, and markConversationRead still runs from this
            // background thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    markConversationRead();
                }
            }.start();
        }

        // Only a conversation that was unread on entry gets the new-messages button and its scroll
        // listener.
        if (lastSeenTime != null) {
            // When we stop scrolling, lets hide the button
            chatRecyclerView.addOnScrollListener(scrollListener);
            updateNewMessagesButton();
        }

        if (ChatManager.getInstance().isPresenceEnabled()) {
            // Both callbacks post their work to the UI thread. They skip it when the fragment is
            // detached or the activity is finishing.
            this.presenceListener = new PresenceTracker() {
                @Override
                public void onPresenceChanged(Presence presence) {
                    if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> applyPresenceUpdate());
                    }
                }

                private void applyPresenceUpdate() {
                    // One-to-one conversations redraw only the header, while group conversations
                    // rebind every row.
                    if (oneToOne) {
                        refreshHeader();
                    } else {
                        messageAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onRefresh() {
                    if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> reportParticipantsOnUi());
                    }
                }

                private void reportParticipantsOnUi() {
                    reportParticipants();
                }
            };

            // Only groups follow scrolling, because reportParticipants subscribes group senders by
            // the rows that are visible.
            if (!oneToOne) {
                presenceListener.attachScrollListener(chatRecyclerView);
            }

            reportParticipants();
        }


        // Turning off change animations and zeroing the durations makes rebinds from refresh and
        // notifyDataSetChanged appear at once.
        RecyclerView.ItemAnimator animator = chatRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) animator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
            simpleItemAnimator.setChangeDuration(0);
            simpleItemAnimator.setMoveDuration(0);
        }

        // Enter-to-send is wired only if ChatManager is connected when the views are set up. It is
        // not added later from this class.
        if (ChatManager.getInstance().isConnected()) {
            composeEditText.setOnKeyListener((view1, keycode, event) -> handleComposeKey(view1, keycode, event));
        }

        // The GIF button shows only when ChatManager has a Giphy client. That matters because the
        // click starts GiphyActivity.
        if (ChatManager.getInstance().getGiphyClient() == null) {
            view.findViewById(R.id.sendGiphyLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.sendGiphyLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.sendGiphy).setOnClickListener(this);
        }

    }

    /**
     * Pull-to-refresh handler. When the first message has type 22 the spinner is cleared at once,
     * but markConversationRead still runs and starts the timer that clears the spinner within ten
     * seconds.
     */
    private void loadOlderMessages() {
        if (messageAdapter != null && messageAdapter.getItemCount() > 0 && messageAdapter.getMessageAt(0).getType() == 22) {
            swipeContainer.setRefreshing(false);
        }
        markConversationRead();
    }

    /**
     * Consumes Enter only while sending is enabled, and sends through the button's click path.
     * Other keys, and Enter with an empty box, go on to the editor.
     */
    private boolean handleComposeKey(View view, int keycode, KeyEvent event) {
        if (sendButton.isEnabled()) {
            switch (keycode) {
                case KeyEvent.KEYCODE_ENTER:
                    sendButton.performClick();
                    return true;
            }
        }
        return false;
    }

    /**
     * Hidden once the adapter reports that the unread point was notified, or when there is no
     * unread position (-1).
     */
    private void updateNewMessagesButton() {
        if (messageAdapter.isUnreadNotified() || messageAdapter.getUnreadPosition() == -1) {
            newMessagesLayout.setVisibility(View.GONE);
        } else {
            newMessagesLayout.setVisibility(View.VISIBLE);
        }
    }




    /**
     * With no host, the title step is skipped, but the external-participant marker is still
     * updated from the view.
     */
    private void refreshHeader() {
        if (host != null) {
            String title = ChatManager.getInstance().getConversationTitle(conversation);


            String userId = "";
            String email = "";

            // In a one-to-one chat the loop keeps the last contact whose id differs from the
            // current user's. For groups, userId and email are passed empty.
            if (oneToOne) {
                for (Contact contact : conversation.getConversation().getContactList()) {
                    if (!contact.getContactId().equals(ChatManager.getInstance().getCurrentUserContactId())) {
                        userId = contact.getContactId();
                        email = contact.getEmail();
                    }
                }
            }


            host.showDialog(title, userId, email, oneToOne);

        }

        View view = getView();
        if (view != null) {
            // External participants make the marker visible and tint the separator red. Otherwise
            // the marker is hidden and the separator takes the scheme's separator color.
            if (ChatManager.getInstance().hasExternalParticipants(conversationId)) {
                view.findViewById(R.id.external).setVisibility(View.VISIBLE);
                DrawableCompat.setTint(((ImageView) view.findViewById(R.id.external)).getDrawable(), ChatManager.getInstance().getDataStore().getSymbolicRed(getContext()));
                ViewCompat.setBackgroundTintList(view.findViewById(R.id.composeSeparator), ColorStateList.valueOf(ChatManager.getInstance().getDataStore().getSymbolicRed(getContext())));
            } else {
                view.findViewById(R.id.external).setVisibility(View.GONE);
                ViewCompat.setBackgroundTintList(view.findViewById(R.id.composeSeparator), ColorStateList.valueOf(ChatManager.getInstance().getDataStore().getSeparators(getContext())));
            }
        }
    }

    /**
     * Called from the delayed background thread in setupViews, from pull-to-refresh and from the
     * observer. The timer start guards against stacking threads.
     */
    private void markConversationRead() {
        ChatManager.getInstance().onConversationCreated(conversation.getConversation());
        startRefreshTimer();
    }

    /**
     * Does nothing while a timer exists, so repeated calls do not start extra threads.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new RefreshTimerThread();
            refreshTimer.start();
        }
    }

    /**
     * cancel only sets a flag that is checked once per second. The old thread therefore ends
     * within a second and still clears the spinner as it exits.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }


    /**
     * Does nothing until setupViews has built the list and adapter. It also does nothing while
     * presence is off, because presenceListener is then null.
     */
    private void reportParticipants() {
        if (conversation != null && presenceListener != null && chatRecyclerView != null && messageAdapter!=null) {
            List<String> contactIds = new ArrayList<>();
            if (oneToOne) {
                for (Contact contact : conversation.getConversation().getContactList()) {
                    if (!contact.getContactId().equals(ChatManager.getInstance().getCurrentUserContactId())) {
                        contactIds.add(contact.getContactId());
                    }
                }
            } else {
                // For groups, subscribes each distinct sender among the visible rows. For example,
                // rows 10 to 14 sent by A, B, A, C and B give the list [A, B, C].
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) chatRecyclerView.getLayoutManager();
                int first = linearLayoutManager.findFirstVisibleItemPosition();
                int last = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = first; i <= last; i++) {
                    Message message = messageAdapter.getMessageAt(i);
                    if (message != null) {
                        String userId = message.getContact().getContactId();
                        if (!contactIds.contains(userId)) {
                            contactIds.add(userId);
                        }
                    }
                }
            }
            // The list may be empty, for example in a one-to-one chat whose only contact is the
            // current user.
            presenceListener.subscribe(contactIds);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible marks an unread conversation read and tells ChatManager that something
        // changed.
        if (isVisibleToUser && conversation != null && conversation.isUnread()) {
            ChatManager.getInstance().onConversationRead(conversation.getConversation());
            Logger2.logDebug("ConversationUpdate", "setUserVisibleHint");
            ChatManager.getInstance().notifyChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendMessage) {
            String message = composeEditText.getText().toString();
            sendMessage(message);
        } else if (v.getId() == R.id.newMessagesButton) {
            // Scrolls only when the unread position lies inside the adapter's range.
            int nextPosition = messageAdapter.getUnreadPosition();
            if (nextPosition > -1 && nextPosition < messageAdapter.getItemCount()) {
                chatRecyclerView.smoothScrollToPosition(nextPosition);
            }
        } else if (v.getId() == R.id.last_seen) {
            updateNewMessagesButton();
        } else if (v.getId() == R.id.sendGiphy) {
            // The result comes back to onActivityResult under REQUEST_GIPHY.
            startActivityForResult(new Intent(getContext(), GiphyActivity.class), REQUEST_GIPHY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu, header and presence subscriptions are refreshed on every resume, because onPause
        // dropped the presence subscription.
        if (conversation != null) {
            refreshMenu();
            refreshHeader();
            reportParticipants();
        }
    }

    @Override
    public void onPause() {
        if( presenceListener != null) {
            // Balances the subscribe in reportParticipants, so presence is tracked only while the
            // fragment is resumed.
            presenceListener.unsubscribe();
        }
        super.onPause();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger2.logDebug("scf_menu", "onPrepare");
        // Rebuilds the host toolbar's menu from scratch on every call and never reads the menu
        // argument, which lets refreshMenu pass null.
        Toolbar popup = host.getToolbar();
        popup.getMenu().clear();
        popup.inflateMenu(R.menu.scf_menu);
        Menu popupMenu = popup.getMenu();

        String title;
        SpannableString s;

        if (this.oneToOne) {

            title = getString(R.string.action_leave);
            s = new SpannableString(title);

            // Flags come from the first contact whose email differs from the current user's. If
            // there is none, a default FeatureFlags is used.
            FeatureFlags flags = new FeatureFlags();
            for (Contact contact : conversation.getConversation().getContactList()) {
                if (!contact.getEmail().equals(ChatManager.getInstance().getCurrentUserEmail())) {
                    flags = ChatManager.getInstance().getContactDetails(contact);
                    break;
                }
            }
            popupMenu.findItem(R.id.action_joinroom).setVisible(flags.getVisible());
            popupMenu.findItem(R.id.action_leaveroom).setVisible(flags.getActive());
            popupMenu.findItem(R.id.action_callroom).setVisible(flags.getLocked());
            popupMenu.findItem(R.id.action_call).setVisible(flags.getAudioEnabled());
            popupMenu.findItem(R.id.action_call).setIcon(ChatManager.getInstance().getDataStore().getPlaceholderDrawable());
            popupMenu.findItem(R.id.action_video_call).setVisible(flags.getVideoEnabled());
            // Shared content also requires the host's status code to be 0.
            popupMenu.findItem(R.id.action_viewsharedcontent).setVisible(flags.isSupported() && host.getStatusCode() == 0);
            popupMenu.findItem(R.id.action_viewprofile).setVisible(flags.getMuted());
        } else {
            title = getString(R.string.action_leavespace);
            s = new SpannableString(title);
            popupMenu.findItem(R.id.action_viewparticipants).setVisible(true);
            // Edit is offered only where isEditable allows it, so in moderated groups only
            // moderators see it.
            popupMenu.findItem(R.id.action_edit).setVisible(isEditable());
        }

        // The leave item is shown in red in both cases. Its text, one-to-one or group, was chosen
        // above.
        MenuItem leave = popupMenu.findItem(R.id.action_leave);
        int red = ContextCompat.getColor(getContext(), R.color.SymbolicRed);
        s.setSpan(new ForegroundColorSpan(red), 0, s.length(), 0);
        leave.setTitle(s);
        leave.setVisible(true);

        MenuItem archive = popupMenu.findItem(R.id.action_addfavoritespace);
        archive.setVisible(true);
        if (ChatManager.getInstance().isArchived(conversationId)) {
            archive.setTitle(R.string.action_removefavoritespace);
        } else {
            archive.setTitle(R.string.action_addfavoritespace);
        }

        popupMenu.findItem(R.id.action_changenotification).setVisible(true);

        Logger2.logDebug( "scf_menu", " inflateMenu " +popup.getMenu().size());
        // Clicks on the toolbar menu are routed to onOptionsItemSelected.
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);

    }

    /**
     * Skipped once the fragment has no activity.
     */
    private void refreshMenu() {
        if (getActivity() != null) {
            onPrepareOptionsMenu(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_leave) {


            // The observer is cleared before the delete, so ChatManager has no callback left
            // pointing at this fragment.
            ChatManager.getInstance().setConversationListener((Controllable) null);
            ChatManager.getInstance().deleteConversation(conversationId);

            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().onBackPressed();
            }

        } else if (id == R.id.action_addfavoritespace) {
            ChatManager.getInstance().archiveConversation(conversationId);
        } else if (id == R.id.action_changenotification) {
            host.showToast(conversationId);
        } else if (id == R.id.action_call || id == R.id.action_video_call || id == R.id.action_viewprofile || id == R.id.action_viewsharedcontent ||
                id == R.id.action_joinroom || id == R.id.action_leaveroom || id == R.id.action_callroom) {
            // Per-contact actions go to the first contact whose email differs from the current
            // user's. If there is no such contact, nothing happens.
            for (Contact contact : conversation.getConversation().getContactList()) {
                if (!contact.getEmail().equals(ChatManager.getInstance().getCurrentUserEmail())) {
                    host.showAlert(id, contact.getContactId(), contact.getEmail());
                    break;
                }
            }
        } else if (id == R.id.action_viewparticipants) {
            host.setSwitchEnabled(conversationId, false);
        } else if (id == R.id.action_edit) {
            host.setTitle(conversationId);
        }

        return true;
    }

    /**
     * One-to-one chats are never editable and non-moderated groups always are. Moderated groups
     * are editable only when the current user's email is among the moderators.
     */
    private boolean isEditable() {
        if (conversation.getConversation().getOneToOne()) {
            return false;
        }
        if (conversation.getConversation().getIsModerated()) {
            for (Contact contact : ChatManager.getInstance().getModerators(conversationId)) {
                if (contact.getEmail().equals(ChatManager.getInstance().getCurrentUserEmail())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }



    /**
     * Removes itself once the adapter reports the unread point as notified, so later scrolls skip
     * the check.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (messageAdapter.isUnreadNotified()) {
                newMessagesLayout.setVisibility(View.GONE);
                chatRecyclerView.removeOnScrollListener(this);
            }
        }
    };


    /**
     * getName returns the conversation id. start applies list updates, and stop refreshes the menu
     * and header.
     */
    private Controllable conversationObserver = new Controllable() {
        @Override
        public String getName() {
            return conversationId;
        }

        @Override
        public void start() {
            // Ignored unless the fragment is resumed, so changes that arrive while paused wait for
            // a later start call.
            if (!isDetached() && isResumed()) {
                messageAdapter.refresh();
                reportParticipants();
                updateNewMessagesButton();

                int count = messageAdapter.getItemCount() - lastItemCount;
                lastItemCount = messageAdapter.getItemCount();

                boolean isTargeted = !TextUtils.isEmpty(targetMessageId) && targetPosition != -1;
                // For example, with 10 items before and 12 now, count is 2 and the threshold is 12
                // - 3 = 9. The list scrolls only if the last fully visible position is at least 9,
                // that is, if the old last item was fully in view.
                boolean isAtBottom = ((LinearLayoutManager) chatRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() >= lastItemCount - (count + 1);
                if (isAtBottom) {
                    int desiredPosition = messageAdapter.getItemCount() - 1;
                    // Same target rule as setupViews: the first time the target is found, the list
                    // scrolls to it; after that it scrolls to the newest item.
                    if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) {
                        targetPosition = messageAdapter.indexOfMessage(targetMessageId);
                        if (targetPosition != -1 && !isTargeted) {
                            desiredPosition = targetPosition;
                        }
                    }
                    chatRecyclerView.scrollToPosition(desiredPosition);
                }

                // Messages that arrive while the fragment is resumed count as read.
                if (conversation.isUnread()) {
                    ChatManager.getInstance().onConversationRead(conversation.getConversation());
                    Logger2.logDebug("ConversationUpdate",  "onMessagesUpdated");
                    ChatManager.getInstance().notifyChanged();
                }

                // The running timer is cancelled. While no target is resolved,
                // markConversationRead starts a new one; once a target is found, the spinner is
                // cleared right away.
                stopRefreshTimer();
                if (targetPosition == -1) {
                    markConversationRead();
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        }

        @Override
        public void stop() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Staleness is computed on the calling thread. The rebuild runs on the UI thread
                // and checks the activity state again, because the fragment may detach in between.
                boolean outdated = isMenuOutdated();
                getActivity().runOnUiThread(() -> applyRefresh(outdated));
            }
        }

        private void applyRefresh(boolean outdated) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
                if (outdated) {
                    refreshMenu();
                }
                refreshHeader();
            }
        }
    };


    @Override
    public void onDestroy() {
        // Clears the observer so ChatManager stops calling into a destroyed fragment.
        ChatManager.getInstance().setConversationListener((Controllable) null);
        super.onDestroy();
    }

    /**
     * Waits up to ten seconds in one-second steps, then hides the spinner on the UI thread if the
     * fragment is still attached.
     */
    private class RefreshTimerThread extends Thread {

        private boolean refreshRequested = false;

        void cancel() {
            refreshRequested = true;
        }

        @Override
        public void run() {
            // Interrupts are swallowed. Only the cancel flag, checked after each sleep, ends the
            // wait early.
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (refreshRequested) {
                    break;
                }
            }

            if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> hideRefreshIndicator());
            }
        }

        private void hideRefreshIndicator() {
            if (swipeContainer != null && swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Uses Fragment's base handling rather than this class's onOptionsItemSelected.
        return super.onOptionsItemSelected(menuItem);
    }

    private void sendMessage(String message) {
        // Sends the text with an empty attachment array. Clearing the box afterwards disables the
        // send button through the text watcher.
        ChatManager.getInstance().sendMessage(conversation.getConversation(), message, new SendFile[]{});
        composeEditText.setText("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the GIF request, with extras that hold a GiphyImageInfo, leads to
        // a message.
        if (requestCode == REQUEST_GIPHY && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            GiphyImageInfo info = (GiphyImageInfo) data.getExtras().get(SELECTED_GIPHY_FILE);
            if (info != null) {
                GiphyImageInfoList imageInfos = info.getImages();
                GiphyImage original = imageInfos.getOriginal();
                GiphyImage stillImage = imageInfos.getOriginalStill();
                // Builds one attachment from the original image URL, the still image URL, and the
                // info URL plus the GIF extension, together with the original's size and
                // dimensions. The message text is empty.
                SendFile sendFile = new SendFile(original.getUrl(), stillImage.getUrl(), info.getUrl() + GiphyViews.getGifExtension(), original.getSize(), original.getWidth(), original.getHeight());
                ChatManager.getInstance().sendMessage(conversation.getConversation(), "", new SendFile[]{sendFile});
            }
        }
    }


    private void registerLayoutListener() {
        // A new listener is built on each onStart. Its keyboardVisible starts false, so the first
        // layout with the keyboard up counts as an opening.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private boolean keyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                // Access the adapter and check if it has items
                if (messageAdapter != null) {
                    int itemCount = messageAdapter.getItemCount();
                    if (itemCount > 0) {
                        rootView.getWindowVisibleDisplayFrame(visibleFrame);
                        int visibleFrameHeight = visibleFrame.height();
                        // For example, with screenHeight 2000 and a visible frame of 1500, the
                        // difference is 500. That is above 2000 × 0.15 = 300, so the keyboard
                        // counts as shown.
                        int heightDifference = screenHeight - visibleFrameHeight;

                        // The keyboard counts as shown once it hides more than 15% of the screen height.
                        boolean isKeyboardVisible = heightDifference > screenHeight * 0.15;
                        // Acts only on changes of state and scrolls only when the keyboard opens.
                        // It goes to the last item, or to the target the first time the target is
                        // found.
                        if (isKeyboardVisible != keyboardVisible) {
                            keyboardVisible = isKeyboardVisible;
                            if (keyboardVisible) {
                                boolean isTargeted = !TextUtils.isEmpty(targetMessageId) && targetPosition != -1;
                                int desiredPosition = itemCount - 1;
                                if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) {
                                    targetPosition = messageAdapter.indexOfMessage(targetMessageId);
                                    if (targetPosition != -1 && !isTargeted) {
                                        desiredPosition = targetPosition;
                                    }
                                }
                                chatRecyclerView.smoothScrollToPosition(desiredPosition);
                            }
                        }
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }


}
