/*
 * Predicate that matches a LinesDTO whose name equals the target's name. The kind value is stored,
 * but every kind, including 0, compares names. An argument that is not a LinesDTO throws
 * ClassCastException.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.LinesDTO;

import java.util.function.Predicate;

public final class LinesNameMatcher implements Predicate {
    public final LinesDTO target;
    public final int kind;
    public LinesNameMatcher(LinesDTO dto, int kind) {
        this.kind = kind;
        this.target = dto;
    }

    @Override
    public final boolean test(Object o) {
        switch(this.kind) {
            default:
                LinesDTO other = (LinesDTO)o;
                LinesDTO expected = this.target;
                return other.getName().equals(expected.getName());
            case 0:
                other = (LinesDTO)o;
                expected = this.target;
                return other.getName().equals(expected.getName());
        }
    }
}
