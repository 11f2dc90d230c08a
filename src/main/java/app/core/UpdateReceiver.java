/*
 * Calls the activity's update on every broadcast it receives, ignoring the intent's action and
 * extras; the activity is fixed at construction.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.valletix.mobile.BigScreenActivity;

public final class UpdateReceiver extends BroadcastReceiver {

    public UpdateReceiver(BigScreenActivity activity) {
        this.activity = activity;
    }

    public final BigScreenActivity activity;

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.update();
    }
}
