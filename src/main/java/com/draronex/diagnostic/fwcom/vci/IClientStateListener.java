package com.draronex.diagnostic.fwcom.vci;

/**
 * Told of a VCI connection's state; the exception tells why it broke, or is null.
 */
public interface IClientStateListener {

    void onDeviceState(int state, Exception exception);
}
