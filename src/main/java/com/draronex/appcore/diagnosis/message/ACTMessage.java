/*
 * Holds one screen message with a title, a visible index window, value items, buttons and
 * trouble-code items, and writes it as a JSON string by hand. Instances come from a Netty Recycler
 * pool through newInstance and go back through recycle, so a caller fills what it needs after
 * newInstance and stops using the object after recycle. The short JSON form takes buttons from the
 * field, and the long form adds status and trouble-code data and takes button JSON already
 * rendered by the caller.
 */
package com.draronex.appcore.diagnosis.message;

import androidx.activity.b_2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

public class ACTMessage implements Serializable {
    /**
     * Runs only when the pool is empty, and ties the new message to its handle so recycle can
     * return it.
     */
    private static final Recycler<ACTMessage> RECYCLER = new Recycler<ACTMessage>() {
        @Override
        public ACTMessage newObject(Handle<ACTMessage> handle) {
            ACTMessage messge = new ACTMessage();
            messge.recyclerHandle = handle;
            return messge;
        }
    };
    public String title;
    public int winLeftIndex = 0;
    public int winRightIndex = 0;
    public int status;
    public int isNew;
    public int isUpdate;
    public int updateIndex;
    public int dtcCount;
    public SpecMessage.DtcItem[] dtcItems;
    public ACTItem[] items;
    public DTCMessage.ButtonItem[] buttons;
    public int showMode;

    /**
     * Kept out of fastjson in both directions, so the pool handle is never written or read.
     */
    @JSONField(serialize = false, deserialize = false)
    private io.netty.util.Recycler.Handle<ACTMessage> recyclerHandle;

    public static ACTMessage newInstance() {
        return RECYCLER.get();
    }

    /**
     * Resets the fields the short JSON form prints; status, isNew, isUpdate, updateIndex, dtcCount
     * and dtcItems are not touched here. An instance made with new has no handle, so it is cleared
     * but not pooled.
     */
    public void recycle() {
        this.title = null;
        this.winLeftIndex = 0;
        this.winRightIndex = 0;
        this.items = null;
        this.buttons = null;
        this.showMode = 0;

        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }

    /**
     * 直接输出JSON字符串
     */
    public String toJsonString() {
        // The title goes through String.valueOf and fastjson, so it is quoted and escaped, and a
        // null title prints as the text "null" in quotes.
        return String.format(Locale.ENGLISH, "{\"title\":%s,\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s,\"buttons\":%s,\"showMode\":%s}", JSON.toJSONString(String.valueOf(this.title)), this.winLeftIndex, this.winRightIndex, ACTItem.toJsonArrayString(this.items), DTCMessage.ButtonItem.toJsonArrayString(this.buttons), this.showMode);
    }

    /**
     * Puts the given strings in unchanged as array elements, so each must already be valid JSON. A
     * null array gives the literal null, and an empty one gives [].
     */
    private String fromButtonCache(String[] buttonCache) {
        if (buttonCache == null)
            return "null";
        if (buttonCache.length == 0)
            return "[]";

        String inArrayString = "[";
        for (String button : buttonCache) {
            inArrayString = inArrayString + button + ",";
        }
        if (inArrayString.length() > 1) {
            inArrayString = b_2.k(inArrayString, 1, 0);
        }
        inArrayString += "]";

        return inArrayString;
    }

    /**
     * Long form: buttons come from buttonCache rather than the buttons field, and dtcItems are
     * written by SpecMessage.DtcItem.
     */
    public String toJsonString(String[] buttonCache) {
        return String.format(Locale.ENGLISH, "{\"title\":%s,\"winLeftIndex\":%s,\"winRightIndex\":%s,\"status\":%s,\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d," +
                        "\"dtcCount\":%d,\"dtcInfo\":%s,\"items\":%s,\"buttons\":%s,\"showMode\":%s}", JSON.toJSONString(String.valueOf(this.title)), this.winLeftIndex, this.winRightIndex,
                this.status, this.isNew, this.isUpdate, this.updateIndex, this.dtcCount, SpecMessage.DtcItem.toJsonArrayString(this.dtcItems), ACTItem.toJsonArrayString(this.items), fromButtonCache(buttonCache), this.showMode);
    }

    public static class ACTItem implements Serializable {
        public int id;
        public String name;
        public String value;
        public String unit;
        public int status;

        public ACTItem copy() {
            ACTItem copy = new ACTItem();
            copy.id = this.id;
            copy.name = this.name;
            copy.value = this.value;
            copy.unit = this.unit;
            copy.status = this.status;
            return copy;
        }

        public static String toJsonArrayString(ACTItem[] items) {
            if (items == null)
                return "null";
            if (items.length == 0)
                return "[]";

            String inArrayString = "[";
            for (ACTItem item : items) {
                inArrayString = inArrayString + item.toJsonString() + ",";
            }
            if (inArrayString.length() > 1) {
                inArrayString = b_2.k(inArrayString, 1, 0);
            }
            inArrayString += "]";

            return inArrayString;
        }

        /**
         * Compares only name, value and unit through toString, so id and status are ignored and
         * null fields compare as the text "null".
         */
        public boolean isEquals(ACTItem item) {
            if (item == null)
                return false;

            return toString().equals(item.toString());
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s,%s,%s", this.name, this.value, this.unit);
        }

        public String toJsonString() {
            return JSON.toJSONString(this);
        }
    }
}
