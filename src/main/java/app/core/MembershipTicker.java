/*
 * Self-repeating task on the activity's handler: each run refreshes the membership display and
 * then posts itself 1000 ms later, so one outside post starts the loop.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Refreshes the membership display once a second.
public final class MembershipTicker implements Runnable {
    public final MainActivity activity;

    public MembershipTicker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity main = this.activity;
        main.updateMembershipDisplay();
        main.handler.postDelayed(this, 1000L);
    }
}
