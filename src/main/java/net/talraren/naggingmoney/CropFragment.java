/*
 * Runs a two-step activity-result chain from a dialog fragment. onCreate starts the image picker,
 * the pick result launches the cropper, and the crop result is decoded into the static RESULT
 * before Handler gets message 0. While the other screens run, the dialog only carries a message
 * and a cancel button.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.soundcloud.android.crop.Crop;

import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.io.File;

/**
 * Picks a picture and crops it to the screen's shape (android-crop). The crop is left in RESULT
 * and Handler is told; cancelling either step closes without a message.
 */
public class CropFragment extends BaseDialogFragment {

	public static Bitmap RESULT = null;
	public android.os.Handler Handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh creation opens the picker, so a fragment restored from saved state does not
		// open a second one.
		if (savedInstanceState == null) {
			Crop.pickImage(getActivity(), this);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage("請選擇圖片，再裁切要顯示的範圍")
				.setNegativeButton(Util.DIALOG_CANCEL, null)
				.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result from either step ends the flow before the request code is looked at, so
		// RESULT keeps whatever value it had.
		if (resultCode != Activity.RESULT_OK) {
			dismiss();
		} else if (requestCode == Crop.REQUEST_PICK) {
			// Each run writes the crop to the same cache file, and its aspect follows the
			// display's width to height.
			Uri output = Uri.fromFile(new File(getActivity().getCacheDir(), "crop.jpg"));
			Crop.of(data.getData(), output)
					.withAspect(Util.getDisplayWidth(), Util.getDisplayHeight())
					.start(getActivity(), this);
		} else if (requestCode == Crop.REQUEST_CROP) {
			RESULT = BitmapFactory.decodeFile(Crop.getOutput(data).getPath());
			if (Handler != null) {
				Handler.sendEmptyMessage(0);
			}
			dismiss();
		}
	}
}
