/*
 * Handles dialog buttons by kind. Kinds 0, 1 and 2 forward to MainActivity's positive, negative
 * and neutral handlers. Any other kind, acting for an AppUpdater, opens the system screen that
 * lets this package install unknown apps. If that screen can't be opened, the loader is told and
 * the user gets a hint instead.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.valletix.mobile.MainActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public DialogButtonListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity.onDialogPositive((MainActivity) this.target, dialog, which);
                return;
            case 1:
                MainActivity.onDialogNegative((MainActivity) this.target, dialog, which);
                return;
            case 2:
                MainActivity.onDialogNeutral((MainActivity) this.target, dialog, which);
                return;
            default:
                AppUpdater loader = (AppUpdater) this.target;
                Activity activity = loader.activity;
                try {
                    // dismissed is set before launching. Any throwable restores it to false, and a
                    // toast asks the user to allow installs by hand.
                    loader.dismissed = true;
                    // The package: URI points the settings screen at this app's own entry.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                } catch (Throwable body) {
                    loader.dismissed = false;
                    loader.showToast("请在系统设置中允许安装应用更新");
                }
        }
    }
}
