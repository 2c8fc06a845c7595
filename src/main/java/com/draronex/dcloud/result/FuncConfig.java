/*
 * Function codes listed for one language, given by lang.
 */
package com.draronex.dcloud.result;

public class FuncConfig extends BaseResult {
    public String lang;
    public String[] functionCodes;
}
