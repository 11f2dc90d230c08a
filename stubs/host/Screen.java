/*
 * What the screen shows, read from the view tree (host code, for the start and the tests): the
 * texts of the visible TextViews and Buttons of an activity, then of each dialog on top, then the
 * last toast. Views are built in code in this app, so texts are all there is to read.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private Screen() {
    }

    /** The visible texts under root, in tree order; a button's text as "[text]". */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    /** The visible texts of the activity's window. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Each dialog showing now, as its visible texts. */
    public static List<List<String>> dialogs() {
        List<List<String>> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.add(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** The whole screen as lines: the activity, the dialogs on top, the last toast. */
    public static String dump(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        for (String text : texts(activity)) out.append("  ").append(text).append('\n');
        for (List<String> dialog : dialogs()) {
            out.append("== dialog\n");
            for (String text : dialog) out.append("  ").append(text).append('\n');
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("== toast: ").append(toast).append('\n');
        return out.toString();
    }

    private static void walk(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = String.valueOf(((TextView) view).getText()).trim();
            if (!text.isEmpty()) out.add(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        }
    }
}
