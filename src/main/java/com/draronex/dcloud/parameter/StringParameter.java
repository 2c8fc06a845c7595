/*
 * Session request carrying one string value named String.
 */
package com.draronex.dcloud.parameter;

public class StringParameter extends SessionParameter {
    public String String;
}
