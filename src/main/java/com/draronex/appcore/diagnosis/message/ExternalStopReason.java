/*
 * Carries a stop reason as a nullable Integer code plus text.
 */
package com.draronex.appcore.diagnosis.message;

public class ExternalStopReason {
    public Integer code;
    public String text;
}
