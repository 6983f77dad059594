package com.belrito.android.common.connection;

/**
 * Interface definition for handling messages.
 */
public interface MessageListener {

    /**
     * Receives each message as a raw JSON string.
     */
    public void onMessage(String json);
}
