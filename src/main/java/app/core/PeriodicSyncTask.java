/*
 * Runs on the activity's handler and keeps itself scheduled; licence and catalog work starts only
 * once the stored consent flag is true.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Every 30 seconds: updates the status and, once consent is given, refreshes the licence (and the catalog on tab 2).
public final class PeriodicSyncTask implements Runnable {
    public final MainActivity activity;

    public PeriodicSyncTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.updateStatus();
        if (mainActivity.getSettings().getBoolean("consent", false)) {
            // The first argument is true only on tab 2; SyncCallable mode 1 then posts a status
            // update.
            LicenseManager.INSTANCE.refresh(mainActivity.tab == 2, new SyncCallable(mainActivity, 1));
            if (mainActivity.tab == 2) {
                mainActivity.fetchCatalog();
            }
        }
        // Reposts on every run, with or without consent, so the cycle continues until the handler
        // drops this callback.
        mainActivity.handler.postDelayed(this, 30000L);
    }
}
