/*
 * Holds the data for a power-graph screen and writes it to JSON by hand: axis tick points, engine
 * speed, power for each cylinder, history curves, buttons and help text. toJsonString lays out the
 * top level with a fixed key order and hands each nested part to its own writer, including the
 * ButtonItem array writer from DTCMessage. Each array writer here returns the text null for a null
 * array and [] for an empty one. Otherwise it joins the element JSON with commas and then cuts off
 * the trailing comma.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class PowerGraphMessage implements Serializable
{
    public String title;//窗口标题
    public int[] speedLines;// X 轴刻度点
    public EngineRoteSpeed engineRoteSpeed;// 发动机速值、百分比
    public int[] yLines;// Y 轴刻度点
    public AirCylinder[] airCylinders;// 各气缸状态
    public List<AirCylinder[]> historyLines;// 各回路的历史功率曲线
    public DTCMessage.ButtonItem[] buttons;// 底部页面控制按钮
    public String helpContent;// 帮助信息

    /**
     * Builds the array by string concatenation; for example {3, 7} first becomes "[3,7," and the
     * trim below turns it into [3,7].
     */
    private static String intArrayToJsonString(int[] arr) {
        if (arr == null)
            return "null";
        else if (arr.length == 0)
            return "[]";

        String json_str = "[";
        for (int i : arr)
            json_str += i + ",";

        // Removes the trailing comma; execution only reaches here with at least one element,
        // because the null and empty cases returned earlier.
        json_str = json_str.substring(0, json_str.length() - 1);
        json_str += "]";

        return json_str;
    }


    /**
     * title and helpContent are written as escaped JSON strings. A null one prints as "null".
     * engineRoteSpeed must be non-null.
     */
    public String toJsonString() {
        // Both int arrays use the local writer, and historyLines uses the List overload, which
        // nests one cylinder array per snapshot.
        return String.format(Locale.ENGLISH,
                "{\"title\":%s,\"speedLines\":%s,\"engineRoteSpeed\":%s,\"yLines\":%s,\"airCylinders\":%s,\"historyLines\":%s,\"buttons\":%s,\"helpContent\":%s}",
                JSON.toJSONString(String.valueOf(this.title)),
                intArrayToJsonString(this.speedLines),
                this.engineRoteSpeed.toJsonString(),
                intArrayToJsonString(this.yLines),
                AirCylinder.toJsonArrayString(this.airCylinders),
                AirCylinder.toJsonArrayString(this.historyLines),
                DTCMessage.ButtonItem.toJsonArrayString(this.buttons),
                JSON.toJSONString(String.valueOf(this.helpContent))
        );
    }


    // 气缸状态
    public static final byte CYLINDER_STAT_NONE = 0;// 无状态
    public static final byte CYLINDER_STAT_DISABLE = 1;// 禁用
    public static final byte CYLINDER_STAT_NORMAL = 2;// 正常
    public static final byte CYLINDER_STAT_PRESSED = 3;// 按压状态


    // 发动机转速和百分比
    public static class EngineRoteSpeed implements Serializable
    {
        public String name;// 名称
        public int value;// 转速
        public float percent;// 百分比
        public String unit;// 单位

        /**
         * The key order here is name, percent, value, unit, which is not the field order. A null
         * name or unit becomes the text null through String.valueOf, and fastjson then quotes it,
         * so the output holds a JSON string and not JSON null.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH,
                    "{\"name\":%s,\"percent\":%s,\"value\":%s,\"unit\":%s}",
                    JSON.toJSONString(String.valueOf(this.name)),
                    this.percent,
                    this.value,
                    JSON.toJSONString(String.valueOf(this.unit))
            );
        }

        /**
         * Uses the same null, empty and trim pattern as intArrayToJsonString and calls each
         * element's toJsonString, so every element must be non-null.
         */
        public static String toJsonArrayString(EngineRoteSpeed[] list) {
            if (list == null)
                return "null";
            else if (list.length == 0)
                return "[]";

            String json_str = "[";
            for (EngineRoteSpeed i : list)
                json_str += i.toJsonString() + ",";

            json_str = json_str.substring(0, json_str.length() - 1);
            json_str += "]";

            return json_str;
        }
    }

    // 气缸信息
    public static class AirCylinder implements Serializable
    {
        public int id;// 气缸逻辑编号
        public byte state;// 当前状态
        public String name;// 气缸名称
        public int value;// 功率

        /**
         * id, state and value are written bare through %s, so they come out as JSON numbers; only
         * name is quoted.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH,
                    "{\"id\":%s,\"state\":%s,\"name\":%s,\"value\":%s}",
                    this.id,
                    this.state,
                    JSON.toJSONString(String.valueOf(this.name)),
                    this.value
            );
        }

        /**
         * Every element must be non-null because its toJsonString is called directly.
         */
        public static String toJsonArrayString(AirCylinder[] list) {
            if (list == null)
                return "null";
            else if (list.length == 0)
                return "[]";

            String json_str = "[";
            for (AirCylinder i : list)
                json_str += i.toJsonString() + ",";

            json_str = json_str.substring(0, json_str.length() - 1);
            json_str += "]";

            return json_str;
        }

        /**
         * Writes the list as an array of arrays, each inner array going through the overload
         * above, and a null inner array is written as null. For example, two snapshots of one
         * cylinder each give [[{...}],[{...}]].
         */
        public static String toJsonArrayString(List<AirCylinder[]> list) {
            if (list == null)
                return "null";
            else if (list.size() == 0)
                return "[]";

            String json_str = "[";
            for (AirCylinder[] i : list)
                json_str += toJsonArrayString(i) + ",";

            json_str = json_str.substring(0, json_str.length() - 1);
            json_str += "]";

            return json_str;
        }
    }
}
