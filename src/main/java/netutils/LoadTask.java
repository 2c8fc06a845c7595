package netutils;

import android.os.Handler;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.settings.SessionState;

import app.profile.BinFileCheckerTask;
import startpage.StartPageController;

/**
 * Load step run on a worker thread, chosen by kind: 20 drops the start page's queued updates once
 * the UI is loading (target: the start page handler), 21 refreshes the VCI firmware files
 * (BinFileCheckerTask on the session), 22 ends the boot chain (StartPageController.onComplete),
 * 25 loads a package cache (FilePackageCache.loadCache).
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
            case 20:
                ((Handler) target).removeCallbacksAndMessages(null);
                break;
            case 21:
                new BinFileCheckerTask((SessionState) target).run();
                break;
            case 22:
                ((StartPageController) target).onComplete();
                break;
            case 25:
                FilePackageCache.loadCache((FilePackageCache) target);
                break;
            default:
                throw new IllegalArgumentException("LoadTask kind " + kind);
        }
    }
}
