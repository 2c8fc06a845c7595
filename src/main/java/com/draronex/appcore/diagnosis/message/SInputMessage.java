package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class SInputMessage implements Serializable {
    public String title;
    public String prompt;
    public String contentText;
    public String imgUrl;
    public InputMessage.InputField[] fields;
}
