/*
 * Converts between MySQL-style date text and Date or Calendar values, and turns timestamps into
 * short labels for display. formatMySqlDateTime parses a stored datetime and hands it to
 * formatDate. When the date falls on today, tomorrow or yesterday, formatDate gives a Russian day
 * label plus the time. Otherwise it uses a day-month pattern that adds the year only for other
 * years. The day checks compare against the device clock in the default time zone.
 */
package com.norrodor.adverdriver.helper;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static final String MYSQL_FORMAT_DATE = "yyyy-MM-dd";
    public static final String MYSQL_FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";

    public static String formatMySqlDateTime(String dateTime) throws ParseException {
        String result = "";
        // Null or empty input returns an empty string without parsing; text not matching
        // yyyy-MM-dd HH:mm:ss throws ParseException.
        if (!TextUtils.isEmpty(dateTime)) {
            SimpleDateFormat sdf_date = new SimpleDateFormat(MYSQL_FORMAT_DATETIME, Locale.getDefault());
            Date date = sdf_date.parse(dateTime);
            result = formatDate(date);
        }
        return result;
    }

    public static String getDateTimeInMysqlFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(MYSQL_FORMAT_DATETIME, Locale.getDefault());
        Calendar date = Calendar.getInstance();
        return sdf.format(date.getTime());
    }

    public static String formatDate(Date date) {
        Calendar target = Calendar.getInstance();
        target.setTime(date);

        String str_time;
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf_time.setTimeZone(TimeZone.getDefault());


        // Checks run in the order today, tomorrow, yesterday; for example a date that is today at
        // 14:05 becomes "Сегодня 14:05".
        if (isToday(target)) {
            str_time = "Сегодня " + sdf_time.format(target.getTime());

        } else if (isTomorrow(target)) {
            str_time = "Завтра " + sdf_time.format(target.getTime());

        } else if (isYesterday(target)) {
            str_time = "Вчера " + sdf_time.format(target.getTime());

        } else {
            String mask;
            // Within the current year the month is written out by name in the default locale; any
            // other year falls back to two-digit day, month and year.
            if (isCurrentYear(target))
                mask = "d MMMM HH:mm";
            else
                mask = "dd.MM.yy HH:mm";
            SimpleDateFormat sdf_date = new SimpleDateFormat(mask, Locale.getDefault());
            sdf_date.setTimeZone(TimeZone.getDefault());
            str_time = sdf_date.format(target.getTime());
        }

        return str_time;
    }

    public static boolean isCurrentYear(Calendar target_date) {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) == target_date.get(Calendar.YEAR);
    }

    public static boolean isYesterday(Calendar target_date) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so on 1 January this gives 31
        // December of the previous year and isSameDay still matches it.
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(target_date, yesterday);
    }

    public static boolean isTomorrow(Calendar target_date) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        return isSameDay(target_date, tomorrow);
    }

    public static boolean isToday(Calendar target_date) {
        Calendar today = Calendar.getInstance();
        return isSameDay(target_date, today);
    }

    /**
     * Two calendars match when both YEAR and DAY_OF_YEAR agree; the time of day is ignored.
     */
    private static boolean isSameDay(Calendar target_date, Calendar today) {
        return (today.get(Calendar.YEAR) == target_date.get(Calendar.YEAR))
                && (today.get(Calendar.DAY_OF_YEAR) == target_date.get(Calendar.DAY_OF_YEAR));
    }

    public static Calendar mySqlDateTimeToCalendarInstance(String mysqlDateTime) throws ParseException {
        Calendar result = Calendar.getInstance();
        result.setTime(mySqlDateTimeToDateInstance(mysqlDateTime));
        return result;
    }

    public static Date mySqlDateTimeToDateInstance(String mysqlDateTime) throws ParseException {
        // Reads the text in the default time zone; DateFormat.parse(String) starts at the
        // beginning and need not consume the whole string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.parse(mysqlDateTime);
    }

    /**
     * Current time in the default time zone, in the pattern that mySqlDateTimeToDateInstance reads
     * back.
     */
    public static String mysqlDateTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }
}
