package com.brilavio.captaintortue.helpers;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatesHelper {

    /**
     * Parses a date. An empty or unparseable value gives the current date: a new workshop has no start date
     * yet and WorkshopEditFragment sets its pickers from it, and no caller checks for null.
     */
    public static Date getFormattedDate(String date, String pattern) {
        if (!TextUtils.isEmpty(date)) {
            try {
                return getDateFormat(pattern).parse(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Date();
    }

    public static String getFormattedDate(Date date, String pattern) {
        if (date == null)
            return "";
        return getDateFormat(pattern).format(date);
    }

    public static String getCurrentDate(String pattern) {
        return getFormattedDate(new Date(), pattern);
    }

    public static String getYearBefore(String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        return getFormattedDate(calendar.getTime(), pattern);
    }

    /**
     * @return the current Unix time in seconds
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String reformatStringDate(String date, String fromPattern, String toPattern) {
        return getFormattedDate(getFormattedDate(date, fromPattern), toPattern);
    }

    /**
     * Numeric patterns (stored and sent dates) use Locale.US so they keep ASCII digits;
     * display patterns with day or month names use the device locale.
     */
    private static SimpleDateFormat getDateFormat(String pattern) {
        Locale locale = pattern.contains("E") || pattern.contains("MMM") ? Locale.getDefault() : Locale.US;
        return new SimpleDateFormat(pattern, locale);
    }
}
