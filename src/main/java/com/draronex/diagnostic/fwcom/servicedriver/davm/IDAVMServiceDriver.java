package com.draronex.diagnostic.fwcom.servicedriver.davm;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * Driver of the DAVM service: runs one diagnostic package, sends it messages, controls and stops
 * it. The extra argument goes to the service with the call.
 */
public interface IDAVMServiceDriver<TNotification> {

    boolean control(String command, String extra);

    boolean run(DiagnosticPackageInfo pkg);

    boolean run(DiagnosticPackageInfo pkg, String extra);

    boolean send(DAVMParameter param);

    boolean send(DAVMParameter param, String extra);

    boolean send(String param);

    boolean send(String param, String extra);

    boolean stop(boolean killProcess);

    boolean stop(boolean killProcess, String extra);

    DiagnosticPackageInfo getRunningPackage();
}
