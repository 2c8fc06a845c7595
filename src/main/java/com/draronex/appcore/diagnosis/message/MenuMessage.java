/*
 * A titled list of menu entries, each with text and an icon that defaults to an empty string
 * rather than null.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class MenuMessage implements Serializable {
    public String title; //功能名称
    public MenuItem[] items;

    public static class MenuItem implements Serializable {
        public String menu;
        public String icon = ""; //菜单选项图标
    }
}
