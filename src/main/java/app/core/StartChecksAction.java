/*
 * Holds one of nine StartChecksActivity actions, chosen by kind, and runs it when invoke() is called.
 * invoke() always returns Unit.INSTANCE. The kinds open MainActivity with the membership extra and
 * finish, rerun check, post StartChecksTask kind 2, open the notification listener settings, open
 * this app's details settings, or call showGuide.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import cn.valletix.mobile.MainActivity;
import cn.valletix.mobile.StartChecksActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartChecksAction implements Function0<Unit> {
    public final int kind;
    public final StartChecksActivity activity;

    public StartChecksAction(StartChecksActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, MainActivity.class).putExtra("membership", true));
                activity.finish();
                return Unit.INSTANCE;
            case 1:
                this.activity.check();
                return Unit.INSTANCE;
            case 2:
                // runOnUiThread puts the task on the main thread whichever thread calls invoke().
                activity.runOnUiThread(new StartChecksTask(activity, 2));
                return Unit.INSTANCE;
            case 3:
                this.activity.check();
                return Unit.INSTANCE;
            case 4:
                this.activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                return Unit.INSTANCE;
            case 5:
                // waitingSettings is set before the settings screen is started. If starting fails,
                // the flag is cleared, backgroundReviewed is set and check runs at once, so
                // nothing waits on a screen that never opened.
                activity.waitingSettings = true;
                try {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                } catch (Throwable throwable) {
                    activity.waitingSettings = false;
                    activity.backgroundReviewed = true;
                    activity.check();
                }
                return Unit.INSTANCE;
            case 6:
                // Clears the attempt state in waitCount and repairAttempted before opening the
                // listener settings.
                activity.waitCount = 0;
                activity.repairAttempted = false;
                activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                return Unit.INSTANCE;
            case 7:
                this.activity.showGuide(true);
                return Unit.INSTANCE;
            // Every kind above 7 or below 0 calls showGuide(false).
            default:
                this.activity.showGuide(false);
                return Unit.INSTANCE;
        }
    }
}
