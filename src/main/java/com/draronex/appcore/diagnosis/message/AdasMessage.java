package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class AdasMessage implements Serializable {
    public String title;
    public String contentTitle;
    public String contentText;
    public PictureInfo[] images;
    public DTCMessage.ButtonItem[] buttons;

    public static class PictureInfo implements Serializable {
        public String url;
        public String tips;
    }
}
