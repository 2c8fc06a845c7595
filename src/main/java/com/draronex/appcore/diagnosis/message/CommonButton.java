/*
 * Serializable button description with a numeric id, label text and an integer state.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CommonButton implements Serializable {
    public int id;
    public String text;
    public int state;
}
