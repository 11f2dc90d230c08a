/*
 * Wraps one receipt and a mode so a dialog button can send its click back to MainActivity; the
 * dialog and the button id are passed on unchanged.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Forwards a dialog button click together with its receipt to MainActivity; the mode picks the handler.
public final class DialogActionListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final Receipt receipt;
    public final MainActivity activity;

    public DialogActionListener(MainActivity activity, Receipt receipt, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.receipt = receipt;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialogInterface, int id) {
        // Only mode 0 reaches onReceiptChosen; every other value, negatives included, falls to
        // onReceiptDismissed, so a new mode needs its own case.
        switch (this.mode) {
            case 0:
                MainActivity.onReceiptChosen(this.activity, this.receipt, dialogInterface, id);
                return;
            default:
                MainActivity.onReceiptDismissed(this.activity, this.receipt, dialogInterface, id);
                return;
        }
    }
}
