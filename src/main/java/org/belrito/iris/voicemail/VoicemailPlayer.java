/*
 * Drives playback of voicemail rows in a list. It binds each row's play, seek, callback, delete,
 * mark and speaker controls, starts, pauses and resumes the shared AudioPlayer singleton, and
 * keeps the row UI in step with playback. Shared state lives in currentVoicemail (the voicemail
 * being played), selectedHolder (the row to highlight) and playbackProgress (time text and
 * percent); row binding and the repeating progressUpdater both read it. Playback events arrive
 * through the PlaybackListener callbacks and are moved onto the UI thread before any view is
 * touched. setListener must be called before any play click, because onPlayClicked uses the audio
 * router without a null check.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.core.CallLog;
import com.voicemanagercloud.app.android.R;

import java.io.File;

import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.listeners.VoiceMailLoader;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FileProviderUtils;

// Controller
public class VoicemailPlayer implements Handler.Callback, PlaybackListener {

    public static final String TAG = "g";

    /**
     * Set by startPlayback. The thread runs progressUpdater only once, and after that the updater
     * repeats itself through the handler.
     */
    private Thread progressThread = null;
    /**
     * True while the user drags a seek bar. It stops progressUpdater from rescheduling itself, so
     * the bar is not overwritten mid-drag.
     */
    private boolean isSeeking;
    /**
     * Reads the player position, updates playbackProgress and the adapter's duration text, then
     * reposts itself every 500 ms until a seek begins or its callbacks are removed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long clickPositionMilli = AudioPlayer.getInstance().getCurrentPosition();
            // The duration is taken as 0 when the player is neither playing nor paused.
            int totalAudioDuration = AudioPlayer.getInstance().isPlaying() || AudioPlayer.getInstance().isPaused() ? AudioPlayer.getInstance().getDuration() : 0;
            if (totalAudioDuration != 0) {
                AudioUtils.formatDuration(totalAudioDuration);
            }
            // With no current voicemail, or a position past the voicemail's reported duration, the
            // bar is parked at 1 percent and the time shows "0:00".
            if (currentVoicemail == null || clickPositionMilli > currentVoicemail.getVmDuration()) {
                playbackProgress.setPosition(1);
                playbackProgress.setTime("0:00");
            } else {
                String clickPosition = AudioUtils.formatDuration(clickPositionMilli);
                playbackProgress.setTime(clickPosition);
                // The percentage drives the row's seek bar, which onStopTrackingTouch later maps
                // back to milliseconds.
                int percentCompleted = AudioUtils.percentOf(clickPositionMilli, totalAudioDuration);
                playbackProgress.setPosition(percentCompleted);
            }
            adapter.setDurationText(playbackProgress.getTime());
            if (!isSeeking) {
                // The handler belongs to the thread that built this object. After the first run
                // from progressThread, later runs happen on that handler's looper.
                handler.postDelayed(this, 500);
                if (activity != null) {
                    // notifyDataSetChanged must run on the UI thread, and the rebinding it
                    // triggers applies the new position through bindViewHolder.
                    activity.runOnUiThread(this::refreshAdapter);
                }
            }
        }

        private void refreshAdapter() {
            adapter.notifyDataSetChanged();
        }
    };

    private AudioManager audioManager;
    private Handler handler;
    private Context context;
    private PlaybackPosition playbackProgress;
    private CallLog currentVoicemail;
    private VoicemailAdapter adapter;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private FragmentActivity activity;
    /**
     * On a permanent focus loss, focus is given up and the mode reset. Then the selected row's
     * play button is clicked programmatically, which runs the click listener bound to it in
     * bindViewHolder.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (selectedHolder != null) {
                    selectedHolder.getPlayPauseButton().performClick();
                }
            }
        }
    };
    private VoicemailAdapter.VoicemailViewHolder selectedHolder;
    private AudioRouter listener;
    private VoiceMailLoader playStateListener;

    VoicemailPlayer(Context context, VoicemailAdapter adapter, FragmentActivity activity, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, VoiceMailLoader playListener) {
        Logger2.logDebug(TAG, "[VM] new instance created");
        this.activity = activity;
        this.context = context;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playStateListener = playListener;
        playbackProgress = new PlaybackPosition();
        // Handler(this) binds to the calling thread's looper, so the constructor must run on a
        // thread that has one.
        handler = new Handler(this);
        audioManager = (AudioManager) this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Ids are compared case-insensitively, and null on either side counts as not current. The
     * row's voicemail is expected to have a non-null id.
     */
    private boolean isCurrentVoicemail(CallLog callLog) {
        return currentVoicemail != null && callLog != null && callLog.getId().equalsIgnoreCase(currentVoicemail.getId());
    }

    /**
     * Runs for each row on every adapter refresh, so play state, progress and the mark label are
     * recomputed from shared state each time rather than kept per row.
     */
    void bindViewHolder(VoicemailAdapter.VoicemailViewHolder holder) {
        CallLog callLog;
        callLog = holder.getVoicemail();
        if (isCurrentVoicemail(callLog)) {
            if (AudioPlayer.getInstance().isPlaying()) {
                holder.getPlayPauseButton().setSelected(true);
            } else {
                holder.getPlayPauseButton().setSelected(false);
            }
            adapter.setDurationText(playbackProgress.getTime());
            holder.getSeekBar().setProgress(playbackProgress.getPosition());
        } else {
            holder.getSeekBar().setProgress(0);
            boolean isPaused = AudioPlayer.getInstance().isPaused();
            if (!AudioPlayer.getInstance().isPlaying() && !isPaused) {
                adapter.setDurationText("0:00");
            }
            holder.getPlayPauseButton().setSelected(false);
        }
        // A current voicemail with the player neither playing nor paused still shows as selected,
        // overriding the false set above.
        if (isCurrentVoicemail(callLog) && !AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
            holder.getPlayPauseButton().setSelected(true);
        }
        if (callLog != null) {
            // A read voicemail offers mark-new, and an unread one offers mark-read.
            if (callLog.isRead()) {
                holder.getMarkNewText().setText(context.getString(R.string.voicemail_action_button_mark_new));
            } else {
                holder.getMarkNewText().setText(context.getString(R.string.voicemail_action_button_mark_read));
            }
        }
        holder.getPlayPauseButton().setOnClickListener(clickListener);
        AppUtils.tintDrawable(holder.getSeekBar().getProgressDrawable(), R.color.PrimaryButton);
        holder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
                handler.removeCallbacks(progressUpdater);
            }

            // Ending a drag reposts the updater. It then resets the UI when nothing is loaded, or
            // else seeks by percentage: with a 60000 ms duration and progress 25, seekTo gets
            // 60000 * 25 / 100 = 15000 ms. Playback then resumes even if it was paused.
            public void onStopTrackingTouch(SeekBar bar) {
                isSeeking = false;
                handler.post(progressUpdater);
                if (!AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                    resetPlayerUi();
                    return;
                }
                playbackProgress.setPosition(bar.getProgress());
                if (AudioPlayer.getInstance().getDuration() != 0) {
                    AudioPlayer.getInstance().seekTo(AudioPlayer.getInstance().getDuration() * bar.getProgress() / 100);
                    AudioPlayer.getInstance().resume();
                }
            }
        });
        // The callback area is active only when the sender matches a contact or a dialable number.
        // Otherwise it gets no listeners and is dimmed to 20 percent opacity.
        if (adapter.lookupContact(callLog) != null || adapter.isDialableNumber(callLog)) {
            holder.getCallbackLayout().setOnClickListener(clickListener);
            holder.getCallbackLayout().setOnLongClickListener(longClickListener);
            holder.getCallbackLayout().setAlpha(1f);
        } else {
            holder.getCallbackLayout().setOnClickListener(null);
            holder.getCallbackLayout().setOnLongClickListener(null);
            holder.getCallbackLayout().setAlpha(0.2f);
        }
        // Each control carries its holder as a tag, which is how onPlayClicked and the shared
        // click listener find the row that was tapped.
        holder.getCallbackLayout().setTag(holder);
        holder.getDeleteLayout().setTag(holder);
        holder.getDeleteLayout().setOnClickListener(clickListener);
        holder.getMarkNewLayout().setOnClickListener(clickListener);
        holder.getMarkNewLayout().setTag(holder);
        holder.getPlayPauseButton().setTag(holder);
        holder.getSpeakerLayout().setOnClickListener(clickListener);
        holder.getSpeakerLayout().setTag(holder);
    }

    @Override
    public void onStarted(final VoicemailAdapter.VoicemailViewHolder holder) {
        Logger2.logDebug(TAG, "[VM] Media Ready");
        // Dropped when no activity is attached; otherwise the view work is posted to the UI
        // thread.
        if (activity == null) return;
        activity.runOnUiThread(() -> startPlayback(holder));
    }

    private void startPlayback(VoicemailAdapter.VoicemailViewHolder holder) {
        Logger2.logVerbose(TAG, "[VM] onMediaReadyListner");
        // A new thread runs progressUpdater once, and its later runs come from the handler repost.
        progressThread = new Thread(progressUpdater);
        progressThread.start();
        AudioPlayer.getInstance().resume();
        if (playStateListener != null) {
            VoicemailAdapter.VoicemailViewHolder voicemailHolder = holder;
            CallLog callLog = voicemailHolder.getVoicemail();
            // The play-state listener is told only about an unread voicemail when playback starts.
            if (callLog != null && !callLog.isRead()) {
                playStateListener.onChangeVoiceMailPlayState(callLog);
            }
        }
        if (listener != null) {
            listener.handleProximity();
        }
    }

    @Override
    public void onCompleted(final VoicemailAdapter.VoicemailViewHolder holder) {
        Logger2.logDebug(TAG, "[VM] Media Complete");
        if (activity == null) return;
        activity.runOnUiThread(this::onPlaybackComplete);
    }

    private void onPlaybackComplete() {
        // Forces the bar to full, then after a one-second delay releases the player and clears
        // state through resetPlayerUi. The Handler here is built on the UI thread, so the reset
        // also runs there.
        playbackProgress.setPosition(100);
        adapter.notifyDataSetChanged();
        new Handler().postDelayed(this::resetPlayerUi, 1000);
        releaseAudioFocus();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (listener != null) {
            listener.handleProximity();
        }
    }

    @Override
    public void onFailed(final VoicemailAdapter.VoicemailViewHolder holder, final String soundFilePath) {
        Logger2.logDebug(TAG, "[VM] Media Error");
        if (activity == null) return;
        activity.runOnUiThread(() -> showPlaybackError(soundFilePath));
    }

    private void showPlaybackError(final String soundFilePath) {
        resetPlayerUi();
        releaseAudioFocus();
        // With a file path the user is offered to open the file in another app; without one, a
        // history notification is raised instead.
        if (!TextUtils.isEmpty(soundFilePath)) {
            AppUtils.showAlertDialog(activity, context.getString(R.string.unable_to_play_voicemail), context.getString(R.string.play_voicemail_other_app), context.getString(R.string.ok), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openVoicemailFile(soundFilePath);
                    }
                }
            });
        } else {
            HistoryEntry historyEntry = new HistoryEntry(1013,
                    context.getString(R.string.unable_to_play_voicemail), System.currentTimeMillis());
            SystemNotificationManager.getInstance().raiseNotification(historyEntry);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (listener != null) {
            listener.handleProximity();
        }
    }

    void resetPlayerUi() {
        // Can be called from any thread; it does nothing without an activity.
        if (activity == null) return;
        activity.runOnUiThread(this::resetPlayerState);
    }

    /**
     * Clears the current voicemail and progress, stops the updater, releases the shared player and
     * removes the row highlight.
     */
    private void resetPlayerState() {
        currentVoicemail = null;
        playbackProgress.setPosition(0);
        playbackProgress.setTime("0:00");
        adapter.notifyDataSetChanged();
        handler.removeCallbacks(progressUpdater);
        AudioPlayer.getInstance().release();
        unhighlightPlaying();
    }

    void setPlayEnabled(final boolean enabled) {
        activity.runOnUiThread(() -> applyPlayEnabled(enabled));
    }

    private void applyPlayEnabled(boolean enabled) {
        if (selectedHolder != null) {
            selectedHolder.getSpeakerIcon().setEnabled(enabled);
            // A disabled speaker icon is drawn at half opacity.
            float alpha = (float) (enabled ? 1.0 : 0.5);
            selectedHolder.getSpeakerIcon().setAlpha(alpha);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPaused(final VoicemailAdapter.VoicemailViewHolder holder) {
        Logger2.logDebug(TAG, "[VM] Media Paused");
        activity.runOnUiThread(() -> pausePlayback(holder));
    }

    /**
     * Pausing gives up audio focus and stops the updater, so the row keeps its last position and
     * time.
     */
    private void pausePlayback(VoicemailAdapter.VoicemailViewHolder holder) {
        releaseAudioFocus();
        handler.removeCallbacks(progressUpdater);
        if (holder != null) {
            holder.getPlayPauseButton().setSelected(false);
        }
        if (listener != null) {
            listener.handleProximity();
        }
    }

    void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the AudioManager lazily if it is missing. Giving up focus also returns the mode to
     * normal from the in-communication mode set when a play starts.
     */
    private void releaseAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // When the phone is idle, this only refetches the AudioManager from the application
        // context if it is still null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
        }
    }

    private boolean isHeadsetConnected() {
        // Without an AudioManager, no headset is assumed.
        return audioManager != null ? audioManager.isWiredHeadsetOn() : false;
    }

    boolean isSpeakerOn() {
        return audioManager != null ? audioManager.isSpeakerphoneOn() : false;
    }

    /**
     * Toggles playback for the tapped row. v is the play button, and its selected state tells
     * whether the row is currently shown as playing.
     */
    void onPlayClicked(View v) {
        VoicemailAdapter.VoicemailViewHolder holder = (VoicemailAdapter.VoicemailViewHolder) v.getTag();
        currentVoicemail = holder.getVoicemail();
        // If neither a wired headset nor the speaker is in use, output goes to Bluetooth when
        // connected and to the handset otherwise.
        boolean haveAnyOutputRouting = isHeadsetConnected() || AudioUtils.isSpeakerRouted();
        if (!haveAnyOutputRouting) {
            if (listener.isBluetoothConnected()) {
                AudioUtils.routeToBluetooth(audioManager, listener);
            } else {
                AudioUtils.routeToHandset(audioManager, listener);
            }
        }
        if (!v.isSelected()) {
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            v.setSelected(true);
            // Requests transient focus on the music stream and makes speakerphone follow the
            // speaker-routing flag. The mode is set to normal and then to in-communication.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setSpeakerphoneOn(AudioUtils.isSpeakerRouted());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A paused player is resumed in place with the updater restarted. Otherwise the file
            // path is built from the voicemail id and type, and a fresh play begins with this
            // object passed as the PlaybackListener.
            if (AudioPlayer.getInstance().isPaused()) {
                AudioPlayer.getInstance().resume();
                handler.post(progressUpdater);
                if (listener != null) {
                    listener.handleProximity();
                }
            } else {
                String voicemailFilePath = AppUtils.getVoicemailFilePath(context, currentVoicemail.getId(), currentVoicemail.getType());
                if (!TextUtils.isEmpty(voicemailFilePath)) {
                    AudioPlayer.getInstance().play(context, voicemailFilePath, this, holder);
                }
                Logger2.logDebug(TAG, "[VM] voicemailPlaying:" + currentVoicemail.getId());
            }
            highlightPlaying();
        } else {
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            v.setSelected(false);
            // Stopping clears keep-screen-on, pauses the shared player for this row, resets the
            // mode and removes the highlight.
            AudioPlayer.getInstance().pause(holder);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            unhighlightPlaying();
        }
    }

    private void highlightPlaying() {
        if (getSelectedHolder() != null) {
            AppUtils.tintImage(getSelectedHolder().getPlayPauseButton(), R.color.PrimaryButton);
            getSelectedHolder().getStartDuration().setTextColor(DynamicBranding.getColor(context, R.color.PrimaryButton));
        }
    }

    private void unhighlightPlaying() {
        if (getSelectedHolder() != null) {
            AppUtils.tintImage(getSelectedHolder().getPlayPauseButton(), R.color.SecondaryContentText);
            getSelectedHolder().getStartDuration().setTextColor(DynamicBranding.getColor(context, R.color.SecondaryContentText));
        }
    }

    void onPhoneCallStarted() {
        if (activity == null) return;
        activity.runOnUiThread(this::handlePhoneCallStarted);
    }

    private void handlePhoneCallStarted() {
        adapter.notifyDataSetChanged();
        // An incoming call turns off speaker routing, gives up focus and, after one second,
        // releases the player through resetPlayerUi.
        AudioUtils.setSpeakerRouted(false);
        new Handler().postDelayed(this::resetPlayerUi, 1000);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
        }
        unhighlightPlaying();
    }

    VoicemailAdapter.VoicemailViewHolder getSelectedHolder() {
        return selectedHolder;
    }

    void setSelectedHolder(VoicemailAdapter.VoicemailViewHolder viewHolder) {
        selectedHolder = viewHolder;
    }

    void setListener(AudioRouter listener) {
        this.listener = listener;
    }

    /**
     * Open Voicemail audio file in another app
     *
     * @param vmFilePath File path to open
     */
    private void openVoicemailFile(final String vmFilePath) {
        Uri contentUri;
        String type;
        Uri vmUri = Uri.parse(vmFilePath);
        // A content URI is used as is, with its type from the content resolver. A file path is
        // wrapped in a FileProvider URI so another app can read it, and its MIME type comes from
        // the lowercased extension, e.g. "vm.MP3" gives "mp3"; a missing extension leaves the type
        // null.
        if ("content".equals(vmUri.getScheme())) {
            type = context.getContentResolver().getType(vmUri);
        } else {
            File vmFile = new File(vmFilePath);
            contentUri = FileProvider.getUriForFile(context, FileProviderUtils.getAuthority(context), vmFile);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(vmFile).toString());
            if (!TextUtils.isEmpty(extension)) {
                extension = extension.toLowerCase();
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                type = null;
            }
            vmUri = contentUri;
        }
        Intent openIntent = new Intent(Intent.ACTION_VIEW, vmUri);
        openIntent.setDataAndType(vmUri, type);
        // The read grant lets the receiving app open the FileProvider URI, and NEW_TASK allows the
        // start from a non-activity context.
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.startActivitySafely(openIntent);
    }

    /**
     * The handler is only used to post Runnables, so no message is consumed and false is returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

}
