/*
 * Emulation state reply with integer Code and Data and a Msg byte array.
 */
package com.draronex.dcloud.result;

public class GetEmulateStateResult extends SessionResult {
    public int Code;
    public int Data;
    public byte[] Msg;
}
