package text;

/**
 * String concatenation the shrinker moved out of its callers.
 */
public final class StringBuilderUtil {

    public static String concat(String head, int value, String tail) {
        return new StringBuilder().append(head).append(value).append(tail).toString();
    }
}
