/*
 * Session request carrying a card password; DeviceType starts as X2 unless the caller overwrites
 * it.
 */
package com.draronex.dcloud.parameter;

public class ActivateSubscriptionServiceParameter extends SessionParameter {
    public String CardPassword;
    public String DeviceType = "X2";
}
