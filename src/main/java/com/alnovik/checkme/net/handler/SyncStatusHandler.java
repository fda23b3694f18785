/*
 * Reads a sync reply whose results array holds one sync_status per item and reports a single
 * outcome.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.alnovik.checkme.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncStatusHandler extends ApiResponseHandler {

	public SyncStatusHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 210401);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				JSONArray resultArray = response.getJSONArray("results");
				// success becomes true if any item synced, and then onData is called even when
				// other items failed; only when none synced does the callback get an error,
				// carrying the sync_message of the last failed item. An empty results array leaves
				// the default 210401 error.
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject result = resultArray.getJSONObject(i);
					if (result.getBoolean("sync_status") == false) {
						errorCode = String.valueOf(210403);
						errorMessage = result.getString("sync_message");
					} else {
						success = true;
					}
				}
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(210402);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			notifyResult();
		}
	}
}
