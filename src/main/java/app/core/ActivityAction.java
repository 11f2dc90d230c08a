/*
 * Runs one of four tasks chosen by kind, with target and arg cast to the types that kind needs.
 * Kind 0 ends a failed update, kind 1 passes a plan JSONObject to rechargeContact, kind 2 copies a
 * string, and any other kind adjusts the volume and calls enter.
 */
package app.core;

import android.app.ProgressDialog;
import android.media.AudioManager;

import cn.valletix.mobile.MainActivity;
import cn.valletix.mobile.StartChecksActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class ActivityAction implements Function0<Unit> {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ActivityAction(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0:
                AppUpdater owner = (AppUpdater) target;
                // Clears checking and dismisses the progress dialog that UpdateDownloader was
                // filling, so the updater is no longer busy.
                owner.checking = false;
                ((ProgressDialog) arg).dismiss();
                owner.showToast("更新包下载或校验失败，请稍后重试");
                return Unit.INSTANCE;
            case 1:
                ((MainActivity) target).rechargeContact((JSONObject) arg);
                return Unit.INSTANCE;
            case 2:
                ((MainActivity) target).copy((String) arg);
                return Unit.INSTANCE;
            default:
                AudioManager audioManager = (AudioManager) target;
                // Raise the music stream to at least half of its maximum
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2), 0);
                ((StartChecksActivity) arg).enter();
                return Unit.INSTANCE;
        }
    }
}
