/*
 * Formats and compares millisecond durations, and applies audio routes after resetting the audio
 * mode, remembering whether the speaker was chosen.
 */
package org.belrito.iris.voicemail;

import android.media.AudioManager;

import com.belrito.android.log.Logger2;

class AudioUtils {

    /**
     * For 3,725,000 ms: 1 hour, remainder 125,000, then 2 minutes and 5 seconds, giving "1:2:05".
     * Minutes are never zero-padded, so 65,000 ms gives "1:05".
     */
    static String formatDuration(long duration) {
        String time = "";
        int hours = (int) (duration / (1000 * 60 * 60));
        long remainder = duration % (1000 * 60 * 60);
        int minutes = (int) remainder / (1000 * 60);
        int seconds = (int) (remainder % (1000 * 60) / 1000);
        time = (hours > 0) ? time + String.valueOf(hours) + ":" : time;
        time = (minutes < 10) ? time + String.valueOf(minutes) + ":" : time + String.valueOf(minutes) + ":";
        time = (seconds < 10) ? time + "0" + String.valueOf(seconds) : time + String.valueOf(seconds);
        return time;
    }

    static int percentOf(long part, long whole) {
        // Both values are cut to whole seconds first: 30,500 of 61,000 becomes 30/61*100,
        // truncated to 49.
        return (int) ((double) (int) (part / 1000) / (int) (whole / 1000) * 100);
    }

    private static boolean speakerRouted = false;

    static boolean isSpeakerRouted() {
        return speakerRouted;
    }

    static void setSpeakerRouted(boolean speakerRouted) {
        AudioUtils.speakerRouted = speakerRouted;
    }

    static void routeToHandset(AudioManager audioManager, AudioRouter audioRouter) {
        Logger2.logDebug("[VM]", "audioThroughHandset");
        // The mode is set to normal and then to in-communication before each route is applied.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeakerRouted(false);
        audioRouter.routeToHandset();
    }

    static void routeToSpeaker(AudioManager audioManager, AudioRouter audioRouter) {
        Logger2.logDebug("[VM]", "audioThroughSpeaker");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeakerRouted(true);
        audioRouter.routeToSpeaker();
    }

    static void routeToBluetooth(AudioManager audioManager, AudioRouter audioRouter) {
        Logger2.logDebug("[VM]", "audioThroughBluetooth");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeakerRouted(false);
        audioRouter.routeToBluetooth();
    }

}
