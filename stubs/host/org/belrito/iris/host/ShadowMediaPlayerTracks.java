package org.belrito.iris.host;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands for: the device's media player (Robolectric's ShadowMediaPlayer), which also names the tracks of what it
 * plays, as a device's does: one audio track (the voicemail player checks for it).
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayerTracks extends ShadowMediaPlayer {
    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        return new MediaPlayer.TrackInfo[] {ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
                ClassParameter.from(MediaFormat.class, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1)))};
    }
}
