package com.draronex.diagnostic.fwcom.rsa;

import codec.DecodeException;

/**
 * Base decoding contract; a failure surfaces as the checked DecodeException.
 */
public interface Decoder {
    /**
     * Decodes an object and returns a object.
     *
     * @param source Object to decode
     * @return The decoded object
     */
    public Object decode(Object source) throws DecodeException;
}
