/*
 * Login request that adds an Email field to the shared login fields.
 */
package com.draronex.dcloud.parameter;

public class ReqEmailLoginParameter extends ReqLoginParameter {
    public String Email;
}
