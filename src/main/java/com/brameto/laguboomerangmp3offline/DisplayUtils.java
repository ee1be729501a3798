/*
 * Reads screen orientation and size from the context's resources, and reads the colours and
 * resource ids that themes assign to attributes. getSwatch reads three colours of a theme once
 * into a Swatch, and the getters then supply fallbacks for the colours left unset. A screen can
 * therefore keep a Swatch and look up a theme's colours without obtaining styled attributes again
 * each time.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Display size and orientation, and colours read from themes.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The colours of a theme: its primary colour, its accent and its secondary text colour.
     */
    public static final class Swatch {
        private final int primary;
        /**
         * Null where the theme sets no value, so that the getters can tell an unset colour apart
         * from a colour that is 0.
         */
        private final Integer accent;
        private final Integer secondary;

        private Swatch(int primary, Integer accent, Integer secondary) {
            this.primary = primary;
            this.accent = accent;
            this.secondary = secondary;
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the display held upright, that is its shorter side, whatever the current
     * orientation: layouts sized for portrait use it as their reference width.
     */
    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080x1920 display gives 1080 both in portrait and in landscape, where the
        // metrics report 1920x1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The colour the context's theme gives attr, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The array holds the single requested attribute at index 0, and it must be recycled after
        // reading because a recycled TypedArray cannot be used again.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource (a style, a colour, a drawable) the context's theme gives attr, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another resource yields
        // that resource's id; resolveAttribute returns false when the attribute is not found, and
        // the method then returns 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary, colorAccent and textColorSecondary of the theme themeResId. A colour the
     * theme does not set comes from the context's own theme.
     */
    public static Swatch getSwatch(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        // There is no hasValue check here, so -1 stands for a missing primary colour.
        int primary = a.getColor(0, -1);
        a.recycle();
        a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorAccent});
        // hasValue separates an unset accent, kept as null, from an accent that is set to colour
        // 0.
        Integer accent = a.hasValue(0) ? a.getColor(0, 0) : null;
        a.recycle();
        a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorSecondary});
        // Read in the same way as the accent, so an unset secondary colour also stays null until
        // the getter supplies the fallback.
        Integer secondary = a.hasValue(0) ? a.getColor(0, 0) : null;
        a.recycle();
        return new Swatch(primary, accent, secondary);
    }

    /**
     * -1 when no theme sets a primary colour.
     */
    public static int getPrimaryColor(Swatch swatch) {
        return swatch.primary;
    }

    public static int getAccentColor(Swatch swatch, int fallback) {
        // The caller's fallback is used only when the theme left the accent unset.
        return swatch.accent != null ? swatch.accent : fallback;
    }

    /**
     * The colour of what is off or secondary, apart from the accent that marks what is on.
     */
    public static int getSecondaryColor(Swatch swatch, int fallback) {
        return swatch.secondary != null ? swatch.secondary : fallback;
    }
}
