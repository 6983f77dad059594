package org.belrito.iris.voicemail;

/**
 * Callbacks come from AudioPlayer. onFailed can run on its background thread, so implementations
 * should not assume the main thread. url is null except when prepared media has no audio track.
 */
public interface PlaybackListener {
    /**
     * Notify listener on playback started
     *
     * @param holder the view holder of the vmail item
     */
    void onStarted(VoicemailAdapter.VoicemailViewHolder holder);

    /**
     * Notify listener on playback error occurred
     *
     * @param holder the view holder of the vmail item
     * @param url    url
     */
    void onFailed(VoicemailAdapter.VoicemailViewHolder holder, String url);

    /**
     * Notify listener on playback completed
     *
     * @param holder the view holder of the vmail item
     */
    void onCompleted(VoicemailAdapter.VoicemailViewHolder holder);

    /**
     * Notify listener on playback paused
     *
     * @param holder the view holder of the vmail item
     */
    void onPaused(VoicemailAdapter.VoicemailViewHolder holder);
}
