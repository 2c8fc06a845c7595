/*
 * Login request that adds a Phone field to the shared login fields.
 */
package com.draronex.dcloud.parameter;

public class ReqPhoneLoginParameter extends ReqLoginParameter {
    public String Phone;
}
