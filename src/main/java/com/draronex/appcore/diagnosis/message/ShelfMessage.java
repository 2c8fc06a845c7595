/*
 * A grid message with buttons and a focus index. Its toJsonString replaces the parent's and writes
 * the row widths under the key rowsWidth.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.util.Locale;

public class ShelfMessage extends GridMessage {

    public DTCMessage.ButtonItem buttons[];
    public int focus;

    @Override
    public String toJsonString() {
        // focus is written bare as a number, and title is quoted through fastjson.
        return String.format(Locale.ENGLISH, "{\"title\":%s,\"rowsWidth\":%s,\"rows\":%s,\"buttons\":%s,\"focus\":%s}",
                JSON.toJSONString(String.valueOf(this.title)),
                toJsonArrayString(this.rowWidths),
                GridRow.toJsonArrayString(this.rows),
                DTCMessage.ButtonItem.toJsonArrayString(this.buttons),
                this.focus
        );
    }
}
