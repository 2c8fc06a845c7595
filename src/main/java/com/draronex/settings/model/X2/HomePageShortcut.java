/*
 * Home page shortcut choices; OnlineProfile.homePageShortcut holds one of these.
 */
package com.draronex.settings.model.X2;

public enum HomePageShortcut {
    /**
     * 不启用
     */
    NONE,
    /**
     * 自动扫描
     */
    AUTO_SCAN,
    /**
     * 智能进入
     */
    SMART_ENTER,
    /**
     * OBDII
     */
    OBDII
}
