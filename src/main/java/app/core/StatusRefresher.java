/*
 * Runnable posted to run a MainActivity refresh; the mode fixed at construction decides between
 * render and updateStatus, and a null activity makes the Kotlin null check throw before any call.
 */
package app.core;

import cn.valletix.mobile.MainActivity;
import kotlin.jvm.internal.Intrinsics;

// Mode 1 re-renders the screen; every other mode updates the status.
public final class StatusRefresher implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public StatusRefresher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0 and 2 and every other value run the same updateStatus call; only 1 differs.
        // SyncCallable posts mode 3, which lands in the default branch.
        switch (mode) {
            case 0:
                MainActivity mainActivity = activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.updateStatus();
                return;
            case 1:
                MainActivity mainActivity2 = activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                mainActivity2.render();
                return;
            case 2:
                MainActivity mainActivity3 = activity;
                Intrinsics.checkNotNullParameter(mainActivity3, "this$0");
                mainActivity3.updateStatus();
                return;
            default:
                MainActivity mainActivity4 = activity;
                Intrinsics.checkNotNullParameter(mainActivity4, "this$0");
                mainActivity4.updateStatus();
                return;
        }
    }
}
