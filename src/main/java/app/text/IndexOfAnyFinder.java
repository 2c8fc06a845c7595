package app.text;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;

/**
 * Finds the first delimiter at or after the start index; returns null when none, otherwise a Pair
 * of that index and 1.
 */
public final class IndexOfAnyFinder extends Lambda implements Function2 {
    public final char[] $delimiters;
    public final boolean $ignoreCase;
    public IndexOfAnyFinder(char[] delimiters, boolean ignoreCase) {
        super(2);
        this.$delimiters = delimiters;
        this.$ignoreCase = ignoreCase;
    }

    @Override
    public final Object invoke(Object receiver, Object start) {
        CharSequence $receiver = (CharSequence) receiver;
        int startIndex = ((Number) start).intValue();
        t.c_2.h($receiver, "$this$$receiver");
        int result = kotlin.text.StringsKt.indexOfAny($receiver, this.$delimiters, startIndex, this.$ignoreCase);
        return result < 0 ? null : new Pair<>(Integer.valueOf(result), Integer.valueOf(1));
    }
}
