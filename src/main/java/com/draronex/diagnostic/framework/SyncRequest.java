/*
 * Declares a Handler callback that receives a SyncRequest, plus one static ContainerHolder
 * instance shared through CONTAINER.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.ConcurrentHashMap;

public final class SyncRequest<TResult> {
    public static final ContainerHolder CONTAINER = new ContainerHolder();

    public interface Handler<TResult> {
        void handleRequest(SyncRequest<TResult> request);
    }

    public static final class ContainerHolder {
        public ContainerHolder() {
            new ConcurrentHashMap<>();
        }
    }
}
