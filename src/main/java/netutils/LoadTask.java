package netutils;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;

/**
 * Load step run on a worker thread, chosen by kind: 25 loads a package cache
 * (FilePackageCache.loadCache). Only kind 25 is written here; the start page's kinds 20, 21 and
 * 22 are not.
 */
public final class LoadTask implements Runnable {
    public final Object target;
    public final int kind;

    public LoadTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 25:
                FilePackageCache.loadCache((FilePackageCache) target);
                break;
            default:
                throw new IllegalArgumentException("LoadTask kind " + kind);
        }
    }
}
