package net.talraren.naggingmoney;

/**
 * The scanner offered as "ZBar": scans like ZXingActivity (zxing core decodes here) and leaves
 * its code in its own RESULT_TEXT.
 */
public class ZBarActivity extends ZXingActivity {
	public static String RESULT_TEXT = "";

	@Override
	protected void setResultText(String text) {
		RESULT_TEXT = text;
	}
}
