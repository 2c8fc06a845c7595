package q0;

/**
 * Radix check of the number parsers.
 */
public final class d {

    private d() {
    }

    /**
     * Returns the radix when it lies in 2..36, else throws IllegalArgumentException.
     */
    public static int l(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range "
                    + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }
}
