package com.draronex.dcloud.oem.fca.model;

/**
 * Reply of the AutoAuth login; IdToken is sent as the Authorization of the calls that follow.
 */
public class FCALoginResult extends FCABaseResult {
    public String IdToken;
}
