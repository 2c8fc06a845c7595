/*
 * Translation response that holds the complete translated texts as an array.
 */
package com.draronex.dcloud.result;

public class TranslateResult extends BaseResult {
    /**
     * 完整的译文
     */
    public String[] transValues;

}
