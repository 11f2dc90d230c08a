/*
 * Passes a click with a stored string to MainActivity's primary text handler for kind 0, or to the
 * secondary handler for every other kind.
 */
package app.core;

import android.view.View;

import cn.valletix.mobile.MainActivity;

public final class MainStringClickListener implements View.OnClickListener {

    public MainStringClickListener(MainActivity activity, String name, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
    }

    public final int kind;
    public final MainActivity activity;
    /**
     * Handed unchanged to the chosen handler on every click.
     */
    public final String name;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                MainActivity.onPrimaryTextClick(this.activity, this.name, v);
                return;
            default:
                MainActivity.onSecondaryTextClick(this.activity, this.name, v);
        }
    }
}
