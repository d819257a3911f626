/*
 * Runnable that holds its target weakly and calls run(T) with it only while the target is still
 * reachable; otherwise run does nothing.
 */
package com.talrerex.homeport.util;

import java.lang.ref.WeakReference;

public abstract class WeakRunnable<T> implements Runnable {
    private final WeakReference<T> ref;

    public WeakRunnable(T ref) {
        this.ref = new WeakReference<T>(ref);
    }

    public abstract void run(T ref);

    @Override
    public void run() {
        T t = ref.get();
        if (t != null) {
            run(t);
        }
    }
}
