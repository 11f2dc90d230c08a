/*
 * Two callbacks, picked by kind. invoke(x) renders a collection element as text, printing "(this
 * Collection)" when the element is the collection itself, so a self-containing collection doesn't
 * recurse. invoke() returns the activity's shared preferences for kind 0; for any other kind it
 * counts down the latch, releasing one waiter, and returns Unit.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import cn.valletix.mobile.BigScreenActivity;
import cn.valletix.mobile.MainActivityKt;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PrefsOrLatchTask implements Function0<Object>, Function1<Object, Object> {

    public PrefsOrLatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;

    @Override
    public final Object invoke(Object item) {
        return item == this.target ? "(this Collection)" : String.valueOf(item);
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                SharedPreferences prefs = ((BigScreenActivity) this.target).getSharedPreferences(MainActivityKt.PREFS, Context.MODE_PRIVATE);
                return prefs;
            default:
                ((CountDownLatch) this.target).countDown();
                return Unit.INSTANCE;
        }
    }
}
