package com.alibaba.fastjson2.reader;

import android.util.Log;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;

import java.util.function.Function;

/**
 * Failure handler of a package cache load: logs the error, then marks the cache loaded and tells
 * the listener, so work queued until the load completes is not held forever.
 */
public final class o_2 implements Function<Throwable, Void> {
    public final Object target;
    public final int kind;

    public o_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Void apply(Throwable throwable) {
        FilePackageCache cache = (FilePackageCache) this.target;
        Log.e("FPCacheEx", "loading file failed", throwable);
        cache.loaded.set(true);
        if (cache.listener != null) {
            cache.listener.onLoadComplete();
        }
        return null;
    }
}
