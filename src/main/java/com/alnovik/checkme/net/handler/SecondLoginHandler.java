/*
 * Handles the reply to a second login the same way LoginHandler does, differing only in its error
 * codes: a true status stores the login time, account id and invite code in preferences and
 * reports success with no result object; a false status passes the server's error and message on.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondLoginHandler extends ApiResponseHandler {

	public SecondLoginHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 212001);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				// Both keys are read before any save, so a reply missing one stores nothing and
				// reports error 212002.
				String accountId = response.getString("account_id");
				String inviteCode = response.getString("invite_code");

				PrefsHelper.savePreference(activity, "LOGIN_DATETIME", AppUtil.currentDateTime());
				PrefsHelper.savePreference(activity, "LOGIN_ACCOUNT_ID", accountId);
				PrefsHelper.savePreference(activity, "USER_INVITE_CODE", inviteCode);

				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(212002);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			notifyResult();
		}
	}

}
