/*
 * Handles scan results like its parent, returning the built URL for an otp operator and finishing,
 * but does not call resumeCameraPreview for any other result.
 */
package com.dalsalix.base.view;

import android.content.Intent;

import com.google.zxing.Result;

public class QRCodeCaptureActivity2 extends BaseQRCodeCaptureActivity {
    @Override
    public void handleResult(Result rawResult) {
        ScanResult result = parseScanResult(rawResult.getText());
        if ("otp".equalsIgnoreCase(result.operator)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("url", result.url);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
