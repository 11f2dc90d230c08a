/*
 * Runs when the redeem dialog appears and gives the positive button a RedeemClickListener that
 * carries the same dialog, button, input and feedback views, so validation and the background
 * redemption start from that button.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Binds the redeem handler to the positive button once the dialog is shown, so it does not auto-dismiss.
public final class RedeemDialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final android.widget.TextView feedback;
    public final android.widget.EditText input;
    public final android.app.AlertDialog dialog;
    public final MainActivity activity;

    public RedeemDialogShowListener(android.app.AlertDialog alertDialog, android.widget.EditText editText, android.widget.TextView textView, MainActivity mainActivity) {
        this.dialog = alertDialog;
        this.input = editText;
        this.feedback = textView;
        this.activity = mainActivity;
    }

    @Override
    public final void onShow(android.content.DialogInterface dialogInterface) {
        android.widget.EditText editText = this.input;
        android.widget.TextView textView = this.feedback;
        MainActivity mainActivity = this.activity;
        android.app.AlertDialog alertDialog = this.dialog;
        // AlertDialog creates its buttons only when it is shown, which is why this lookup waits for
        // onShow.
        android.widget.Button button = alertDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // setOnClickListener replaces any earlier listener, so showing the dialog again does not
        // stack handlers.
        button.setOnClickListener(new RedeemClickListener(alertDialog, button, editText, textView, mainActivity));
    }
}
