/*
 * Reads the saved playback mode from a private preferences file; nothing here writes it.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices for playing podcasts and remote tracks.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.brameto.laguboomerangmp3offline.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless another mode has been saved.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name is not a PlaybackMode
        // constant, for instance after a constant is renamed.
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
