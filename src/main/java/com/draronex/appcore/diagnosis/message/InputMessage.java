/*
 * Describes an input dialog as a title and prompt over an array of fields. Each field carries its
 * own type, default values, current value and edit rules.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class InputMessage implements Serializable {
    public String title;
    public String prompt;
    public InputField[] fields;

    public static class InputField implements Serializable {
        public boolean enabled;     //是否可编辑
        public boolean isRequired;  //输入是否必须项
        public FieldType fieldType; //字段类型
        public String[] defaultValue;
        public String fieldText; //显示所输入项名称
        public String selectedValue;  //所输入项内容
        public int maxLen;  //最大输入长度
    }

    public enum FieldType{
        TEXT,
        HEX,
        NUMERIC,    //只支持输入0~9
        NUMERICANDCHARACTER,    //任意字符;
        LIST,
        CHECKBOX,
        HEX_AND_DEC
    }
}
