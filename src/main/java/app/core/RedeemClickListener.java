/*
 * Click handler for the redeem button: it reads the code from the input and rejects it with an
 * inline error when it is blank. Otherwise it locks the dialog and hands the code to
 * LicenseManager.executor with a RedeemCallback, which later reports back through
 * RedeemResultTask.
 */
package app.core;

import cn.valletix.mobile.MainActivity;
import kotlin.text.StringsKt;

// Validates the entered code, locks the dialog and starts the redemption in the background.
public final class RedeemClickListener implements android.view.View.OnClickListener {
    public final android.widget.EditText input;
    public final android.widget.Button button;
    public final android.app.AlertDialog dialog;
    public final android.widget.TextView feedback;
    public final MainActivity activity;

    public RedeemClickListener(android.app.AlertDialog alertDialog, android.widget.Button button, android.widget.EditText editText, android.widget.TextView textView, MainActivity mainActivity) {
        this.input = editText;
        this.button = button;
        this.dialog = alertDialog;
        this.feedback = textView;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(android.view.View view) {
        android.widget.EditText editText = this.input;
        android.widget.TextView textView = this.feedback;
        MainActivity mainActivity = this.activity;
        // The trimmed raw text is the value that is both checked and sent to the
        // executor.
        String trim = StringsKt.trim(editText.getText().toString()).toString();
        if (StringsKt.isBlank(trim)) {
            // On rejection nothing is locked and the dialog stays open, so the entry can be
            // corrected and submitted again.
            editText.setError("请输入授权码");
            return;
        }
        android.widget.Button button = this.button;
        // Disabling both buttons and the input and turning off back-press and outside-touch cancel
        // blocks a second redemption or a dismissal while one runs; RedeemResultTask reverses
        // every step on failure.
        button.setEnabled(false);
        editText.setEnabled(false);
        android.app.AlertDialog alertDialog = this.dialog;
        alertDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        textView.setTextColor(mainActivity.muted);
        textView.setText("正在兑换并同步会员授权…");
        RedeemCallback redeemCallback = new RedeemCallback(alertDialog, button, editText, textView, mainActivity);
        DispatchTask executorRunnable = new DispatchTask(trim, redeemCallback, 2);
        LicenseManager.executor.execute(executorRunnable);
    }
}
