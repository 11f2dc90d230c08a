/*
 * Broadcast receiver tied to one MainActivity: on any broadcast it does a full render when tab 1
 * is showing and only updateStatus otherwise. The intent's contents are never read.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Re-renders the list on tab 1, otherwise only refreshes the status.
public final class TabRefreshReceiver extends android.content.BroadcastReceiver {
    public final MainActivity activity;

    public TabRefreshReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(android.content.Context context, android.content.Intent intent) {
        if (activity.tab == 1) {
            activity.render();
        } else {
            activity.updateStatus();
        }
    }
}
