/*
 * Session request carrying a single Type string and nothing else.
 */
package com.draronex.dcloud.parameter;

public class GetEVVciTypeParameter extends SessionParameter {
    public String Type;
}
