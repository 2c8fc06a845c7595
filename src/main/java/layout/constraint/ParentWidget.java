/*
 * Widget that owns a list of child widgets. reset empties it, and resetSolverVariables passes the
 * cache down to each child. resolveAll only recurses into nested ParentWidgets. add moves a child
 * here from any previous parent, resetting it on the way.
 */
package layout.constraint;

import java.util.ArrayList;

import solver.Cache;

// 하위 객체를 추가할 수 있는 위젯을 나타내는 클래스
public class ParentWidget extends FunctionContext {
    public ArrayList<FunctionContext> children = new ArrayList<>();

    @Override
    public void reset() {
        // Children are dropped before the base reset runs.
        children.clear();
        super.reset();
    }

    @Override
    public final void resetSolverVariables(Cache cache) {
        super.resetSolverVariables(cache);
        final int count = children.size();
        for (int i = 0; i < count; i++) {
            children.get(i).resetSolverVariables(cache);
        }
    }

    public void resolveAll() {
        if (children == null) {
            return;
        }
        int size = children.size();
        for (int i = 0; i < size; i++) {
            FunctionContext context = children.get(i);
            if (context instanceof ParentWidget) {
                ((ParentWidget) context).resolveAll();
            }
        }
    }

    public final void clearChildren() {
        children.clear();
    }

    // 자식을 추가합니다. 이전 부모가 있으면 그 목록에서 빼고 자식을 초기화합니다.
    public final void add(FunctionContext child) {
        // The child is appended before leaving its old parent, which is cast to ParentWidget.
        // Re-adding a child already here removes its first entry and resets it, so it stays once,
        // at the end.
        children.add(child);
        FunctionContext parent = child.parent;
        if (parent != null) {
            ((ParentWidget) parent).children.remove(child);
            child.reset();
        }
        child.parent = this;
    }
}
