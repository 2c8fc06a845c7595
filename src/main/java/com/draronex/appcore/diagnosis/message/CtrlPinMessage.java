package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CtrlPinMessage implements Serializable {
    public boolean showBtn;
}
