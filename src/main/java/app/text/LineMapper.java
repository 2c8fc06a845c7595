/*
 * Function of one argument that casts its input to String, passes it with the label "line" to
 * t.c_2.h and returns the same string.
 */
package app.text;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LineMapper extends Lambda implements Function1 {
    public static final LineMapper INSTANCE = new LineMapper();

    public LineMapper() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        String line = (String) value;
        t.c_2.h(line, "line");
        return line;
    }
}
