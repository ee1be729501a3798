/*
 * Checks SoundboardService's action intents, its handling of noisy audio and audio focus, and that
 * it ignores progress and completion. setUp makes every source last 60 s, puts two asset sounds in
 * a playlist, reaches the service through its binder and starts playing. send() delivers an intent
 * and runs the main looper, and advance() moves the looper's clock. Positions are asserted in
 * milliseconds against that clock, so they grow only when advance() is called.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.laguboomerangmp3offline.AudioService.State;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix of the action names: the soundboard's own actions sit under ACTION, the player's
     * under audio.action.
     */
    private static final String P = "com.brameto.laguboomerangmp3offline.";
    private static final String ACTION = P + "soundboard.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private final Playlist playlist = new Playlist("sounds", "Sounds");

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int i = 1; i <= 2; i++) {
            playlist.add(new AudioItem("sample_" + i + ".mp3", "S" + i, "", AudioItem.Type.ASSET));
        }
        controller = Robolectric.buildService(SoundboardService.class).create();
        // Reaches the service through the binder that onBind returns, the way a bound client
        // would.
        service = (SoundboardService) ((ServiceBinder<?>) controller.get().onBind(null)).serviceRef.get();
        service.setPlaylist(playlist);
        send("PLAY");
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // advance(0) runs only what is already due on the main looper, without moving its clock.
        advance(0);
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock by millis and runs every task due by then, so a
        // playing position grows by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertState(State state, int position) {
        assertEquals(state, service.getState());
        assertEquals(position, service.getCurrentPosition());
    }

    @Test
    public void soundboardActions() {
        assertState(State.Playing, 0);
        advance(2000);
        // After 2000 ms of playback, PLAY restarts from 0 rather than continuing.
        send("PLAY");
        assertState(State.Playing, 0);
        // SKIP from 0 lands at 15000. REWIND after a further 1000 ms, from 16000, lands at 1000,
        // so each action moves by 15000 ms.
        send("SKIP");
        assertState(State.Playing, 15000);
        advance(1000);
        send("REWIND");
        assertState(State.Playing, 1000);
        send("PAUSE");
        assertState(State.Paused, 1000);
        // PAUSE_IF_PLAYING on a paused service leaves it paused, so PLAY_IF_PAUSED then resumes at
        // the same 1000.
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        assertState(State.Playing, 1000);
        send("PAUSE_IF_PLAYING");
        assertState(State.Paused, 1000);
        send("STOP");
        // A stopped service reports position -1.
        assertState(State.Stopped, -1);
        // A URL action plays the intent's data URI from 0.
        send(new Intent(ACTION + "URL", Uri.parse("https://sounds.test/clip.mp3")));
        assertState(State.Playing, 0);
        // The player's own actions are not the soundboard's
        send(new Intent(P + "audio.action.STOP"));
        assertState(State.Playing, 0);
    }

    @Test
    public void audioBecomingNoisyPauses() {
        // The noisy broadcast is sent through the application. It pauses playback at 0, since the
        // clock has not moved since setUp.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        advance(0);
        assertState(State.Paused, 0);
    }

    @Test
    public void focusIsAskedForTransientlyAndItsLossPauses() {
        ShadowAudioManager.AudioFocusRequest request =
                shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        // The request made when playback began is transient and allows ducking.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.audioFocusRequest.getFocusGain());
        AudioManager.OnAudioFocusChangeListener helper = request.listener;
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.Paused, service.getState());
        // Regaining focus after a transient loss resumes playback, but after a permanent loss the
        // service stays paused.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.Playing, service.getState());
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.Paused, service.getState());
    }

    @Test
    public void hooksKeepNoProgressOrCompletionHandling() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // ALL_TRACKS would wrap to the next track if completion were handled. After the 60 s sound
        // ends, the service is stopped, the playlist is still at index 0, and no POSITION_CHANGED
        // broadcast has arrived.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        advance(60000);
        assertEquals(State.Stopped, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(received.isEmpty());
    }
}
