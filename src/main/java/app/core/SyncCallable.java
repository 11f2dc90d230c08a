/*
 * Callback object whose a() either builds a CatalogLoader for the activity or schedules a status
 * refresh, depending on the mode fixed at construction.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Mode 0 creates a CatalogLoader; any other mode posts a status update to the UI thread.
public final class SyncCallable extends i.f implements h.a_2 {
    public final int mode;
    public final MainActivity activity;

    public SyncCallable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                return new CatalogLoader(mainActivity);
            default:
                MainActivity mainActivity2 = this.activity;
                // Mode 3 falls into StatusRefresher's default branch, so this posts an
                // updateStatus call.
                mainActivity2.runOnUiThread(new StatusRefresher(mainActivity2, 3));
                return b.h_2.a;
        }
    }
}
