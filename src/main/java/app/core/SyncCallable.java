/*
 * Callback object whose invoke() either builds an AppUpdater for the activity or schedules a status
 * refresh, depending on the mode fixed at construction.
 */
package app.core;

import cn.valletix.mobile.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Mode 0 creates an AppUpdater; any other mode posts a status update to the UI thread.
public final class SyncCallable implements Function0<Object> {
    public final int mode;
    public final MainActivity activity;

    public SyncCallable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return new AppUpdater(activity);
            default:
                // Mode 3 falls into StatusRefresher's default branch, so this posts an
                // updateStatus call.
                activity.runOnUiThread(new StatusRefresher(activity, 3));
                return Unit.INSTANCE;
        }
    }
}
