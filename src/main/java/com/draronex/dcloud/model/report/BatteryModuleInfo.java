/*
 * Holds one battery module block of a report: a numeric type, a title, an array of items and an
 * array of column widths. free drops the title and both arrays but leaves Type, and its JSONField
 * flags keep fastjson from treating free as a property.
 */
package com.draronex.dcloud.model.report;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.parameter.BaseParameter;

public class BatteryModuleInfo extends BaseParameter {

    /**
     * alternateNames lets fastjson also fill this field from the lower-case key when parsing.
     */
    @JSONField(
            alternateNames = { "type" }
    )
    public int Type;
    @JSONField(
            alternateNames = { "title" }
    )
    public String Title;
    @JSONField(
            alternateNames = { "items" }
    )
    public Object[] Items;
    @JSONField(
            alternateNames = { "widthList" }
    )
    public int[] WidthList;

    @JSONField(
            deserialize = false,
            serialize = false
    )
    public void free() {
        Title = null;
        if (Items != null) {
            Items = null;
        }
        if (WidthList != null) {
            WidthList = null;
        }
    }
}
