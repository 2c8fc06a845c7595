package app.serial;

/**
 * Receiver of the frames SerialReader reads from the serial port.
 */
public interface SerialListener {
}
