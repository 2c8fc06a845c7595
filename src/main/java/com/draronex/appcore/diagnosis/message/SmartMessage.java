package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class SmartMessage implements Serializable {
    public String title;
    public String bottomBtnText;
    public byte bottomBtnState;
    public SmartItem[] items;

    public static class SmartItem implements Serializable {
        public String flag;
        public String name;
        public String result;
        public String status;
        public String button;
        public byte btnState;
        public int total;
        public int current;
    }
}
