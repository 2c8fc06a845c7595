package codec;

/**
 * Thrown by an Encoder that cannot encode its source.
 */
public class EncodeException extends Exception {
}
