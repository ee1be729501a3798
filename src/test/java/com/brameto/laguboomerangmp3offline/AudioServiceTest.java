/*
 * Tests AudioService on its own by sending it start commands and advancing the main looper clock
 * so shadow MediaPlayers prepare, play and finish. Every source reports a 10-second duration and a
 * settable prepare delay, and each player fails the test on any call in a state MediaPlayer
 * forbids. The service's local broadcasts are flattened into strings in events, so tests can check
 * both the state and the order of what screens would hear. Playlists of assets or remote urls are
 * handed straight to the service before any command is sent.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.laguboomerangmp3offline.AudioService.State;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.brameto.laguboomerangmp3offline.";
    private final List<String> events = new ArrayList<>();
    private Context context;
    private ServiceController<AudioService> controller;
    /**
     * The provider reads this when each source is prepared, so a test sets it before sending play.
     */
    private int prepareDelay;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every track lasts 10 s; a call in a state MediaPlayer forbids fails the test
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, prepareDelay));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        IntentFilter filter = new IntentFilter();
        for (String name : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast as NAME:extra, e.g. STATE_CHANGED:Playing
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cutting P plus the 10 characters of "broadcast." leaves the bare broadcast name.
                String event = intent.getAction().substring(P.length() + 10);
                for (String key : intent.getExtras() == null ? new HashSet<String>() : intent.getExtras().keySet()) {
                    // PLAYER_TYPE extras are left out so the expected strings do not depend on
                    // them.
                    event += key.endsWith("PLAYER_TYPE") ? "" : ":" + intent.getExtras().get(key);
                }
                events.add(event);
            }
        }, filter);
    }

    private static Playlist assets() {
        Playlist playlist = new Playlist("samples", "Samples");
        for (int i = 1; i <= 3; i++) {
            playlist.add(new AudioItem("sample_" + i + ".mp3", "T" + i, "", AudioItem.Type.ASSET));
        }
        return playlist;
    }

    private AudioService start(Playlist playlist) {
        (controller = Robolectric.buildService(AudioService.class).create()).get().setPlaylist(playlist);
        return controller.get();
    }

    private Intent intent(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        // A negative index means no TRACK_INDEX extra at all.
        return (index < 0) ? intent : intent.putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void send(String action, int index) {
        controller.withIntent(intent(action, index)).startCommand(0, 1);
        // Advancing by zero runs everything due now, so preparation with no delay completes inside
        // send().
        advance(0);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title() {
        return controller.get().getCurrentItem().title;
    }

    @Test
    public void playOfTrackIndexPreparesPlaysAndShowsNotification() {
        Playlist playlist = assets();
        playlist.ownerClassName = Audio615383.class.getName();
        AudioService service = start(playlist);
        send("PLAY", 1);
        assertEquals(State.Playing, service.getState());
        assertEquals("T2", title());
        // Preparing is reported before the track text and TRACK_CHANGED, and Playing only after
        // them.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:T2", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events.subList(0, 4));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("T2 (" + context.getString(R.string.audio_notification_playing) + ")",
                notification.extras.getString(Notification.EXTRA_TITLE));
        // A tap opens the screen that built the playlist
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio615383.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(10000, service.getDuration());
    }

    @Test
    public void pauseResumeAndStop() {
        AudioService service = start(assets());
        send("PLAY", 0);
        advance(3000);
        send("PAUSE", -1);
        assertEquals(State.Paused, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        advance(5000);
        send("PLAY", 0);
        assertEquals(State.Playing, service.getState());
        // Pausing keeps the position at 3000 even though 5000 more milliseconds pass before play
        // resumes.
        assertEquals(3000, service.getCurrentPosition());
        send("STOP", -1);
        assertEquals(State.Stopped, service.getState());
        // Stopping rewinds, and the rewind to 0 is the last broadcast.
        assertEquals("POSITION_CHANGED:0", events.get(events.size() - 1));
    }

    @Test
    public void nextPreviousAndTrackEndsFollowShuffleAndRepeat() {
        Playlist playlist = assets();
        AudioService service = start(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("T2", title());
        send("PREVIOUS", -1);
        assertEquals("T1", title());
        send("PLAY", 2);
        // With repeat off, the last track ending after its 10 seconds stops the player.
        advance(10000);
        assertEquals(State.Stopped, service.getState());
        // Stopped, previous only moves the playlist's current track
        send("PREVIOUS", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(State.Stopped, service.getState());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        // With ALL_TRACKS, the end of the last track wraps around to the first.
        advance(10000);
        assertEquals("T1", title());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, the end of T1 starts T1 again and playback continues.
        advance(10000);
        assertEquals("T1", title());
        assertEquals(State.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<>();
        // Three track lengths with repeat off play each shuffled track once and then stop, giving
        // three distinct titles.
        for (int i = 0; i < 3; i++) {
            played.add(title());
            advance(10000);
        }
        assertEquals(3, played.size());
        assertEquals(State.Stopped, service.getState());
    }

    @Test
    public void seekToWaitsForThePreparedPlayer() {
        prepareDelay = 1000;
        AudioService service = start(assets());
        send("PLAY", 0);
        assertEquals(State.Preparing, service.getState());
        // A seek during preparation is ignored; duration and position read -1 until the player is
        // prepared.
        service.seekTo(4000);
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(events.contains("POSITION_CHANGED:4000"));
        advance(1000);
        // After the 1000 ms prepare delay has passed, the same seek takes effect and is broadcast.
        service.seekTo(4000);
        advance(0);
        assertEquals(4000, service.getCurrentPosition());
        assertTrue(events.contains("POSITION_CHANGED:4000"));
    }

    private static Playlist remote(String... names) {
        Playlist playlist = new Playlist("remote", "Remote");
        for (String name : names) {
            playlist.add(new AudioItem("https://tracks.test/" + name, name, "", AudioItem.Type.REMOTE));
        }
        return playlist;
    }

    @Test
    public void failingSourcesBroadcastErrorsAndPlaybackGivesUp() {
        Playlist playlist = remote("a", "b");
        for (int i = 0; i < 2; i++) {
            // Both sources throw when set, so each track fails in turn; even with ALL_TRACKS the
            // service gives up after two errors.
            ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.get(i).uri), new IOException("unreachable"));
        }
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioService service = start(playlist);
        send("PLAY", 0);
        assertEquals(State.Stopped, service.getState());
        assertEquals(2, service.errorCount);
        // The error follows the stop, so the screens are left showing it
        assertEquals("ERROR:" + context.getString(R.string.audio_service_unable_to_play, "b"), events.get(events.size() - 1));

        // A track failing while it plays is skipped too, and the next one that plays ends the run
        MediaInfo failing = new MediaInfo(10000, 0);
        // The "mid" source raises an error 2000 ms into playback, and the service moves on to
        // "good".
        failing.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("https://tracks.test/mid")) ? failing : new MediaInfo(10000, 0));
        service.setPlaylist(remote("mid", "good"));
        send("PLAY", 0);
        advance(2000);
        assertEquals("good", title());
        // The count resets once a track actually plays.
        assertEquals(0, service.errorCount);
        assertTrue(service.isStreaming());
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        Playlist saved = assets();
        new Playlist.PlaylistStorage(saved).write(context, "Audio615383_playlist.json");
        AudioService service = start(null);
        Intent load = Audio615383_PlaylistManager.createLoadIntent(context, "Audio615383_playlist.json");
        // The service holds no playlist with this id, so instead of playing it starts the load
        // intent it was given.
        Intent play = intent("PLAY", 2).putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // The manager is run by hand with the intent the service sent; the loop waits at most
        // about 5 s for playback to begin.
        Robolectric.buildService(Audio615383_PlaylistManager.class, sent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !service.isPlaying(); i++) { // the manager loads on its own thread
            Thread.sleep(10);
            advance(0);
        }
        assertEquals("T3", title());
    }
}
