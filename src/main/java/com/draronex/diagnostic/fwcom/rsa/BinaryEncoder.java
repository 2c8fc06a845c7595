package com.draronex.diagnostic.fwcom.rsa;

/**
 * Byte-array form of Encoder; unlike encode(Object), this overload declares no checked exception.
 */
public interface BinaryEncoder extends Encoder {
    /**
     * Encodes a byte-array and return the encoded data as a byte-array.
     *
     * @param source Data to encode
     * @return A byte-array containing the encoded data
     */
    public byte[] encode(byte[] source);
}
