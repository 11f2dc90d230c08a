/*
 * Shows the result of an update check. It clears owner.checking, saves the current time in
 * preferences under checked, and offers a download dialog whose positive button starts
 * DialogClickListener kind 0.
 */
package app.core;

import android.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReleaseDialogAction implements Function0<Unit> {
    public final AppUpdater owner;
    public final Release release;
    public final boolean forced;

    public ReleaseDialogAction(AppUpdater owner, Release release, boolean forced) {
        this.owner = owner;
        this.release = release;
        this.forced = forced;
    }

    @Override
    public final Unit invoke() {
        AppUpdater owner = this.owner;
        owner.checking = false;
        owner.preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
        Release release = this.release;
        // Only a release code above 15 opens the dialog. Otherwise a toast appears only when
        // forced is true, and nothing is shown when forced is false.
        if (release.code > 15) {
            owner.dialog = new AlertDialog.Builder(owner.activity).setTitle("发现新版本 " + release.name)
                    .setMessage(release.notes + "\n\n下载后由安卓系统确认安装，保留本机会员和流水。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("下载更新", new DialogClickListener(owner, release, 0)).show();
        } else if (forced) {
            owner.showToast("当前已是最新版本 v0.3.2");
        }
        return Unit.INSTANCE;
    }
}
