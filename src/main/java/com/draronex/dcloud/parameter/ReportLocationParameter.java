/*
 * Deprecated session request carrying one Position string.
 */
package com.draronex.dcloud.parameter;

@Deprecated
public class ReportLocationParameter extends SessionParameter {
    public String Position;
}
