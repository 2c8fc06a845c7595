/*
 * Predicate over NodesDTO objects that compares one attribute of the tested node with the same
 * attribute of a stored target. kind selects the attribute: 0 name, 1 abbr, 2 string, 3 checked, 4
 * dtccount, 5 status, and any other value compares the node type.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.NodesDTO;

import java.util.function.Predicate;

public final class NodesFilter implements Predicate {
    public final NodesDTO target;
    public final int kind;
    public NodesFilter(NodesDTO dto, int kind) {
        this.kind = kind;
        this.target = dto;
    }

    @Override
    public final boolean test(Object o) {
        switch(this.kind) {
            // Reached for any kind outside 0 to 5, for example 7, and compares node types with ==.
            default:
                NodesDTO other = (NodesDTO)o;
                NodesDTO expected = this.target;
                return other.getNodetype() == expected.getNodetype();
            case 0:
                other = (NodesDTO)o;
                expected = this.target;
                // Text attributes call equals on the tested node's value, so a null value there
                // throws NullPointerException instead of returning false.
                return other.getName().equals(expected.getName());
            case 1:
                other = (NodesDTO)o;
                expected = this.target;
                return other.getAbbr().equals(expected.getAbbr());
            case 2:
                other = (NodesDTO)o;
                expected = this.target;
                return other.getString().equals(expected.getString());
            case 3:
                other = (NodesDTO)o;
                expected = this.target;
                return other.getChecked() == expected.getChecked();
            case 4:
                other = (NodesDTO)o;
                expected = this.target;
                return other.getDtccount() == expected.getDtccount();
            case 5:
                other = (NodesDTO)o;
                expected = this.target;
                return other.getStatus() == expected.getStatus();
        }
    }
}
