/*
 * Wraps one arbitrary object in a final public field, so it can be stored or passed as one value.
 */
package accessibility;

public final class SpanHolder {
    public final Object value;

    public SpanHolder(Object value) {
        this.value = value;
    }
}
