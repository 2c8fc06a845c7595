package com.draronex.diagnostic.fwcom.rsa;

import codec.EncodeException;

/**
 * Base encoding contract; a failure surfaces as the checked EncodeException.
 */
public interface Encoder {

    /**
     * Encodes an object and returns the encoded object.
     *
     * @param source The object to encode
     * @return The encoded object
     */
    public Object encode(Object source) throws EncodeException;
}
