/*
 * Formats the current time and parses stored times in one fixed UTC pattern, building a fresh
 * formatter on every call so that callers on different threads never share one.
 */
package com.brameto.laguboomerangmp3offline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored in the video feed tables. The text is fixed-width, most significant field
 * first and in UTC, so comparing two of them as strings (as SQL does) follows time order even
 * across daylight saving changes.
 */
public final class DateHelper {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateHelper() {
    }

    // SimpleDateFormat is not thread-safe, and the service and the screen both use it.
    private static SimpleDateFormat newFormat() {
        // Locale.US keeps the digits and separators the same whatever the device language is, so
        // stored text always matches the pattern.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With leniency off, a text such as month 13 is rejected instead of rolling over into the
        // next year.
        format.setLenient(false);
        return format;
    }

    public static String getCurrentDate() {
        return newFormat().format(new Date());
    }

    /**
     * Returns null when the text is not a date in the format of getCurrentDate.
     */
    public static Date parseDate(String date) {
        try {
            return newFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
