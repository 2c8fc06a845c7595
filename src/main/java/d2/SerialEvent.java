package d2;

/**
 * An event of a serial port, e.g. type 1 when data is available to read.
 */
public class SerialEvent {
    private final SerialPort serialPort;
    private final int eventType;

    public SerialEvent(SerialPort serialPort, int eventType) {
        this.serialPort = serialPort;
        this.eventType = eventType;
    }

    public final SerialPort getSerialPort() {
        return this.serialPort;
    }

    public final int getEventType() {
        return this.eventType;
    }

    /**
     * The port an event comes from.
     */
    public interface SerialPort {

        /**
         * Bytes received and not yet read.
         */
        int bytesAvailable();
    }
}
