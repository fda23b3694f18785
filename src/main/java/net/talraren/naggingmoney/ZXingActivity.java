package net.talraren.naggingmoney;

/**
 * QR scanner (zxing core): scans like the QRCode-Android scanner screen it extends, a camera frame
 * a second until a code is found; the code also goes to RESULT_TEXT.
 */
public class ZXingActivity extends io.github.xudaojie.qrcodelib.CaptureActivity {
	public static String RESULT_TEXT = "";

	@Override
	protected void handleResult(String resultString) {
		setResultText(resultString);
		super.handleResult(resultString);
	}

	protected void setResultText(String text) {
		RESULT_TEXT = text;
	}
}
