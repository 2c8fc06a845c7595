package connection;

import comm.VciClient;

/**
 * Base of the USB VCI clients; the link itself is run by UsbDeviceManager.
 */
public abstract class BaseConnection implements VciClient {
}
