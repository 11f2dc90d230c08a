/*
 * Kind 0 starts another app by package name, and any other kind opens that package's notification
 * settings. Both report trouble with short toasts naming appName instead of throwing, and both
 * return Unit.INSTANCE whatever happens.
 */
package app.core;

import android.content.Intent;
import android.widget.Toast;

import cn.valletix.mobile.StartChecksActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LaunchAppAction implements Function0<Unit> {
    public final int kind;
    public final StartChecksActivity activity;
    public final String packageName;
    public final String appName;

    public LaunchAppAction(StartChecksActivity activity, String packageName, String appName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.packageName = packageName;
        this.appName = appName;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0:
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                // PackageManager gives a null launch intent when the package has no launchable
                // entry, for example when it is not installed, so the user is asked to install
                // appName.
                if (launch == null) {
                    Toast.makeText(activity, "请先安装" + appName, Toast.LENGTH_SHORT).show();
                } else {
                    // Even a non-null intent can fail to start. The failure is caught and
                    // answered with a toast asking the user to open appName by hand.
                    try {
                        activity.startActivity(launch);
                    } catch (Throwable throwable) {
                        Toast.makeText(activity, "请手动打开" + appName, Toast.LENGTH_SHORT).show();
                    }
                }
                return Unit.INSTANCE;
            default:
                try {
                    // The target package travels in the APP_PACKAGE extra. If no activity handles
                    // the intent, startActivity throws ActivityNotFoundException, which ends in
                    // the toast telling the user to turn on the notification in phone settings.
                    activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", this.packageName));
                } catch (Throwable throwable) {
                    Toast.makeText(activity, "请在手机设置中打开" + this.appName + "通知", Toast.LENGTH_SHORT).show();
                }
                return Unit.INSTANCE;
        }
    }
}
