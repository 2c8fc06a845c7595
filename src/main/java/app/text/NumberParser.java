/*
 * Parses a base-10 int with an optional leading sign, giving null for empty input, a lone sign,
 * any non-digit or overflow. Digits build up as a negative number so the most negative int fits,
 * and the sign is flipped at the end for positive input; e.g. "12" builds -1 and then -12, and 12
 * is returned.
 */
package app.text;

public class NumberParser extends SerialNoMatcher {
    public static final Integer parseIntOrNull(String $this$toIntOrNull) {
        q0.d.l(10);
        int radix = 10;
        boolean negative = false;
        int length = $this$toIntOrNull.length();
        int i = 0;
        if (length != 0) {
            boolean isNegative = false;
            char firstChar = $this$toIntOrNull.charAt(0);
            // A leading character caught by this comparison must be '-' or '+' with at least one
            // character after it; otherwise the result is null.
            if (t.c_2.j(firstChar, 48) < 0) {
                if (length == 1) {
                    return null;
                }
                if (firstChar == '-') {
                    isNegative = true;
                } else if (firstChar != '+') {
                    return null;
                }
                i = 1;
            }
            int result = 0;
            // The bound is one lower for negative input, so "-2147483648" parses but "2147483648"
            // gives null.
            int multmin = isNegative ? Integer.MIN_VALUE : -Integer.MAX_VALUE;
            // sentinel: the exact limit is only computed once the value grows large
            int offset = -59652323;
            int i2 = i;
            while (true) {
                if (i2 >= length) {
                    if (isNegative) {
                        negative = true;
                    }
                    if (negative) {
                        return Integer.valueOf(result);
                    }
                    return Integer.valueOf(-result);
                }
                int digit = Character.digit((int) $this$toIntOrNull.charAt(i2), radix);
                if (digit < 0) {
                    return null;
                }
                if (result < offset) {
                    if (offset == -59652323) {
                        offset = multmin / radix;
                        if (result < offset) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                int i4 = result * radix;
                // Rejects when result * 10 - digit would go below multmin; e.g. "2147483648"
                // reaches -2147483640 before the last digit 8, and -2147483647 + 8 > -2147483640
                // gives null.
                if (multmin + digit > i4) {
                    return null;
                }
                result = i4 - digit;
                i2++;
            }
        } else {
            return null;
        }
    }
}
