/*
 * Adds an array of title/text menu entries to what CommonMessage carries.
 */
package com.draronex.appcore.diagnosis.message;

public class PlannedMenuMessage extends CommonMessage {
    public MenuItem[] items;

    public static class MenuItem {
        public String title;
        public String text;
    }
}
