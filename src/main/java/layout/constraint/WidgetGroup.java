/*
 * Holds child widget references in an array plus a count. addWidget skips null and the group
 * itself and doubles the array when full. resolveChildren puts every widget into the given set and
 * then runs Grouping.collect on each one. copy rebuilds the list by mapping the source's widgets
 * through the given map.
 */
package layout.constraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import grouping.Grouping;
import grouping.WidgetSet;

// 자식 위젯 참조를 필요할 때 두 배로 늘어나는 배열에 보관하는 위젯입니다.
public class WidgetGroup extends FunctionContext implements WidgetHolder {
    public FunctionContext[] widgets = new FunctionContext[4];
    public int widgetCount = 0;

    @Override
    public final void addWidget(FunctionContext widget) {
        if (widget == this || widget == null) {
            return;
        }
        // Duplicates are allowed. Example: with capacity 4 and four widgets, adding a fifth gives
        // size 5 > 4, so capacity grows to 8.
        int size = widgetCount + 1;
        FunctionContext[] functionContexts = widgets;
        if (size > functionContexts.length) {
            widgets = Arrays.copyOf(functionContexts,
                    functionContexts.length * 2);
        }
        widgets[widgetCount] = widget;
        widgetCount++;
    }

    // 모든 위젯을 maxYCycle에 넣은 다음, 위젯마다 Grouping.collect를 호출합니다.
    public final void resolveChildren(ArrayList<WidgetSet> arrayList, int group, WidgetSet maxYCycle) {
        // Every widget is added to maxYCycle before any collect call runs.
        for (int i = 0; i < widgetCount; i++) {
            maxYCycle.add(widgets[i]);
        }
        for (int i = 0; i < widgetCount; i++) {
            Grouping.collect(widgets[i], group, arrayList, maxYCycle);
        }
    }

    @Override
    public final void removeAllWidgets() {
        widgetCount = 0;
        // The slots are nulled to drop references, but the capacity is kept.
        Arrays.fill(widgets, null);
    }

    @Override
    public void copy(FunctionContext source, HashMap<FunctionContext, FunctionContext> map) {
        super.copy(source, map);
        final WidgetGroup group = (WidgetGroup) source;
        // A source widget missing from the map gives null, which addWidget skips, so the copy may
        // hold fewer widgets.
        widgetCount = 0;
        int count = group.widgetCount;
        for (int a = 0; a < count; a++) {
            addWidget(map.get(group.widgets[a]));
        }
    }
}
