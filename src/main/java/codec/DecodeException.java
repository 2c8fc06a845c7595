package codec;

/**
 * Thrown by a Decoder that cannot decode its source.
 */
public class DecodeException extends Exception {
}
