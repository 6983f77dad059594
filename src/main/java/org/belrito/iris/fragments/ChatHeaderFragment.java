package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageHeaderAdapter;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.customviews.DecorationBuilder;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.customviews.StickyHeaderDecoration;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listeners.MessageListener;
import org.belrito.iris.viewmodel.MessageListViewModel;

/**
 * The conversation list (the "messages" screen): the last message of each chat window, newest first,
 * under MessageHeaderAdapter's sticky day headers; a tap opens the conversation.
 */
public class ChatHeaderFragment extends BaseFragment {
    public static final String TAG = "ChatHeaderFragment";

    private final List<MessageBean> conversations = new ArrayList<>();
    private final List<MessageBean> shown = new ArrayList<>();
    private MessageHeaderAdapter headerAdapter;
    private StickyHeaderDecoration decoration;
    private String query = "";
    private boolean active = true;
    private boolean refreshRequired;
    private boolean selectionEnabled;
    private MessageListViewModel messagesViewModel;
    /** Messages fetched, sent or read change the list (the store's observers are held weakly: keep it here). */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            updateWindowState(null, 0);
        }
    };
    /** Webex spaces changed: ScfModuleManager tells the conversation list, which reloads as for a stored message. */
    private final MessageListener spaces = new MessageListener() {
        @Override public void onLoadStart() { observer.dispatchChange(false); }
        @Override public void onProgress(int percentComplete) { }
        @Override public void onMessagesLoaded(String queryID, ArrayList<MessageBean> messageBeans) { }
        @Override public void onLoadFinish() { }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_general, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageBean message = shown.get(position);
            ((TextView) holder.itemView.findViewById(R.id.text)).setText(message.getFrom() + "\n" + message.getBody());
            holder.itemView.setActivated(selectionEnabled && holder.itemView.isActivated());
            holder.itemView.setOnClickListener(v -> {
                if (getActivity() instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) getActivity()).openMessage(shown.get(holder.getAdapterPosition()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messagesViewModel = ViewModelProviders.of(this).get(MessageListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.messages), null, null, null, null);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        headerAdapter = new MessageHeaderAdapter(shown);
        decoration = new DecorationBuilder().setAdapter(adapter).setRecyclerView(list).setHeaderAdapter(headerAdapter).build();
        list.addItemDecoration(decoration);
        list.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
        messagesViewModel.loadMessages().observe(getViewLifecycleOwner(), this::showConversations);
        MessageHistoryManager.getInstance().addObserver(TAG, observer);
        ScfModuleManager.getInstance().setListener(spaces);
    }

    @Override
    public void onDestroyView() {
        MessageHistoryManager.getInstance().removeObserver(TAG);
        ScfModuleManager.getInstance().setListener((MessageListener) null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshRequired) refresh();
    }

    /** Reloads the conversations: the stored ones and, with Webex, the spaces (MessageListViewModel merges them). */
    public void refresh() {
        refreshRequired = false;
        messagesViewModel.loadMessages();
    }

    private void showConversations(List<MessageBean> loaded) {
        conversations.clear();
        conversations.addAll(loaded);
        refreshHeader();
    }

    /** Re-applies the search filter and redraws the list and its headers. */
    public void refreshHeader() {
        shown.clear();
        String q = query.toLowerCase(Locale.getDefault());
        for (MessageBean message : conversations) {
            if (q.isEmpty() || contains(message.getFrom(), q) || contains(message.getBody(), q)) shown.add(message);
        }
        if (headerAdapter != null) headerAdapter.setMessages(shown);
        adapter.notifyDataSetChanged();
        if (decoration != null) decoration.invalidateHeaders();
    }

    private static boolean contains(String text, String q) {
        return !TextUtils.isEmpty(text) && text.toLowerCase(Locale.getDefault()).contains(q);
    }

    public void removeChatWindow(String windowId) {
        for (int i = conversations.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(conversations.get(i).getWindowId(), windowId)) conversations.remove(i);
        }
        refreshHeader();
    }

    /** A window's state changed (read, left, ...): reload when showing, else on the next resume. */
    public void updateWindowState(String windowId, int state) {
        if (active && isResumed()) refresh();
        else refreshRequired = true;
    }

    public void setSearchQuery(String query) {
        this.query = query == null ? "" : query;
        refreshHeader();
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active && refreshRequired && isAdded()) refresh();
    }

    public void setExpanded(boolean expanded) {
        View view = getView();
        if (view != null) view.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public void setFabOption(boolean fabOption) {
        if (fabOption && getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    public void enableSelection(boolean enable) {
        selectionEnabled = enable;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener listener) {
        base.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int iconResId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(show, listener, iconResId);
    }
}
