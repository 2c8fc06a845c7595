/*
 * Session-bound response whose payload is a single field named String.
 */
package com.draronex.dcloud.result;

public class StringResult extends SessionResult {
    public String String;
}
