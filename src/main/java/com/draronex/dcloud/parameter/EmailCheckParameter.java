/*
 * Session request carrying a single Email address to be checked.
 */
package com.draronex.dcloud.parameter;

public class EmailCheckParameter extends SessionParameter {
    public String Email;
}
