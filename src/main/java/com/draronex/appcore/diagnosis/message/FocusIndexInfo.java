/*
 * Mutable focus position with a source flag; reset returns them to 0 and false.
 */
package com.draronex.appcore.diagnosis.message;

public class FocusIndexInfo {
    public int focusIndex = 0;
    public boolean focusIndexFromDiagnosisPackage = false; //标记此次焦点是否来自诊断包
    public void reset(){
        focusIndex = 0;
        focusIndexFromDiagnosisPackage = false;
    }
}
