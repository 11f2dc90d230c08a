/*
 * Two callbacks, picked by kind. b() renders a collection element as text, printing "(this
 * Collection)" when the element is the collection itself, so a self-containing collection doesn't
 * recurse. a() returns the activity's "settings" preferences for kind 0; for any other kind it
 * counts down the latch, releasing one waiter, and returns b.h_2.a.
 */
package app.core;

import android.content.SharedPreferences;

import cn.valletix.mobile.BigScreenActivity;

import java.util.concurrent.CountDownLatch;

public final class PrefsOrLatchTask extends i.f implements h.a_2, h.l_2 {

    public PrefsOrLatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;

    @Override
    public final Object b(Object item) {
        switch (this.kind) {
            default:
                return item == (c.d_2) this.target ? "(this Collection)" : String.valueOf(item);
        }
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                SharedPreferences prefs = ((BigScreenActivity) this.target).getSharedPreferences("settings", 0);
                return prefs;
            default:
                ((CountDownLatch) this.target).countDown();
                return b.h_2.a;
        }
    }
}
