/*
 * Picks a ConnectionClient implementation: BLE gives a BleConnection, and any other value, null
 * included, gives a BluetoothSocketClient.
 */
package app.ble;

import connection.ConnectionClient;

public final class ConnectionFactory {

    public enum ConnectionType {
        BLE, NORMAL
    }

    public static ConnectionClient newBuilder(ConnectionType connectionType) {
        if (connectionType == ConnectionType.BLE) {
            return new BleConnection();
        }
        return new BluetoothSocketClient();
    }
}
