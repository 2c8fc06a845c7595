/*
 * Topology diagram screen data that mirrors the ACT and Spec message fields as lists, adds a
 * promptDTO tree, and offers a deep copy.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopologicalDiagramBean implements Serializable {


    public String title;
    public int winLeftIndex;
    public int winRightIndex;
    public List<ACTMessage.ACTItem> items;
    public List<DTCMessage.ButtonItem> buttons;
    public boolean showMode;// true - menu弹窗+界面
    //                         false - menu弹窗
    public PromptDTO promptDTO;
    public int isNew;
    public int status;
    public int dtcCount;
    /**
     * Maps dtcItems to the JSON key dtcInfo, the same key that SpecMessage.toJsonString writes.
     */
    @JSONField(name = "dtcInfo")
    public SpecMessage.DtcItem[] dtcItems;
    public int isUpdate;
    public int updateIndex;


    /**
     * Builds a deep copy. items and buttons always become new lists, empty when the source's lists
     * are null, while promptDTO and dtcItems stay null when they are null in the source. Each
     * element is copied by its own copy method, so a null element throws.
     */
    public TopologicalDiagramBean copy() {
        TopologicalDiagramBean bean = new TopologicalDiagramBean();
        bean.title = this.title;
        bean.winLeftIndex = this.winLeftIndex;
        bean.winRightIndex = this.winRightIndex;
        bean.items = new ArrayList<>();
        if (this.items != null) {
            for (ACTMessage.ACTItem item : items) {
                bean.items.add(item.copy());
            }
        }
        bean.buttons = new ArrayList<>();
        if (this.buttons != null) {
            for (DTCMessage.ButtonItem button : buttons) {
                bean.buttons.add(button.copy());
            }
        }
        if (this.promptDTO != null) {
            bean.promptDTO = this.promptDTO.copy();
        }

        bean.showMode = this.showMode;
        bean.isNew = this.isNew;
        bean.status = this.status;
        bean.dtcCount = this.dtcCount;
        if (this.dtcItems != null) {
            bean.dtcItems = new SpecMessage.DtcItem[this.dtcItems.length];
            for (int i = 0; i < this.dtcItems.length; i++) {
                bean.dtcItems[i] = this.dtcItems[i].copy();
            }
        }
        bean.isUpdate = this.isUpdate;
        bean.updateIndex = this.updateIndex;

        return bean;
    }
}
