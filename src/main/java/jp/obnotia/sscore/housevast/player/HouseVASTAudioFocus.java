/*
 * Requests and releases audio focus for playback, choosing the request style by API level. On
 * Android 8.0 (API 26) and later it builds an AudioFocusRequest and keeps it. On older versions it
 * uses the listener-based request and records whether focus was granted. stop releases only what
 * start stored, so call start and stop on the same instance; both return quietly when no
 * AudioManager is available.
 */
package jp.obnotia.sscore.housevast.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * プレイヤーのオーディオフォーカス要求を管理します。
 */
public final class HouseVASTAudioFocus {
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener;

    public HouseVASTAudioFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    /** API 26 以降で発行したフォーカス要求。 */
    public AudioFocusRequest focusRequest;
    /** API 26 未満でフォーカスを取得できたかどうか。 */
    public boolean focusGranted;

    public final void start(Context context) {
        Object systemService = context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        if (audioManager == null) {
            return;
        }

        // On API 26+ the result of the request is ignored and the request is always kept, so stop
        // abandons it whether focus was granted, delayed or refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder focusRequestBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            // Delayed gain is accepted, so focus may arrive later through the listener instead of
            // at request time.
            this.focusRequest = focusRequestBuilder
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this.focusChangeListener)
                    .build();

            audioManager.requestAudioFocus(this.focusRequest);
        } else {
            // Requests full gain on the music stream; only a granted result is remembered for
            // stop.
            int result = audioManager.requestAudioFocus(this.focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            this.focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public final void stop(Context context) {
        Object systemService = context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        if (audioManager == null) {
            return;
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = this.focusRequest;
            if (request != null) {
                audioManager.abandonAudioFocusRequest(request);
            }
            // Cleared so that a second stop abandons nothing.
            this.focusRequest = null;
        } else {
            if (this.focusGranted) {
                audioManager.abandonAudioFocus(this.focusChangeListener);
                // Reset so that a repeated stop does not abandon again.
                this.focusGranted = false;
            }
        }
    }
}
