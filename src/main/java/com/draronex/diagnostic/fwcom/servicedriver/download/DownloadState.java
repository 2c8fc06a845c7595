package com.draronex.diagnostic.fwcom.servicedriver.download;

/**
 * Stage of a download log record: created when the transfer is ready, updated while it runs,
 * finished on success or error.
 */
public enum DownloadState {
    DOWN_STATE_CREATE,
    DOWN_STATE_UPDATE,
    DOWN_STATE_FINISH
}
