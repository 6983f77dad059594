/*
 * Shows a full-screen dialog where the user picks a notification mode. With no conversation id it
 * edits the setting for all conversations; with an id it edits that one conversation. The fragment
 * builds three options from the mode it reads from ChatManager, and the adapter keeps at most one
 * of them selected as the user taps. In the conversation case a switch makes the conversation
 * follow the global setting and hides the list. Tapping an option saves nothing; the chosen mode
 * is read back and written to ChatManager in onDetach, so every way of closing the dialog ends in
 * that save.
 */
package com.belrito.android.common.chat;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.AppResources.Drawables;
import com.belrito.android.common.AppResources.Menus;
import com.belrito.android.common.AppResources.id;
import com.belrito.android.common.AppResources.layout;
import com.belrito.android.common.AppResources.string;
import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;

import java.util.ArrayList;

public class NotificationFragment extends DialogFragment {
    public final static String TAG = "d";

    private ListView itemList;
    private Switch globalSwitch;
    /**
     * Null or empty selects the global settings; otherwise this conversation's settings are
     * edited.
     */
    private String conversationId;
    /**
     * Kept from onCreateView so setupViews can recolour the inflated root.
     */
    private View rootView;

    /**
     * One row of the option list. mode uses the global numbering 0..2 or the conversation
     * numbering 1..3, depending on how populateOptions built it. The adapter writes selected
     * directly.
     */
    public static class NotificationOption {
        private String label;
        private boolean selected;
        private int mode;

        NotificationOption(String label, int mode, boolean selected) {
            this.label = label;
            this.mode = mode;
            this.selected = selected;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        int getMode() {
            return mode;
        }
    }

    /**
     * Acts like a radio group over the options list it is given and changes that list in place.
     */
    public static class NotificationAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<NotificationOption> options;

        NotificationAdapter(Context c, ArrayList<NotificationOption> options) {
            context = c;
            this.options = options;
        }

        /**
         * Returns the mode of the first selected option, or 0 when none is selected, for example
         * when the starting mode matched no option.
         */
        int getSelectedMode() {
            for (NotificationOption option : options) {
                if (option.isSelected())
                    return option.getMode();
            }
            return 0;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0; hasStableIds is not overridden, so the BaseAdapter default
            // of false applies.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(layout.checked_item, parent, false);
                holder.checkBox = convertView.findViewById(id.check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.checkBox.setText(options.get(position).getLabel());
            holder.checkBox.setChecked(options.get(position).isSelected());
            holder.checkBox.setOnClickListener(v -> onOptionClicked(position, holder, v));
            return convertView;
        }

        /**
         * The checkbox has already toggled itself by the time this runs. If the tapped option was
         * not selected, its model takes the checkbox state (now checked) and every other option is
         * cleared. If it was already selected the model stays as is, and notifyDataSetChanged
         * redraws it checked, so tapping a selected option cannot untick it.
         */
        private void onOptionClicked(int position, ViewHolder holder, View v) {
            if (!options.get(position).selected) {
                options.get(position).selected = holder.checkBox.isChecked();
                for (NotificationOption option : options) {
                    if (option != options.get(position) && option.isSelected()) {
                        option.selected = false;
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // One view type per position means a recycled row is only handed back for the same
            // position; with three options there are three types.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        private static class ViewHolder {
            CheckBox checkBox;
        }
    }

    /**
     * Stores the id under "conversation_id", which onCreate reads back; pass null or empty for the
     * global settings.
     */
    public static NotificationFragment newInstance(String conversationId) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putString("conversation_id", conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments conversationId stays null and the global case is shown.
        Bundle args = getArguments();
        if (args != null) {
            conversationId = args.getString("conversation_id");
        }
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(layout.scf_notification_fragment, viewGroup, false);
        // ChatManager's data store supplies the theme colours here, in onResume and in setupViews.
        rootView.setBackgroundColor(ChatManager.getInstance().getDataStore().getContentBackground(rootView.getContext()));

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to the full screen on every resume. On Lollipop and later
        // the window draws the status bar itself in the primary background colour.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(ChatManager.getInstance().getDataStore().getPrimaryBackground(getContext()));
            }
        }
        super.onResume();
    }

    private void setupViews(View rootView) {
        Toolbar toolbar = rootView.findViewById(id.scfNotificationToolbar);
        ColorScheme theme = ChatManager.getInstance().getDataStore();
        TextView toolbarTitle = rootView.findViewById(id.scfNotificationToolbarTitle);
        toolbarTitle.setTextColor(theme.getPrimaryText(getContext()));
        toolbar.setBackgroundColor(theme.getPrimaryBackground(getContext()));
        toolbar.setNavigationIcon(ColorScheme.tintDrawable(Drawables.action_top_nav_arrow, theme.getContentBackground(getContext()), getContext()));
        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));
        TextView spaces = rootView.findViewById(id.spaces);
        spaces.setTextColor(theme.getDimmedText(rootView.getContext()));
        RelativeLayout globalControls = rootView.findViewById(id.global_controls);
        globalSwitch = rootView.findViewById(id.global_switch);
        itemList = rootView.findViewById(id.item_list);
        TextView info = rootView.findViewById(id.info_global_notification);
        info.setTextColor(theme.getDimmedText(rootView.getContext()));
        TextView updateGlobal = rootView.findViewById(id.update_global_notification);
        updateGlobal.setTextColor(theme.getDimmedText(rootView.getContext()));
        this.rootView.setBackgroundColor(theme.getContentBackground(rootView.getContext()));
        // The global case shows the explanatory info text and hides the switch row. The
        // conversation case does the reverse and makes the links in its text tappable.
        if (TextUtils.isEmpty(conversationId)) {
            // global case
            int mode = ChatManager.getInstance().getPendingCount();
            spaces.setVisibility(View.VISIBLE);
            globalControls.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            populateOptions(mode, true);
        } else {
            // In the conversation numbering, a mode of 0 means the conversation follows the global
            // setting.
            int mode = ChatManager.getInstance().getMessageCount(conversationId);
            spaces.setVisibility(View.GONE);
            globalControls.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            makeLinksClickable(updateGlobal);
            if (mode == 0) {
                globalSwitch.setChecked(true);
                itemList.setVisibility(View.GONE);
                // The global mode is shifted by one into the conversation numbering, so the hidden
                // list already holds the matching choice if the switch is turned off. For example,
                // a global value of 1 becomes 2 and preselects mentions only.
                populateOptions(ChatManager.getInstance().getPendingCount() + 1, false);
            } else {
                globalSwitch.setChecked(false);
                itemList.setVisibility(View.VISIBLE);
                populateOptions(mode, false);
            }
        }
        // The listener is attached after setChecked above, so the initial state does not fire it;
        // the list visibility for that state was set by hand.
        globalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onGlobalSwitchChanged(buttonView, isChecked));
        globalSwitch.setTextColor(theme.getSecondaryContentText(rootView.getContext()));
        toolbar.inflateMenu(Menus.space_edit_menu);
        // The save item only closes the dialog; the mode itself is stored in onDetach.
        toolbar.setOnMenuItemClickListener(item -> onSaveMenuClicked(item));
    }

    private void onNavigationClicked(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Only shows or hides the list; getSelectedMode reads the switch state again when saving.
     */
    private void onGlobalSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            itemList.setVisibility(View.GONE);
        } else {
            itemList.setVisibility(View.VISIBLE);
        }
    }

    private boolean onSaveMenuClicked(MenuItem item) {
        if (item.getItemId() == id.action_save_space_title) {
            dismissAllowingStateLoss();
        }
        return true;
    }

    /**
     * The current text must be a SpannedString, or the cast throws. Each URLSpan is swapped for a
     * span that refreshes ChatManager and closes the dialog instead of opening the URL.
     * LinkMovementMethod is what lets the spans receive taps.
     */
    private void makeLinksClickable(TextView view) {
        SpannedString currentText = (SpannedString) view.getText();
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(currentText);
        URLSpan[] urls = strBuilder.getSpans(0, currentText.length(), URLSpan.class);
        for (URLSpan span : urls) {
            replaceUrlSpan(strBuilder, span);
        }
        view.setText(strBuilder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The replacement takes the URLSpan's start, end and flags, so the same characters stay
     * tappable.
     */
    private void replaceUrlSpan(SpannableStringBuilder strBuilder, URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ChatManager.getInstance().refresh();
                dismissAllowingStateLoss();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Builds the three options in a fixed order: all messages, mentions only, off. The global case
     * numbers them 0, 1, 2 and the conversation case 1, 2, 3, which leaves 0 for following the
     * global setting. The option whose number equals mode is preselected. For example, mode 3 in a
     * conversation preselects off, and a mode outside the range preselects nothing.
     */
    private void populateOptions(int mode, boolean globalCase) {
        ArrayList<NotificationOption> options = new ArrayList<>();
        int modeAll = globalCase ? 0 : 1;
        options.add(new NotificationOption(getString(string.notification_all_messages), modeAll, mode == modeAll));
        int modeMentions = globalCase ? 1 : 2;
        options.add(new NotificationOption(getString(string.notification_mentions_only), modeMentions, mode == modeMentions));
        int modeOff = globalCase ? 2 : 3;
        options.add(new NotificationOption(getString(string.notification_off), modeOff, mode == modeOff));
        NotificationAdapter adapter = new NotificationAdapter(getActivity(), options);
        itemList.setAdapter(adapter);
    }

    /**
     * In the global case, or when the switch is off, the adapter's selection is returned. With the
     * switch on the result is 0, the conversation value for following the global setting.
     */
    private int getSelectedMode() {
        if (TextUtils.isEmpty(conversationId) || !globalSwitch.isChecked()) {
            return ((NotificationAdapter) itemList.getAdapter()).getSelectedMode();
        }
        return 0;
    }

    @Override
    public void onDetach() {
        // Runs however the dialog was closed, so the current choice is always stored.
        int mode = getSelectedMode();
        if (TextUtils.isEmpty(conversationId)) {
            // The global mode goes to setSyncInterval and a conversation mode to
            // updateMessageStatus; refreshViews then runs in both cases.
            ChatManager.getInstance().setSyncInterval(mode);
        } else {
            ChatManager.getInstance().updateMessageStatus(conversationId, mode);
        }
        ChatManager.getInstance().refreshViews();
        super.onDetach();
    }
}
