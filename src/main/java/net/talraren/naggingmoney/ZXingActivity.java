package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.zxing.Result;
import com.zxing.camera.PictureCamera;

/**
 * QR scanner (zxing core): decodes the camera's frames, one a second, until a code is found; the
 * code goes to RESULT_TEXT and the screen closes with RESULT_OK. The camera is the device
 * stand-in com.zxing.camera.PictureCamera.
 */
public class ZXingActivity extends Activity {
	public static String RESULT_TEXT = "";

	private final Handler handler = new Handler();
	private TextView tvStatus;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			Bitmap picture = PictureCamera.capture();
			Result result = picture == null ? null : PictureCamera.decode(picture);
			String text = result == null ? null : result.getText();
			if (text == null) {
				tvStatus.setText("找不到QRCode，請對準後稍候");
				handler.postDelayed(frame, 1000);
			} else {
				setResultText(text);
				Intent data = new Intent();
				data.putExtra("result", text);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};

	protected void setResultText(String text) {
		RESULT_TEXT = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvStatus = new TextView(this);
		tvStatus.setText("將QRCode放入框內，即可自動掃描");
		setContentView(tvStatus);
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
