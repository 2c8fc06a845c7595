/*
 * EV category list, bound from capitalized keys: each label has a name, its item codes and a boxed
 * sort value. A missing "Sort" key leaves that value null rather than 0.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GetEVCategoryResult extends BaseResult {
    @JSONField(name = "CategoryLabels")
    public List<CategoryLabels> categoryLabels;

    public static class CategoryLabels {
        @JSONField(name = "Name")
        public String name;

        @JSONField(name = "ItemCodes")
        public List<String> itemCodes;

        @JSONField(name = "Sort")
        public Integer sort;
    }
}
