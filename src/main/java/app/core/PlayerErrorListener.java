/*
 * On a playback error, releases the failing player, clears currentPlayer, stores a message in
 * AudioPlayer.lastError and moves on with playNext. Returning true marks the error handled, so
 * MediaPlayer does not also call the completion listener.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final Context context;

    public PlayerErrorListener(Context context) {
        this.context = context;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        Context context = this.context;
        player.release();
        AudioPlayer.currentPlayer = null;
        AudioPlayer.lastError = "播放失败，请检查媒体音量或蓝牙连接";
        AudioPlayer.playNext(context);
        return true;
    }
}
