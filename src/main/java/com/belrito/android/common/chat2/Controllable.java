package com.belrito.android.common.chat2;

/**
 * Defines controller behaviour.
 */
public interface Controllable {

    /**
     * Start controller.
     */
    void start();

    /**
     * Stop controller.
     */
    void stop();

    /**
     * Name identifying this controller.
     */
    String getName();
}
