/*
 * Binds a fixed index to a clickable view, so MainActivity.onTabClick learns which item was
 * pressed, along with the activity and the clicked view.
 */
package app.core;

import android.view.View;

import cn.valletix.mobile.MainActivity;

// Forwards a view click together with its index to MainActivity.
public final class ItemClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public ItemClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onTabClick(this.index, this.activity, view);
    }
}
