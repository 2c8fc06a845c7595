package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class HiddenFuncMessage implements Serializable {
    public String title;
    public String prompt;
    public String binData;
    public FunctionData functionData;
    public DataSource dataSource;
    public InputMessage.InputField[] fields;
    public DTCMessage.ButtonItem[] buttons;

    public static class FunctionData implements Serializable {
        public String prompt;
        public String hexContent;
    }

    public static class DataSource implements Serializable {
        public int selectCount;
        public int selectIndex;
        public String hexContent;
    }
}
