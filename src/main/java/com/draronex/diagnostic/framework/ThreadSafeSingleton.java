/*
 * Holds one lazily created instance, built once by the JVM when the holder class first loads, and
 * exposes a lock object that callers can share.
 */
package com.draronex.diagnostic.framework;

public final class ThreadSafeSingleton {

    public static ThreadSafeSingleton getInstance() {
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder {
        public static final ThreadSafeSingleton instance = new ThreadSafeSingleton();
    }

    public final Object lock = new Object();
}
