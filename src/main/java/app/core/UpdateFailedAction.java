/*
 * Ends an update check that could not finish. It clears owner.checking and shows a toast only when
 * showError is true.
 */
package app.core;

import kotlin.Unit;

public final class UpdateFailedAction extends i.f implements h.a_2 {
    public final AppUpdater owner;
    public final boolean showError;

    public UpdateFailedAction(AppUpdater owner, boolean showError) {
        this.owner = owner;
        this.showError = showError;
    }

    @Override
    public final Object a() {
        AppUpdater owner = this.owner;
        owner.checking = false;
        if (showError) {
            owner.showToast("暂时无法检查更新，请稍后重试");
        }
        return Unit.INSTANCE;
    }
}
