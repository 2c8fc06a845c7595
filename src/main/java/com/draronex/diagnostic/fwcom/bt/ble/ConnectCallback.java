package com.draronex.diagnostic.fwcom.bt.ble;

/**
 * Outcome of a BLE connect: the link and its services are ready, or the attempt failed.
 */
public interface ConnectCallback {
    void onSuccess();

    void onFailed();
}
