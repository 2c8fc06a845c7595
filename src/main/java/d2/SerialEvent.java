package d2;

import app.usbserial.UsbSerialDevice;

/**
 * An event of a serial port, e.g. type 1 when data is available to read.
 */
public class SerialEvent {
    private final UsbSerialDevice serialPort;
    private final int eventType;

    public SerialEvent(UsbSerialDevice serialPort, int eventType) {
        this.serialPort = serialPort;
        this.eventType = eventType;
    }

    public final UsbSerialDevice getSerialPort() {
        return this.serialPort;
    }

    public final int getEventType() {
        return this.eventType;
    }
}
