/*
 * Refreshes the big-screen activity and reschedules itself on the activity's handler, aligned to
 * wall-clock second boundaries.
 */
package app.core;

import cn.valletix.mobile.BigScreenActivity;

public final class ClockTicker implements Runnable {

    public ClockTicker(BigScreenActivity activity) {
        this.activity = activity;
    }

    public final BigScreenActivity activity;

    @Override
    public final void run() {
        // At a time ending in 250 ms the delay is 750 ms, so each tick lands just after a whole
        // second.
        BigScreenActivity self = this.activity;
        self.update();
        // Schedule the next tick at the start of the next full second.
        self.handler.postDelayed(this, 1000L - System.currentTimeMillis() % 1000L);
    }
}
