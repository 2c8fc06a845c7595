package layout;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.peldatix.MainActivity;

/**
 * Watches the global layout of the activity's decor view and tells the activity when the soft
 * keyboard appears or goes away. The listener is kept static so MainActivity.onDestroy can remove
 * it from the view tree.
 */
public final class GlobalLayoutHelper {
    public static ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public MainActivity activity;

    /**
     * Keyboard height last reported, 0 while no keyboard is shown.
     */
    public int keyboardHeight;

    public GlobalLayoutHelper(MainActivity activity) {
        this.activity = activity;
        final View decorView = activity.getWindow().getDecorView();
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                decorView.getWindowVisibleDisplayFrame(visible);
                int rootHeight = decorView.getRootView().getHeight();
                int covered = rootHeight - visible.bottom;
                // A covered part above a quarter of the screen is taken as the keyboard; smaller
                // ones are bars.
                boolean shown = rootHeight > 0 && covered > rootHeight / 4;
                GlobalLayoutListener listener = GlobalLayoutHelper.this.activity;
                if (shown && keyboardHeight != covered) {
                    keyboardHeight = covered;
                    if (listener != null) {
                        listener.onKeyBoardShow(covered);
                    }
                } else if (!shown && keyboardHeight != 0) {
                    int lastHeight = keyboardHeight;
                    keyboardHeight = 0;
                    if (listener != null) {
                        listener.onKeyBoardHide(lastHeight);
                    }
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public interface GlobalLayoutListener {
        void onKeyBoardShow(int height);

        void onKeyBoardHide(int height);
    }
}
