/*
 * Connects AudioManager's focus API to AudioService's fields. Focus is requested and abandoned
 * either through an AudioFocusRequest (API 26+) or the older stream-type calls with this object as
 * listener. Each focus change updates service.audioFocus and service.autoResume and pauses or
 * resumes playback. autoResume links a transient loss to the next gain: it is set only when
 * playback was running at the loss, and cleared when it is used or when focus is lost for good.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of the service and follows what happens to it. A
 * short loss pauses playback and a later gain resumes it, when the service's auto-resume is set.
 * A lasting loss pauses and gives focus up.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /**
     * API 26+. A delayed grant is reported false here and arrives later as AUDIOFOCUS_GAIN.
     */
    boolean requestFocus(AudioFocusRequest request) {
        // A true result means focus was granted at once.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        // This object is registered as the listener, so focus changes arrive in
        // onAudioFocusChange; the gain type comes from service.focusGainType().
        return audioManager.requestAudioFocus(this, streamType, service.focusGainType())
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        // Needs the same request object that was used to request focus.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // The legacy call identifies the request by its listener, which is this object, as in
        // requestFocus(int).
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.audioFocus = AudioService.AudioFocus.Focused;
                // Cleared before playIfPaused, so a further gain does not resume a second time.
                if (service.autoResume) {
                    service.autoResume = false;
                    service.playIfPaused(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The requests ask to pause rather than be ducked. Focus is kept, so the gain that
                // ends the interruption is delivered here.
                if (service.isPlaying()) {
                    service.pause(false);
                    service.autoResume = true;
                }
                service.audioFocus = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                        ? AudioService.AudioFocus.NoFocusCanDuck : AudioService.AudioFocus.NoFocusNoDuck;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Cleared so that no later gain starts playback the user did not ask for.
                service.autoResume = false;
                service.pause(true);
                service.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
                break;
            // Other values, such as the transient gain codes, leave the state unchanged.
            default:
                break;
        }
    }
}
