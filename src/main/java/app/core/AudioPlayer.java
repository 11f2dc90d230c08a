/*
 * Turns a received amount into an ordered list of WAV clip names and plays the queued lists one
 * after another through MediaPlayer. queueAmountPrompt builds the list and posts a DispatchTask to
 * the main-looper handler. playNext polls the static queue, requests transient audio focus and
 * starts playClip. playClip prepares one clip asynchronously and hands its completion listener the
 * list and index. When the queue runs dry, playing is cleared and focus is abandoned. All state is
 * static and shared by every caller.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.io.CloseableKt;

public abstract class AudioPlayer {

    /**
     * Each element is one announcement's clips in speaking order; playNext takes them from the
     * head.
     */
    public static final ArrayDeque<List<String>> queue = new ArrayDeque<>();
    public static MediaPlayer currentPlayer;
    public static AudioManager audioManager;
    public static boolean playing;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final AudioAttributes playbackAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    public static final AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(playbackAttributes)
            .build();

    /**
     * Holds the last user-facing failure text, set when focus is denied or a clip can't be played;
     * volatile so a read from another thread sees the latest write.
     */
    public static volatile String lastError = "";

    // Builds the clip sequence announcing an amount given in fen and hands it to the main thread.
    public static void queueAmountPrompt(Context context, String channel, final long fen) {
        // The opening clip depends on the channel: "zfsk_online" for the one channel string
        // compared here, "tts_success" for any other.
        ArrayList<String> clips = new ArrayList<>(Arrays.asList(new String[]{channel.equals("微信") ? "zfsk_online" : "tts_success"}));
        // fen is in hundredths, e.g. 1234567 splits into yuan 12345 and cents 67.
        long yuan = fen / 100L;
        if (yuan == 0L) {
            clips.add("tts_0");
        } else {
            // Example 12345: tenThousand 1 gives "tts_1, tts_ten_thousand", then rem 2345 gives
            // "tts_2, tts_thousand, tts_3, tts_hundred, tts_4, tts_ten, tts_5".
            long tenThousand = yuan / 10000L;
            long rem = yuan % 10000L;
            if (tenThousand > 0L) {
                appendNumberPrompts(clips, tenThousand, true);
                clips.add("tts_ten_thousand");
            }
            if (rem > 0L) {
                // A remainder below 1000 after a nonzero ten-thousand group needs a spoken zero,
                // e.g. 10500 reads one, ten-thousand, zero, five, hundred.
                if (tenThousand > 0L && rem < 1000L) {
                    clips.add("tts_0");
                }
                // firstGroup is true only when there is no ten-thousand group, so dropping the
                // leading "one" applies only at the very start of the number.
                appendNumberPrompts(clips, rem, tenThousand == 0L);
            }
        }
        // The tenths digit is always spoken after the dot, even when it is 0, e.g. 5 cents gives
        // dot, 0, 5. The hundredths digit is spoken only when nonzero, e.g. 50 cents gives dot, 5.
        long cents = fen % 100L;
        if (cents > 0L) {
            clips.add("tts_dot");
            clips.add("tts_" + (cents / 10L));
            long last = cents % 10L;
            if (last > 0L) {
                clips.add("tts_" + last);
            }
        }
        clips.add("tts_yuan");
        mainHandler.post(new DispatchTask(clips, context, 4));
    }

    // Appends the clips for a group of up to four digits; a leading "one" before "ten" is dropped in the first group.
    public static final void appendNumberPrompts(ArrayList<String> output, long value, boolean firstGroup) {
        // pendingZero records a zero that follows an earlier nonzero digit, so one "tts_0" is
        // spoken before the next nonzero digit. Leading and trailing zeros speak nothing, e.g.
        // 1005 gives one thousand zero five, and 1500 gives one thousand five hundred.
        boolean pendingZero = false;
        boolean hasOutput = false;
        Iterator divisors = Arrays.asList(new Long[]{1000L, 100L, 10L, 1L}).iterator();
        int index = 0; for (; divisors.hasNext(); index++) {
            long divisor = ((Number) divisors.next()).longValue();
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            long digit = (value / divisor) % 10L;
            if (digit == 0L) {
                if (hasOutput) pendingZero = true;
                continue;
            }
            if (pendingZero) output.add("tts_0");
            pendingZero = false;
            // The digit clip is skipped only for a 1 in the tens place when nothing has been
            // output yet and this is the first group, so 15 reads "ten five" while 115 and 2015
            // keep their "one".
            if (index != 2 || digit != 1L || hasOutput || !firstGroup) {
                output.add("tts_" + digit);
            }
            // Index 3 is the units place, which has no unit clip.
            if (index < 3) {
                output.add(Arrays.asList(new String[]{"tts_thousand", "tts_hundred", "tts_ten"}).get(index));
            }
            hasOutput = true;
        }
    }

    /**
     * Starts the next queued announcement, or ends the session when the queue is empty.
     */
    public static void playNext(Context context) {
        List clips = queue.poll();
        if (clips == null) {
            playing = false;
            if (audioManager != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
            return;
        }

        playing = true;
        // The manager is kept in a field so the empty-queue branch can later abandon focus with
        // the same request.
        AudioManager am = (AudioManager) context.getSystemService(AudioManager.class);
        audioManager = am;
        // If focus isn't granted, every pending announcement is dropped rather than retried, and
        // playing is reset so a later caller can start again.
        if (am == null || am.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            lastError = "当前无法获得音频输出，请核对流水";
            queue.clear();
            playing = false;
            return;
        }
        playClip(context, clips, 0);
    }

    /**
     * Plays the clip at index; once index passes the end, control moves on to the next queued
     * announcement.
     */
    public static void playClip(Context context, List clips, int index) {
        if (index >= clips.size()) {
            playNext(context);
            return;
        }

        try {
            // Clip names map to assets at audio/<name>.wav.
            AssetFileDescriptor fd = context.getAssets().openFd("audio/" + clips.get(index) + ".wav");
            MediaPlayer player = new MediaPlayer();
            currentPlayer = player;
            player.setAudioAttributes(playbackAttributes);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } catch (Throwable e) {
                CloseableKt.closeFinally(fd, e);
                throw e;
            }
            CloseableKt.closeFinally(fd, null);

            player.setOnPreparedListener(new PlayerPreparedListener());
            // The completion listener gets the context, the list and this index, which is how the
            // sequence is carried from clip to clip.
            player.setOnCompletionListener(new ClipPlaybackCompletionListener(context, clips, index));
            player.setOnErrorListener(new PlayerErrorListener(context));
            player.prepareAsync();
        } catch (Exception e) {
            MediaPlayer player = currentPlayer;
            if (player != null) {
                player.release();
            }

            currentPlayer = null;
            lastError = "语音资源无法播放，请核对流水";
            playNext(context);
        }
    }
}
