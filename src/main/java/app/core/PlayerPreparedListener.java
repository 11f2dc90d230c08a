/*
 * Starts playback as soon as a MediaPlayer finishes preparing.
 */
package app.core;

import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer player) {
        player.start();
    }
}
