/*
 * Walks the top level of the limiter's cache directory. It records each entry's last-modified time
 * in fileTimes, then publishes the summed lengths and the entry count. A null listing, such as a
 * missing directory, leaves every counter untouched.
 */
package com.draronex.diagnostic.framework;

import java.io.File;

public final class DirectoryScanTask implements Runnable {
    public final FileCache.CacheSizeLimiter counters;

    public DirectoryScanTask(FileCache.CacheSizeLimiter counters) {
        this.counters = counters;
    }

    @Override
    public final void run() {
        final File[] files = this.counters.cacheDir.listFiles();
        if (files != null) {
            int totalSize = 0;
            int fileCount = 0;
            for (final File file : files) {
                totalSize += file.length();
                fileCount++;
                this.counters.fileTimes.put(file, file.lastModified());
            }
            this.counters.totalSize.set(totalSize);
            this.counters.fileCount.set(fileCount);
        }
    }
}
