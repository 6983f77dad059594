/*
 * Plays one voicemail at a time through a single static MediaPlayer and picks how to load it from
 * the URL prefix: bundled resources and local files are prepared synchronously, and http URLs are
 * prepared asynchronously. play tears down any current player on the caller's thread, then builds
 * the new one on a background thread. Start, pause, completion and failure are reported to a
 * PlaybackListener held on the instance. Completion releases the player and drops the listener, so
 * each play call supplies its own listener. The query and control methods do nothing, or return
 * zero or false, when no player exists.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.belrito.android.log.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.belrito.iris.util.PCMDecoder;

public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    /**
     * Shared by every instance; null before the first play and after release.
     */
    private static MediaPlayer mediaPlayer;
    private static AudioPlayer instance;
    private PlaybackListener listener = null;
    /**
     * Set only by pause; cleared by resume, stop, completion and error.
     */
    private boolean paused = false;

    public static AudioPlayer getInstance() {
        // A new instance replaces the stored one whenever no player exists, so the listener and
        // paused state of an earlier instance are not carried into it.
        if (mediaPlayer == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    void play(final Context context, final String url, PlaybackListener listener, VoicemailAdapter.VoicemailViewHolder holder) {
        if (url == null) {
            Logger2.logDebug(TAG, "Audio is not played, Url is null");
            return;
        }
        // The old player is freed here, before the background thread starts, so a second play call
        // cuts off whatever is sounding.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        this.listener = listener;
        new Thread(() -> {
            // Locking on the class stops two startPlayback runs from interleaving on the shared
            // player.
            synchronized (AudioPlayer.class) {
                startPlayback(holder, url, context);
            }
        }).start();
    }

    private void startPlayback(final VoicemailAdapter.VoicemailViewHolder holder,
                               final String url,
                               final Context context) {
        // Covers a player created by an earlier background run after this call's own teardown in
        // play.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            // Registered before any prepare, so the callback is already in place when asynchronous
            // preparation finishes.
            mediaPlayer.setOnPreparedListener(mediaPlayer -> onPrepared(holder, url, mediaPlayer));
            // Bundled resources use the voice-call stream and are started right after a blocking
            // prepare.
            if (url.startsWith("android.resource:")) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(context, Uri.parse(url));
                try {
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    Logger2.logException(TAG, e.getMessage(), e);
                    listener.onFailed(holder, null);
                }
                mediaPlayer.start();
            } else if (!url.startsWith("http")) {
                try {
                    prepareFile(url);
                } catch (IOException e) {
                    // If the file cannot be loaded, the path is passed to PCMDecoder and the same
                    // file is loaded again on a reset player; a second failure is reported as a
                    // failed playback.
                    try {
                        new PCMDecoder().decode(url, null, null);
                        mediaPlayer.reset();
                        prepareFile(url);
                    } catch (Exception ex) {
                        Logger2.logException(TAG, ex.getMessage(), ex);
                        listener.onFailed(holder, null);
                    }
                } catch (Exception e) {
                    Logger2.logException(TAG, e.getMessage(), e);
                    listener.onFailed(holder, null);
                }
            } else {
                // Network audio is prepared asynchronously, so this method returns before the
                // stream is ready and onPrepared reports the outcome later.
                mediaPlayer.reset();
                Uri uri = Uri.parse(url);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                mediaPlayer.setDataSource(context.getApplicationContext(), uri, headers);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.prepareAsync();
            }
            // Completion and error callbacks are attached only after the data source is set, so an
            // exception thrown earlier skips them.
            mediaPlayer.setOnCompletionListener(mp -> onCompletion(holder, mp));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> onError(holder, mp, what, extra));
        } catch (IllegalArgumentException e) {
            if (listener != null) {
                listener.onFailed(holder, null);
            }
            Logger2.logException(TAG, e.getMessage(), e);
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onFailed(holder, null);
            }
            Logger2.logException(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(holder, null);
            }
            Logger2.logException(TAG, e.getMessage(), e);
        } catch (IOException e) {
            if (listener != null) {
                Logger2.logDebug(TAG, "4");
                listener.onFailed(holder, null);
            }
            Logger2.logException(TAG, e.getMessage(), e);
        } catch (Exception e) {
            if (listener != null) {
                Logger2.logDebug(TAG, "5");
                listener.onFailed(holder, null);
            }
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Inspects the tracks of the shared player, not the callback's argument. A source that has
     * track info but no audio track is reported as failed with its url. Null track info skips the
     * check and counts as started.
     */
    private void onPrepared(VoicemailAdapter.VoicemailViewHolder holder, String url, MediaPlayer mediaPlayer) {
        if (listener != null) {
            if (AudioPlayer.mediaPlayer.getTrackInfo() != null) {
                boolean audioTrackFlag = false;
                for (MediaPlayer.TrackInfo obj : AudioPlayer.mediaPlayer.getTrackInfo()) {
                    if (obj != null && obj.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        audioTrackFlag = true;
                    }
                }
                if (!audioTrackFlag) {
                    Logger2.logDebug(TAG, "audio track not found");
                    listener.onFailed(holder, url);
                    return;
                }
            }
            listener.onStarted(holder);
        }
        Logger2.logDebug(TAG, "MEDIA PREAPRED LISTER");
    }

    /**
     * Clears the paused flag and notifies the listener. Then release drops the listener and frees
     * the player, so later queries return zero or false.
     */
    private void onCompletion(VoicemailAdapter.VoicemailViewHolder holder, MediaPlayer mp) {
        Logger2.logDebug(TAG, "AUDIO PLAYING COMPLETED");
        if (listener != null) {
            Logger2.logDebug(TAG, "onCompletion");
            paused = false;
            if (listener != null) {
                listener.onCompleted(holder);
            }
        }
        release();
    }

    private boolean onError(VoicemailAdapter.VoicemailViewHolder holder, MediaPlayer mp,
                            int what, int extra) {
        paused = false;
        listener.onFailed(holder, null);
        // Returning true tells MediaPlayer the error was handled, so the completion callback is
        // not also invoked.
        return true;
    }

    /**
     * Loads the file through its open descriptor. Try-with-resources closes the stream once
     * prepare returns, and any IOException reaches the caller, which then tries the
     * decode-and-retry path.
     */
    private void prepareFile(final String loc) throws IOException {
        try (FileInputStream fis = new FileInputStream(new File(loc))) {
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            Logger2.logDebug(TAG, "mPlayer calling prepare ");
            mediaPlayer.prepare();
        }
    }

    boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    boolean isPaused() {
        return paused;
    }

    int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    void resume() {
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.start();
        }
    }

    void pause(VoicemailAdapter.VoicemailViewHolder holder) {
        // Acts only while sound is playing, so a second pause call neither changes state nor
        // notifies again.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPaused(holder);
            }
        }
    }

    /**
     * Stops without releasing, so the player object stays until release or the next play.
     */
    void stop() {
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.stop();
        }
    }

    int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    void release() {
        // Drops the listener as well as the player. The stop, reset, release order matches the
        // teardown in play.
        if (listener != null) {
            Logger2.logDebug(TAG, "releasePlayer");
            listener = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
