/*
 * Applies one percentage from UpdateDownloader to the progress dialog. It is posted through
 * runOnMainThread because the download runs on owner.executor.
 */
package app.core;

import android.app.ProgressDialog;

import kotlin.Unit;

public final class ProgressUpdateAction extends i.f implements h.a_2 {
    public final ProgressDialog dialog;
    public final int progress;

    public ProgressUpdateAction(ProgressDialog dialog, int progress) {
        this.dialog = dialog;
        this.progress = progress;
    }

    @Override
    public final Object a() {
        dialog.setProgress(progress);
        return Unit.INSTANCE;
    }
}
