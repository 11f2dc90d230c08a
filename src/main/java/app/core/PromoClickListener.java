/*
 * Sends clicks from the promo screen's buttons to PromoActivity handlers, picked by a mode fixed
 * at construction.
 */
package app.core;

import cn.valletix.mobile.PromoActivity;

// Forwards a button click to PromoActivity; the mode picks the handler.
public final class PromoClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final PromoActivity activity;

    public PromoClickListener(PromoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        // 0 goes to onCloseClick and 1 to onDesktopClick; every other value, not just 2, goes to
        // onScreenshotClick.
        switch (this.mode) {
            case 0:
                PromoActivity.onCloseClick(this.activity, view);
                return;
            case 1:
                PromoActivity.onDesktopClick(this.activity, view);
                return;
            default:
                PromoActivity.onScreenshotClick(this.activity, view);
                return;
        }
    }
}
