package com.tallazo.security.view;

/**
 * A Runnable that carries the values it was made with into another thread: value is the first,
 * values all of them. run may set value to null to drop the reference once used.
 */
public abstract class ArgsRunnable<T> implements Runnable {
    protected T value;
    protected Object[] values;

    @SafeVarargs
    public ArgsRunnable(T... args) {
        this.values = args;
        this.value = args.length > 0 ? args[0] : null;
    }
}
