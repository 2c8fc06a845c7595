/*
 * Describes a titled table of string cells plus an int array of widths, and serializes it to JSON
 * by string building. toJsonString formats the title through escapeJson, the widths through the
 * int-array helper and the rows through GridRow.toJsonArrayString. Each row wraps its cells in
 * {"cols":[...]}.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class GridMessage implements Serializable {
    public String title;
    public int[] rowWidths;
    public GridRow[] rows;

    public static class GridRow implements Serializable{
        public String[] cols;

        /**
         * A null array becomes the literal null and an empty one becomes []. Otherwise each row is
         * appended with a trailing comma, which is trimmed before the array is closed.
         */
        public static String toJsonArrayString(GridRow[] gridRows){
            String jsonStr;
            if(null==gridRows){
                jsonStr = "null";
            }else if(gridRows.length==0){
                jsonStr = "[]";
            }else{
                jsonStr = "[";
                for(GridRow row : gridRows){
                    jsonStr += row.toJsonString() + ",";
                }
                if(jsonStr.length()>1){
                    jsonStr = jsonStr.substring(0, jsonStr.length()-1);
                }
                jsonStr += "]";
            }
            return jsonStr;
        }

        public String toJsonString() {
            String content;
            if (cols == null) {
                content = "null";
            } else if (cols.length == 0) {
                content = "[]";
            } else {
                int len = cols.length;
                content = "[";
                for (int i = 0; i < len; i++) {
                    // Each cell is quoted and escaped; a null cell goes through String.valueOf and
                    // is written as the quoted text null.
                    content += ("\"" + escapeJson(cols[i]) + "\",");
                }
                if (content.length() > 1) {
                    content = content.substring(0, content.length() - 1);
                }
                content += "]";
            }
            return String.format(Locale.ENGLISH, "{\"cols\":%s}", content);
        }
    }

    public static String toJsonArrayString(int[] widths){
        String jsonStr;
        if(null==widths){
            jsonStr = "null";
        }else if(widths.length==0){
            jsonStr = "[]";
        }else{
            jsonStr = "[";
            for(int w : widths){
                jsonStr += w + ",";
            }
            // Example: {10,20} builds [10,20, then drops the last comma to give [10,20].
            if(jsonStr.length()>1){
                jsonStr = jsonStr.substring(0, jsonStr.length()-1);
            }
            jsonStr += "]";
        }
        return jsonStr;
    }

    private static String escapeJson(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public String toJsonString() {
        // The widths go under the key rowsWidth. Null widths or rows become the bare literal null.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rowsWidth\":%s,\"rows\":%s}",
                escapeJson(title),
                toJsonArrayString(rowWidths),
                GridRow.toJsonArrayString(rows)
        );
    }
}
