/*
 * Names the two places activation is enabled: in DIAGAPP or the setup wizard.
 */
package com.draronex.settings.model.X2;

public enum ActivationType {
    /**
     * 在diagapp内启用
     */
    DIAGAPP,
    
    /**
     * 向导流程中启用
     */
    SETUPWIZARD
}
