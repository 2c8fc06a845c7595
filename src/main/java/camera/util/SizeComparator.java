/*
 * Orders sizes by pixel area, smallest first, or largest first when reverse is set.
 */
package camera.util;

import android.util.Size;

import java.util.Comparator;

public final class SizeComparator implements Comparator<Size> {
    public boolean reverse;

    public SizeComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public final int compare(Size sizeControl, Size sizeControl2) {
        // Each area is computed in long, so large dimensions cannot overflow int before the
        // subtraction. signum reduces the difference to -1, 0 or 1.
        int n = Long.signum((long)sizeControl.getWidth() * (long)sizeControl.getHeight() - (long)sizeControl2.getWidth() * (long)sizeControl2.getHeight());
        if (this.reverse) {
            return n * -1;
        }
        return n;
    }

}
