/*
 * Sends a switch's checked-state change to one of two MainActivity handlers, picked by the mode
 * fixed at construction.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Forwards a switch change to MainActivity; the mode picks the handler.
public final class CheckedToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public CheckedToggleListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean isChecked) {
        // Mode 0 goes to onSwitchChanged; any other value goes to onOtherSwitchChanged, along with
        // the switch and its new state.
        switch (this.mode) {
            case 0:
                MainActivity.onSwitchChanged(this.activity, compoundButton, isChecked);
                return;
            default:
                MainActivity.onOtherSwitchChanged(this.activity, compoundButton, isChecked);
                return;
        }
    }
}
