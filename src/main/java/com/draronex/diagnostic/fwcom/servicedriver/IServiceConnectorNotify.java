package com.draronex.diagnostic.fwcom.servicedriver;

import android.content.ComponentName;

import com.draronex.diagnostic.framework.IServiceInterface;

/**
 * Told when the service binding is made or lost.
 */
public interface IServiceConnectorNotify {

    void onServiceConnected(IServiceInterface serviceInterface);

    void onServiceDisconnected(ComponentName name);
}
