package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * All measured values, including max and min, are kept as strings.
 */
public class PerformanceTestMessage implements Serializable {
    public String title;    //测试名称
    public String prompt;   //提示信息
    public String mainItemName; //指标项
    public String mainItemValue;//当前值
    public String maxValue; //最大值
    public String minValue; //最小值
    public String mainItemUnit; //单位
    public DTCMessage.ButtonItem[] buttons; //按键列表
    /**
     * byte fields hold only -128 to 127.
     */
    public byte testStatus;     //升或降的状态数
    public byte mainItemType;   //测试项类型
    /**
     * size is set on its own; nothing here ties it to testItems.length.
     */
    public int size;
    public TestItem[] testItems;    //测试项

    public static class TestItem implements Serializable {
        public String testItemName; //测试项名称
        public String testItemValue;//测试项值
        public String testItemMaxValue; //测试项最大值
        public String testItemMinValue; //测试项最小值
        public String testItemUnit; //测试项单位
        public byte testItemType;   //测试项类型（0, 支持实时曲线； 1, 支持历史曲线， 2, 不支持历史曲线）
    }
}
