package com.belrito.android.common.config;

/**
 * A contacts tab of the configuration (contacts, call, im, history, rooms) and its position.
 */
public class TabConfig {

    private final String name;
    private int position;

    public TabConfig(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
