/*
 * Session request that asks for status by the pad serial number alone.
 */
package com.draronex.dcloud.parameter;

public class GetAdasStatusParameter extends SessionParameter {
    public String PadSerialNo;
}
