/*
 * Describes changes to an SVG view: an SVG path, a suptDataRecord flag, the components whose
 * attributes and text should be modified, and buttons.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SVGComponentMessage extends CommonMessage {
    public String svgPath;
    public int suptDataRecord;
    public SVGComponent[] modifyCOMP;
    public CommonButton[] buttons;

    public static class SVGComponent implements Serializable {
        public String id;
        public CommonAttribute[] modifyATTR;
        public SVGComponentText modifyText;
    }

    public static class SVGComponentText implements Serializable {
        public int modify;
        /**
         * Left out of fastjson in both directions, so contents only exists in code.
         */
        @JSONField(deserialize = false,serialize = false)
        public SVGComponentTextContent[] contents;
        public String[] value;
    }

    public static class SVGComponentTextContent implements Serializable
    {
        public String type;
        public CommonAttribute[] attrs;
        public String value;// 初始显示文本
        public String unit;// 单位


        @JSONField(deserialize = false,serialize = false)
        public String convertToTextValue() {
            StringBuilder t = new StringBuilder("<");
            t.append(type).append(" ");
            for (CommonAttribute attr : attrs) {
                t.append(attr.name).append("=\"").append(attr.value).append("\" ");
            }

            t.append(">").append(value);

            // TextUtils.isEmpty is true for both null and "", and in either case no space or unit
            // is added.
            if (!TextUtils.isEmpty(unit))// 附加单位
                t.append(" ").append(unit);


            t.append("</").append(type).append(">");
            return t.toString();
        }
    }
}
