/*
 * Emulation reply with an integer Code, a Data string and a Msg string.
 */
package com.draronex.dcloud.result;

public class EmulateResult extends SessionResult {
    public int Code;
    public String Data;
    public String Msg;
}
