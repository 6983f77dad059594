package com.belrito.android.common.calls;

/**
 * The Interface VideoViewsAspectRatioListener.
 * <p>
 * Serves for propagate video handler aspect ratio changes to video view
 * holder.
 */
public interface VideoViewsAspectRatioListener {

    /**
     * On remote video started.
     */
    void onRemoteVideoStarted();

    /**
     * On remote video stopped.
     */
    void onRemoteVideoStopped();

    /**
     * Sets the local video view aspect ratio.
     *
     * @param aspectRatio
     *                        the new local video view aspect ratio
     */
    void setLocalVideoViewAspectRatio(float aspectRatio);

    /**
     * Sets the remote video view aspect ratio.
     *
     * @param aspectRatio
     *                        the new remote video view aspect ratio
     */
    void setRemoteVideoViewAspectRatio(float aspectRatio);

}
