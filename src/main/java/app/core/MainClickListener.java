/*
 * Sends a click to MainActivity's primary button handler for kind 0 and to the secondary handler
 * for every other kind, passing the activity held since construction.
 */
package app.core;

import android.view.View;

import cn.valletix.mobile.MainActivity;

public final class MainClickListener implements View.OnClickListener {

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final int kind;
    public final MainActivity activity;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                MainActivity.onPrimaryButtonClick(this.activity, v);
                return;
            default:
                MainActivity.onSecondaryButtonClick(this.activity, v);
        }
    }
}
