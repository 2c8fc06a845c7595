/*
 * Translation request for keys from one language to another.
 */
package com.draronex.dcloud.parameter;

import java.util.List;

public class TranslateParameter extends BaseParameter {
    public String originLang;
    public String destLang;
    public String category;
    public List<String> transKeys;
}
