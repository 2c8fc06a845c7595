/*
 * One page of repair documents: page size, index, total, sort fields and a list of DataList
 * entries, all bound from capitalized keys.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class TDS900RepairSubList extends BaseResult {

    @JSONField(name = "PageSize")
    public Integer pageSize;
    @JSONField(name = "PageIndex")
    public Integer pageIndex;
    @JSONField(name = "Total")
    public Integer total;
    @JSONField(name = "SortFields")
    public Object sortFields;
    @JSONField(name = "Data")
    public List<DataList> data;

    /**
     * These fields carry no annotations, so they bind by their own snake_case names.
     */
    public static class DataList {
        public Integer id;
        public String name;
        public String tag;
        public String url;
        public String cdn;
        public String location;
        public String leixing;
        public String leibie;
        public Integer brand_id;
        public String brand_name;
        public Integer series_id;
        public String series_name;
        public Integer model_id;
        public String model_name;
        public Integer save_way;
        public String culture;
        /**
         * Object-typed fields take whatever JSON value arrives, and the boxed Integer ids stay
         * null when absent.
         */
        public Object system_id;
        public Object system_name;
        public Object year_id;
        public Object year_data;
        public Object disp_id;
        public Object disp_data;
    }
}
