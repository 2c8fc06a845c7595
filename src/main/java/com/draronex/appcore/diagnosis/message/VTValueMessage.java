/*
 * Carries a titled message with voltage and temperature groups and a set of buttons, and renders
 * it as JSON text, mostly from hand-built strings where fastjson escapes each string value. The
 * top-level toJsonString picks the single GroupItem for voltage and for temperature if it is set,
 * else the GroupItemArray, else an empty object, and hands off to that group's own toJsonString.
 * VTInfo and VTObject track a running max, min and their difference over numeric strings fed
 * through convert. VTObject also keeps VTInfo ranges keyed by integer.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import json.JsonUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VTValueMessage implements Serializable {
    public String title;
    public boolean all = false;
    public boolean buttonFlag = false;
    public CommonButton[] buttons;

    /**
     * Running range for one numbered series: the constructor seeds max and min from the first
     * value, and convert widens them with each later value.
     */
    public static class VTInfo {
        public int id;
        public double max;
        public double min;
        public double diffValue;

        public VTInfo(int id, String value) {
            this.id = id;
            // An empty or unparsable first value leaves max and min at 0, and that 0 then takes
            // part in later comparisons: new VTInfo(1, "") followed by convert("4") gives max 4,
            // min 0 and diffValue 4.
            if (TextUtils.isEmpty(value)) {
                return;
            }

            try {
                this.max = Double.parseDouble(value);
                this.min = Double.parseDouble(value);
            } catch (NumberFormatException e) {
            }
        }

        public void convert(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }

            try {
                double vDouble = Double.parseDouble(value);
                // The comparisons are strict, so a repeated value changes nothing; an unparsable
                // value is dropped without touching max, min or diffValue.
                if (this.max < vDouble) {
                    max = vDouble;
                }
                if (this.min > vDouble) {
                    min = vDouble;
                }
                // The difference goes through BigDecimal so decimal inputs subtract exactly: max
                // 3.5 and min 3.2 give 0.3, where plain double subtraction would give
                // 0.2999999999999998.
                diffValue = BigDecimal.valueOf(max).subtract(BigDecimal.valueOf(min)).doubleValue();
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Keeps the same running max, min and difference as VTInfo for the whole set, with per-id
     * VTInfo ranges held in vtInfos.
     */
    public static class VTObject {
        public double max;
        public double min;
        public double diffValue;
        public Map<Integer, VTInfo> vtInfos;

        public VTObject(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }

            try {
                this.max = Double.parseDouble(value);
                this.min = Double.parseDouble(value);
            } catch (NumberFormatException e) {
            }
        }

        public void convert(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }

            try {
                double vDouble = Double.parseDouble(value);
                if (this.max < vDouble) {
                    max = vDouble;
                }
                if (this.min > vDouble) {
                    min = vDouble;
                }
                diffValue = BigDecimal.valueOf(max).subtract(BigDecimal.valueOf(min)).doubleValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Formats with Locale.ENGLISH so decimals use a dot, and writes only the values of vtInfos
         * as an array; vtInfos must be non-null when this is called.
         */
        @Override
        public String toString() {
            String json = "{\"max\":%s" + ",\"min\":\"%s\"" + ",\"diffValue\":%s" + ",\"vtInfos\":%s}";
            return String.format(Locale.ENGLISH, json, max, min, diffValue, JSON.toJSONString(vtInfos.values().toArray()));
        }
    }

    public VTObject vtObject;
    public int flog;
    public int status;
    public GroupItem voltage;
    public GroupItem temperature;
    public GroupItemArray voltageArray;
    public GroupItemArray temperatureArray;

    public Dynamic dynamic;

    public static class Dynamic {
        public List listDy = new ArrayList();
    }

    /**
     * One group of labelled readings; its toJsonString builds the JSON by hand and writes every
     * string field as a JSON string, never as null.
     */
    public static class GroupItem {
        public String min;
        public String max;
        public String title;
        public String SOH;
        public String SOC;
        public long sumBatteryCut;
        public String strKeyInfo;
        public Item[] items;

        /**
         * Replaces null string fields with "" on the object itself, so calling this changes the
         * instance. String values are written as escaped JSON strings.
         */
        public String toJsonString() {
            if (min == null) {
                min = "";
            }

            if (max == null) {
                max = "";
            }

            if (title == null) {
                title = "";
            }

            if (SOC == null) {
                SOC = "";
            }

            if (SOH == null) {
                SOH = "";
            }

            if (SOH == null) {
                SOH = "";
            }

            if (strKeyInfo == null) {
                strKeyInfo = "";
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{\"min\":").append(JSON.toJSONString(min));
            stringBuilder.append(",\"max\":").append(JSON.toJSONString(max));
            stringBuilder.append(",\"SOC\":").append(JSON.toJSONString(SOC));
            stringBuilder.append(",\"SOH\":").append(JSON.toJSONString(SOH));
            stringBuilder.append(",\"title\":").append(JSON.toJSONString(title));
            // sumBatteryCut is wrapped in quotes, so 12 is written as "sumBatteryCut":"12"; the
            // closing quote is the first character of the next append.
            stringBuilder.append(",\"sumBatteryCut\":\"").append(sumBatteryCut);
            stringBuilder.append("\",\"strKeyInfo\":").append(JSON.toJSONString(strKeyInfo));

            stringBuilder.append(",\"items\":[");
            // Null entries are skipped and j counts only the items already written, so commas fall
            // only between kept items: [a, null, b] becomes [a,b] with no empty slot.
            if (items != null) {
                int j = 0;
                for (int i = 0; i < items.length; i++) {
                    Item item = items[i];
                    if (item != null) {
                        if (j > 0) {
                            stringBuilder.append(",");
                        }
                        stringBuilder.append(item.toJsonString());
                        j++;
                    }
                }
            }

            stringBuilder.append("]}");
            return stringBuilder.toString();
        }
    }

    /**
     * Declares its own items and title, which hide those of GroupItem, and serializes the whole
     * object with fastjson instead of the hand-built format, so the parent's null-to-empty
     * replacement does not run.
     */
    public static class GroupItemArray extends GroupItem {
        public ArrayList<List<Item>> items;
        public String title;

        @Override
        public String toJsonString() {
            // DisableCircularReferenceDetect makes fastjson write out a repeated Item reference in
            // full each time rather than as a $ref marker.
            return JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect);
        }
    }

    public static class Item {
        public int id;
        public String text;
        public String value;

        /**
         * Writes id as a bare number and text and value as JSON strings; a null text or value is
         * written as "" without changing the field.
         */
        public String toJsonString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{\"id\":").append(id);
            stringBuilder.append(",\"text\":").append(JSON.toJSONString(text == null ? "" : text));
            stringBuilder.append(",\"value\":").append(JSON.toJSONString(value == null ? "" : value));

            stringBuilder.append("}");
            return stringBuilder.toString();
        }
    }

    /**
     * Writes title (a null title is replaced by "" on this instance), then the two flags as bare
     * booleans, then voltage, temperature and buttons, in that order.
     */
    public String toJsonString() {
        if (title == null) {
            title = "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"title\":").append(JSON.toJSONString(title));
        stringBuilder.append(",\"all\":" + all);
        stringBuilder.append(",\"buttonFlag\":" + buttonFlag);

        String voltageStr = ",\"voltage\":{}";
        String temperatureStr = ",\"temperature\":{}";
        // voltage wins over voltageArray; if both are null the default empty object is kept, so
        // the voltage key is always present, and temperature below follows the same rule.
        if (voltage != null) {
            voltageStr = new StringBuilder().append(",\"voltage\":").append(voltage.toJsonString()).toString();
        } else if (voltageArray != null) {
            voltageStr = new StringBuilder().append(",\"voltage\":").append(voltageArray.toJsonString()).toString();
        }
        stringBuilder.append(voltageStr);

        if (temperature != null) {
            temperatureStr = new StringBuilder().append(",\"temperature\":").append(temperature.toJsonString()).toString();
        } else if (temperatureArray != null) {
            temperatureStr = new StringBuilder().append(",\"temperature\":").append(temperatureArray.toJsonString()).toString();
        }

        stringBuilder.append(temperatureStr);

        String buttonsStr = ",\"buttons\":[]";
        // Buttons go through JsonUtil; a null array is written as an empty array.
        if (buttons != null) {
            buttonsStr = new StringBuilder().append(",\"buttons\":").append(JsonUtil.toJSONString(buttons)).toString();
        }

        stringBuilder.append(buttonsStr);

        stringBuilder.append('}');

        return stringBuilder.toString();
    }
}
