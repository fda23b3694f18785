/*
 * Stand-in for kaola's QrCodeScanner screen (not served by the registries), with the static
 * RESULT_TEXT that this app reads. It scans like the QRCode-Android scanner stand-in it extends
 * (camera frames from com.zxing.camera.PictureCamera, decoded for real with zxing core); the code
 * also goes to RESULT_TEXT.
 */
package com.kaola.qrcodescanner.qrcode;

import io.github.xudaojie.qrcodelib.CaptureActivity;

public class QrCodeActivity extends CaptureActivity {
    public static String RESULT_TEXT = "";

    @Override
    protected void handleResult(String resultString) {
        RESULT_TEXT = resultString;
        super.handleResult(resultString);
    }
}
