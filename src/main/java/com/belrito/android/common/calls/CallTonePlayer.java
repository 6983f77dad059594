/*
 * Plays bundled call-progress tones on the voice-call stream through one MediaPlayer per instance,
 * and separately builds a looping ringtone player from the phone's default ringtone. Each play
 * method releases whatever is playing, records the tone code, then sets the raw resource, the
 * looping flag, prepares synchronously and starts. stopTone tears the player down only when its
 * argument matches the recorded code or is NO_TONE. The static ringtone methods share no state
 * with instances: getPhoneRingToneStr resolves a URI string that getRingToneTypePhone uses, with a
 * bundled resource as the fallback.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.log.Logger2;

import java.io.IOException;

import org.belrito.common.resources.AppResources;

/**
 * The Class CallTonePlayer is responsible for play/stop particular call tones
 * (according to given call state).
 */
public class CallTonePlayer {
    private static final String TAG = CallTonePlayer.class.getSimpleName();

    /**
     * Tone codes accepted by playTone and stopTone; setDataSource maps each to its own raw
     * resource.
     */
    public static final int BUSY = 0;
    /**
     * Passed to stopTone, this stops whatever is playing; toneType also starts at this value.
     */
    public static final int NO_TONE = -1;
    public static final int OUTGOING = 2;

    public static final int WAITING = 3;
    public static final int HANDOVER = 4;

    /**
     * Null before the first play and after stopTone releases it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Kept after a stop, so a later stopTone with the same code finds mediaPlayer null and does
     * nothing.
     */
    private int toneType = -1;

    private Context context;

    /**
     * Instantiates a new call tone player.
     * 
     * @param context
     *                a {@link Context} to set as context for the object
     */
    public CallTonePlayer(Context context) {
        // Used only to open raw resources for the tones.
        this.context = context;
    }

    /**
     * Play call busy tone.
     */
    public void playBusyTone() {
        // The busy tone plays once; the outgoing, waiting and handover tones loop until stopped.
        playTone(BUSY, false);
    }

    /**
     * Play outgoing call tone.
     */
    public void playOutgoingTone() {
        playTone(OUTGOING, true);
    }

    /**
     * Play waiting tone.
     */
    public void playWaitingTone() {
        playTone(WAITING, true);
    }

    /**
     * Play handover tone.
     */
    @SuppressWarnings("unused")
    public void playHandoverTone() {
        playTone(HANDOVER, true);
    }

    @SuppressWarnings("deprecation")
    private void playTone(int tone, boolean looped) {
        // Releases any current player whatever its tone, so an instance never holds two players.
        stopTone(NO_TONE);
        // Recorded before the player is built, so stopTone with this code still releases it if
        // setup below fails.
        toneType = tone;
        Logger2.logDebug(TAG, "playTone " + tone + " " + this);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            setDataSource(tone);
            mediaPlayer.setLooping(looped);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // A failure is only logged; the unstarted player stays in mediaPlayer until the next
            // stopTone or playTone releases it.
            Logger2.logException(Logger2.buildCcTag(getClass()), "", e);
        }
    }

    /**
     * Sets the raw resource matching the given tone as data source.
     */
    private void setDataSource(int tone) throws IOException {
        // Any other code sets no data source, so the prepare call in playTone fails and is logged
        // there.
        switch (tone) {
            case BUSY:
                setDataSourceFromResource(mediaPlayer, AppResources.raw.busy);
                break;
            case OUTGOING:
                setDataSourceFromResource(mediaPlayer, AppResources.raw.outgoing);
                break;
            case WAITING:
                setDataSourceFromResource(mediaPlayer, AppResources.raw.waiting);
                break;
            case HANDOVER:
                setDataSourceFromResource(mediaPlayer, AppResources.raw.reconnecting);
                break;
        }
    }

    private void setDataSourceFromResource(MediaPlayer mp, int resid) throws IOException {
        // The offset and length select the resource's slice inside the package file; the
        // descriptor is closed when the block exits.
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid)) {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException | IOException rt) {
            // Passed up so playTone's handler logs them and skips prepare and start.
            throw rt;
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception in setDataSourceFromResource", e);
        }

    }

    /**
     * Stops the tone only if it is played currently = equals to given call
     * state.
     * 
     * @param tone
     *             tone to stop
     */
    @SuppressWarnings("deprecation")
    public void stopTone(int tone) {
        Logger2.logDebug(TAG, "stopTone " + tone + " " + this);
        // Example: after playOutgoingTone, stopTone(BUSY) does nothing, while stopTone(OUTGOING)
        // or stopTone(NO_TONE) releases the player.
        if (toneType == tone || NO_TONE == tone) {
            if (mediaPlayer != null) {
                try {
                    // stop is only called while playing; reset and release then free the native
                    // player.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (Exception e) {
                    Logger2.logException(TAG, "Exception in stopTone", e);
                }
                // Cleared even if release threw, so the next play starts with a new player.
                mediaPlayer = null;
            }
        }
    }

    /**
     * Creates a looping player for the phone ring tone, falling back to the
     * bundled ring tone resource.
     *
     * @param context
     *                the context
     * @return mediaPlayer
     */
    @SuppressWarnings("deprecation")
	public static MediaPlayer getRingToneTypePhone(Context context) {
        String ringTone = getPhoneRingToneStr(context);
        MediaPlayer mediaPlayer = new MediaPlayer();
        // When the package manager reports this feature, the system ringtone is skipped and the
        // bundled one is used.
        boolean isChromeOs = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        if (!TextUtils.isEmpty(ringTone) && !isChromeOs) {
            Uri uri = Uri.parse(ringTone);
            try {
                // If the URI cannot be opened, control falls through to the bundled resource using
                // the same player.
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setLooping(true);
                // Returned unprepared; the caller must prepare and start it.
                return mediaPlayer;
            } catch (Exception e) {
                Logger2.logDebug(TAG, "no ringtone");
            }
        }
        // Fallback source: the bundled phone ring resource.
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(AppResources.raw.phone)) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setLooping(true);
        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception in setDataSourceFromResource", e);
        }

        // If setting the fallback source failed, the player is returned with no data source.
        return mediaPlayer;
    }
    
    /**
     * Returns the user's default ringtone URI as a string, else the settings default-ringtone URI,
     * else null; an empty string also yields null.
     */
    public static String getPhoneRingToneStr(Context context) {
        Uri ringTone = null;
        try {
            // Any exception from this lookup is swallowed and treated as no ringtone.
            ringTone = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE);
        } catch (Exception ex) {
        }
        
        if (ringTone == null) {
            try {
                ringTone = Settings.System.DEFAULT_RINGTONE_URI;
            } catch (Exception ex) {
            }

            if (ringTone == null) {
                return null;
            }
        }

        String ringToneStr = ringTone.toString();
        if(TextUtils.isEmpty(ringToneStr)) {
            return null;
        }
        return ringToneStr;
    }
}
