/*
 * Resets the shared AudioPlayer state. It empties the queue, releases and drops the current
 * MediaPlayer, marks playback stopped, and abandons audio focus with the stored focusRequest.
 */
package app.core;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class PlayerCleanupTask implements Runnable {
    @Override
    public final void run() {
        AudioPlayer.queue.clear();
        MediaPlayer mediaPlayer = AudioPlayer.currentPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        AudioPlayer.currentPlayer = null;
        AudioPlayer.playing = false;
        AudioManager audioManager = AudioPlayer.audioManager;
        if (audioManager != null) {
            audioManager.abandonAudioFocusRequest(AudioPlayer.focusRequest);
        }
    }
}
