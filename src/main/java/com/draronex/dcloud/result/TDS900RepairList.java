/*
 * Brand or series node that nests through children, forming a tree; model_id is an Object, so any
 * JSON type is accepted.
 */
package com.draronex.dcloud.result;

import java.util.List;

/**
 * 描述：品牌车系其他接口
 **/
public class TDS900RepairList extends BaseResult {

    public String cname;
    public String ename;
    public String brand_id;
    public String series_id;
    public Object model_id;
    public Integer sort;
    public List<TDS900RepairList> children;
}
