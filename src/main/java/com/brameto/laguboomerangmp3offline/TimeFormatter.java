/*
 * Turns a millisecond position into minutes-and-seconds text with no hour field.
 */
package com.brameto.laguboomerangmp3offline;

import java.util.Locale;

/**
 * Playback times as the seek bar shows them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss"; minutes are not wrapped into hours, so 75 minutes and 3 seconds is "75:03".
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 59999 ms shows as "0:59".
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
