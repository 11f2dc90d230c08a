/*
 * Finishes a successful download. It clears owner.checking, closes the progress dialog, stores the
 * release and package file as owner.pendingTask, and asks installApk to install the file.
 */
package app.core;

import android.app.ProgressDialog;

import java.io.File;

import kotlin.Pair;
import kotlin.Unit;

public final class UpdateReadyAction extends i.f implements h.a_2 {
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
    public final Object a() {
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
