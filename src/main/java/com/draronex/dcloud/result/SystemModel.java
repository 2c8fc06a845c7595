/*
 * Display model for a system entry with status flags, a name, a title and info rows.
 */
package com.draronex.dcloud.result;

import java.util.ArrayList;
import java.util.List;

public class SystemModel {
    public boolean scaned;
    public boolean status;

    public String name;
    public String title;
    /**
     * Starts as an empty list, so it is not null unless it is overwritten.
     */
    public List<InfoListModel> infoList = new ArrayList<>();

    public static class InfoListModel{
        public boolean status;
        public String text;
        public boolean isWait;
    }
}
