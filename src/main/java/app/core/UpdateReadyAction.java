/*
 * Finishes a successful download. It clears owner.checking, closes the progress dialog, stores the
 * release and package file as owner.pendingTask, and asks installApk to install the file.
 */
package app.core;

import android.app.ProgressDialog;

import java.io.File;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UpdateReadyAction implements Function0<Unit> {
    public final AppUpdater owner;
    public final ProgressDialog dialog;
    public final Release release;
    public final File apkFile;

    public UpdateReadyAction(AppUpdater owner, ProgressDialog dialog, Release release, File apkFile) {
        this.owner = owner;
        this.dialog = dialog;
        this.release = release;
        this.apkFile = apkFile;
    }

    @Override
    public final Unit invoke() {
        AppUpdater owner = this.owner;
        owner.checking = false;
        dialog.dismiss();
        // pendingTask is set before installApk, so it already holds this release and file while
        // the install call runs.
        owner.pendingTask = new Pair<>(release, apkFile);
        owner.installApk(release, apkFile);
        return Unit.INSTANCE;
    }
}
