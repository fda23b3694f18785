/*
 * Handles a point update reply: on a true status it saves the user's point total under USER_POINT
 * and hands the callback the server's response_msg, falling back to "Success". A missing
 * user_point key saves "0", so the stored total is overwritten on every successful reply.
 */
package com.alnovik.checkme.net.handler;

import com.alnovik.checkme.R;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PointUpdateHandler extends ApiResponseHandler {

	public PointUpdateHandler(BaseFragmentActivity activity, ResponseCallback callback) {
		super(activity, callback, 211801);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				// The result passed to onData is always a String on this path.
				String responseMsg = "Success";
				if (response.has("response_msg")) {
					responseMsg = response.getString("response_msg");
				}

				String userPoint = "0";
				if (response.has("user_point")) {
					userPoint = response.getString("user_point");
				}
				PrefsHelper.savePreference(activity, "USER_POINT", userPoint);
				
				result = responseMsg;
				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(211802);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			notifyResult();
		}
	}
}
