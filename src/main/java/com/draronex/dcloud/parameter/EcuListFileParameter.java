/*
 * Paged file lookup by serial, name, type and parent path, using PageSize and PageIndex.
 */
package com.draronex.dcloud.parameter;

public class EcuListFileParameter extends BaseParameter {
    public String sno;
    public String name;
    public String type;
    public String parent_abs_path;
    public int PageSize;
    public int PageIndex;
}
