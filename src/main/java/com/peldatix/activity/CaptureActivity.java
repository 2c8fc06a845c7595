/*
 * Acts as a relay activity: it launches a barcode scan through IntentIntegrator, with ScanActivity
 * as the camera screen. It then returns the scanned text to its own caller under the SCAN_RESULT
 * extra and finishes.
 */
package com.peldatix.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class CaptureActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        // Makes the integrator open ScanActivity instead of the library's default capture screen;
        // the options set below travel in its launch intent.
        intentIntegrator.setCaptureActivity(ScanActivity.class);
        // 设置要扫描的条码类型:ONE_D_CODE_TYPES(一维码)，QR_CODE_TYPES(二维码)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        //设置提示语
        intentIntegrator.setPrompt("scan");
        //设置摄像头id 0后置 1前置
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setTorchEnabled(false);
        intentIntegrator.addExtra("SCAN_TYPE", 2);
        intentIntegrator.setBarcodeImageEnabled(false);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null when the request code does not belong to the integrator. getContents is
        // null when the scan was cancelled, so SCAN_RESULT can be null while the result code is
        // still RESULT_OK.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            String content = result.getContents();
            Intent intent1 = new Intent();
            intent1.putExtra("SCAN_RESULT", content);
            setResult(RESULT_OK, intent1);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        // Finishes in both branches, so this activity never stays on screen after the scan
        // returns.
        finish();
    }

}
