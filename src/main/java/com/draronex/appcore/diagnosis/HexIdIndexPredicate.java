/*
 * Tests int positions of a CdsProcessor's current page: a position matches when its item has the
 * same hexid as the previous page's item at the fixed index. Every mode value gives the same
 * comparison.
 */
package com.draronex.appcore.diagnosis;

import java.util.function.IntPredicate;

public final class HexIdIndexPredicate implements IntPredicate {

    public final int mode;
    public final int index;
    public final CdsProcessor owner;

    @Override
    public final boolean test(int value) {
        switch (this.mode) {
            case 0:
                return this.owner.currentPage.items[value].hexid.equals(this.owner.previousPage.items[this.index].hexid);
            default:
                return this.owner.currentPage.items[value].hexid.equals(this.owner.previousPage.items[this.index].hexid);
        }
    }

    public HexIdIndexPredicate(CdsProcessor owner, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
    }

}
