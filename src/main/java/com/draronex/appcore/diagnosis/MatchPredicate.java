/*
 * Object predicate whose meaning is chosen by mode: 0 matches CDS items with the same hexid as the
 * owner CdsProcessor's current-page item at index, and any other mode delegates to
 * UserProfile.matchSerialNoAt over an owner VciDevice array.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.VciDevice;

import java.util.function.Predicate;

public final class MatchPredicate implements Predicate {

    public final int mode;
    public final int index;
    public final Object owner;

    @Override
    public final boolean test(Object obj) {
        switch (this.mode) {
            case 0: {
                // owner and obj are cast without checks, so they must fit the mode or a
                // ClassCastException follows.
                CdsProcessor cds = (CdsProcessor) this.owner;
                CDSMessage.CDSItem item = (CDSMessage.CDSItem) obj;
                return item.hexid.equals(cds.currentPage.items[this.index].hexid);
            }
            default:
                return UserProfile.matchSerialNoAt((VciDevice[]) this.owner, this.index, (VciDevice) obj);
        }
    }

    public MatchPredicate(Object owner, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
    }

}
