package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates and times of presence expiry, chat and notifications. */
public class TimeUtils {

    /** The form of the presence expiry times exchanged with the server. */
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /** How far ahead an expiry may be set: the standard and the extended choice (days). */
    private static final int STANDARD_DAYS = 7;
    private static final int EXTENDED_DAYS = 30;

    public static Date addMinutes(int minutes, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(SERVER_PATTERN, Locale.US).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        if (TextUtils.isEmpty(text)) {
            throw new ParseException("empty date", 0);
        }
        return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(text);
    }

    /** A message date: the time today, else the date (with the time when asked). */
    public static String formatDate(Context context, long time, boolean withTime) {
        if (DateUtils.isToday(time)) {
            return formatTime(context, time);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (withTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    public static String formatDate(Context context, Long time, boolean withTime) {
        return time == null ? "" : formatDate(context, time.longValue(), withTime);
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    public static String formatTime(Context context, Long time) {
        return time == null ? "" : formatTime(context, time.longValue());
    }

    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** A server expiry time as a local date and time. */
    public static String formatTime(Date date) {
        return formatDate(date);
    }

    public static String formatTimeStamp(Context context, long time) {
        return formatDate(context, time, true);
    }

    /** The expiry shown to the user ("until 17:30", "until 3 Mar 17:30"); text that is no date as it is. */
    public static String formatDuration(Context context, String expiry) {
        try {
            long time = parseDate(expiry).getTime();
            return DateUtils.formatDateTime(context, time, DateUtils.isToday(time) ? DateUtils.FORMAT_SHOW_TIME
                    : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (ParseException e) {
            return expiry;
        }
    }

    public static String formatExpiration(Context context, String expiry) {
        return formatDuration(context, expiry);
    }

    public static String formatForDisplay(Context context, String text) {
        return formatDuration(context, text);
    }

    /** A time zone offset ("+01:00", "-0500", "GMT+1") as "GMT+01:00"; empty when it can't be read. */
    public static String formatTimeZoneOffset(String offset, Context context) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([+-])(\\d{1,2}):?(\\d{2})?").matcher(offset);
        if (!m.find()) {
            return "";
        }
        return String.format(Locale.US, "GMT%s%02d:%s", m.group(1), Integer.parseInt(m.group(2)),
                m.group(3) == null ? "00" : m.group(3));
    }

    public static Date getEndOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date daysAhead(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    public static Date getStandardEndDate() {
        return daysAhead(STANDARD_DAYS);
    }

    public static Date getExtendedEndDate() {
        return daysAhead(EXTENDED_DAYS);
    }

    /** An expiry can be set from now up to the extended end date. */
    public static boolean isValidDate(Date date) {
        return date != null && date.after(new Date()) && !date.after(getExtendedEndDate());
    }

    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }
}
