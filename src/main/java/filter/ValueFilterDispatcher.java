/*
 * Wraps four fastjson2 ValueFilter factories behind one class. The type code decides which factory
 * receives one and other, and each apply call builds a new filter and applies it.
 */
package filter;

import com.alibaba.fastjson2.filter.ValueFilter;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ValueFilterDispatcher implements ValueFilter {
    public final int type;
    public final Object one;
    public final Object other;

    public ValueFilterDispatcher(Object one, Object other, int type) {
        this.type = type;
        this.one = one;
        this.other = other;
    }

    // Selects the filter implementation by type.
    @Override
    public final Object apply(Object target, String name, Object value) {
        switch (type) {
            case 0:
                return ValueFilter.compose((ValueFilter) one, (ValueFilter) other).apply(target, name, value);
            case 1:
                return ValueFilter.of((String) one, (Map) other).apply(target, name, value);
            case 2:
                return ValueFilter.of((Predicate) one, (Function) other).apply(target, name, value);
            // Any type other than 0, 1 or 2, including negatives, falls to the String-and-Function
            // form. A mismatch between the type and the stored objects only shows up here, as a
            // ClassCastException.
            default:
                return ValueFilter.of((String) one, (Function) other).apply(target, name, value);
        }
    }
}
