/*
 * A titled list of items, each with a status, text and help, written to JSON by hand. The list
 * writer emits the title and, when items exist, the non-null items joined with commas, each one
 * written by Item.toJsonString.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class TListMessage implements Serializable {
    public String title;
    public Item items[];

    public String toJsonString() {
        // Replaces a null title with "" on the object itself, so calling this method changes the
        // field.
        if (this.title == null)
            this.title = "";

        String json = null;
        // When items is null the output has only the title key; otherwise it also has an items
        // array, which may be empty.
        if (this.items != null) {
            json = "{\"title\":" + JSON.toJSONString(title);
            json += ",\"items\":[";

            int printed_items = 0;
            // printed_items counts the items written so far, so a comma goes only between them;
            // items {a, null, b} give [a,b].
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null) {
                    if (printed_items >= 1)
                        json += "," + this.items[i].toJsonString();
                    else
                        json += this.items[i].toJsonString();

                    printed_items++;
                }
            }

            json += "]}";
        } else
            json = "{\"title\":" + JSON.toJSONString(this.title) + "}";

        return json;
    }

    public static class Item implements Serializable {
        public int status;// 选项的当前状态,0：常规；1：闪动
        public String text;// 选项名称
        public String help;// 帮助信息,可以为null

        /**
         * A null text or help becomes "". The values are escaped and status is written bare.
         */
        public String toJsonString() {
            String json = "{";

            json += "\"status\":" + this.status + ",";

            if (this.text != null)
                json += "\"text\":" + JSON.toJSONString(this.text) + ",";
            else
                json += "\"text\":\"\",";

            if (this.help != null)
                json += "\"help\":" + JSON.toJSONString(this.help);
            else
                json += "\"help\":\"\"";

            json += "}";

            return json;
        }
    }
}
