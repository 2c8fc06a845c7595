/*
 * Session request that looks up an emulation state by ReqId and AlgNo.
 */
package com.draronex.dcloud.parameter;

public class GetEmulateStateParameter extends SessionParameter {
    public String ReqId;
    public String AlgNo;
}
