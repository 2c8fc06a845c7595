/*
 * Matches CDS items whose pgId equals the value fixed at construction; any other argument type
 * fails the cast with ClassCastException.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.CDSMessage;

import java.util.function.Predicate;

public final class PgIdPredicate implements Predicate {
    public final long pgId;

    public PgIdPredicate(long pgId) {
        this.pgId = pgId;
    }

    @Override
    public final boolean test(Object o) {
        return ((CDSMessage.CDSItem) o).pgId == this.pgId;
    }
}
