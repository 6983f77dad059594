/*
 * Holds a playback position and its display time, which stay at zero and "00:00" until set.
 */
package org.belrito.iris.voicemail;

class PlaybackPosition {
    private int position = 0;
    private String time = "00:00";

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    String getTime() {
        return time;
    }

    void setTime(String time) {
        this.time = time;
    }
}
