package com.belrito.android.common.config;

/**
 * A contacts tab of the configuration (contacts, call, im, history, rooms) and its position; tabs sort by position.
 */
public class TabConfig implements Comparable<TabConfig> {

    private final String name;
    private int position;

    public TabConfig(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int compareTo(TabConfig other) {
        return Integer.compare(position, other.position);
    }
}
