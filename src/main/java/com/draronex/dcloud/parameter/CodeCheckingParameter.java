/*
 * Serial-number request submitting a CheckCode together with its phone or email and a Type.
 */
package com.draronex.dcloud.parameter;

public class CodeCheckingParameter extends SerialNoParameter {
    public String Phone;
    public String Type;
    public String Email;
    public String CheckCode;
}
