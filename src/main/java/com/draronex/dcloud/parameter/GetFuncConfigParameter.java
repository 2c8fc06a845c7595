/*
 * Function config lookup keyed by serial, language and product model code.
 */
package com.draronex.dcloud.parameter;

public class GetFuncConfigParameter extends BaseParameter {
    public String sno;
    public String lang;
    public String productModelCode;
}
