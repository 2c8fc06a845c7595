/*
 * Session request naming a part serial, a pad serial and an activation code.
 */
package com.draronex.dcloud.parameter;

public class ActivateAdasParameter extends SessionParameter {
    public String PartSerialNo;
    public String PadSerialNo;
    public String ActivateCode;
}
