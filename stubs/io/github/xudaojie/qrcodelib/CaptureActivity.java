/*
 * Stand-in for the QRCode-Android library's scanner screen (io.github.xudaojie:qrcodelib, not
 * served by the registries). The camera is a device: each preview frame is a picture from
 * com.zxing.camera.PictureCamera, decoded for real with zxing core, one frame a second until a
 * code is found. A subclass takes the result in handleDecode / handleResult.
 */
package io.github.xudaojie.qrcodelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.zxing.Result;
import com.zxing.camera.PictureCamera;

public class CaptureActivity extends Activity {
    private static final long FRAME_MS = 1000;
    private final Handler handler = new Handler();
    private TextView status;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            Bitmap picture = PictureCamera.capture();
            Result result = picture == null ? null : PictureCamera.decode(picture);
            if (result != null) {
                handleDecode(result, picture);
            } else {
                status.setText("找不到QRCode，請對準後稍候");
                handler.postDelayed(frame, FRAME_MS);
            }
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

    /** A code was found in this frame. */
    public void handleDecode(Result result, Bitmap barcode) {
        handleResult(result.getText());
    }

    /** Returns the text under "result" and closes. */
    protected void handleResult(String resultString) {
        Intent data = new Intent();
        data.putExtra("result", resultString);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Scans on with the next frame. */
    protected void restartPreview() {
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_MS);
    }
}
