package net.talraren.naggingmoney;

import android.app.Application;

/**
 * The application class: MainActivity reports here whether it is on screen.
 */
public class MyApplication extends Application {
	static boolean ActivityVisible = false;

	public static void activityResumed() {
		ActivityVisible = true;
	}

	public static void activityPaused() {
		ActivityVisible = false;
	}
}
