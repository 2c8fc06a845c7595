/*
 * Runs argument-free MediaManagerExecutor operations as a Runnable, each through the executor's
 * static run method. opType 0 to 3 call barcode scan, closing the media system, photo capture or
 * opening the media system, and any other value opens the album.
 */
package com.peldatix.executor;

public final class MediaCallTask implements Runnable {

    public final int opType;
    public final MediaManagerExecutor executor;

    public MediaCallTask(MediaManagerExecutor executor, int opType) {
        this.opType = opType;
        this.executor = executor;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                MediaManagerExecutor.runScanBarcode(executor);
                return;
            case 1:
                MediaManagerExecutor.runCloseMediaSystem(executor);
                return;
            case 2:
                MediaManagerExecutor.runCapturePhoto(executor);
                return;
            case 3:
                MediaManagerExecutor.runOpenMediaSystem(executor);
                return;
            default:
                MediaManagerExecutor.runOpenAlbum(executor);
        }
    }
}
