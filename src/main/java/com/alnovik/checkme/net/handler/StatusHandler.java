/*
 * Checks only the status flag of a reply: true reports success with no result, false passes the
 * server's error and message to the callback, and a reply that cannot be parsed reports 211402
 * with the parse-failure message.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.alnovik.checkme.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusHandler extends ApiResponseHandler {

	public StatusHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 211401);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(211402);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			notifyResult();
		}
	}
}
