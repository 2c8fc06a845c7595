package listener;

import android.view.View;

import com.peldatix.activity.ScanActivity;

/**
 * Turns the scanner's torch on or off, whatever the index, and keeps its state in the activity.
 */
public final class FlashlightClickListener implements View.OnClickListener {
    public final int index;
    public final ScanActivity activity;

    public FlashlightClickListener(ScanActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.isTorchEnabled) {
            activity.barcodeView.setTorchOff();
        } else {
            activity.barcodeView.setTorchOn();
        }
        activity.isTorchEnabled = !activity.isTorchEnabled;
    }
}
