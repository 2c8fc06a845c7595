/*
 * Session request naming an algorithm, its raw byte parameters and whether to queue it.
 */
package com.draronex.dcloud.parameter;

public class EmulateParameter extends SessionParameter {
    public boolean EnableQueue;
    public String AlgNo;
    public byte[] AlgParam;
}
