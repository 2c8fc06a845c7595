package layout.constraint;

import solver.EquationSystem;

// 첫 번째 자식을 이 위젯의 네 변에 연결하고 치우침을 0.5로 두어 가운데에 놓는 도우미 위젯입니다.
public final class Center extends HelperWidget {

    @Override
    public final void addToSolver(EquationSystem system, boolean optimize) {
        // Runs on every solver pass. Each time, the first child's existing connections are reset
        // before it is re-linked. The other children are left alone.
        super.addToSolver(system, optimize);
        if (widgetCount > 0) {
            // Only the first child is constrained, to all four sides of this widget.
            final FunctionContext child = widgets[0];
            child.resetAnchors();
            // Bias 0.5 splits leftover space equally on both axes.
            child.verticalBias = 0.5F;
            child.horizontalBias = 0.5F;
            child.connect(ConstraintAnchor.VciVersion.LEFT, this, ConstraintAnchor.VciVersion.LEFT);
            child.connect(ConstraintAnchor.VciVersion.RIGHT, this, ConstraintAnchor.VciVersion.RIGHT);
            child.connect(ConstraintAnchor.VciVersion.TOP, this, ConstraintAnchor.VciVersion.TOP);
            child.connect(ConstraintAnchor.VciVersion.BOTTOM, this, ConstraintAnchor.VciVersion.BOTTOM);
        }
    }
}
