/*
 * Pairs an idm string with a packid; it has no base class and no serialization.
 */
package com.draronex.dcloud.result;

public class IDMBindConfig {
    public String idm;
    public String packid;
}
