package com.draronex.dcloud.parameter;

/**
 * Adds only Phone; every other field is inherited from SessionParameter.
 */
public class PhoneCheckCodeParameter extends SessionParameter {
    public String Phone;
}
