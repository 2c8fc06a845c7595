/*
 * Holds a trouble-code screen: a title, five button slots and code items, each with its own list
 * of name, value and unit entries. ButtonItem renders itself, and arrays of itself, to JSON by
 * hand, and other messages use it for their button lists.
 */
package com.draronex.appcore.diagnosis.message;

import androidx.activity.b_2;

import java.io.Serializable;
import java.util.Locale;

public class DTCMessage implements Serializable {
    public String title;
    public ButtonItem erase;
    public ButtonItem user1;
    public ButtonItem user2;
    public ButtonItem reportbtn;
    public ButtonItem freeze;
    public DTCItem[] items;

    public static class DTCItem implements Serializable {
        public String id;
        public String name;
        public String state;
        public String text;
        public String help;
        public int btnMask;
        public FreezeItem[] freezeItems;
    }

    public static class FreezeItem implements Serializable {
        public String name;
        public String value;
        public String unit;
    }

    public static class ButtonItem implements Serializable {
        public int key;
        public String text;
        public int mask;
        public boolean enabled;

        /**
         * A null array gives the literal null and an empty one gives []; each button is written
         * through toJsonString.
         */
        public static String toJsonArrayString(ButtonItem[] items) {
            if (items == null)
                return "null";
            if (items.length == 0)
                return "[]";

            String inArrayString = "[";
            for (ButtonItem item : items) {
                inArrayString = inArrayString + item.toJsonString() + ",";
            }
            if (inArrayString.length() > 1) {
                inArrayString = b_2.k(inArrayString, 1, 0);
            }
            inArrayString += "]";

            return inArrayString;
        }

        public String toJsonString() {
            // A null text reaches the format as null, so it prints as "null" inside quotes.
            return String.format(Locale.ENGLISH, "{\"key\":%s,\"text\":\"%s\",\"mask\":%s,\"enabled\":%s}", this.key, escapeJson(this.text), this.mask, this.enabled);
        }

        private static String escapeJson(String s) {
            if (s == null)
                return null;
            // Backslashes are doubled first, so the backslashes added for quotes and control
            // characters are not doubled again; for example a"b becomes a\"b.
            return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        }

        public ButtonItem copy() {
            ButtonItem copy = new ButtonItem();
            copy.key = this.key;
            copy.text = this.text;
            copy.mask = this.mask;
            copy.enabled = this.enabled;
            return copy;
        }
    }
}
