/*
 * Static helpers for the layout solver. applyMatchParent places a MATCH_PARENT child directly from
 * its parent's current size by fixing its anchor variables, handling each axis separately. An axis
 * is skipped when the parent wraps content on it. hasFlag tests bits in a mask.
 */
package layout.constraint;

import solver.EquationSystem;

// 이 클래스에는 이 코드를 사용하는 Solver에 대한 몇 가지 최적화 루틴이 들어 있습니다
public final class Optimizer {
    public static boolean[] flags = new boolean[3];

    public static void applyMatchParent(ConstraintWidget widget,
                                 EquationSystem system,
                                 FunctionContext child) {
        FunctionContext.DimensionBehaviour match = FunctionContext.DimensionBehaviour.MATCH_PARENT;
        // Both resolutions are reset to -1 first; only an axis fixed below is set to 2.
        child.horizontalResolution = -1;
        child.verticalResolution = -1;
        if (widget.dimensionBehaviour[0] != FunctionContext.DimensionBehaviour.WRAP_CONTENT
                && child.dimensionBehaviour[0] == match) {
            // Example: parent width 300, left margin 10, right margin 20 gives left 10, right 280,
            // x=10 and width 270.
            final int left = child.leftAnchor.margin;
            final int right = widget
                    .getWidth() - child.rightAnchor.margin;
            final ConstraintAnchor leftAnchor = child.leftAnchor;
            leftAnchor.solverVariable = system.createVariable(leftAnchor);
            final ConstraintAnchor rightAnchor = child.rightAnchor;
            rightAnchor.solverVariable = system.createVariable(rightAnchor);
            system.fixValue(child.leftAnchor.solverVariable, left);
            system.fixValue(child.rightAnchor.solverVariable, right);
            child.horizontalResolution = 2;
            child.x = left;
            child.width = right - left;
            // The minimum width is applied after the anchors are fixed, so width may exceed right
            // minus left while the right variable stays at its fixed value.
            final int minWidth = child.minWidth;
            if (child.width < minWidth) {
                child.width = minWidth;
            }
        }
        if (widget.dimensionBehaviour[1] != FunctionContext.DimensionBehaviour.WRAP_CONTENT
                && child.dimensionBehaviour[1] == match) {
            final int top = child.topAnchor.margin;
            final int bottom = widget
                    .getHeight() - child.bottomAnchor.margin;
            final ConstraintAnchor topAnchor = child.topAnchor;
            topAnchor.solverVariable = system.createVariable(topAnchor);
            final ConstraintAnchor bottomAnchor = child.bottomAnchor;
            bottomAnchor.solverVariable = system.createVariable(bottomAnchor);
            system.fixValue(child.topAnchor.solverVariable, top);
            system.fixValue(child.bottomAnchor.solverVariable, bottom);
            // The baseline is fixed at top plus baselineDistance when the distance is positive or
            // visibility is 8.
            if (child.baselineDistance > 0 || child.visibility == 8) {
                child.baselineAnchor.solverVariable = system.createVariable(child.baselineAnchor);
                system.fixValue(child.baselineAnchor.solverVariable, top + child.baselineDistance);
            }
            child.verticalResolution = 2;
            child.y = top;
            child.height = bottom - top;
            final int minHeight = child.minHeight;
            if (child.height < minHeight) {
                child.height = minHeight;
            }
        }
    }

    /**
     * True only when every bit of flag is set in mask: mask 0b101 with flag 0b100 gives true, with
     * 0b110 false, and flag 0 always gives true.
     */
    public static final boolean hasFlag(int mask, int flag) {
        return (mask & flag) == flag;
    }
}
