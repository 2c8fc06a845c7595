package d2;

/**
 * Listener of a serial port: getListeningEvents tells which event types it wants (1: data
 * available), serialEvent receives them.
 */
public interface AdasStatusTask {

    int getListeningEvents();

    void serialEvent(SerialEvent event);
}
