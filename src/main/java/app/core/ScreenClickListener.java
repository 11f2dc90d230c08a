/*
 * Routes a view click by kind. Kind 0 hands it to BigScreenActivity's handler. Kind 1 opens
 * ScreenshotActivity with officialAccount set to true. Any other kind goes to ScreenshotActivity's
 * handler. The stored context is cast to the activity that handler expects.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.valletix.mobile.BigScreenActivity;
import cn.valletix.mobile.ScreenshotActivity;

public final class ScreenClickListener implements View.OnClickListener {

    public ScreenClickListener(Context activity, int kind) {
        this.kind = kind;
        this.context = activity;
    }

    public final int kind;
    public final Context context;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                BigScreenActivity.onViewClick((BigScreenActivity) this.context, v);
                return;
            case 1:
                // UiStyles.createOfficialAccountView attaches kind 1, so tapping that image opens
                // this screen.
                this.context.startActivity(new Intent(this.context, ScreenshotActivity.class).putExtra("officialAccount", true));
                return;
            default:
                ScreenshotActivity.onViewClick((ScreenshotActivity) this.context, v);
        }
    }
}
