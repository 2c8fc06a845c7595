package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CtrlIDMMessage implements Serializable {
    public String packName;
    public long idm;
}
