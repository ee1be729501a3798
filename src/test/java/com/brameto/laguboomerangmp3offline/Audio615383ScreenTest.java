/*
 * Exercises the launcher screen the way a user would, then checks both what the screen shows and
 * what the bound AudioService reports. Each test launches the screen through a ScreenHost, taps
 * rows and buttons, or picks options and context menu items, and reads the result back. Track data
 * comes from TrackArrays, which is registered as a shadow. Its static arrays, feed status and feed
 * server can be set before launch, and tearDown resets them. Every helper idles or settles the
 * host after acting, so pending work has landed before any assertion. Some tests destroy the
 * screen and relaunch it with a new ScreenHost to check what persists beyond one screen.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen, each of its jobs done as a person does it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio615383ScreenTest {
    /**
     * Relaunching tests replace this host, so player() and launch() always go through the host of
     * the current screen.
     */
    private ScreenHost host = new ScreenHost();
    private ActivityController<? extends Activity> controller;
    private Audio615383 screen;
    private HttpServer server;

    @After
    public void tearDown() {
        // TrackArrays keeps its arrays, status and feed text in static state, so without this one
        // test's setup would leak into the next.
        TrackArrays.clear();
        // Only feed-serving tests set server; stop(0) closes it at once and frees its port.
        if (server != null) server.stop(0);
    }

    private void launch() throws Exception {
        controller = host.launch();
        // Settling before the cast lets the work started at launch finish, so tests see the
        // screen's settled lists and controls.
        host.settle();
        screen = (Audio615383) controller.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) throws Exception {
        // The item comes from the menu the shadow recorded, so the handler gets the same MenuItem
        // a tap would give it; settling lets the player react before the test reads anything.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The title, the times and which of play and pause shows. */
    private String controls() {
        // Example: with nothing loaded this reads "No track|0:00|0:00|play"; just after tapping a
        // 10-second track it reads "Evening Bell|0:00|0:10|pause".
        return text(R.id.track_title) + "|" + text(R.id.time_current) + "|" + text(R.id.time_total)
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "|pause" : "|play");
    }

    private AudioService player() {
        return host.audio.get();
    }

    /** The titles of the rows on screen, ">" before the current track's. */
    private String rows() {
        final StringBuilder rows = new StringBuilder();
        // Only laid-out rows are children of the RecyclerView, so this lists the visible rows
        // rather than the whole adapter.
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            final View row = screen.recyclerView.getChildAt(i);
            // The activated row is the current track's, so exactly that title gets the ">" prefix.
            rows.append(i > 0 ? ", " : "").append(row.isActivated() ? ">" : "")
                    .append(((TextView) row.findViewById(R.id.title)).getText());
        }
        return rows.toString();
    }

    private String sent() {
        // getNextStartedActivity removes the intent it returns, so each call reads a newer share
        // intent; with none queued it returns null and this throws.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shared() throws Exception {
        menu(R.id.share);
        return sent();
    }

    @Test
    public void launchShowsTheTracksAndTheNoTrackControls() throws Exception {
        launch();
        assertEquals("Lagu Boomerang", screen.getSupportActionBar().getTitle());
        // The first track is already current at launch even though nothing plays, as the "No
        // track" controls below show.
        assertEquals(">Morning Tone, Evening Bell, Night Chime", rows());
        assertEquals("A short tone at C5", ((TextView) screen.recyclerView.getChildAt(1).findViewById(R.id.description)).getText());
        assertEquals("No track|0:00|0:00|play", controls());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowThePlayer() throws Exception {
        launch();
        host.tapRow(screen, 1);
        assertEquals("Evening Bell|0:00|0:10|pause", controls());
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A max of 10000 matches the 10-second track measured in milliseconds, so one progress
        // unit is one millisecond.
        assertTrue(bar.isEnabled() && (bar.getMax() == 10000));
        assertEquals("Morning Tone, >Evening Bell, Night Chime", rows());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() throws Exception {
        launch();
        // Next while nothing plays only moves the current row; the title still shows no track
        // until play is pressed.
        click(R.id.next);
        assertEquals("Morning Tone, >Evening Bell, Night Chime", rows());
        click(R.id.play);
        assertEquals("Evening Bell", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Night Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Bell", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player().isPaused() && controls().endsWith("|play"));
        click(R.id.play);
        assertTrue(player().isPlaying() && controls().endsWith("|pause"));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        // Stop empties the title and resets the current time, but the total time of the last track
        // stays shown.
        assertEquals("|0:00|0:10|play", controls());
    }

    @Test
    public void shuffleAndRepeatChoicesOutliveTheScreen() throws Exception {
        launch();
        final ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The unfiltered state is kept so the tap below can be shown to change the indicator's
        // tint.
        final Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each tap advances the repeat mode one step. Tap i expects values()[(i + 1) % 3], so
        // three taps visit values()[1], values()[2] and then values()[0] again, each with its own
        // toast in the order of toasts.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], player().getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        // The screen is fully destroyed here, so the new one can only find SHUFFLE and ALL_TRACKS
        // if they were stored.
        controller.pause().stop().destroy();

        host = new ScreenHost();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        final Menu options = shadowOf(screen).getOptionsMenu();
        // The check marks are set in onPrepareOptionsMenu, so it is called directly to reflect the
        // restored modes.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked() && options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() throws Exception {
        launch();
        host.tapRow(screen, 0);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 4000 ms is expected to show as 0:04 and to reach the
        // player's position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        host.idle();
        assertEquals(4000, player().getCurrentPosition());
        assertEquals("4000 0:04", bar.getProgress() + " " + text(R.id.time_current));
    }

    @Test
    public void shareTellsTheNowPlayingTrackElseTheCurrentOneElseTheApp() throws Exception {
        launch();
        assertEquals("Listening to Morning Tone", shared());
        // With no current index there is nothing to name, so sharing falls back to the app's
        // title.
        player().getPlaylist().setCurrentIndex(-1);
        assertEquals("Listening to Lagu Boomerang", shared());
        host.tapRow(screen, 2);
        assertEquals("Listening to Night Chime", shared());
    }

    @Test
    public void refreshExpandsAPodcastWithTheSpinner() throws Exception {
        // A 404 makes the first feed fetch fail, so the launch ends with the playlist in
        // ERROR_EXPANDING.
        TrackArrays.status = 404;
        server = TrackArrays.serveFeed();
        launch();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio615383_PlaylistManager.readStatus(screen));
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        TrackArrays.status = 200;
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded as a spinner while expansion runs, and it
        // collapses once the settle below lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        // The feed adds Episode 1 after the asset track, and the first row stays current.
        assertEquals(">Morning Tone, Episode 1", rows());
        assertFalse(refresh.isActionViewExpanded());
        player().getPlaylist().setCurrentIndex(-1);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** A context menu item as the screen makes them: group = action, id = row. */
    private void context(int group, int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.idle();
    }

    /** The entries of row i's context menu, which a long press opens. */
    private String longPress(int i) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // visible rows may be pressed.
        screen.recyclerView.findViewHolderForAdapterPosition(i).itemView.performLongClick();
        final android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String entries = "";
        // Each entry is followed by ";", so the expected strings end in ";" as well.
        for (int e = 0; e < shadowOf(menu).getAdapter().getCount(); e++) entries += shadowOf(menu).getAdapter().getItem(e) + ";";
        return entries;
    }

    private String status(int i) {
        return ((TextView) screen.recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void aTracksContextMenuDownloadsItSharesItAndDrivesThePlayer() throws Exception {
        server = TrackArrays.serveFeed();
        // Four bytes are enough for the remote track's download to finish within one settle.
        server.createContext("/a.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        // Only row 1 becomes a remote track on the local server; rows 0 and 2 stay assets.
        TrackArrays.arrays.put(R.array.Audio615383_track_files, new String[]{"sample_1.mp3",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3", "sample_3.mp3"});
        TrackArrays.arrays.put(R.array.Audio615383_track_types, new String[]{"ASSET", "REMOTE", "ASSET"});
        launch();
        assertEquals("Track info;Play;Play offline;Download for offline;Set as ringtone;Set as notification sound;"
                + "Set as alarm sound;Share;", longPress(1));
        // Index 3 is "Download for offline" in the list asserted just above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        host.settle();
        assertEquals("Downloaded", status(1));
        context(11, 1);
        // After this action the player plays the downloaded copy instead of streaming it.
        assertTrue(player().isPlaying() && !player().isStreaming());
        assertEquals("Playing", status(1));
        // A downloaded, playing track offers pause, stop, reset position and deleting the download
        // instead of downloading it.
        assertTrue(longPress(1).startsWith("Track info;Pause;Stop;Play offline;Reset position;Delete download;"));
        context(4, 0);
        assertEquals("Listening to Morning Tone", sent());

        // A player that no longer holds the playlist loads it; its file is missing, so the screen
        // has it expanded and saved first.
        context(17, 1);
        player().setPlaylist(new Playlist("other", "other"));
        context(11, 1);
        host.settle();
        assertTrue(player().isPlaying() && "Evening Bell".equals(player().getCurrentItem().title));

        // The cache's load at launch, in a new process, finds the download.
        controller.pause().stop().destroy();
        // Registering null drops the cache map held in memory, so the next launch has to read the
        // cache file, as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new ScreenHost();
        launch();
        assertEquals("Downloaded", status(1));

        context(14, 2);
        assertEquals("Night Chime", player().getCurrentItem().title);
        context(16, 2);
        assertTrue(player().isPaused());
        context(15, 2);
        assertTrue(player().isPlaying());
        // The position is moved away from the start so the next action can be seen to reset it.
        player().seekTo(4000);
        context(18, 2);
        assertTrue(player().getCurrentPosition() < 4000);
        context(17, 2);
        assertTrue(player().isStopped());
    }

    private void stop() throws Exception {
        // The screen is stopped but not destroyed, so restart() can bring it back; the saved()
        // checks after stop() show the playlist file is written by then.
        controller.pause().stop();
        host.settle();
    }

    private void restart() throws Exception {
        controller.restart().resume();
        host.settle();
    }

    private Playlist saved() throws Exception {
        final Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // This reads the same file the screen writes, so tests can inspect or edit what the screen
        // will load.
        storage.read(screen, "Audio615383_playlist.json");
        return storage.toPlaylist(screen);
    }

    @Test
    public void anExpandablePlaylistIsExpandedSavedThenLoadedReloadedOrExpandedAgain() throws Exception {
        server = TrackArrays.serveFeed();
        launch();
        assertEquals(">Morning Tone, Episode 1", rows());
        assertEquals(0, saved().getCurrentIndex());
        click(R.id.next);
        stop();
        assertEquals(1, saved().getCurrentIndex());
        // The saved playlist is changed behind the screen's back; after restart it shows the added
        // item, so it loaded the file instead of expanding the feed again.
        final Playlist changed = saved();
        changed.add(new AudioItem("sample_2.mp3", "Added", null, AudioItem.Type.ASSET));
        new Playlist.PlaylistStorage(changed).write(screen, "Audio615383_playlist.json");
        restart();
        assertEquals("Morning Tone, >Episode 1, Added", rows());

        stop();
        // With the stored status forced to EXPANDED, the restart shows the feed's list again with
        // the first row current, dropping the edited file's item.
        screen.getSharedPreferences(Audio615383_PlaylistManager.PREF_FILE, 0).edit().putString("STATUS", "EXPANDED").commit();
        restart();
        assertEquals(">Morning Tone, Episode 1", rows());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheStatusText() throws Exception {
        final int[] ids = {R.array.Audio615383_track_files, R.array.Audio615383_track_titles,
                R.array.Audio615383_track_descriptions, R.array.Audio615383_track_types};
        final String[] values = {"sample_1.mp3", "T", "", "ASSET"};
        // Thirty identical asset tracks titled T0 to T29 make the list longer than the screen, so
        // the scroll position matters.
        for (int a = 0; a < 4; a++) {
            final String[] array = new String[30];
            for (int i = 0; i < 30; i++) array[i] = (a == 1) ? "T" + i : values[a];
            TrackArrays.arrays.put(ids[a], array);
        }
        launch();
        screen.layoutManager.scrollToPositionWithOffset(20, 0);
        host.idle();
        host.tapRow(screen, 21);
        // recreate() stands in for a rotation and returns a new activity, so the screen reference
        // must be replaced.
        screen = (Audio615383) controller.recreate().get();
        host.idle();
        assertEquals(20, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("T21", text(R.id.track_title));
        // Scrolling away first shows that goto_current_track brings row 21 back to the top.
        screen.layoutManager.scrollToPosition(0);
        menu(R.id.goto_current_track);
        assertEquals(21, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void theStoredModesWinOverThoseOfALoadedPlaylist() throws Exception {
        server = TrackArrays.serveFeed();
        launch();
        controller.pause().stop().destroy();
        // The modes are written to preferences while no screen runs, so the next launch must take
        // them from there.
        host.app.getSharedPreferences("com.brameto.laguboomerangmp3offline.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        launch();
        // Both the player's playlist and the file saved at launch must carry the stored modes, not
        // those the playlist had.
        for (Playlist playlist : new Playlist[]{player().getPlaylist(), saved()}) {
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        }
    }

    @Test
    public void aNewPlaylistTakesOverThePlayersTrackButNotAnotherPlaylist() throws Exception {
        server = TrackArrays.serveFeed();
        launch();
        host.tapRow(screen, 0);
        stop();
        // The player's next action is delivered while the screen is stopped, so the current track
        // moves without the screen seeing it.
        host.audio.withIntent(new Intent(player().getNextAction())).startCommand(0, 1);
        restart();
        assertEquals("Morning Tone, >Episode 1", rows());

        // The newer item appears above Episode 1, yet the current row stays on Episode 1, the
        // track the player holds.
        TrackArrays.newer = "<item><title>Episode 2</title><enclosure url=\"http://example.org/e2.mp3\"/></item>";
        menu(R.id.refresh);
        assertEquals("Morning Tone, Episode 2, >Episode 1", rows());
        assertEquals("Episode 1", player().getPlaylist().getCurrentItem().title);

        final Playlist other = new Playlist("other", "other");
        player().setPlaylist(other);
        menu(R.id.refresh);
        // A refresh must not replace a playlist the player holds from elsewhere, so the same
        // instance is still there.
        assertTrue(other == player().getPlaylist());
    }
}
