package com.draronex.diagnostic.fwcom.rsa;

/**
 * Byte-array form of Decoder; unlike decode(Object), this overload declares no checked exception.
 */
public interface BinaryDecoder extends Decoder {
    /**
     * Decodes a byte array and returns the result as a byte-array.
     *
     * @param source A byte-array representing the data to decode
     * @return A byte-array containing the decoded data
     */
    public byte[] decode(byte[] source);
}
