/*
 * A text span that, when clicked, asks the accessibility node it was built for to perform its
 * stored action. It passes its own span id, so the node can tell which of several spans fired.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickSpan extends ClickableSpan {
    public final int action;
    public final int spanId;
    public final AccessibilityNodeInfoCompat owner;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeInfoCompat owner, int action) {
        this.spanId = spanId;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View widget) {
        final Bundle arguments = new Bundle();
        // The id goes under this fixed key so the node's action handler can read which span was
        // clicked.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        (owner).unwrap().performAction(action, arguments);
    }
}
