/*
 * Keeps one application context, set by init, and answers from it whether a network is connected
 * and what two boolean resources allow for caching and downloading. Every query dereferences the
 * stored context, so any call made before init throws NullPointerException.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and the app's download settings, for code that has no Context at hand. The
 * application context is kept here by init, which every AndromoActivity calls in onCreate; a
 * service that may run before any screen has been created (AudioCacheService) calls init in its
 * own onCreate.
 */
public final class NetworkUtils {

    /**
     * Volatile so that a context stored by init on one thread is seen by queries made on another.
     */
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // The application context outlives any activity, so keeping it does not hold on to a
        // finished screen.
        appContext = context.getApplicationContext();
    }

    /**
     * The application context given to init.
     */
    public static Context getContext() {
        return appContext;
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isCacheEnabled() {
        return appContext.getResources().getBoolean(R.bool.audio_cache_enabled);
    }

    public static boolean isDownloadEnabled() {
        return appContext.getResources().getBoolean(R.bool.audio_download_enabled);
    }
}
