/*
 * Single callback that receives whether a USB permission request was accepted.
 */
package com.draronex.diagnostic.fwcom.usb;

public interface IRequestPermissionResult {
    void onRequestPermissionResult(boolean accepted);
}
