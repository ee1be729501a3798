/*
 * Holds the tracks of one screen with a current index, and walks them by next and previous under
 * the shuffle and repeat modes, keeping a lazily built shuffled order in step with the track
 * count. PlaylistExpander builds a Playlist from parallel resource arrays and replaces each
 * podcast feed with the episodes fetched from its RSS over HTTP; build hands the result over
 * unless the expansion failed. PlaylistStorage writes a Playlist as JSON to a private file and
 * reads one back through read, then toPlaylist. Both helpers carry a volatile state that moves
 * from PENDING through RUNNING to an end state, and the end of a run keeps a cancel that arrived
 * during it.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen and where playback stands in them. The current index is -1 only while
 * the playlist is empty or nothing was picked yet; next and previous follow the shuffled order
 * while shuffleMode is SHUFFLE, else the list order.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the move to the next track when one ends, which is
     * the only move that repeating one track holds back.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * AUTOMATIC: the screen refreshes the playlist by itself once its saved copy is stale.
     */
    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Descriptive fields that the expander and storage copy through; nothing in Playlist itself
     * reads them.
     */
    public String id;
    public String name;
    public String title;
    public String artist;
    public String author;
    public String type;
    public String description;
    public String category;
    public String artwork;
    public String options;
    /** The assets folder of the ASSET tracks; null or empty when they lie at the top. */
    public String folder;
    public UpdateMode updateMode;
    /** The screen that owns the playlist. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Neither setCurrentIndex nor storage checks the range, so it can point past the items;
     * getCurrentItem then gives null.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order, made by shuffle(). */
    private int[] shuffleOrder;

    /**
     * One generator shared by the shuffle of every playlist.
     */
    private static final Random random = new Random();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void add(AudioItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /**
     * An index out of range gives null instead of throwing.
     */
    public AudioItem get(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check. With 3 tracks, setting 5 makes getCurrentItem null, and next then
     * computes position 6, which returns false with repeat off or wraps to track 0 otherwise.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When a track occurs twice, the first match by AudioItem.areSame wins; the result is
            // -1 when none matches.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uri as the playlist holds it, which is also the key of the track in the audio cache.
     */
    public String getTrackUri(int i) {
        final AudioItem item = get(i);
        return (item != null) ? item.uri : null;
    }

    /**
     * Returns false, leaving the index alone, at the end of the order with repeat off.
     */
    public boolean next(AdvanceType advanceType) {
        // Without this check, a repeat mode would wrap an empty list to position 0 or -1 and store
        // that as the current index.
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance with a real current track stays put; a manual next, or one
        // with nothing current, moves on as usual.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (advanceType == AdvanceType.AUTOMATIC) && isValidIndex(currentIndex)) {
            return true;
        }
        final int[] order = playOrder();
        // In list order with 4 tracks, index 1 moves to 2. Index 3 gives position 4, which wraps
        // to 0 only under a repeat mode. Index -1 gives position 0, the first track. In shuffle
        // the same arithmetic runs on positions in shuffleOrder.
        return moveTo(positionOf(currentIndex, order) + 1, order);
    }

    /**
     * Returns false, leaving the index alone, at the start of the order with repeat off.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int[] order = playOrder();
        // Repeating one track has no effect here. From index 0, or from -1, the position falls
        // below 0 and wraps to the last position under a repeat mode.
        return moveTo(positionOf(currentIndex, order) - 1, order);
    }

    /**
     * Makes a new random order. The current track goes first, so the tracks after it are all the
     * others, each once.
     */
    public void shuffle() {
        final int size = items.size();
        final List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // The current track is left out here and put in front after the shuffle. For example,
            // with 4 tracks and current 2, [0, 1, 3] may shuffle to [3, 0, 1], giving [2, 3, 0,
            // 1].
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        // With no valid current track every index was added above, so both paths leave exactly
        // size entries, each index once.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[size];
        for (int i = 0; i < size; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * True when both would play their tracks in the same order, so a copy need not be shuffled
     * again.
     */
    public boolean hasSameOrder(Playlist other) {
        // Playlists with different track counts or shuffle modes never match, whatever their
        // items.
        if ((other == null) || (other.size() != size()) || (other.shuffleMode != shuffleMode)) {
            return false;
        }
        // Sequential playlists follow list order, so only the counts matter. Two shuffled ones
        // whose orders were never made both hold null, which Arrays.equals counts as equal.
        return (shuffleMode == ShuffleMode.SEQUENTIAL) || Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * The same playlist holding the same items in the same places, at the same current track: a
     * screen moves a reloaded copy to the player's track unless the two are equal.
     */
    public boolean isEqualTo(Playlist other) {
        // isSameAs goes first because it rejects null, so the later reads of other cannot fail.
        if (!isSameAs(other) || (other.size() != size()) || (other.currentIndex != currentIndex)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist by id, whatever its items: a reloaded or expanded copy is the same as the
     * one it replaces.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same, since TextUtils.equals treats two nulls
        // as equal.
        return (other != null) && ((other == this) || TextUtils.equals(id, other.id));
    }

    /**
     * Called before a loaded playlist replaces the one the player holds. Playlists share no state
     * (each keeps its own items, order and index), so there is nothing to hold still meanwhile.
     */
    public static void beginUpdate() {
    }

    /**
     * True when a track is a podcast feed, which only an expansion turns into playable episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        // The arrays are read in parallel, with files[i] being the file of types[i], so files must
        // be at least as long as types.
        for (int i = 0; i < types.length; i++) {
            // A podcast entry with an empty file does not count.
            if (AudioItem.Type.PODCAST.name().equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order next and previous walk: null means the list order.
     */
    private int[] playOrder() {
        // Any mode other than SHUFFLE walks list order.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // The order is made lazily, and made again when tracks were added since, so a new order
        // puts the current track first when there is one.
        if ((shuffleOrder == null) || (shuffleOrder.length != items.size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static int positionOf(int index, int[] order) {
        if (order == null) {
            // In list order, a track's index is its position.
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        // A track missing from the order, such as index -1, counts as position -1, so next starts
        // at position 0 and previous wraps or stops.
        return -1;
    }

    private boolean moveTo(int position, int[] order) {
        final int size = items.size();
        if ((position < 0) || (position >= size)) {
            // Past either end only a repeat mode goes on, from the other end.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wrapping goes to the far end: with 5 tracks, position 5 becomes 0 and position -1
            // becomes 4.
            position = (position < 0) ? size - 1 : 0;
        }
        // A position is mapped back to a track index through the shuffled order when there is one.
        currentIndex = (order != null) ? order[position] : position;
        return true;
    }

    /**
     * Builds a playlist from the resource arrays of a screen; expand also fetches the episodes of
     * its podcast feeds. Runs on the playlist manager's worker thread, and cancel() comes from the
     * main thread.
     */
    public static class PlaylistExpander {

        /**
         * Used, in milliseconds, as both the connect and the read timeout of a feed request.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String title;
        public String artist;
        public String author;
        public String type;
        public String description;
        public String category;
        public String artwork;
        public String options;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel writes it on the main thread while expand reads it on the
         * worker.
         */
        private volatile PlaylistStorage.State state = PlaylistStorage.State.PENDING;

        /**
         * The playlist is named after the screen it is made for.
         */
        public PlaylistExpander(Context context) {
            // The id stays null, so the built playlist's isSameAs matches any other playlist whose
            // id is null.
            this(null, context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds every entry as a track, feeds included, without going to the network.
         */
        public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            // Every array is indexed by the position in files, so the others must be at least as
            // long, and each type must name an AudioItem.Type constant.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the episodes of each podcast feed in its place, and the other entries as tracks. A
         * feed that cannot be fetched or read fails the whole expansion, so that a playlist
         * missing its episodes never replaces a saved one.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that arrives before the start leaves the state CANCELLED and the items
            // untouched.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistStorage.State.RUNNING;
            try {
                // The cancel check runs before each entry. Entries gathered before a cancel stay
                // in items, and build returns null only after FAILED.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    final AudioItem track = track(files, titles, descriptions, types, i);
                    if (track.type == AudioItem.Type.PODCAST) {
                        // A feed whose items have no enclosure adds nothing, and the feed entry
                        // itself leaves no trace.
                        items.addAll(fetchEpisodes(track.uri));
                    } else {
                        items.add(track);
                    }
                }
                // Reached when every entry was handled or a cancel stopped the loop; in the latter
                // case finish keeps CANCELLED.
                finish(PlaylistStorage.State.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Whatever was added before the failure stays in items, but build will return
                // null.
                finish(PlaylistStorage.State.FAILED);
            }
            return this;
        }

        /**
         * Returns null after a failed expansion. The current index starts at the first track.
         */
        public Playlist build() {
            if (state == PlaylistStorage.State.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.artist = artist;
            playlist.author = author;
            playlist.type = type;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.options = options;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            // Keeps the rule of Playlist that nothing is current only when there are no tracks.
            playlist.setCurrentIndex(items.isEmpty() ? -1 : 0);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistStorage.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.State.CANCELLED;
        }

        /**
         * Takes effect between two entries; a feed being fetched is read to its end first.
         */
        public void cancel() {
            state = PlaylistStorage.State.CANCELLED;
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(PlaylistStorage.State end) {
            if (state == PlaylistStorage.State.RUNNING) {
                state = end;
            }
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // valueOf throws IllegalArgumentException for a type name that is not an
            // AudioItem.Type constant.
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i]));
        }

        private static List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // getResponseCode sends the request. Any code other than 200 that reaches here
                // becomes an IOException and fails the whole expansion.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                final InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // disconnect runs on every path, after the stream has been closed.
                connection.disconnect();
            }
        }

        /**
         * An RSS item becomes a REMOTE episode of its enclosure; an item without one has no audio
         * and is left out. The channel's own title is the show name of every episode.
         */
        private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // Unprocessed, prefixed tags such as itunes:title keep their prefix and are not taken
            // for the plain RSS ones.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(in, null);
            final List<AudioItem> episodes = new ArrayList<>();
            String showName = null;
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    // Each item starts a fresh episode carrying the show name seen so far, so
                    // items that come before the channel title get none.
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        episode.showName = showName;
                    } else if ("title".equals(tag)) {
                        // nextText reads up to the matching end tag, which moves the parser past
                        // the title's text.
                        final String text = parser.nextText();
                        if (episode != null) {
                            episode.title = text;
                        } else if (showName == null) {
                            showName = text;
                        }
                    } else if ((episode != null) && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if ((episode != null) && "enclosure".equals(tag)) {
                        // When an item has several enclosures, the last one read sets the uri.
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName()) && (episode != null)) {
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir. The manager's onDestroy
     * and CANCEL set state to CANCELLED from the main thread while a read runs on its worker.
     */
    public static class PlaylistStorage {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the worker reads it between steps while the main thread may set
         * CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** The file's modification time, from the last read or write. */
        public long lastModifiedMillis;

        /**
         * playlist is what write saves; json holds what the last successful read loaded, for
         * toPlaylist.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a playlist leaves the
         * storage failed rather than throwing.
         */
        public void read(Context context, String filename) throws IOException {
            // A cancelled read does nothing and keeps json as it was.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // Any exit that does not reach done, whether an IOException that propagates or a
            // JSONException caught below, ends the read as FAILED.
            boolean done = false;
            try {
                final File file = new File(context.getFilesDir(), filename);
                // UTF-8 matches the encoding that write uses.
                final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                final StringBuilder text = new StringBuilder();
                try {
                    final char[] buffer = new char[8192];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                lastModifiedMillis = file.lastModified();
                // json is replaced only on success, so a file that fails to parse keeps the
                // earlier result.
                json = new JSONObject(text.toString());
                done = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // A cancel that came during the read keeps the state CANCELLED even though json
                // was loaded.
                finish(done ? State.FINISHED : State.FAILED);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Unlike read, write runs even after a cancel, turning CANCELLED back into RUNNING.
            state = State.RUNNING;
            boolean done = false;
            try {
                // The JSON is built in full before the file is opened, so a JSONException leaves
                // the file as it was.
                final byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier contents of the file.
                final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // The time is taken from the file itself, so it can be compared with what a later
                // read reports.
                lastModifiedMillis = new File(context.getFilesDir(), filename).lastModified();
                done = true;
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException; the finally still marks the
                // write FAILED.
                throw new IOException(e);
            } finally {
                finish(done ? State.FINISHED : State.FAILED);
            }
        }

        /**
         * The playlist last read; null before a successful read. The player state is not kept
         * in the file, so a loaded playlist starts stopped.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            // optString with a null fallback gives null for a missing key, matching the keys that
            // toJson leaves out.
            final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
            playlist.title = json.optString("title", null);
            playlist.artist = json.optString("artist", null);
            playlist.author = json.optString("author", null);
            playlist.type = json.optString("type", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.options = json.optString("options", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // A missing key leaves updateMode null, which is how toJson saved a null one.
            if (json.has("updateMode")) {
                playlist.updateMode = UpdateMode.valueOf(json.optString("updateMode"));
            }
            // Missing keys fall back to the class defaults, while a name that is not a constant
            // makes valueOf throw IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            final JSONArray array = json.optJSONArray("items");
            // With no items array, the playlist is empty.
            for (int i = 0; (array != null) && (i < array.length()); i++) {
                final JSONObject o = array.optJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.ASSET.name())));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.showName = o.optString("showName", null);
                playlist.add(item);
            }
            // The saved index is used unchecked. Without one it is 0 for a non-empty list and -1
            // for an empty one.
            playlist.setCurrentIndex(json.optInt("currentIndex", playlist.size() > 0 ? 0 : -1));
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private void finish(State end) {
            // Only a running operation moves on, so a CANCELLED set from the other thread
            // meanwhile stays.
            if (state == State.RUNNING) {
                state = end;
            }
        }

        /**
         * Null fields are left out (JSONObject.put drops them), and optString gives them back as
         * null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("artist", playlist.artist);
            json.put("author", playlist.author);
            json.put("type", playlist.type);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("options", playlist.options);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("updateMode", (playlist.updateMode != null) ? playlist.updateMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved so a reloaded playlist resumes at the same track. shuffleOrder is not saved,
            // so a shuffled reload builds a new order on its first move.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("showName", item.showName);
                array.put(o);
            }
            json.put("items", array);
            return json;
        }
    }
}
