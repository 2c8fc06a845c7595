package com.draronex.diagnostic.fwcom.io;

/**
 * Progress of an archive being unzipped: each entry name, the percentage, and the end (completed
 * or error).
 */
public interface OnUnzipProgressListener {
    void onUnzipEntryName(String entryName);

    void onUnzipProgress(int progress);

    void onUnzipError();

    void onUnzipCompleted();
}
