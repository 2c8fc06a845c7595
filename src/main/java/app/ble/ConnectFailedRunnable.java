/*
 * Runnable that calls onFailed on the BleClient's connection callback when run.
 */
package app.ble;

public final class ConnectFailedRunnable implements Runnable {
    public final BleClient manager;

    public ConnectFailedRunnable(BleClient manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.callback.onFailed();
    }
}
