/*
 * Chains clip playback through the shared AudioPlayer state. When a clip finishes, its player is
 * released, currentPlayer is cleared, and playClip is called with the same list and index plus
 * one. For example, finishing clip 2 requests clip 3.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.List;

public final class ClipPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Context context;
    public final List clips;
    public final int index;

    public ClipPlaybackCompletionListener(Context context, List clips, int index) {
        this.context = context;
        this.clips = clips;
        this.index = index;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        Context context = this.context;
        List clips = this.clips;
        player.release();
        AudioPlayer.currentPlayer = null;
        AudioPlayer.playClip(context, clips, index + 1);
    }
}
