/*
 * Renames properties through a fastjson2 NameFilter that is built on each call, from either a
 * Function or a PropertyNamingStrategy, chosen by the constructor's type code.
 */
package filter;

import com.alibaba.fastjson2.PropertyNamingStrategy;
import com.alibaba.fastjson2.filter.NameFilter;

import java.util.function.Function;

public final class NameFilterDispatcher implements NameFilter {
    public final int type;
    public final Object function;

    public NameFilterDispatcher(Object function, int type) {
        this.type = type;
        this.function = function;
    }

    // Selects the filter implementation by type.
    @Override
    public final String process(Object object, String name, Object value) {
        switch (type) {
            case 0:
                return NameFilter.of((Function) function).process(object, name, value);
            default:
                // Any type other than 0 ends here, so function must be a PropertyNamingStrategy or
                // this cast throws ClassCastException.
                return NameFilter.of((PropertyNamingStrategy) function).process(object, name, value);
        }
    }
}
