/*
 * Static, stateless helpers: one reads a screen's theme from the package's manifest data, the
 * other reads the app's name from its label.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme and name a screen shows.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme the manifest gives the activity, which falls back to the application's theme.
     */
    public static int getThemeResId(Context context) {
        // Only an Activity has a component of its own to look up; any other context goes straight
        // to the application theme.
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared in the manifest: the application's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The application's label. Every theme of the app shows the same name, so the theme does not
     * change it.
     */
    public static String getAppName(Context context, int themeResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
