/*
 * An ACT message extended with DTC items, counts, status flags, a prompt and a topological diagram
 * bean, with instances pooled through a Netty Recycler. newInstance takes an instance from the
 * pool, whose factory stores the pool handle inside it. recycle clears the inherited display
 * fields and prompt, then gives the object back to the pool. toJsonString builds the JSON by hand
 * from the fields and from the item, button and DTC writers.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

public class SpecMessage extends ACTMessage {

    /**
     * Runs only when the pool has no free instance, and it ties the new object to its handle so
     * that recycle can return it.
     */
    private static final Recycler<SpecMessage> RECYCLER = new Recycler<SpecMessage>() {
        @Override
        public SpecMessage newObject(Handle<SpecMessage> handle) {
            SpecMessage actMessage = new SpecMessage();
            actMessage.recyclerHandle = handle;
            return actMessage;
        }
    };
    /**
     * Left out of fastjson so the pool handle is never written to JSON or read from it.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<SpecMessage> recyclerHandle;
    public String prompt;


    public DtcItem[] dtcItems;
    // 0:无报告 1:故障 2:请求 3:无连接 4:暂不支持
    public int dtcCount;
    public int status;
    public int isNew;
    public int isUpdate;
    public int updateIndex;
    public TopologicalDiagramBean topologicalDiagramBean;

    @Override
    public void recycle() {
        this.title = null;
        this.winLeftIndex = 0;
        this.winRightIndex = 0;
        this.items = null;
        super.buttons = null;
        super.showMode = 0;
        // 回收动态解码数据
        this.prompt = null;

        if (null != recyclerHandle) {
            recyclerHandle.recycle(this);
        }
    }

    public static class DtcItem implements Serializable {
        public String code;
        public String text;
        public String status;
        public String help;
        public String info;

        /**
         * Copies the five fields one by one; the strings themselves are shared, which is harmless
         * because they are immutable.
         */
        public DtcItem copy() {
            DtcItem item = new DtcItem();
            item.code = this.code;
            item.text = this.text;
            item.status = this.status;
            item.help = this.help;
            item.info = this.info;
            return item;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s", this.code, this.text, this.status, this.help, this.info);
        }

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        /**
         * Unlike the other array writers, this one returns [] for a null array instead of null.
         * Each element is written by fastjson and must be non-null.
         */
        public static String toJsonArrayString(DtcItem[] items) {
            if (items == null)
                return "[]";
            else if (items.length == 0)
                return "[]";

            String json_str = "[";
            for (DtcItem i : items)
                json_str += i.toJsonString() + ",";

            json_str = json_str.substring(0, json_str.length() - 1);
            json_str += "]";

            return json_str;
        }
    }

    /**
     * The returned instance may have been used before, so any field that recycle does not clear
     * still holds its earlier value.
     */
    public static SpecMessage newInstance() {
        return RECYCLER.get();
    }


    @Override
    public String toJsonString() {
        // title and prompt are written as escaped JSON strings. The dtcItems are written under
        // the key dtcInfo.
        return String.format(Locale.ENGLISH,
                "{\"title\":%s,\"winLeftIndex\":%s,\"winRightIndex\":%s,\"status\":%s,\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d,\"dtcCount\":%d,\"dtcInfo\":%s,\"items\":%s,\"buttons\":%s,\"prompt\":%s}",
                JSON.toJSONString(String.valueOf(this.title)),
                this.winLeftIndex,
                this.winRightIndex,
                this.status,
                this.isNew,
                this.isUpdate,
                this.updateIndex,
                this.dtcCount,
                SpecMessage.DtcItem.toJsonArrayString(this.dtcItems),
                ACTItem.toJsonArrayString(this.items),
                DTCMessage.ButtonItem.toJsonArrayString(this.buttons),
                JSON.toJSONString(String.valueOf(this.prompt))
        );
    }
}
