/*
 * Guideline widget of zero thickness: its one anchor, the top anchor for orientation 0 or the left
 * anchor for 1, stands in for every anchor slot. addToSolver places that anchor from the parent's
 * start or end anchors using the first set value among begin, end and percent. If setMargin has
 * set dirty and the anchor reports resolved, it fixes the anchor at its final value instead.
 * updateFromSolver then reads the solved anchor position and stretches the guideline across the
 * parent on the other axis. dirty is cleared only on the fixed-value path in addToSolver.
 */
package layout.constraint;

import java.util.HashMap;

import solver.EquationSystem;
import solver.Row;
import solver.Variable;

// 수평 또는 수직 기준선 위젯입니다. 위치는 시작 거리(begin), 끝 거리(end) 또는 끝 앵커에 대한 비율(percent)로 정해집니다.
public final class Guideline extends FunctionContext {
    // setMargin으로 위치가 정해졌고 아직 솔버에 반영되지 않았는지 여부
    public boolean dirty;
    /**
     * Starts as the top anchor, matching the default orientation 0.
     */
    public ConstraintAnchor anchor = topAnchor;
    /**
     * -1 marks each of these three values as unset. addToSolver checks begin, then end, then
     * percent, so with begin=20 and percent=0.5 only begin is used.
     */
    public float percent = -1f;
    public int begin = -1;
    public int end = -1;
    /**
     * 0 lays the guideline out along y with the top anchor; 1 lays it out along x with the left
     * anchor.
     */
    public int orientation = 0;

    /**
     * Replaces the anchors list and fills every anchorArray slot with the single anchor, so any
     * slot lookup lands on it.
     */
    public Guideline() {
        anchors.clear();
        anchors.add(anchor);
        final int count = anchorArray.length;
        for (int i = 0; i < count; i++) {
            anchorArray[i] = anchor;
        }
    }

    /**
     * The value is used by addToSolver only when the anchor reports resolved; otherwise the begin,
     * end or percent placement applies.
     */
    public final void setMargin(int margin) {
        anchor.setFinalValue(margin);
        dirty = true;
    }

    // 이 가이드라인의 방향을 설정합니다. 값이 바뀐 경우에만 적용합니다.
    //
    // param orientation, 0이면 위쪽 앵커를, 1이면 왼쪽 앵커를 사용합니다
    public final void setOrientation(int orientation) {
        // Returning early keeps the anchor and slots untouched when the orientation does not
        // change.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        anchors.clear();
        if (this.orientation == 1) {
            anchor = leftAnchor;
        } else {
            anchor = topAnchor;
        }
        anchors.add(anchor);
        final int count = anchorArray.length;
        for (int i = 0; i < count; i++) {
            anchorArray[i] = anchor;
        }
    }

    /**
     * Types with any other ordinal, and types that do not match the current orientation, yield
     * null.
     */
    @Override
    public final ConstraintAnchor getAnchor(ConstraintAnchor.VciVersion type) {
        // 순서값 1, 3은 orientation이 1일 때, 2, 4는 orientation이 0일 때 기준선 앵커를 돌려줍니다.
        switch (type.ordinal()) {
            case 1:
            case 3:
                if (orientation == 1) {
                    return anchor;
                }
                break;
            case 2:
            case 4:
                if (orientation == 0) {
                    return anchor;
                }
                break;
        }
        return null;
    }

    /**
     * setOrientation runs last so the copy's anchor and slots match the source orientation. dirty
     * is not copied.
     */
    @Override
    public final void copy(FunctionContext source, HashMap<FunctionContext, FunctionContext> map) {
        super.copy(source, map);
        final Guideline guideline = (Guideline) source;
        percent = guideline.percent;
        begin = guideline.begin;
        end = guideline.end;
        setOrientation(guideline.orientation);
    }

    /**
     * Does nothing without a parent. Example: orientation 1, solved anchor 120, parent height 800
     * gives x=120, y=0, width 0, height 800.
     */
    @Override
    public final void updateFromSolver(EquationSystem system, boolean b) {
        FunctionContext container = parent;
        if (container == null) {
            return;
        }
        // This local begin shadows the field and holds the solved position, not the configured
        // offset.
        int begin = system.getValue(anchor);
        if (orientation == 1) {
            x = begin;
            y = 0;
            setHeight(container.getHeight());
            setWidth(0);
            return;
        }
        x = 0;
        y = begin;
        setWidth(container.getWidth());
        setHeight(0);
    }

    @Override
    public final boolean isResolvedVertically() {
        return dirty;
    }

    @Override
    public final boolean hasFixedPosition() {
        // Always true, unlike the resolved checks, which follow dirty.
        return true;
    }

    @Override
    public final boolean isResolvedHorizontally() {
        return dirty;
    }

    @Override
    public final void addToSolver(EquationSystem system, boolean vertical) {
        // The parent is cast to ConstraintWidget; without a parent no equations are added.
        final FunctionContext parent = (ConstraintWidget) this.parent;
        if (parent == null) {
            return;
        }
        // The defaults are the horizontal axis: left and right anchors, with p read from
        // dimensionBehaviour index 0. Orientation 0 switches these to top, bottom and index 1.
        ConstraintAnchor start = parent.getAnchor(ConstraintAnchor.VciVersion.LEFT);
        ConstraintAnchor end = parent.getAnchor(ConstraintAnchor.VciVersion.RIGHT);
        FunctionContext parent2 = this.parent;
        boolean p = parent2 != null && parent2.dimensionBehaviour[0] == FunctionContext.DimensionBehaviour.WRAP_CONTENT;
        if (orientation == 0) {
            start = parent.getAnchor(ConstraintAnchor.VciVersion.TOP);
            end = parent.getAnchor(ConstraintAnchor.VciVersion.BOTTOM);
            FunctionContext parent3 = this.parent;
            p = parent3 != null && parent3.dimensionBehaviour[1] == FunctionContext.DimensionBehaviour.WRAP_CONTENT;
        }
        // Fixed-value path: it pins the anchor variable to its final value and adds the
        // wrap-content inequalities only. It clears dirty and returns, skipping the offset
        // equations. If dirty is set but the anchor is not resolved, execution falls through and
        // dirty stays set.
        if (dirty) {
            if (anchor.resolved) {
                final Variable variable = system.createVariable(anchor);
                system.fixValue(variable, anchor.getFinalValue());
                if (begin != -1) {
                    if (p) {
                        final Variable endVariable = system.createVariable(end);
                        system.addInequality(endVariable, variable, 0, 5);
                    }
                } else if (this.end != -1) {
                    if (p) {
                        final Variable endVariable = system.createVariable(end);
                        final Variable startVariable = system.createVariable(start);
                        system.addInequality(variable, startVariable, 0, 5);
                        system.addInequality(endVariable, variable, 0, 5);
                    }
                }
                dirty = false;
                return;
            }
        }
        // Inequalities to the parent's end, and for the end offset also its start, are added only
        // when p shows the parent wraps content on this axis.
        if (begin != -1) {
            final Variable guideVariable = system.createVariable(anchor);
            final Variable startVariable = system.createVariable(start);
            system.addEquality(guideVariable, startVariable, begin, 8);
            if (p) {
                final Variable endVariable = system.createVariable(end);
                system.addInequality(endVariable, guideVariable, 0, 5);
            }
        } else if (this.end != -1) {
            final Variable guideVariable = system.createVariable(anchor);
            final Variable endVariable = system.createVariable(end);
            // The offset is negated: end=30 passes -30, placing the guideline 30 units before the
            // parent's end.
            system.addEquality(guideVariable, endVariable, -this.end, 8);
            if (p) {
                final Variable startVariable = system.createVariable(start);
                system.addInequality(guideVariable, startVariable, 0, 5);
                system.addInequality(endVariable, guideVariable, 0, 5);
            }
        } else if (percent != -1.0f) {
            // 기준선 위치 = percent * 끝 앵커 위치
            final Variable guideVariable = system.createVariable(anchor);
            final Variable endVariable = system.createVariable(end);
            final float percent = this.percent;
            // The row holds the term -1 on the guideline variable and percent on the end variable;
            // the start anchor is not used. Example: percent 0.25 with the end at 400 places the
            // guideline at 100.
            final Row row = system.createRow();
            row.terms.put(guideVariable, -1.0f);
            row.terms.put(endVariable, percent);
            system.addRow(row);
        }
    }
}
