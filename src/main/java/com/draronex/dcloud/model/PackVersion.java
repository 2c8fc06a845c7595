/*
 * Public, unchecked pair of a package code and its version.
 */
package com.draronex.dcloud.model;

public class PackVersion {
    /**
     * 诊断包代码
     */
    public String PackageCode;
    /**
     * 诊断包版本号
     */
    public String Version;
}
