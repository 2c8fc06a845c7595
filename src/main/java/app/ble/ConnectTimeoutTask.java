/*
 * Runs ten seconds after BleConnection.connect. If both characteristics are set it only clears
 * userDisconnected; otherwise it disconnects, clears state and reports failure.
 */
package app.ble;

public final class ConnectTimeoutTask implements Runnable {
    public final BleClient manager;

    public ConnectTimeoutTask(BleClient manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.gatt != null && manager.writeChar != null && manager.notifyChar != null) {
            manager.userDisconnected = false;
            return;
        }
        if (manager.adapter != null && manager.gatt != null) {
            manager.gatt.disconnect();
            manager.clearState();
        }
        BleClient.notifyFailed(manager);
    }
}
