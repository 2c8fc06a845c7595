/*
 * ConstraintHelper base that, when its XML attributes ask for it, pushes the helper's own
 * visibility and elevation onto the views it references. init records the two flags, and
 * onAttachedToWindow applies them once the helper sits in a ConstraintLayout. Later visibility,
 * elevation and constraint-set changes go through applyLayoutFeatures with that layout.
 */
package widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import styles.StoragePaths;

public abstract class ReferencedViewHelper extends ConstraintHelper {
    public boolean applyVisibility;

    public boolean applyElevation;

    public ReferencedViewHelper(Context context) {
        super(context);
    }

    public ReferencedViewHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReferencedViewHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void applyLayoutFeaturesInConstraintSet(ConstraintLayout container) {
        applyLayoutFeatures(container);
    }

    @Override
    public final void init(AttributeSet attrs) {
        super.init(attrs);
        // Without attributes both flags stay false, so onAttachedToWindow does nothing.
        if (attrs != null) {
            TypedArray styles = getContext().obtainStyledAttributes(attrs, StoragePaths.attributes);
            int count = styles.getIndexCount();
            for (int index = 0; index < count; index++) {
                int style = styles.getIndex(index);
                // Matching uses the index into StoragePaths.attributes that getIndex returns. Only
                // attributes actually set in XML appear in this loop.
                if (style == 6) {
                    applyVisibility = true;
                } else if (style == 22) {
                    applyElevation = true;
                }
            }
            // The TypedArray must be recycled after use so the platform can reuse it.
            styles.recycle();
        }
    }

    // Propagates this helper's visibility and elevation to the referenced views.
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (applyVisibility || applyElevation) {
            ViewParent group = getParent();
            if (group instanceof ConstraintLayout) {
                ConstraintLayout container = ((ConstraintLayout) group);
                int visible = getVisibility();
                float elevation = getElevation();
                // mIds and mCount hold ConstraintHelper's referenced ids. Ids with no matching
                // child in the container are skipped.
                for (int index = 0; index < mCount; index++) {
                    int id = mIds[index];
                    View view = container.getViewById(id);
                    if (view != null) {
                        if (applyVisibility) {
                            view.setVisibility(visible);
                        }
                        // Elevation is added to each view's existing translationZ rather than set,
                        // and only when it is positive. For example, an elevation of 4 lifts a
                        // view at translationZ 2 to 6.
                        if (applyElevation && elevation > 0) {
                            view.setTranslationZ(view.getTranslationZ() + elevation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        ViewParent group = getParent();
        if (group != null &&
                group instanceof ConstraintLayout) {
            // Re-applies to the referenced views whenever elevation changes after attach. Before
            // attach getParent is null, so nothing is pushed.
            applyLayoutFeatures(((ConstraintLayout) group));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        ViewParent group = getParent();
        if (group != null &&
                group instanceof ConstraintLayout) {
            applyLayoutFeatures(((ConstraintLayout) group));
        }
    }
}
