/*
 * Handler that holds its target only through a weak reference and passes the target to the
 * two-argument handleMessage. Messages that arrive after the target has been garbage-collected are
 * dropped.
 */
package com.talrerex.homeport.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> ref;

    public WeakHandler(T ref) {
        this.ref = new WeakReference<T>(ref);
    }

    public abstract void handleMessage(Message msg, T ref);

    @Override
    public final void handleMessage(Message msg) {
        T t = ref.get();
        if (t != null) {
            handleMessage(msg, t);
        }
    }

}
