/*
 * Gives screens the ad calls they make; each method returns at once, loads nothing and leaves the
 * layout it is given untouched.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: no ad is loaded or shown, and the
 * ad layouts stay empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
