/*
 * Holds six independent boolean switches (muted, video, audio, visible, active, locked), each read
 * and written through its own getter and setter with no validation or link between them. Every
 * flag starts false, because Java booleans default to false and no constructor sets them.
 */
package com.belrito.android.common.chat2;

public class FeatureFlags {
    private boolean muted;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean visible;
    private boolean active;
    private boolean locked;

    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Always returns false, whatever the setters have stored, so any caller that checks it never
     * treats these flags as supported.
     */
    public boolean isSupported() {
        return false;
    }
}
