/*
 * Binds a list of voicemail CallLog entries to recyclable rows, where at most one row is selected
 * and expanded with playback controls, and rows swipe sideways to reveal delete and profile
 * buttons. bindItem fills each row: it resolves the caller name through lookupContact and then
 * resolveCallerName, then sets the number, date, duration, urgent and confidential markers and the
 * speaker button state, and finally hands the holder to a lazily created VoicemailPlayer. Shared
 * state ties the calls together. selectedPosition (-1 for none) is set by toggleSelection,
 * previousPosition and durationText drive the playback time label, expandedLayout tracks the one
 * swiped-open row, and lookedUpNumbers lets each async contact lookup start once. Playback and
 * speaker methods forward to the player only after it exists, which is after the first bind.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.PhoneFormatter;
import com.belrito.android.xsilibrary.core.CallLog;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.listeners.VoiceMailLoader;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

/**
 * Adapter for displaying voicemail items in a RecyclerView.
 */
public class VoicemailAdapter extends RecyclerView.Adapter {

    public static final String TAG = "f";

    /**
     * Backs the rows: bindItem indexes it directly by position. setVoicemails and clearVoicemails
     * change or swap it without notifying the RecyclerView.
     */
    private List<CallLog> voicemails;
    private Context context;
    /**
     * Holds the selected position seen on the last bind of the selected row, or -1 before any. It
     * is compared with selectedPosition to tell when the selection moved, so the saved playback
     * time can be dropped.
     */
    private int previousPosition = -1;
    /**
     * Index of the expanded row, or -1 when none is selected. toggleSelection flips it, and
     * bindItem reads it to choose between the expanded and the collapsed look.
     */
    private int selectedPosition = -1;

    /**
     * The row whose swipe most recently began to open. Opening another row closes this one first,
     * which leaves at most one row swiped open.
     */
    private SwipeLayout expandedLayout;
    private FragmentActivity activity;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    private AudioManager audioManager;
    /**
     * Created in the first bindItem call and null before it. Every playback, speaker and selection
     * method here checks for null and does nothing, or returns null or false, until then.
     */
    private VoicemailPlayer playbackHelper;

    /**
     * Numbers and user ids for which an async contact lookup was already started.
     * resolveCallerName checks it, so a row that is rebound many times starts at most one lookup
     * per key. No method in this class removes entries.
     */
    public List<String> lookedUpNumbers = new ArrayList<>();
    private VoiceMailLoader listener;
    /**
     * Elapsed playback text for the selected row, set through setDurationText and shown as its
     * start time. bindItem clears it once the selection has moved to another row.
     */
    private String durationText;

    /**
     * Stored so it can be handed to the player both here and on every bind. That covers a player
     * created after setStateListener ran.
     */
    private AudioRouter stateListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only builds VoicemailViewHolder instances and
        // getItemViewType reports a single type.
        this.bindItem((VoicemailViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }


    VoicemailAdapter(Context context,
                     List<CallLog> voicemails,
                     FragmentActivity activity,
                     View.OnClickListener clickListener,
                     View.OnLongClickListener longClickListener) {
        this.context = context;
        this.voicemails = voicemails;
        this.activity = activity;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Inflates a row without attaching it to the parent, as RecyclerView requires, and gives the
     * inner items view the branded selected background. The selector drawable is mutated before
     * tinting so the tint does not reach other users of the same resource.
     */
    @NonNull
    public VoicemailViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_item, parent, false);

        Drawable selectableBackground = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? context.getDrawable(R.drawable.vm_list_selector).mutate()
                : ContextCompat.getDrawable(context, R.drawable.vm_list_selector).mutate();

        DynamicBranding.tintColorDrawables(context, selectableBackground, R.color.CellSelectedBackground, R.color.CallContentBackground);

        VoicemailViewHolder holder = new VoicemailViewHolder(view);

        holder.getItemsView().setBackground(DynamicBranding.createSelectedDrawable(context));
        return holder;
    }

    /**
     * Fills one recycled row from the voicemail at this position. Texts and visibilities are set
     * on both branches of each check because the holder may still carry state from the row it
     * showed before. The player gets the holder last, after setVoicemail, so it sees this row's
     * entry.
     */
    public void bindItem(@NonNull VoicemailViewHolder holder, int position) {

        SwipeLayout layout = holder.getSwipeLayout();
        // The selected row is closed without animation and can't be swiped, so its expanded
        // controls stay in view instead of sliding under the delete and profile buttons.
        if (this.selectedPosition == position) {
            layout.close(false);
            layout.setSwipeEnabled(false);
        } else {
            layout.setSwipeEnabled(true);
        }

        // Holders are reused across positions, so the flag limits each holder to one listener
        // rather than adding another on every bind. The listener reads the adapter's
        // expandedLayout field, not a position, so it stays valid after reuse.
        if (!holder.swipeListenerAdded) layout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
            }

            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
                // Closing the previous row, with animation, before recording the new one keeps
                // only one row open at a time.
                if (expandedLayout != null) {
                    expandedLayout.close(true);
                }
                expandedLayout = swipeLayout;
            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
            }
        });
        holder.swipeListenerAdded = true;

        final CallLog voicemail = voicemails.get(position);

        if (position == this.selectedPosition) {
            holder.getItemsView().setBackground(DynamicBranding.createSelectedDrawable(this.context));
            holder.getRootView().setBackgroundColor(DynamicBranding.getNormalCellFill(context));
            // The selected row also registers its holder with the player as the target for
            // playback updates.
            playbackHelper.setSelectedHolder(holder);
        } else {
            holder.getRootView().setBackgroundColor(DynamicBranding.getColor(context, R.color.ContentBackground));
        }

        // Extract caller name using shared logic
        Contact2 dbContact = this.lookupContact(voicemail);
        String caller_name = resolveCallerName(voicemail, dbContact);

        // If no name could be resolved, the generic unknown-caller string is shown instead of an
        // empty line.
        if (TextUtils.isEmpty(caller_name)) {
            caller_name = context.getString(R.string.unknown_caller);
        }

        holder.getUsernameText().setText(caller_name);
        holder.getUsernameText().setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));

        if (voicemail.isRead()) {
            // The read branch passes a null typeface, so a bold style left on a recycled view is
            // removed. Unread entries keep the current face and add bold.
            holder.getUsernameText().setTypeface(null, Typeface.NORMAL);
        } else {
            holder.getUsernameText().setTypeface(holder.getUsernameText().getTypeface(), Typeface.BOLD);
        }

        // getNumber turns sentinel words into an empty string, so a withheld number leaves the
        // number row hidden. For a hunt group the redirecting name is appended after " > ".
        String number = getNumber(voicemail);
        if (voicemail.isHuntGroup()) {
            number += " > " + voicemail.getRedirectingName();
        }
        // The visibility set here is overwritten further down, where the number row is shown only
        // for the selected row.
        if (TextUtils.isEmpty(number)) {
            holder.getNumberText().setText("");
            holder.getNumberText().setVisibility(View.GONE);
        } else {
            holder.getNumberText().setText(PhoneFormatter.formatPhoneAddress(number));
            holder.getNumberText().setVisibility(View.VISIBLE);
        }

        long time = voicemail.getTime().getTime();
        holder.getDateText().setText(AppUtils.formatDateTime(time));
        // Stays null if formatting throws, and that null then reaches the end-time and duration
        // labels below.
        String formattedDuration = null;

        try {

            // Minutes are the whole minutes of the duration and seconds are the remainder. For
            // 125000 ms, toMinutes gives 2 and toSeconds gives 125 minus 120, so the text is
            // "2:05". Minutes are unpadded and seconds are padded to two digits, and
            // Locale.ENGLISH keeps ASCII digits in any device language.
            formattedDuration = String.format(Locale.ENGLISH, "%01d:%02d"
                    , TimeUnit.MILLISECONDS.toMinutes(voicemail.getVmDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(voicemail.getVmDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(voicemail.getVmDuration())));

            holder.getDurationText().setVisibility(View.VISIBLE);
            holder.getStartDuration().setVisibility(View.VISIBLE);
            holder.getEndDuration().setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            // On failure the three duration labels become INVISIBLE rather than GONE, so the row
            // keeps its layout space.
            holder.getDurationText().setVisibility(View.INVISIBLE);
            holder.getStartDuration().setVisibility(View.INVISIBLE);
            holder.getEndDuration().setVisibility(View.INVISIBLE);
        }

        // The small icons mark the collapsed row. For the selected row, the branch below hides
        // them and shows text labels instead.
        if (voicemail.isConfidential()) {
            holder.confidentialIcon.setVisibility(View.VISIBLE);
            AppUtils.tintImage(holder.confidentialIcon, R.color.SecondaryContentText);
        } else {
            holder.confidentialIcon.setVisibility(View.GONE);
        }

        if (voicemail.isUrgent()) {
            holder.urgentIcon.setVisibility(View.VISIBLE);
            AppUtils.tintImage(holder.urgentIcon, R.color.AccentMissedCalls);
        } else {
            holder.urgentIcon.setVisibility(View.GONE);
        }

        if (selectedPosition == position) {

            // A different item was selected before: its playback position does not apply here
            if (previousPosition != -1 && previousPosition != selectedPosition) {
                durationText = null;
            }

            // Recording the selection here keeps durationText across rebinds of the same row and
            // clears it after a change. Example: select row 3, then row 5; binding row 5 sees
            // previousPosition 3, which differs from 5, so durationText is dropped and the start
            // shows "0:00".
            previousPosition = selectedPosition;

            if (!TextUtils.isEmpty(durationText)) {
                holder.getStartDuration().setText(durationText);
            } else {
                holder.getStartDuration().setText("0:00");
            }

            if (voicemail.isConfidential()) {
                holder.confidentialText.setVisibility(View.VISIBLE);

                if (voicemail.isUrgent()) {
                    holder.urgentText.setVisibility(View.VISIBLE);
                } else {
                    holder.urgentText.setVisibility(View.GONE);
                }

            } else if (voicemail.isUrgent()) {
                // With only the urgent flag, the confidential label slot is reused. Its text and
                // colour switch to the urgent string and accent colour, so a single label appears.
                holder.confidentialText.setVisibility(View.VISIBLE);
                holder.confidentialText.setText(R.string.voicemail_urgent);
                holder.confidentialText.setTextColor(ContextCompat.getColor(context, R.color.AccentMissedCalls));
                holder.urgentText.setVisibility(View.GONE);

            } else {
                holder.confidentialText.setVisibility(View.GONE);
                holder.urgentText.setVisibility(View.GONE);
            }

            holder.urgentIcon.setVisibility(View.GONE);
            holder.confidentialIcon.setVisibility(View.GONE);

        } else {
            // Collapsed rows start from "0:00" and show neither text label.
            holder.getStartDuration().setText("0:00");
            holder.confidentialText.setVisibility(View.GONE);
            holder.urgentText.setVisibility(View.GONE);
        }

        holder.getEndDuration().setText(formattedDuration);
        // The collapsed duration label gets a middle-dot prefix, e.g. "· 2:05".
        holder.getDurationText().setText("\u00B7 " + formattedDuration);

        // Both swipe buttons carry the holder as their tag, so the shared clickListener can find
        // the row and its voicemail from the clicked view.
        holder.getDeleteButton().setTag(holder);
        holder.getDeleteButton().setOnClickListener(clickListener);
        holder.getDeleteButton().setBackgroundColor(DynamicBranding.getColor(this.context, R.color.SymbolicRed));

        holder.getProfileButton().setTag(holder);
        holder.getProfileButton().setOnClickListener(clickListener);
        holder.getProfileButton().setBackgroundColor(DynamicBranding.getColor(this.context, R.color.SymbolicGray));

        if (selectedPosition == position) {
            // The number is shown only when the row is expanded and the number is non-empty.
            holder.getExpandView().setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(number)) {
                holder.getNumberText().setVisibility(View.GONE);
            } else {
                holder.getNumberText().setVisibility(View.VISIBLE);
            }

        } else {
            holder.getExpandView().setVisibility(View.GONE);
            holder.getNumberText().setVisibility(View.GONE);
        }

        // Created with the listeners held at that moment. A VoiceMailLoader given through
        // setListener reaches the player only if it was set before this first bind.
        if (playbackHelper == null) {
            playbackHelper = new VoicemailPlayer(context,
                    this,
                    activity,
                    clickListener,
                    longClickListener, listener);

        }

        // Reapplied on every bind, so a state listener set after the player was created still
        // reaches it.
        playbackHelper.setListener(stateListener);

        // The speaker label follows the audio route read on each bind, so a rebind after
        // setSpeakerOn shows the matching icon and text.
        if (AudioUtils.isSpeakerRouted()) {
            showSpeakerActiveButton(holder);
        } else {
            showSpeakerButton(holder);
        }
        holder.setVoicemail(voicemail);
        // Delegate playback UI.
        playbackHelper.bindViewHolder(holder);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return voicemails != null ? voicemails.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids stay with the slot when the list changes rather than with
        // a given voicemail.
        return position;
    }

    VoicemailViewHolder getSelectedHolder() {
        if (playbackHelper != null) {
            return playbackHelper.getSelectedHolder();
        }
        return null;
    }

    /**
     * Forwards the view to the player's play handler. Nothing happens before the first bind.
     */
    void setPlaybackView(View view) {
        if (playbackHelper != null) {
            playbackHelper.onPlayClicked(view);
        }
    }

    void pausePlayback() {
        if (playbackHelper != null) {
            // Delegates to the player's onPhoneCallStarted handler.
            playbackHelper.onPhoneCallStarted();
        }
    }

    void resetPlayback() {
        if (playbackHelper != null) {
            playbackHelper.resetPlayerUi();
        }
    }

    void stopPlayback() {
        if (playbackHelper != null) {
            // Delegates to the player's notifyAdapterChanged.
            playbackHelper.notifyAdapterChanged();
        }
    }

    void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Does nothing until the player exists. One refresh is posted before the route changes, and a
     * second one only when an AudioManager was given through setAudioManager. runOnUiThread runs
     * the task at once when already on the UI thread and posts it otherwise.
     */
    void setSpeakerOn(boolean on) {
        if (playbackHelper != null) {
            activity.runOnUiThread(this::refreshPlaybackUi);

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(on);
                activity.runOnUiThread(this::refreshPlaybackState);
            }
        }
    }

    private void refreshPlaybackUi() {
        playbackHelper.notifyAdapterChanged();
    }

    private void refreshPlaybackState() {
        playbackHelper.notifyAdapterChanged();
    }

    void applySpeakerUi(boolean on) {
        if (playbackHelper != null) {
            // Passes the flag to the player's setPlayEnabled on the UI thread.
            activity.runOnUiThread(() -> setHelperSpeaker(on));
        }
    }

    private void setHelperSpeaker(boolean on) {
        playbackHelper.setPlayEnabled(on);
    }

    /**
     * A null argument empties the held list in place, so getItemCount drops to zero while the same
     * list object, which the caller handed in earlier, stays held. A non-null list replaces the
     * reference. Neither branch notifies the RecyclerView.
     */
    public void setVoicemails(List<CallLog> voicemails) {
        if (voicemails == null) {
            if (this.voicemails != null) {
                this.voicemails.clear();
            }
        } else {
            this.voicemails = voicemails;
        }
    }

    void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    /**
     * Selecting the current position again deselects it; any other position becomes selected.
     * Examples: 2 then 2 gives -1, and 2 then 4 gives 4. Only the field changes, and no redraw is
     * requested here.
     */
    void toggleSelection(int position) {
        if (this.selectedPosition == position) {
            this.selectedPosition = -1;
        } else {
            this.selectedPosition = position;
        }
    }

    int getSelectedPosition() {
        return this.selectedPosition;
    }

    void setListener(VoiceMailLoader listener) {
        this.listener = listener;
    }

    public void clearVoicemails() {
        // Clears in place, so the list object the caller handed in is emptied too.
        if (voicemails != null) voicemails.clear();
    }


    /**
     * ViewHolder for voicemail items.
     */
    public static class VoicemailViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameText;
        private TextView dateText;
        private TextView durationText;
        private TextView numberText;
        private Button swipeDeleteButton;
        private Button swipeProfileButton;
        private View expandItem;
        private View itemsView;
        private View rootView;
        private SwipeLayout swipeLayout;
        private ImageView playPauseButton;
        private SeekBar seekBar;
        private RelativeLayout deleteLayout;
        private ImageView speakerIcon;
        private RelativeLayout callbackLayout;
        private RelativeLayout markNewLayout;
        private TextView markNewText;
        private CallLog voicemail;
        private TextView startDuration;
        private TextView endDuration;
        private ImageView confidentialIcon;
        private ImageView urgentIcon;
        private TextView confidentialText;
        private TextView urgentText;
        private ImageView callIcon;
        private ImageView markNewIcon;
        private ImageView deleteIcon;
        private RelativeLayout speakerLayout;
        private TextView speakerText;
        /**
         * Set once the swipe listener is attached, so bindItem does not attach another when the
         * holder is reused.
         */
        private boolean swipeListenerAdded;

        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }


        View getRootView() {
            return rootView;
        }

        View getExpandView() {
            return expandItem;
        }

        /**
         * Looks up the row's views once per holder, so each bind only calls setters. initViews
         * finds the expanded-area controls.
         */
        VoicemailViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            usernameText = itemView.findViewById(R.id.voicemail_username_textView);
            dateText = itemView.findViewById(R.id.voicemail_date_text_view);
            durationText = itemView.findViewById(R.id.voicemail_duration);
            swipeDeleteButton = itemView.findViewById(R.id.swipeDelete);
            swipeProfileButton = itemView.findViewById(R.id.swipeProfile);
            expandItem = itemView.findViewById(R.id.expandItem);
            itemsView = itemView.findViewById(R.id.voicemail_itmes_id);
            swipeLayout = itemView.findViewById(R.id.swipe);
            confidentialIcon = itemView.findViewById(R.id.confidential);
            urgentIcon = itemView.findViewById(R.id.urgent);
            initViews(itemView);
        }

        /**
         * The play and speaker icons start unselected, and the action icons get the secondary tint
         * once. bindItem retints the speaker icon to match the audio route.
         */
        void initViews(View view) {
            playPauseButton = view.findViewById(R.id.voicemail_play_pause_button);
            playPauseButton.setSelected(false);
            seekBar = view.findViewById(R.id.voicemail_seekBar);
            speakerIcon = view.findViewById(R.id.voicemail_speaker);
            speakerIcon.setSelected(false);
            deleteLayout = view.findViewById(R.id.voicemail_delete_layout);
            callbackLayout = view.findViewById(R.id.voicemail_callback_layout);
            markNewLayout = view.findViewById(R.id.voicemail_mark_new_layout);
            markNewText = view.findViewById(R.id.voicemail_mark_new_text);
            startDuration = view.findViewById(R.id.start_duration);
            endDuration = view.findViewById(R.id.end_duration);
            callIcon = view.findViewById(R.id.voicemail_call);
            markNewIcon = view.findViewById(R.id.voicemail_mark_new);
            deleteIcon = view.findViewById(R.id.voicemail_delete);
            speakerLayout = view.findViewById(R.id.voicemail_speaker_layout);
            confidentialText = view.findViewById(R.id.confidential_text);
            urgentText = view.findViewById(R.id.urgent_text);
            numberText = itemView.findViewById(R.id.voicemail_number_text_view);
            speakerText = itemView.findViewById(R.id.speaker_text);

            AppUtils.tintImage(speakerIcon, R.color.SecondaryContentText);
            AppUtils.tintImage(callIcon, R.color.SecondaryContentText);
            AppUtils.tintImage(markNewIcon, R.color.SecondaryContentText);
            AppUtils.tintImage(deleteIcon, R.color.SecondaryContentText);
            DynamicBranding.setImageTint(playPauseButton, R.color.SecondaryContentText);


        }

        View getItemsView() {
            return itemsView;
        }

        public TextView getUsernameText() {
            return usernameText;
        }

        public TextView getNumberText() {
            return numberText;
        }

        public TextView getDateText() {
            return dateText;
        }

        public TextView getDurationText() {
            return durationText;
        }

        public Button getDeleteButton() {
            return swipeDeleteButton;
        }

        Button getProfileButton() {
            return swipeProfileButton;
        }

        ImageView getPlayPauseButton() {
            return playPauseButton;
        }

        SeekBar getSeekBar() {
            return seekBar;
        }

        RelativeLayout getDeleteLayout() {
            return deleteLayout;
        }

        ImageView getSpeakerIcon() {
            return speakerIcon;
        }

        RelativeLayout getCallbackLayout() {
            return callbackLayout;
        }

        RelativeLayout getMarkNewLayout() {
            return markNewLayout;
        }

        TextView getMarkNewText() {
            return markNewText;
        }

        CallLog getVoicemail() {
            return voicemail;
        }

        TextView getStartDuration() {
            return startDuration;
        }

        TextView getEndDuration() {
            return endDuration;
        }

        void setVoicemail(CallLog voicemail) {
            this.voicemail = voicemail;
        }

        RelativeLayout getSpeakerLayout() {
            return speakerLayout;
        }


        TextView getSpeakerText() {
            return speakerText;
        }
    }


    /**
     * Tries three keys in order and stops at the first hit: the user id as given, then the number
     * with separators stripped if it passes AppUtils.isPhoneNumber, then the display name treated
     * the same way. For instance "(555) 123-4567" is looked up as "5551234567". Returns null when
     * all three miss.
     */
    public Contact2 lookupContact(CallLog voicemail) {


        Contact2 contact = null;

        if (!TextUtils.isEmpty(voicemail.getUserId())) {
            contact = ContactsManager.getInstance().findContactById(voicemail.getUserId());
        }

        if (contact == null) {
            String number = voicemail.getNumber();
            if (!TextUtils.isEmpty(number) && AppUtils.isPhoneNumber(number)) {
                String phone = PhoneNumberUtils.stripSeparators(number);
                contact = ContactsManager.getInstance().findContactById(phone);
            }
        }

        if (contact == null) {
            String displayName = voicemail.getDisplayName();
            if (!TextUtils.isEmpty(displayName) && AppUtils.isPhoneNumber(displayName)) {
                String phone = PhoneNumberUtils.stripSeparators(displayName);
                contact = ContactsManager.getInstance().findContactById(phone);
            }
        }


        return contact;
    }


    boolean isPlaying() {
        if (playbackHelper != null) {
            // Returns the player's isSpeakerOn result, or false before the first bind.
            return playbackHelper.isSpeakerOn();
        }
        return false;

    }

    void setStateListener(AudioRouter stateListener) {
        this.stateListener = stateListener;
        if (playbackHelper != null) {
            playbackHelper.setListener(stateListener);
        }
    }

    private void showSpeakerButton(VoicemailViewHolder holder) {
        // Idle speaker state: the regular icon and the speaker label in the secondary colour.
        holder.getSpeakerIcon().setImageResource(R.drawable.speaker_voicemail);
        AppUtils.tintImage(holder.getSpeakerIcon(), R.color.SecondaryContentText);
        holder.getSpeakerText().setText(context.getString(R.string.voicemail_action_button_speaker));
        holder.getSpeakerText().setTextColor(DynamicBranding.getColor(context, R.color.SecondaryContentText));
    }

    private void showSpeakerActiveButton(VoicemailViewHolder holder) {
        // Active speaker state: the active icon and the speaker-off label in the primary button
        // colour.
        holder.getSpeakerIcon().setImageResource(R.drawable.speaker_voicemail_active);
        AppUtils.tintImage(holder.getSpeakerIcon(), R.color.PrimaryButton);
        holder.getSpeakerText().setText(context.getString(R.string.speaker_off));
        holder.getSpeakerText().setTextColor(DynamicBranding.getColor(context, R.color.PrimaryButton));
    }

    SwipeLayout getExpandedSwipeLayout() {
        // Null until some row has started to open.
        if (expandedLayout != null) {
            return expandedLayout;
        }
        return null;
    }

    boolean isDialableNumber(CallLog voicemail) {
        // A null voicemail or an empty number is not dialable. A number is dialable when it starts
        // with "+", or when it is all ASCII digits and at least three long. "+15551234" and "123"
        // pass, while "12", "12-3" and "Anonymous" fail.
        if (voicemail == null || TextUtils.isEmpty(voicemail.getNumber())) {
            return false;
        }
        return (voicemail.getNumber().startsWith("+")) ||
                (voicemail.getNumber().matches("[0-9]+") && voicemail.getNumber().length() > 2);
    }

    // ---- Caller name resolution ----

    /**
     * Resolves the display name for a voicemail caller.
     */
    public String resolveCallerName(@NonNull CallLog voicemail, Contact2 contact) {
        if (voicemail.isPrivateVm()) {
            // Private voicemails take the private-number string before any lookup.
            return context.getString(R.string.private_number);
        }

        String number = voicemail.getNumber();

        // For a phone number longer than 4 characters, check ContactNameCache first.
        // Only count as resolved if the cached entry has a contact id.
        if (!TextUtils.isEmpty(number) && number.length() > 4 && AppUtils.isPhoneNumber(number)) {
            ContactNameCache.CachedContact cached = ContactNameCache.getInstance().getContact(number);
            if (cached != null && cached.getContactId() != null) {
                return cached.getName();
            }
        }

        // ContactNameCache didn't have it (or number is invalid) — fall back to the database contact
        if (contact != null) {
            return AppUtils.getDbDefaultDisplayName(contact);
        }

        String displayName = voicemail.getDisplayName();

        // Sentinel display names count as missing. Example: name "unknown" and number "5551234"
        // that passes isPhoneNumber. The number is recorded, an async lookup starts on its
        // stripped form, and "5551234" becomes the name. Later binds of that row skip the lookup.
        // Without a usable number, the user id is looked up instead and displayName is left as it
        // was.
        if (TextUtils.isEmpty(displayName) ||
                "Unavailable".equalsIgnoreCase(displayName) ||
                "Unknown".equalsIgnoreCase(displayName) ||
                "Private".equalsIgnoreCase(displayName) ||
                "Anonymous".equalsIgnoreCase(displayName)) {

            if (!TextUtils.isEmpty(number) && AppUtils.isPhoneNumber(number)) {
                if (!lookedUpNumbers.contains(number)) {
                    lookedUpNumbers.add(number);
                    ContactsManager.getInstance().lookupContactAsync(
                            PhoneNumberUtils.stripSeparators(number), ContactsManager.LookupType.NUMBER, true);
                }
                displayName = number;
            } else if (!TextUtils.isEmpty(voicemail.getUserId()) && !lookedUpNumbers.contains(voicemail.getUserId())) {
                lookedUpNumbers.add(voicemail.getUserId());
                ContactsManager.getInstance().lookupContactAsync(
                        PhoneNumberUtils.stripSeparators(voicemail.getUserId()), ContactsManager.LookupType.USER_ID, true);
            }
        }

        // The chosen value passes through AppUtils.getCallerDisplayName. bindItem substitutes the
        // unknown-caller string when the result is empty.
        return AppUtils.getCallerDisplayName(displayName);
    }

    /**
     * Returns the phone number from a voicemail, or empty string if it is
     * a sentinel value (Unavailable, Unknown, Private, Anonymous).
     */
    public String getNumber(@NonNull CallLog voicemail) {
        String number = voicemail.getNumber();
        // The comparison ignores case, so "PRIVATE" and "private" both give an empty string.
        if (TextUtils.isEmpty(number) ||
                "Unavailable".equalsIgnoreCase(number) ||
                "Anonymous".equalsIgnoreCase(number) ||
                "Unknown".equalsIgnoreCase(number) ||
                "Private".equalsIgnoreCase(number)) {
            return "";
        }
        return number;
    }

}
