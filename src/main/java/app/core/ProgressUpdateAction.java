/*
 * Applies one percentage from UpdateDownloader to the progress dialog. It is posted through
 * postResult because the download runs on owner.executor.
 */
package app.core;

import android.app.ProgressDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProgressUpdateAction implements Function0<Unit> {
    public final ProgressDialog dialog;
    public final int progress;

    public ProgressUpdateAction(ProgressDialog dialog, int progress) {
        this.dialog = dialog;
        this.progress = progress;
    }

    @Override
    public final Unit invoke() {
        dialog.setProgress(progress);
        return Unit.INSTANCE;
    }
}
