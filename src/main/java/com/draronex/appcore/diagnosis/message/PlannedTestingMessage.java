/*
 * Plain data for a planned-testing page: a type code, selectable texts, buttons that each have a
 * text and a state, an init page, and a DTC page made of code and description entries.
 */
package com.draronex.appcore.diagnosis.message;

public class PlannedTestingMessage extends CommonMessage {
    public int type;
    public String[] selectTexts;
    public ButtonItem[] buttons;

    public InitPage initPage;

    public DTCPage dtcPage;

    public static class ButtonItem {
        public String text;
        public int state;
    }

    public static class DTCPage {
        public String title;
        public DTCItem[] dtcItems;
    }

    public static class DTCItem {
        public String code;
        public String description;
        public TabItem[] tabItems;
    }

    /**
     * Used by both InitPage and DTCItem; each pairs an int type with a string parameter.
     */
    public static class TabItem {
        public int type;
        public String parameter;
    }

    public static class InitPage {
        public String description;
        public TabItem[] tabItems;
    }
}
