/*
 * Template names that isTargetUITemplate compares, by exact constant name, with UIProfile's
 * templateId string.
 */
package com.draronex.settings.model.X2;

public enum UITemplateID {
    TEMP_PS,
    TEMP_PD,
    TEMP_PSD,
    TEMP_TP,
    TEMP_IK,
    /**
     * 电动车版
     */
    TEMP_EV,
    /**
     * 电动车高级版
     */
    TEMP_EV_PRO,
    /**
     * OEM版
     */
    TEMP_OEM,
    TEMP_AUTOPROPAD,
    TEMP_VDIAG,
    TEMP_GEARWRENCH
}
