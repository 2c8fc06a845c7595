/*
 * Data holder for a table message with prompt, selection, title and buttons. Its rows hold typed
 * column values and may nest sub-tables of the same shape, forming a tree.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.ArrayList;

public class AdvancedListMessage extends AdvancedListTable {
    public byte Version;
    public String prompt;
    public int sel;
    public String title;
    public DTCMessage.ButtonItem[] buttons;

    public static class RowData implements Serializable {
        public ArrayList<ColumData> Colums;//行记录
        //以下为子表信息
        public boolean existSubTableFlag;//是否存在子表
        public ArrayList<AdvancedListTable> subTables;//子表列表
    }

    public static class ColumData implements Serializable {
        public byte ColumDataType;
        public String ColumDataValue;
    }
}
