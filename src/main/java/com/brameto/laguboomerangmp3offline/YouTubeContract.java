/*
 * Constants only: the provider authority, plus one content URI per table built from the content
 * scheme, the authority and the table name.
 */
package com.brameto.laguboomerangmp3offline;

import android.net.Uri;

/**
 * The URIs of the video feed tables that YouTubeProvider serves. The authority is the one the
 * manifest declares for the provider.
 */
public final class YouTubeContract {

    /**
     * Must stay equal to the manifest's authority, or resolvers will not reach the provider.
     */
    static final String AUTHORITY = "com.brameto.laguboomerangmp3offline.youtube";

    private YouTubeContract() {
    }

    /**
     * Columns _id, title, link (unique) and last_update.
     */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * Columns _id, channel_id, title, video_id, description, pubdate, thumb and last_update.
     */
    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
