/*
 * Holds one list screen of value items with its title, button flags, visible index window and
 * timestamps, and converts it to and from JSON. toJsonString writes the header by hand and has
 * fastjson render each item; parseFrom reads that text back through fastjson. copy builds a
 * message with new item objects, so changing the copy's items leaves the source items alone.
 */
package com.draronex.appcore.diagnosis.message;

import androidx.activity.b_2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CDSMessage implements Serializable {
    public String title;
    public boolean showSortBtn;
    public boolean hasHelpBtn;
    public boolean hasUserBtn1;
    public boolean hasUserBtn2;
    public boolean hasReference;
    public boolean hasReferenceReal;
    public String userBtn1Text;
    public String userBtn2Text;
    public int winLeftIndex;
    public int winRightIndex;
    public boolean showRefBtn = false;
    /**
     * A boolean here, written as true or false, unlike the int showMode of ACTMessage.
     */
    public boolean showMode;
    public long createTime;
    public int index;
    public CDSItem[] items;

    /**
     * Keeps the array length and order. A null slot becomes an empty CDSItem, so the copy has no
     * null entries, while a null array stays null.
     */
    private CDSItem[] copyItem(CDSItem[] original) {
        if (original == null)
            return null;
        CDSItem[] copys = new CDSItem[original.length];
        for (int i = 0; i < original.length; i++) {
            if (original[i] != null) {
                copys[i] = original[i].copy();
            } else {
                copys[i] = new CDSItem();
            }
        }
        return copys;
    }

    /**
     * Items are copied one by one through copyItem; strings are shared, since they cannot change.
     */
    public CDSMessage copy() {
        CDSMessage message = new CDSMessage();
        message.title = this.title;
        message.showSortBtn = this.showSortBtn;
        message.hasHelpBtn = this.hasHelpBtn;
        message.hasUserBtn1 = this.hasUserBtn1;
        message.hasUserBtn2 = this.hasUserBtn2;
        message.hasReference = this.hasReference;
        message.hasReferenceReal = this.hasReferenceReal;
        message.userBtn1Text = this.userBtn1Text;
        message.userBtn2Text = this.userBtn2Text;
        message.winLeftIndex = this.winLeftIndex;
        message.winRightIndex = this.winRightIndex;
        message.showRefBtn = this.showRefBtn;
        message.showMode = this.showMode;
        message.createTime = this.createTime;
        message.index = this.index;
        message.items = copyItem(this.items);
        return message;
    }

    /**
     * Reads one recorded frame: the UTF-8 JSON of a message as toJsonString writes it. With
     * visibleRangeOnly, items outside winLeftIndex..winRightIndex are dropped.
     */
    public static CDSMessage parseFrom(byte[] data, boolean visibleRangeOnly) {
        // Only fields toJsonString writes come back. showSortBtn and hasReferenceReal are not in
        // that text and read as false, and a null title saved as "null" returns as that
        // four-letter text.
        CDSMessage message = JSON.parseObject(new String(data, StandardCharsets.UTF_8), CDSMessage.class);
        // If fastjson yields no message or no items, the range step is skipped.
        if (message != null && visibleRangeOnly && message.items != null) {
            int from = Math.max(0, message.winLeftIndex);
            // Example: winLeftIndex 2, winRightIndex 5 and 4 items give from 2 and to min(4, 6) =
            // 4, keeping items 2 and 3. A right index below the left gives from >= to and an empty
            // array.
            int to = Math.min(message.items.length, message.winRightIndex + 1);
            message.items = from < to ? Arrays.copyOfRange(message.items, from, to) : new CDSItem[0];
        }
        return message;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * fastjson quotes and escapes the text, and the outer quotes are cut off because the format
     * string adds its own.
     */
    private static String escapeText(String text) {
        String quoted = JSON.toJSONString(String.valueOf(text));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * 直接输出CDS字符串
     */
    public String toJsonString() {
        // Text fields are escaped and quoted, so a null title or button text prints as "null"
        // inside quotes. Null strings inside items become "" instead.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s," +
                        "\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"index\":%s,\"createTime\":%s,\"items\":%s}",
                escapeText(this.title), this.hasHelpBtn, this.hasUserBtn1, this.hasUserBtn2, this.hasReference, this.showRefBtn, this.showMode, escapeText(this.userBtn1Text), escapeText(this.userBtn2Text),
                this.winLeftIndex, this.winRightIndex, this.index, this.createTime, CDSItem.toJsonArrayString(this.items));
    }

    /**
     * 只输出 winLeftIndex 到 winRightIndex 之间的项, 参数不起作用
     */
    public String toJsonString(boolean visibleRangeOnly) {
        // Passes winLeftIndex and the window size winRightIndex - winLeftIndex + 1 as the range.
        // The header still reports the original indexes, and the items are not renumbered.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s," +
                        "\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"index\":%s,\"createTime\":%s,\"items\":%s}",
                escapeText(this.title), this.hasHelpBtn, this.hasUserBtn1, this.hasUserBtn2, this.hasReference, this.showRefBtn, this.showMode, escapeText(this.userBtn1Text), escapeText(this.userBtn2Text),
                this.winLeftIndex, this.winRightIndex, this.index, this.createTime, CDSItem.toJsonArrayString(this.items, winLeftIndex, winRightIndex - winLeftIndex + 1));
    }

    public static class CDSItem implements Serializable {
        public int index;
        public String hexid;
        public long pgId;//分组id
        public String id;
        public String name;
        public String value;
        public String unit;
        public String help;
        public String ref;
        public String min;
        public String max;
        public String realMin;
        public String realMax;
        public String refValue;
        public String refMin;
        public String refMax;
        public long createTime;
        public String text;
        public String custom;
        /**
         * The serialize=false marks on this and the fields below ask fastjson not to write them;
         * scaleValue carries no mark.
         */
        @JSONField(serialize = false)
        public boolean isChecked;
        @JSONField(serialize = false)
        public float calMaxValue;//需要计算用的最大值
        @JSONField(serialize = false)
        public float calMinValue;//需要计算用的最小值

        @JSONField(serialize = false)
        public String inputMinValue;//输入的范围最小值
        @JSONField(serialize = false)
        public String inputMaxValue;//输入的范围最大值
        @JSONField(serialize = false)
        public boolean isScaleX;
        @JSONField(serialize = false)
        public boolean isScaleY;
        @JSONField(serialize = false)
        public boolean isClear;//是否清除数据

        @JSONField(serialize = false)
        private List<Long> createTimes;
        @JSONField(serialize = false)
        public float scalePrames;
        public float scaleValue;
        @JSONField(serialize = false)
        public String prevalue;
        @JSONField(serialize = false)
        public List<Float> YaxisList;

        @JSONField(serialize = false)
        public boolean isClick;//是否在页面上选中了

        /**
         * Writes at most visibleItemCount items starting at indexStart, and a start at or past the
         * end gives [].
         */
        public static String toJsonArrayString(CDSItem[] items, int indexStart, int visibleItemCount) {
            if (items == null)
                return "null";
            if (items.length == 0)
                return "[]";
            if (items.length <= indexStart)
                return "[]";

            // Example: 4 items, start 2 and count 4 give min(4, 2) = 2, so items 2 and 3 are
            // written. A count of 0 or less writes nothing, and the result is [].
            int finish = Math.min(visibleItemCount, items.length - indexStart);

            String inArrayString = "[";
            for (int i = indexStart; i < indexStart + finish; i++) {
                CDSItem item = items[i];
                inArrayString = inArrayString + item.toJsonString() + ",";
            }
            // The check is false only when no item was appended, leaving just the opening bracket.
            if (inArrayString.length() > 1) {
                inArrayString = b_2.k(inArrayString, 1, 0);
            }
            inArrayString += "]";

            return inArrayString;
        }

        public static String toJsonArrayString(CDSItem[] items) {
            if (items == null)
                return "null";
            if (items.length == 0)
                return "[]";

            // The full array is treated as one window from 0 with its own length.
            return toJsonArrayString(items, 0, items.length);
        }

        /**
         * Copies each plain field, createTime included; createTimes, prevalue and YaxisList stay
         * at their defaults in the copy.
         */
        public CDSItem copy() {
            CDSItem copy = new CDSItem();
            copy.index = this.index;
            copy.hexid = this.hexid;
            copy.pgId = this.pgId;
            copy.id = this.id;
            copy.name = this.name;
            copy.value = this.value;
            copy.unit = this.unit;
            copy.help = this.help;
            copy.ref = this.ref;
            copy.min = this.min;
            copy.max = this.max;
            copy.realMin = this.realMin;
            copy.realMax = this.realMax;
            copy.refValue = this.refValue;
            copy.refMin = this.refMin;
            copy.refMax = this.refMax;
            copy.text = this.text;
            copy.custom = this.custom;
            copy.isChecked = this.isChecked;
            copy.calMaxValue = this.calMaxValue;
            copy.calMinValue = this.calMinValue;
            copy.inputMinValue = this.inputMinValue;
            copy.inputMaxValue = this.inputMaxValue;
            copy.isScaleX = this.isScaleX;
            copy.isScaleY = this.isScaleY;
            copy.isClear = this.isClear;
            copy.createTime = this.createTime;
            copy.scalePrames = this.scalePrames;
            copy.scaleValue = this.scaleValue;
            copy.isClick = this.isClick;
            return copy;
        }

        public boolean isClick() {
            return isClick;
        }

        public void setClick(boolean click) {
            isClick = click;
        }

        /**
         * Returns the stored list itself, not a copy.
         */
        public List<Long> getCreateTimes() {
            return createTimes;
        }

        public void setCreateTimes(List<Long> createTimes) {
            this.createTimes = createTimes;
        }

        public String getHexid() {
            return hexid;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            this.isChecked = checked;
        }

        public boolean isScaleX() {
            return isScaleX;
        }

        public void setScaleX(boolean scaleX) {
            isScaleX = scaleX;
        }

        public boolean isScaleY() {
            return isScaleY;
        }

        public void setScaleY(boolean scaleY) {
            isScaleY = scaleY;
        }

        public boolean isClear() {
            return isClear;
        }

        public void setClear(boolean clear) {
            isClear = clear;
        }

        public float getScaleValue() {
            return scaleValue;
        }

        public void setScaleValue(float scaleValue) {
            this.scaleValue = scaleValue;
        }

        /**
         * The mark on the getter as well keeps fastjson, which reads public getters, from writing
         * the list.
         */
        @JSONField(serialize = false)
        public List<Float> getYaxisList() {
            return YaxisList;
        }

        public void setYaxisList(List<Float> yaxisList) {
            YaxisList = yaxisList;
        }

        public String toJsonString() {
            // Each item is written by fastjson from its fields and getters, honoring the
            // serialize=false marks above.
            return JSON.toJSONString(this, SerializerFeature.WriteNullStringAsEmpty);
        }
    }
}
