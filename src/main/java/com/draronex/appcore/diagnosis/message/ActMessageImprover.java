/*
 * Works out which ACT items changed since the previous update by keeping a fingerprint for each
 * index, made of name, value and unit joined together. A caller runs beginUpdateSession, then
 * approve with the current items, reads getShouldUpdateItems and getShowMode, and finishes with
 * endUpdateSession. Fingerprints survive across sessions, while the update list is emptied at each
 * begin; reset forgets both.
 */
package com.draronex.appcore.diagnosis.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActMessageImprover {
    //----------[静态定义]-------------------------------------------------------
    public static final int SHOW_MODE_UNKNOWN = 0;
    public static final int SHOW_MODE_STATIC = 1;
    public static final int SHOW_MODE_DOWN = 2;
    public static final int SHOW_MODE_UP = 3;
    //----------[私有变量]-------------------------------------------------------
    private boolean updateSessionStarted = false;
    /**
     * Keys are always 0 to n-1 of the last item array, since every write uses the array index in
     * increasing order.
     */
    private Map<Integer, String> lastSessionItemFigurePrints;
    private int showMode;
    private List<ACTMessage.ACTItem> shouldUpdateItems;
    //----------[构造函数]-------------------------------------------------------

    public ActMessageImprover() {
    }

    //----------[公开函数]-------------------------------------------------------
    public void approve(ACTMessage.ACTItem[] items) {
        // Empty input, or a call outside a session, changes nothing; before the first begin the
        // map does not exist yet.
        if (items == null || items.length == 0)
            return;
        if (this.updateSessionStarted == false)
            return;

        // Several approve calls in one session add to the same list, because it is cleared only in
        // beginUpdateSession.
        if (this.lastSessionItemFigurePrints.size() == 0) {
            for (int i = 0; i < items.length; i++) {
                this.lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                this.shouldUpdateItems.add(items[i]);
            }
            this.showMode = SHOW_MODE_UNKNOWN;
        } else if (items.length < this.lastSessionItemFigurePrints.size()) {
            this.lastSessionItemFigurePrints.clear();
            for (int i = 0; i < items.length; i++) {
                this.lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                this.shouldUpdateItems.add(items[i]);
            }
            this.showMode = SHOW_MODE_UNKNOWN;

        } else {
            this.showMode = SHOW_MODE_STATIC;

            // Example: last time 3 items, now 5 with the first 3 unchanged, so items 3 and 4 are
            // new and queued and the mode becomes DOWN. If item 0 had also changed, the mode would
            // already be UP and stay UP, because the DOWN check needs STATIC.
            for (int i = 0; i < items.length; i++) {
                String figurePrint = items[i].name + items[i].value + items[i].unit;

                if (this.lastSessionItemFigurePrints.containsKey(i)) {
                    if (this.lastSessionItemFigurePrints.get(i).equals(figurePrint)) {
                        /* do nothing... */
                    } else {
                        this.lastSessionItemFigurePrints.put(i, figurePrint);
                        this.shouldUpdateItems.add(items[i]);
                        if (i == 0 && items.length > 1) {/* 第一项变化, 则模式为向上 */
                            this.showMode = SHOW_MODE_UP;
                        }
                    }
                } else {
                    this.lastSessionItemFigurePrints.put(i, figurePrint);
                    this.shouldUpdateItems.add(items[i]);
                    if (i > 0 && this.showMode == SHOW_MODE_STATIC) {/* 出现新增项, 则模式为向下 */
                        this.showMode = SHOW_MODE_DOWN;
                    }
                }
            }
        }

    }
    public void beginUpdateSession() {
        // A second begin keeps the current list; only the first begin clears it and resets the
        // mode to UNKNOWN.
        if (this.updateSessionStarted)
            return;

        if (this.shouldUpdateItems == null)
            this.shouldUpdateItems = new ArrayList<>();
        else
            this.shouldUpdateItems.clear();

        if (this.lastSessionItemFigurePrints == null)
            this.lastSessionItemFigurePrints = new HashMap<>();

        this.updateSessionStarted = true;
        this.showMode = 0;
    }

    public void endUpdateSession() {
        if (this.updateSessionStarted == false)
            return;

        this.updateSessionStarted = false;
    }

    /**
     * Returns the live internal list, which is null before the first beginUpdateSession.
     */
    public List<ACTMessage.ACTItem> getShouldUpdateItems() {
        return shouldUpdateItems;
    }

    public int getShowMode() {
        return showMode;
    }

    public void reset() {
        if (this.lastSessionItemFigurePrints != null)
            this.lastSessionItemFigurePrints.clear();
        if (this.shouldUpdateItems != null)
            this.shouldUpdateItems.clear();
    }
}
