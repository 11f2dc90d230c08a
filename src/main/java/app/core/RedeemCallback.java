/*
 * Bridge from the redemption result to the UI: it keeps the dialog views and the activity, and
 * onResult repackages the outcome as a RedeemResultTask posted with runOnUiThread, because Android
 * views may only be touched on that thread.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Receives the redemption result off the UI thread and hands it to RedeemResultTask.
public final class RedeemCallback {
    public final MainActivity activity;
    public final android.widget.EditText input;
    public final android.app.AlertDialog dialog;
    public final android.widget.TextView feedback;
    public final android.widget.Button button;

    public RedeemCallback(android.app.AlertDialog alertDialog, android.widget.Button button, android.widget.EditText editText, android.widget.TextView textView, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.input = editText;
        this.dialog = alertDialog;
        this.feedback = textView;
        this.button = button;
    }

    public final void onResult(Boolean success, Object result) {
        // Unboxing throws if success is null, and result must be a String or the cast throws.
        boolean booleanValue = success;
        String explanation = (String) result;
        this.activity.runOnUiThread(new RedeemResultTask(this.activity, booleanValue, this.input, this.dialog, this.feedback, explanation, this.button));
    }
}
