package styles;

/**
 * The ConstraintLayout_Layout attributes a constraint helper reads (index 6 visibility, 22
 * elevation in the library's table).
 */
public final class StoragePaths {
    public static final int[] attributes = androidx.constraintlayout.widget.R.styleable.ConstraintLayout_Layout;
}
