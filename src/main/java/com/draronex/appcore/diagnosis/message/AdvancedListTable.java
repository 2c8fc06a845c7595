/*
 * Serializable description of one table (column widths, header and rows), used as the base of
 * AdvancedListMessage and for nested sub-tables.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.ArrayList;

public class AdvancedListTable implements Serializable {
    public int rowSize;//表格 行数
    //当前表格信息
    public int columWithSize;//列宽总和
    public ArrayList<Byte> columWidths;//所有列宽百分比列表
    public int headerSize;//表头列数
    public ArrayList<String> listHeader;//表头列表
    public ArrayList<AdvancedListMessage.RowData> rows;//所有行列表
    public boolean showHeader;
}
