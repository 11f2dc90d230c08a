/*
 * Handles dialog clicks, choosing the behavior by kind. Kind 0 is the download button of the
 * release dialog: it marks the updater busy, shows a non-cancelable horizontal progress dialog
 * scaled 0 to 100, and starts UpdateDownloader on owner.executor. Any other kind forwards the
 * list, activity, dialog and which to MainActivity.onListItemClick.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import cn.valletix.mobile.MainActivity;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public DialogClickListener(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // target and extra must match kind. Kind 0 needs AppUpdater and Release, every other kind
        // needs ArrayList and MainActivity, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                AppUpdater owner = (AppUpdater) target;
                Release release = (Release) extra;
                // checking stays true until UpdateReadyAction or ActivityAction kind 0 clears it.
                owner.checking = true;
                ProgressDialog progress = new ProgressDialog(owner.activity);
                progress.setTitle("下载更新 " + release.name);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(100);
                progress.setCancelable(false);
                progress.show();
                owner.dialog = progress;
                owner.executor.execute(new UpdateDownloader(owner, release, progress));
                return;
            default:
                MainActivity.onListItemClick((ArrayList) target, (MainActivity) extra, dialog, which);
        }
    }
}
