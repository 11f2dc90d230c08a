/*
 * Forwards a click to a static handler picked by kind, casting owner and argument to what that
 * handler takes. MainActivity receives a JSON item or a Receipt, a layout gets a button, and
 * StartChecksActivity gets a string item. The casts happen at click time, so a kind that doesn't
 * match its owner fails only when clicked.
 */
package app.core;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.valletix.mobile.MainActivity;
import cn.valletix.mobile.StartChecksActivity;

import org.json.JSONObject;

public final class RouteClickListener implements View.OnClickListener {

    /**
     * owner is typed as KeyEvent.Callback so both the activities and a LinearLayout can be passed.
     */
    public RouteClickListener(KeyEvent.Callback owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    public final int kind;
    public final KeyEvent.Callback owner;
    public final Object argument;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                MainActivity.onJsonItemClick((MainActivity) this.owner, (JSONObject) this.argument, v);
                return;
            case 1:
                MainActivity.onReceiptClick((MainActivity) this.owner, (Receipt) this.argument, v);
                return;
            case 2:
                MainActivity.onLayoutButtonClick((LinearLayout) this.owner, (Button) this.argument, v);
                return;
            default:
                StartChecksActivity.onItemClick((StartChecksActivity) this.owner, (String) this.argument, v);
        }
    }
}
