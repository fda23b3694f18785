/*
 * Builds a hint dialog entirely in code. A padded vertical layout holds the hint text and a large
 * centered arrow line. A looping animation moves the arrow line from side to side, and an
 * AlertDialog wraps the layout with only an OK button.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

/**
 * First-use hint after the first record: the input area is swiped left or right to switch between
 * expense and income; the arrow line slides to show the gesture.
 */
public class VideoDialogFragment extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Util.dp2px(16), Util.dp2px(16), Util.dp2px(16), Util.dp2px(16));

		TextView tvHint = new TextView(getActivity());
		tvHint.setText("左右滑動輸入區可切換支出或收入模式");
		layout.addView(tvHint);

		TextView tvSwipe = new TextView(getActivity());
		tvSwipe.setText("支出  ⇆  收入");
		tvSwipe.setTextSize(24);
		tvSwipe.setGravity(Gravity.CENTER);
		layout.addView(tvSwipe);

		// The offsets are fractions of the view's own width, so the line moves from 20% left to
		// 20% right with no vertical motion. Each leg takes 1000 ms, and REVERSE with INFINITE
		// repeat swings it back and forth for as long as it is shown.
		TranslateAnimation swipe = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		swipe.setDuration(1000);
		swipe.setRepeatCount(Animation.INFINITE);
		swipe.setRepeatMode(Animation.REVERSE);
		tvSwipe.startAnimation(swipe);

		return new AlertDialog.Builder(getActivity())
				.setTitle("切換支出或收入")
				.setView(layout)
				.setPositiveButton(Util.DIALOG_OK, null)
				.create();
	}
}
