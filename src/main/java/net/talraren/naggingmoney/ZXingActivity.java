package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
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
			String text = picture == null ? null : decode(picture);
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

	static String decode(Bitmap picture) {
		int w = picture.getWidth(), h = picture.getHeight();
		int[] pixels = new int[w * h];
		picture.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		}
	}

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
