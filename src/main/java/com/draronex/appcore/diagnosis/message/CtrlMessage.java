package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * msgType is the control frame's sub type; data is the payload of that type.
 */
public class CtrlMessage<T> implements Serializable {
    public byte msgType;
    public T data;
}
