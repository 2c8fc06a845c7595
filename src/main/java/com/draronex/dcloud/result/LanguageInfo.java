/*
 * One language entry: a boxed Id, a code and a display name.
 */
package com.draronex.dcloud.result;

public class LanguageInfo extends BaseResult {
    public Integer Id;
    public String Code;
    public String Name;
}
