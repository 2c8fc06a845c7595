/*
 * Runnable that calls onSuccess on the BleClient's connection callback when run.
 */
package app.ble;

public final class ConnectSuccessRunnable implements Runnable {
    public final BleClient manager;

    public ConnectSuccessRunnable(BleClient manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.callback.onSuccess();
    }
}
