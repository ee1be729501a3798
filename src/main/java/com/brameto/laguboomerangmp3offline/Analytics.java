/*
 * Writes each event as one info line in the Android log, with category, action and label joined by
 * slashes.
 */
package com.brameto.laguboomerangmp3offline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app: events go to the log only.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
