/*
 * Session request checking a phone or email for a client.
 */
package com.draronex.dcloud.parameter;

public class ValidateContactWayParameter extends SessionParameter {
    public String Phone;
    public String Email;

    public String ClientID;
}
