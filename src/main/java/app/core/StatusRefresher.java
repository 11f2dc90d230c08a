/*
 * Runnable posted to run a MainActivity refresh; the mode fixed at construction decides between
 * render and updateStatus.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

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
                activity.updateStatus();
                return;
            case 1:
                activity.render();
                return;
            case 2:
                activity.updateStatus();
                return;
            default:
                activity.updateStatus();
                return;
        }
    }
}
