package logging;

/**
 * Receiver of the CAN frames the collection library reports through CanCollectioner.GetData.
 */
public interface CanDataListener {

    void handleData(byte[] data);
}
