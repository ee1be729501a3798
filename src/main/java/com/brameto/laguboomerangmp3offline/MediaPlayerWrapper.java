/*
 * Wraps one MediaPlayer and mirrors its state in a field: each wrapper method calls the player and
 * then records the state that call leads to. The prepared, completion and error callbacks also
 * update the state before they pass the event on to AudioService. Callers check isOperationAllowed
 * against each Operation's set of valid states before they call start, pause, seekTo or the
 * getters. The player is created in the constructor and ends with release, which leaves the state
 * at END.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that knows which state it is in. MediaPlayer does not report its state, and a
 * call made in the wrong state puts it into its error state, so the service asks
 * isOperationAllowed first. The states and the states each call is valid in are MediaPlayer's.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END}

    enum Operation {
        /**
         * Each operation lists the states in which its call is valid; in any other state it counts
         * as not allowed.
         */
        START(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED),
        PAUSE(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED),
        SEEK_TO(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED),
        GET_CURRENT_POSITION(State.IDLE, State.INITIALIZED, State.PREPARED, State.STARTED, State.PAUSED,
                State.STOPPED, State.PLAYBACK_COMPLETED),
        GET_DURATION(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED);

        private final EnumSet<State> allowedStates;

        Operation(State first, State... rest) {
            // EnumSet.of takes a first element plus varargs, so every operation allows at least
            // one state.
            allowedStates = EnumSet.of(first, rest);
        }
    }

    final MediaPlayer player;
    private final AudioService service;
    /**
     * Only this class's methods and callbacks change it, so calls made directly on player are not
     * tracked.
     */
    private State state = State.IDLE;

    /**
     * The service receives the player's prepared, completion and error events after the state
     * has followed them.
     */
    MediaPlayerWrapper(Context context, AudioService service) {
        this.service = service;
        player = new MediaPlayer();
        // Keeps the CPU running while the screen is off, for as long as the player plays
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        // Audio attributes exist only from Lollipop on; older versions take the stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(service.getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    boolean isOperationAllowed(Operation operation) {
        return operation.allowedStates.contains(state);
    }

    void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        // The state changes only after the call returns, so a data source that throws leaves the
        // state as it was.
        state = State.INITIALIZED;
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        player.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        player.prepareAsync();
        // PREPARING lasts until onPrepared sets PREPARED, and no Operation allows it, so
        // operations have to wait for that callback.
        state = State.PREPARING;
    }

    void start() {
        player.start();
        state = State.STARTED;
    }

    void pause() {
        player.pause();
        state = State.PAUSED;
    }

    void seekTo(int millis) {
        // Seeking leaves the recorded state unchanged.
        player.seekTo(millis);
    }

    int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    int getDuration() {
        return player.getDuration();
    }

    void reset() {
        player.reset();
        // reset returns MediaPlayer to IDLE from any state, including ERROR, so the player can
        // then take a new data source.
        state = State.IDLE;
    }

    void release() {
        player.release();
        state = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set before the service is told, so the service can start the player from
        // within its own onPrepared.
        state = State.PREPARED;
        service.onPrepared(mediaPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        state = State.PLAYBACK_COMPLETED;
        service.onCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        state = State.ERROR;
        // The service's return value decides whether MediaPlayer then also calls the completion
        // listener: false makes it do so, and that callback then sets PLAYBACK_COMPLETED.
        return service.onError(mediaPlayer, what, extra);
    }
}
