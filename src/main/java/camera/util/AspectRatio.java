/*
 * Holds four common ratios and two ways to match against a target ratio: a tolerance test on a
 * size, and a comparator that orders ratios by their distance from the target.
 */
package camera.util;

import android.util.Rational;

import java.util.Comparator;

public final class AspectRatio {
    public static final Rational RATIO_16_9 = new Rational(16, 9);
    public static final Rational RATIO_4_3 = new Rational(4, 3);
    public static final Rational RATIO_9_16 = new Rational(9, 16);
    public static final Rational RATIO_3_4 = new Rational(3, 4);

    public static boolean matchesAspect(int width, int height, Rational targetRatio) {
        // Requires height to be a multiple of 16, the same step used as the tolerance below.
        DiagnosisPaths.checkArgument(height % 16 == 0);
        // The product is computed in int before the cast. For example, width 1920 and ratio 9/16
        // give 1080, which lies strictly between 1072 and 1104 for height 1088, so the size
        // matches.
        double ratio = (double)(targetRatio.getNumerator() * width) / targetRatio.getDenominator();
        return ratio > (double)Math.max(0, height - 16) && ratio < (double)(height + 16);
    }
    
    public static final class AspectRatioComparator implements Comparator<Rational> {
        public Rational target;

        public AspectRatioComparator(Rational rational) {
            this.target = rational;
        }

        @Override
        public final int compare(Rational rational, Rational rational2) {
            if (rational.equals(rational2)) {
                return 0;
            }
            Rational rational3 = this.target;
            // Returns -1 when the first ratio is nearer the target. With target 16/9 (about
            // 1.778), 4/3 is about 0.444 away and 16/9 is 0 away, so 16/9 sorts first. Equal
            // distances give 0.
            return (int)Math.signum(Math.abs(rational.floatValue() - rational3.floatValue()) - Math.abs(rational2.floatValue() - rational3.floatValue()));
        }
    }
}
