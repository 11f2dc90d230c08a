/*
 * Holds no state; each inset pass goes to the static MainActivity.onApplyInsets, and its return
 * value is what this listener reports.
 */
package app.core;

import cn.valletix.mobile.MainActivity;

// Delegates window inset handling to MainActivity.
public final class WindowInsetsListener implements android.view.View.OnApplyWindowInsetsListener {
    public WindowInsetsListener() {
    }

    @Override
    public final android.view.WindowInsets onApplyWindowInsets(android.view.View view, android.view.WindowInsets windowInsets) {
        return MainActivity.onApplyInsets(view, windowInsets);
    }
}
