/*
 * Finishes a redemption on the UI thread. It first checks that the activity is still alive. On
 * success it closes the redeem dialog and shows the new expiry in a fresh dialog; on failure it
 * writes the explanation in red and restores every control RedeemClickListener disabled.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Applies the redemption result on the UI thread: closes the dialog on success, otherwise shows the reason and unlocks it.
public final class RedeemResultTask implements Runnable {
    public final MainActivity activity;
    public final boolean success;
    public final android.widget.EditText input;
    public final android.app.AlertDialog dialog;
    public final android.widget.TextView feedback;
    public final String explanation;
    public final android.widget.Button button;

    public RedeemResultTask(MainActivity activity, boolean success, android.widget.EditText input, android.app.AlertDialog dialog, android.widget.TextView feedback, String explanation, android.widget.Button button) {
        this.activity = activity;
        this.success = success;
        this.input = input;
        this.dialog = dialog;
        this.feedback = feedback;
        this.explanation = explanation;
        this.button = button;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        android.widget.EditText editText = this.input;
        android.widget.TextView textView = this.feedback;
        String str = this.explanation;
        // For a finishing or destroyed activity the result is dropped: no dialog is dismissed or
        // shown and no control is re-enabled.
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        android.app.AlertDialog alertDialog = this.dialog;
        if (success) {
            // On success the code is wiped from the input and the status is refreshed before the
            // confirmation dialog is built.
            editText.getText().clear();
            alertDialog.dismiss();
            mainActivity.updateStatus();
            android.app.AlertDialog.Builder title = new android.app.AlertDialog.Builder(mainActivity).setTitle("授权已开通");
            // The expiry comes from LicenseManager.expiresAt(), formatted by mainActivity.date;
            // the single button has no listener, so it only closes the confirmation.
            title.setMessage("会员到期：" + mainActivity.date(LicenseManager.expiresAt()) + "\n\n授权已生效。收款播报还需开启通知使用权，并保持后台运行。").setPositiveButton("好的", null).show();
            return;
        }
        // Each locked control from RedeemClickListener is re-enabled, so the user can edit the
        // code and retry or cancel.
        textView.setTextColor(UiStyles.colorRed);
        textView.setText(str);
        this.button.setEnabled(true);
        editText.setEnabled(true);
        alertDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
    }
}
