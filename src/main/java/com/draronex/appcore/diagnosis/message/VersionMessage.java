package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class VersionMessage implements Serializable {
    public String title;
    public boolean canSelectItem;
    public VersionItem[] items;
    public DTCMessage.ButtonItem[] buttons;

    public static class VersionItem implements Serializable {
        public String name;
        public String value;
    }
}
