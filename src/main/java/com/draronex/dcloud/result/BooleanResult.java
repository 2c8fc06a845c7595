package com.draronex.dcloud.result;

/**
 * Reply of the calls that only answer yes or no.
 */
public class BooleanResult extends SessionResult {
    public boolean IsOK;
}
