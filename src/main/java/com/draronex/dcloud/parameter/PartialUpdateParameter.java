/*
 * Partial update request naming a package and language, plus origin and destination versions.
 */
package com.draronex.dcloud.parameter;

public class PartialUpdateParameter extends BaseParameter {
    public String packageCode;
    public String languageCode;
    public String originVersion;
    public String destVersion;
}
