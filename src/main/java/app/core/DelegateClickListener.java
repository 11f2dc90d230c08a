/*
 * Forwards a click with a stored Function0 callback to one of four static handlers picked by kind:
 * MainActivity's, PromoActivity's, or StartChecksActivity's primary or secondary action. Kind 3
 * and any unlisted value take the last branch.
 */
package app.core;

import android.view.View;

import cn.valletix.mobile.MainActivity;
import cn.valletix.mobile.PromoActivity;
import cn.valletix.mobile.StartChecksActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DelegateClickListener implements View.OnClickListener {

    public DelegateClickListener(Function0<Unit> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    public final int kind;
    public final Function0<Unit> callback;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                MainActivity.onActionClick(this.callback, v);
                return;
            case 1:
                PromoActivity.onActionClick(this.callback, v);
                return;
            case 2:
                StartChecksActivity.onPrimaryActionClick(this.callback, v);
                return;
            default:
                StartChecksActivity.onSecondaryActionClick(this.callback, v);
        }
    }
}
