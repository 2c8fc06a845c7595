package comm;

/**
 * The USB VCI client UsbComm holds while its device is attached.
 */
public interface VciClient {
}
