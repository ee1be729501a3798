/*
 * Holds one reading of a Shoutcast status page as immutable fields. parse turns the page's comma
 * list into an instance, and any page it cannot read yields the shared NONE object rather than
 * null, so callers never need a null check.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * The figures a Shoutcast server gives on its 7.html status page.
 */
public class ShoutcastStats {
    /**
     * Stands for "no stats". Callers compare against it by reference, so there is one instance.
     */
    private static final ShoutcastStats NONE = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the server has a source feeding it, 0 when it does not.
     */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private behind getSongTitle; NONE's title is empty.
     */
    private final String songTitle;

    ShoutcastStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastStats none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page: "<body>currentlisteners,status,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle</body>". The song title comes last and may itself hold
     * commas. Anything else gives none().
     */
    static ShoutcastStats parse(String html) {
        if (html == null) {
            return NONE;
        }
        final int start = html.indexOf("<body>");
        // The search for the closing tag starts after the opening one. When start is -1 the search
        // starts at 0, and the start check below rejects the page anyway.
        final int end = html.indexOf("</body>", start + 1);
        if ((start == -1) || (end == -1)) {
            return NONE;
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,A, B" splits into six
        // numbers and the title "A, B". Fewer than seven fields means the page is short and gives
        // NONE.
        final String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return NONE;
        }
        try {
            // Each number is trimmed first, so spaces around commas are allowed; one non-numeric
            // field makes the whole page NONE.
            return new ShoutcastStats(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return NONE;
        }
    }
}
