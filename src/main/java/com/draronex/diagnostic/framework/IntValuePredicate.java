/*
 * IntPredicate that matches only the int given at construction; new IntValuePredicate(3) accepts 3
 * and rejects every other value.
 */
package com.draronex.diagnostic.framework;

import java.util.function.IntPredicate;

public final class IntValuePredicate implements IntPredicate {

    public final int value;

    public IntValuePredicate(final int value) {
        super();
        this.value = value;
    }

    @Override
    public final boolean test(final int value) {
        return (value == this.value);
    }

}
