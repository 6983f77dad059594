/*
 * A named location with a time-zone id, a priority and a timestamp. It can render the current
 * wall-clock time in its zone. It compares to other locations either by id (equals) or by name and
 * zone (isSameLocation). The TimeZone object is derived lazily from timeZoneId and then cached.
 */
package org.belrito.iris.datamodel.db;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

import com.belrito.android.log.Logger2;

import org.belrito.iris.util.AppUtils;

public class Location2 {
	
	private static final String TAG = "org.belrito.iris.datamodel.db.n";
	
    private Long id;

    private String name;
    private String timeZoneId;
    private Integer priority;
    private Long timestamp;
    /**
     * Cache filled by getTimeZone. setTimeZoneId does not reset it, so a changed id takes effect
     * only if this field is still null.
     */
    private TimeZone timeZone;

    public Location2() {

    }

    public Location2(Long id, String name, String timeZoneId, Integer priority, Long timestamp) {
        this.id = id;
        this.name = name;
        this.timeZoneId = timeZoneId;
        this.priority = priority;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get location time formatted as HH:MM, followed by am/pm unless the
     * device uses the 24-hour format.
     */
    public String getFormattedTime() {
        TimeZone tz = getTimeZone();
        if (tz != null) {
            // Uses the current moment, not the timestamp field. Because the Calendar is created in
            // the location's zone, its fields give that zone's wall clock.
            Calendar calendar = Calendar.getInstance(tz);

            // Starts from the 12-hour HOUR field, which runs 0 to 11, and ends with a trailing
            // space.
            String clockTime =
                    String.format("%02d", calendar.get(Calendar.HOUR))
                            + ":"
                            + String.format("%02d", calendar.get(Calendar.MINUTE)) + " ";

            String amPm;
            // In 24-hour mode an AM hour already equals HOUR_OF_DAY, so only PM needs rebuilding.
            // At 15:07, HOUR is 3, which is replaced by HOUR_OF_DAY 15 to give "15:07 ".
            if (DateFormat.is24HourFormat(AppUtils.getAppContext())) {
                if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
                    clockTime =
                            String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
                                    + ":"
                                    + String.format("%02d", calendar.get(Calendar.MINUTE)) + " ";
                }
            }
            else {

                if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                    amPm = "am";
                }
                else {
                    amPm = "pm";
                }
                // HOUR is 0 at midnight and at noon, and the 12-hour display shows 12 there, so
                // 00:15 becomes "12:15 am".
                if (calendar.get(Calendar.HOUR) == 0) {
                    clockTime = "12" + clockTime.substring(2);
                }
                clockTime = clockTime + amPm;
            }
            return clockTime;
        }
        else {
            // Without a zone there is no wall clock to show, so the result is an empty string.
            return "";
        }
    }

    public TimeZone getTimeZone() {
        if (timeZone == null && this.timeZoneId != null) {
            // TimeZone.getTimeZone returns GMT, not null, for an id it does not recognise.
            timeZone = TimeZone.getTimeZone(this.timeZoneId);
        }

        return timeZone;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else {
            try {
                Location2 location = (Location2) obj;

                // Identity is the id alone. A null id on this side or a non-Location2 argument
                // throws, is logged and gives false.
                if (id.equals(location.id)) {
                    return true;
                }
            }
            catch (Exception ex) {
                Logger2.logException(TAG, ex.getMessage(), ex);
            }
        }
        return false;
    }

    /**
     * Checks if location is the same (same name and time zone).
     */
    public boolean isSameLocation(Location2 location) {
        try {
            if (location == null) {
                return false;
            }

            // Names compare ignoring case. The zones match if both are the same object, including
            // both null, or if they are equal. If this side has a null name, or has no zone while
            // the other does, the call throws, the catch logs it and the result is false.
            if (name.equalsIgnoreCase(location.getName())) {
                TimeZone tz1 = this.getTimeZone();
                TimeZone tz2 = location.getTimeZone();

                if (tz1 == tz2) {
                    return true;
                }

                if (tz1.equals(tz2)) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            Logger2.logException(TAG, ex.getMessage(), ex);
        }
        return false;
    }

}
