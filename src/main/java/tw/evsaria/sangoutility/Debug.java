package tw.evsaria.sangoutility;

import android.util.Log;

/**
 * Logcat output of the utility library, under one tag.
 */
public class Debug {
    private static final String TAG = "SangoUtility";

    public static void infoLog(String msg) {
        Log.i(TAG, msg);
    }

    public static void errLog(String msg) {
        Log.e(TAG, msg);
    }
}
