/*
 * A source string with an array of link strings.
 */
package com.draronex.dcloud.result;

public class ShortcutInfo extends BaseResult {
    public String Source;

    public String[] Links;
}
