package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * One page of a file shown as hex. The page bytes go to the page as hexData; data stays on the
 * Java side, where edits are applied to it.
 */
public class HexMessage implements Serializable {
    public String title;
    public String sourceFile;
    public int pageIndex;
    public int pageSize;
    public int pageCount;
    @JSONField(serialize = false)
    public byte[] data;
    public String hexData;

    public String toJsonString() {
        return JSON.toJSONString(this);
    }

    /**
     * An edit from the page: the byte at file position index gets value.
     */
    public static class HexInput implements Serializable {
        public int index;
        public int value;
    }

    /**
     * A page change from the page: the edits made so far, the page left and the page wanted.
     */
    public static class AnyPageParameter implements Serializable {
        public HexInput[] data;
        public int from;
        public int to;
    }
}
