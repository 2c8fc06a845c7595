package connection;

/**
 * A byte link to a VCI over Bluetooth (classic socket or BLE).
 */
public abstract class ConnectionClient {

    public abstract boolean connect(String address);

    public abstract boolean close();

    public abstract String getDeviceAddress();

    public abstract boolean isConnected();

    /**
     * Reads at most length bytes into buffer; returns the count, or -1 when the link is broken.
     */
    public abstract int read(byte[] buffer, int length);

    public abstract boolean write(byte[] data);

    /**
     * Puts the state listener back to the default one.
     */
    public abstract void resetStatus();
}
