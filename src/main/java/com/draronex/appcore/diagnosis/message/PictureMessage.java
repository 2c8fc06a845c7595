package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class PictureMessage implements Serializable {
    public String title;
    public String prompt;
    public String path;
}
