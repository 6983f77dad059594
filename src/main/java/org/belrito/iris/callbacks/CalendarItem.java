package org.belrito.iris.callbacks;

/**
 * Contract for an item with a timestamp and a day-view display flag.
 */
public interface CalendarItem {

    long getTimeStamp();

    void setShowDayView(boolean show);
}
