/*
 * Ends an update check that could not finish. It clears owner.checking and shows a toast only when
 * showError is true.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UpdateFailedAction implements Function0<Unit> {
    public final AppUpdater owner;
    public final boolean showError;

    public UpdateFailedAction(AppUpdater owner, boolean showError) {
        this.owner = owner;
        this.showError = showError;
    }

    @Override
    public final Unit invoke() {
        AppUpdater owner = this.owner;
        owner.checking = false;
        if (showError) {
            owner.showToast("暂时无法检查更新，请稍后重试");
        }
        return Unit.INSTANCE;
    }
}
