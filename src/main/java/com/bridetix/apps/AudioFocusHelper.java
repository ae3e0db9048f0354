/*
 * The helper is itself the focus listener for the stream-type request and abandon calls; the
 * AudioFocusRequest methods use whatever listener the request carries. resumeOnGain records
 * whether a transient loss paused playing audio, so that regaining focus resumes only in that
 * case.
 */
package com.bridetix.apps;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService and passes focus changes on
 * to it: a transient loss pauses playback and the regained focus resumes it, a permanent loss
 * pauses it for good. Each request method returns true when the request was granted.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;
    private boolean resumeOnGain;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestFocusWith(AudioFocusRequest request) {
        // Only callable on API 26 and up, where AudioFocusRequest exists.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean abandonFocusWith(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestStreamFocus(int streamType) {
        // Asks for lasting focus (AUDIOFOCUS_GAIN) on the given stream, with this object as the
        // listener.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // If audio is playing, a transient loss pauses it and sets resumeOnGain, and the
                // next gain resumes it. If audio was already paused at the loss, the gain resumes
                // nothing.
                if (resumeOnGain) {
                    resumeOnGain = false;
                    service.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // A loss that allows ducking is handled like a full transient loss: playback pauses
            // rather than lowering its volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Focus is kept, so it comes back to this listener.
                if (service.isPlaying()) {
                    resumeOnGain = true;
                    service.pause(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss clears resumeOnGain, so a later gain never restarts playback.
                resumeOnGain = false;
                service.pause(true);
                break;
            default:
                break;
        }
    }
}
