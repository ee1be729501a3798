/*
 * Exercises the three playlist manager services through their intent actions, checking each local
 * broadcast they send and the playlist each one holds. Every test loops over MANAGERS, whose rows
 * give a class prefix and the suffix of that manager's static get and set playlist methods. Those
 * methods are reached by reflection. One receiver registered in setUp collects every broadcast
 * into received. assertNext reads them in order through the seen cursor, so each test must read
 * every broadcast in the order the managers send it.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The three playlist managers, each started by intent as its screen starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistManagersTest {

    private static final String PKG = "com.brameto.laguboomerangmp3offline.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The second column is the suffix of the static get and set methods; the third manager uses a
     * different one from the first two.
     */
    private static final String[][] MANAGERS = {
            {"Audio615383", "CurrentPlaylist"},
            {"Audioplayer_1591582791_2c59ee7b69", "CurrentPlaylist"},
            {"Audioplayer_1591583142_3804988c1b", "LoadedPlaylist"}};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Index of the next unread broadcast in received; it only grows, so a broadcast left unread
     * would shift every later check.
     */
    private int seen;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() {
        // One filter takes every outcome action of all three managers; DEFAULT is added so
        // broadcasts carrying that category still match.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] m : MANAGERS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + m[0] + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        TrackArrays.clear();
        // The server is set only by tests that serve a feed.
        if (server != null) server.stop(0);
    }

    @Test
    public void saveThenLoadFreshFile() throws Exception {
        for (String[] m : MANAGERS) {
            setPlaylist(m, sample(m[0]));
            // SAVE writes the manager's current playlist under this name in the app's files
            // directory.
            start(m, "SAVE", m[0] + ".json");
            assertNext(m, "PLAYLIST_SAVED");
            assertTrue(new File(context.getFilesDir(), m[0] + ".json").exists());

            // Clearing the held playlist shows that LOAD restores it from the file rather than
            // from memory.
            setPlaylist(m, null);
            start(m, "LOAD", m[0] + ".json");
            assertEquals(m[0], "test/" + m[0], assertNext(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(m[0], sample(m[0]).isEqualTo(getPlaylist(m)));
        }
    }

    @Test
    public void loadOfStaleMissingOrCorruptFileLoadsNothing() throws Exception {
        for (String[] m : MANAGERS) {
            // The file is valid but dated two days (2 × 86,400,000 ms) back, so LOAD reports it as
            // STALE.
            new Playlist.PlaylistStorage(sample(m[0])).write(context, "old.json");
            new File(context.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            start(m, "LOAD", "old.json");
            assertEquals(m[0], "STALE", assertNext(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            start(m, "LOAD", "missing.json");
            assertEquals(m[0], "NOT_FOUND", assertNext(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // Text that cannot be parsed gives ERROR_LOADING, which keeps it apart from the
            // NOT_FOUND of a missing file.
            Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "not json".getBytes());
            start(m, "LOAD", "bad.json");
            assertEquals(m[0], "ERROR_LOADING", assertNext(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandFetchesFeedThenSaves() throws Exception {
        serveFeed(200);
        for (String[] m : MANAGERS) {
            // The playlist starts empty, so every item afterwards comes from the expansion.
            setPlaylist(m, new Playlist("test/" + m[0], m[0]));
            start(m, "EXPAND", m[0] + "_expanded.json");
            // EXPANDED comes before SAVED, because intent() sets SAVE_AFTER_EXPANDING for every
            // EXPAND.
            assertNext(m, "PLAYLIST_EXPANDED");
            assertNext(m, "PLAYLIST_SAVED");

            final Playlist expanded = getPlaylist(m);
            final AudioItem e = expanded.get(1);
            // Two items result: the asset file from the resource arrays, then one remote episode
            // taken from the feed.
            assertEquals(m[0], "2 sample_1.mp3 REMOTE http://example.org/e1.mp3 Episode 1 Test Show", expanded.size() + " "
                    + expanded.get(0).uri + " " + e.type + " " + e.uri + " " + e.title + " " + e.showName);
            final Playlist.PlaylistStorage saved = new Playlist.PlaylistStorage();
            saved.read(context, m[0] + "_expanded.json");
            // The saved file reads back equal to the playlist in memory, so the save took the
            // expanded list.
            assertTrue(m[0], expanded.isEqualTo(saved.toPlaylist(context)));
        }
    }

    @Test
    public void feedThatFailsFailsTheExpansion() throws Exception {
        serveFeed(404);
        // Only the first manager is checked for the failing feed.
        final String[] m = MANAGERS[0];
        setPlaylist(m, new Playlist("test/x", "x"));
        start(m, "EXPAND", "never.json");
        assertEquals("ERROR_EXPANDING", assertNext(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The failed expansion writes no file, even though saving after expanding was requested.
        assertFalse(new File(context.getFilesDir(), "never.json").exists());
    }

    @Test
    public void cancelMakesNextExpandAndLoadCancelled() throws Exception {
        for (String[] m : MANAGERS) {
            setPlaylist(m, sample(m[0]));
            // CANCEL carries a null filename, which the manager must accept.
            final ServiceController<?> manager = start(m, "CANCEL", null);
            // The same controller gets start ids 2 and 3, so the cancel sent to this manager
            // instance applies to both later commands.
            manager.withIntent(intent(m, "EXPAND", "any.json")).startCommand(0, 2);
            assertEquals(m[0], "CANCELLED_EXPANDING", assertNext(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
            manager.withIntent(intent(m, "LOAD", "any.json")).startCommand(0, 3);
            assertEquals(m[0], "CANCELLED_LOADING", assertNext(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static Playlist sample(String name) {
        final Playlist playlist = new Playlist("test/" + name, name);
        playlist.add(new AudioItem("sample_1.mp3", "One", "First", AudioItem.Type.ASSET));
        playlist.add(new AudioItem("http://example.org/two.mp3", "Two", "Second", AudioItem.Type.REMOTE));
        return playlist;
    }

    /** An RSS feed on 127.0.0.1 in place of the second sample track. */
    private void serveFeed(final int code) throws Exception {
        TrackArrays.status = code;
        server = TrackArrays.serveFeed();
    }

    private Intent intent(String[] m, String action, String filename) {
        final Intent intent = new Intent(PKG + m[0] + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        if ("EXPAND".equals(action)) {
            // Every manager expands from the root screen's four arrays, which the TrackArrays
            // shadow may stand in for.
            final int[] ids = {R.array.Audio615383_track_files, R.array.Audio615383_track_titles,
                    R.array.Audio615383_track_descriptions, R.array.Audio615383_track_types};
            final String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
            for (int i = 0; i < 4; i++) intent.putExtra(EXTRA + keys[i] + "_RES_ID", ids[i]);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<?> start(String[] m, String action, String filename) throws Exception {
        // The class is found from the prefix, so one helper starts any of the three managers.
        final Class<? extends Service> type = (Class<? extends Service>) Class.forName(PKG + m[0] + "_PlaylistManager");
        return Robolectric.buildService(type, intent(m, action, filename)).create().startCommand(0, 1);
    }

    private static Playlist getPlaylist(String[] m) throws Exception {
        // invoke(null) works because the accessors are static.
        return (Playlist) Class.forName(PKG + m[0] + "_PlaylistManager").getDeclaredMethod("get" + m[1]).invoke(null);
    }

    private static void setPlaylist(String[] m, Playlist playlist) throws Exception {
        Class.forName(PKG + m[0] + "_PlaylistManager").getDeclaredMethod("set" + m[1], Playlist.class).invoke(null, playlist);
    }

    /** Waits for the manager's next broadcast, which IntentService sends from its own thread. */
    private Intent assertNext(String[] m, String broadcast) throws InterruptedException {
        // Loops until a broadcast past seen has arrived, idling the main looper on each pass so
        // that LocalBroadcastManager delivers it, and gives up after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; received.size() <= seen; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError(m[0] + ": no " + broadcast);
        }
        final Intent intent = received.get(seen++);
        // The action names both the manager and the outcome, so a broadcast from the wrong manager
        // fails here.
        assertEquals(PKG + m[0] + ".PlaylistManager.broadcast." + broadcast, intent.getAction());
        return intent;
    }
}
