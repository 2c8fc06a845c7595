package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class ProgMessage implements Serializable {
    public String title;
    public ProgItem[] items;

    public static class ProgItem implements Serializable {
        public int id;
        public String explain;
        public String value;
        public String buttonText;
        public byte flag;
    }
}
