package com.belrito.android.common.chat2;

/**
 * Stores encapsulated info about an item.
 */
public interface ItemInfo {

    String getTitle();

    String getSubtitle();

    int getCount();

    long getTimestamp();

    String getId();
}
