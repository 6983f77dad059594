/*
 * Formats dates for display as a short clock time, a coarse "last active" phrase, or a relative
 * day label. formatLastActive steps from five-minute buckets up to hours, one hour and yesterday.
 * Anything two or more days old goes to formatRelativeDate, which labels today, yesterday, a
 * weekday within the past week, or an abbreviated date with year. Any failure in relative
 * formatting is logged and yields null.
 */
package com.belrito.android.common.branding;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrito.android.common.AppResources.Strings;
import com.belrito.android.log.Logger2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeFormatter {
    /**
     * Uses the default locale's short time style, so the result carries no date part.
     */
    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static String formatLastActive(Context context, Date date) {
        String lastActive = null;
        // Elapsed milliseconds; the thresholds below are int products, the largest being
        // 172,800,000 for two days, well within int range.
        long timePassed = System.currentTimeMillis() - date.getTime();
        if (timePassed < 1000 * 60 * 60) { // < 1 hrs, display X min ago
            // The long division runs before the float conversion, so minutes are floored to a
            // multiple of five: 17 minutes is 1,020,000 ms, divided by 300,000 gives 3, shown as
            // 15, and anything under five minutes shows 0.
            float minPassed = timePassed / (1000 * 60 * 5);
            int resultInMin = ((int) minPassed) * 5;
            lastActive = context.getString(Strings.last_active_minutes_ago, "" + resultInMin);
        } else if (timePassed < 1000 * 60 * 60 * 2) { // >1hr and < 2 hrs, display 1 hr ago
            lastActive = context.getString(Strings.last_active_one_hour_ago);
        } else if (timePassed < 1000 * 60 * 60 * 24) { // < 24 hrs and > 2 hrs, display Zhrs ago, maximum is 24hrs
            long hours = (1000 * 60 * 60);
            // Truncating long division again, so 5 h 50 min yields 5 and the shown count runs from
            // 2 to 23.
            float hoursPassed = timePassed / hours;
            int hoursInInt = (int) hoursPassed;
            lastActive = context.getString(Strings.last_active_hours_ago, "" + hoursInInt);
        } else if (timePassed < 1000 * 60 * 60 * 24 * 2) { // < 48 hrs && > 24 hrs, display yesterday
            lastActive = context.getString(Strings.last_active_yesterday);
        } else { // older, display a relative date
            // Returned directly, so a null from formatRelativeDate reaches the caller unchanged.
            return formatRelativeDate(context, date.getTime());
        }

        return lastActive;
    }

    public static String formatRelativeDate(Context context, long datetime) {
        try {
            Date msgDate = new Date(datetime);

            Calendar msgCal = Calendar.getInstance();
            msgCal.setTimeInMillis(datetime);

            // Comparing year plus day of year against now shifted back one day keeps the yesterday
            // test right across a year boundary, e.g. on January 1 it matches December 31.
            Calendar yestCal = Calendar.getInstance();
            yestCal.add(Calendar.DATE, -1);

            if (DateUtils.isToday(datetime)) {
                return context.getResources().getString(Strings.scf_today);
            } else if (msgCal.get(Calendar.YEAR) == yestCal.get(Calendar.YEAR) &&
                    msgCal.get(Calendar.DAY_OF_YEAR) == yestCal.get(Calendar.DAY_OF_YEAR)) {
                return context.getResources().getString(Strings.scf_yesterday);
            } else {
                // Runs only after today and yesterday are ruled out; under seven whole days of
                // absolute difference gives the full weekday name, older dates the short weekday,
                // month, day and year.
                boolean isThisWeek = TimeUnit.MILLISECONDS.toDays(
                        Math.abs(System.currentTimeMillis() - msgCal.getTimeInMillis())) < 7;

                String pattern;
                if (isThisWeek) {
                    pattern = "EEEE";
                } else {
                    pattern = "EEE',' MMM d y";
                }
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                return sdf.format(msgDate);
            }
        } catch (Exception e) {
            Logger2.logException("DateTimeFormatter", e.getMessage(), e);
        }
        return null;

    }
}
