package net.talraren.naggingmoney;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad box's ad network (ads are not rebuilt): the ad view is an empty view of
 * HEIGHT dp in ParentView, and the life-cycle calls have nothing to do.
 */
public class AdUtil {
	public static ViewGroup ParentView;
	public static int HEIGHT = 50;

	public static View createAdView() {
		return new View(ParentView.getContext());
	}

	public static void resumeAdView() {
	}

	public static void pauseAdView() {
	}

	public static void destoryAdView() {
	}
}
