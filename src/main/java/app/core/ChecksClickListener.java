/*
 * Routes a click to StartChecksActivity with the clicked view. Mode 0 calls onPrimaryClick, and
 * every other mode, negatives included, calls onSecondaryClick.
 */
package app.core;

import android.view.View;

import cn.valletix.mobile.StartChecksActivity;

public final class ChecksClickListener implements View.OnClickListener {
    public final int mode;
    public final StartChecksActivity activity;

    public ChecksClickListener(StartChecksActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                StartChecksActivity.onPrimaryClick(activity, view);
                return;
            default:
                StartChecksActivity.onSecondaryClick(activity, view);
        }
    }
}
