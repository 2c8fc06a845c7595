/*
 * Carries one user input: a key code with optional string parameters, a ptType, visible ranges,
 * and a lock object that is distinct for each instance. consume hands the key out once and then
 * marks the input invalid, so isValid and any later consume see INVALID_INPUT.
 */
package com.draronex.appcore.diagnosis.message;

import java.util.ArrayList;

public class UserInput
{
    public static final int INVALID_INPUT = -1987;
    private int key;
    private String[] parameters;// 自定义文本输入，格式：数据编号（DataNo）, 值
    private Object syncRoot;
    private int ptType;

    private int[] visibleRanges; // 屏幕可见范围（起始项的索引和项的数量）

    public UserInput(int key, String input[]) {
        this.key = key;
        this.parameters = input;
        this.syncRoot = new Object();
        // The two-argument constructor leaves ptType at -1, and the three-argument constructor
        // overrides it.
        this.ptType = -1;
    }

    public UserInput(int ptType, int key, String input[]) {
        this(key, input);
        this.ptType = ptType;
    }

    public boolean isValid() {
        return this.key != INVALID_INPUT;
    }

    public int getKey() {
        return this.key;
    }

    public int consume() {
        int key = this.key;
        this.key = INVALID_INPUT;

        return key;
    }


    public String[] getParameters() {
        return this.parameters;
    }

    /**
     * Converts every parameter, and a non-numeric or null entry throws NumberFormatException. Null
     * or empty parameters give null.
     */
    public int[] getIntParameters() {
        if (this.parameters == null || this.parameters.length == 0)
            return null;

        int ints[] = new int[this.parameters.length];
        for (int i = 0; i < this.parameters.length; i++) {
            ints[i] = Integer.valueOf(this.parameters[i]);
        }

        return ints;
    }

    /**
     * Skips entries that fail to parse, so {"5","x","-2"} gives [5, -2], and an array with no
     * parsable entries gives an empty array instead of null.
     */
    public int[] getIntParametersEx() {
        if (this.parameters == null || this.parameters.length == 0)
            return null;

        ArrayList<Integer> ints = new ArrayList<>();
        for (int i = 0; i < this.parameters.length; i++) {
            try {
                int value = Integer.parseInt(this.parameters[i]);
                ints.add(value);
            } catch (Exception exp) {
            }
        }

        int retArray[] = new int[ints.size()];
        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = ints.get(i);
        }

        return retArray;
    }


    public Object getSyncRoot() {
        return this.syncRoot;
    }

    public int getPtType() {
        return this.ptType;
    }

    public void setPtType(int ptType) {
        this.ptType = ptType;
    }

    public int[] getVisibleRanges() {
        return this.visibleRanges;
    }

    public void setVisibleRanges(int[] visibleRanges) {
        this.visibleRanges = visibleRanges;
    }



}
