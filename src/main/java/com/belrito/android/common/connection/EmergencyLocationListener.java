package com.belrito.android.common.connection;

/**
 * The emergency location event listener.
 */
public interface EmergencyLocationListener {

    /**
     * Notify on location being verified
     */
    void onLocationVerified();

    /**
     * Notify on location updator being cancelled by user
     */
    void onLocationCancelled();

    /**
     * Notify on location being updated by user
     */
    void onLocationUpdated();

    /**
     * Notify on location update being deferred by user
     */
    void onLocationDeferred();
}
