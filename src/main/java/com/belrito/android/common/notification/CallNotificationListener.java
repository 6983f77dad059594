package com.belrito.android.common.notification;

/**
 * Specifies event listener methods for call-related notification changes.
 */
public interface CallNotificationListener {

    /**
     * Called when voicemail has been read.
     */
    void onVoicemailRead();

    /**
     * Called when a new voicemail has arrived.
     * @param count number of messages.
     */
    void onVoicemailArrived(int count);

    /**
     * Called when a new missed call notification has been issued.
     */
    void onMissedCall();

    /**
     * Called when a new missed call has been read.
     */
    void onMissedCallRead();
}
