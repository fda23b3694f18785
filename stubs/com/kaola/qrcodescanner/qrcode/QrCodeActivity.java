/*
 * Stand-in for kaola's QrCodeScanner screen (not served by the registries), with the static
 * RESULT_TEXT that this app reads. The camera is a device: each frame is a picture from
 * com.zxing.camera.PictureCamera, decoded for real with zxing core, one a second until a code is
 * found; the code goes to RESULT_TEXT and the screen closes with RESULT_OK.
 */
package com.kaola.qrcodescanner.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.zxing.Result;
import com.zxing.camera.PictureCamera;

public class QrCodeActivity extends Activity {
    public static String RESULT_TEXT = "";

    private final Handler handler = new Handler();
    private TextView status;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            Bitmap picture = PictureCamera.capture();
            Result result = picture == null ? null : PictureCamera.decode(picture);
            if (result == null) {
                status.setText("找不到QRCode，請對準後稍候");
                handler.postDelayed(frame, 1000);
                return;
            }
            RESULT_TEXT = result.getText();
            Intent data = new Intent();
            data.putExtra("result", RESULT_TEXT);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("將QRCode放入框內，即可自動掃描");
        setContentView(status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(frame);
        super.onPause();
    }
}
