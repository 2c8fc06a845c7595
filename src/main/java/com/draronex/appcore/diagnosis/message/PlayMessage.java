/*
 * Serializable table description with a title, columns that each have an Alignment and a width
 * scale, rows of cell strings, a selected row index and a notifyWhenSelectRow flag.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class PlayMessage implements Serializable {
    public String title;
    public Column[] columns;
    public boolean notifyWhenSelectRow;
    public Row[] rows;
    public int selectedIndex;

    public static class Row implements Serializable {
        public String[] cols;
    }

    public static class Column implements Serializable {
        public Alignment alignment;
        public float widthScale;
    }

    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }
}
