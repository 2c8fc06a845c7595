/*
 * Shows the camera scanning screen with a back button and a flashlight toggle. A CaptureManager
 * binds the DecoratedBarcodeView to this activity, reads the scan options from the launch intent,
 * and runs one decode. Each lifecycle, state-saving and permission callback is forwarded to it so
 * the camera is opened, released and restored with the activity. The static USER_CALL_EXIT flag is
 * cleared when scanning starts and set again when the user taps back.
 */
package com.peldatix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.ralmezo.ANYMOBIL.R;

import listener.FlashlightClickListener;

public class ScanActivity extends AppCompatActivity {
    public CaptureManager captureManager;
    public DecoratedBarcodeView barcodeView;
    public ImageView flashlightView;
    public boolean isTorchEnabled = false;

    /**
     * Static, so the value is shared by every instance and outlives the activity.
     */
    public static boolean USER_CALL_EXIT = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // 使用CaptureManager管理扫描结果
        flashlightView = (ImageView) findViewById(R.id.ivFlashlight);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        // Reads the options that IntentIntegrator placed in the launch intent; savedInstanceState
        // lets a recreated activity keep its orientation lock.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
        // Cleared once decoding has begun; only the back button below sets it back to true.
        USER_CALL_EXIT = false;

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                USER_CALL_EXIT = true;
                onBackPressed();
            }
        });

        flashlightView.setOnClickListener(new FlashlightClickListener(this, 0));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The CaptureManager calls in this and the following callbacks drive the camera, so
        // leaving any of them out would keep the camera running or stop it from resuming.
        captureManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
