/*
 * Handles a mobile certification reply and hands the callback an android.os.Message whose what
 * field tells which success case happened. A true status yields MOBILE_CERTIFICATION_SUCCESS with
 * the otp string in obj when present; a false status with error "702" also counts as success, as
 * MOBILE_CERTIFICATION_SUCCESS_CONFIRMED.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;
import android.os.Message;

import com.alnovik.checkme.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileCertificationHandler extends ApiResponseHandler {

	public MobileCertificationHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 211301);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				Message message = new Message();
				message.what = R.id.MOBILE_CERTIFICATION_SUCCESS;
				
				if (response.has("otp")) {
					message.obj = response.getString("otp");
				}
				result = message;
				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
				// error 702: the number was already certified
				if (errorCode.equals("702")) {
					// errorCode and errorMessage keep the server values here, but notifyResult
					// ignores them because success is true.
					Message message = new Message();
					message.what = R.id.MOBILE_CERTIFICATION_SUCCESS_CONFIRMED;
					result = message;
					success = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(211302);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			notifyResult();
		}
	}
}
