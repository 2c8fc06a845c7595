/*
 * Session request holding the current and the new phone or email, each paired with its own check
 * code.
 */
package com.draronex.dcloud.parameter;

public class BindNewAccountParameter extends SessionParameter {
    public String Phone;
    public String CheckCode;

    public String Email;
    public String NewEmail;
    public String NewCheckCode;
    public String NewPhone;

}
