/*
 * Replaces the local Gift catalogue when the reply's version id differs from the one saved under
 * GIFT_DATA_VER. The Gift table is recreated, each gift becomes one batch row, and the new version
 * is stored only after the flush, so a parse error keeps the old version saved. Whether or not the
 * data changed, a well-formed reply with a true status reports success without a result object.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;
import android.content.ContentValues;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftDataHandler extends ApiResponseHandler {

	private JSONArray giftArray;
	private JSONObject gift;

	private CheckmeDatabase database;
	private ContentValues values;

	public GiftDataHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 210701);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			// When status is false, the server's own error and message replace the preloaded
			// default ones.
			if (response.getBoolean("status")) {
				String newVerId = response.getString("ver_id");
				boolean isChanged = AppUtil.isChanged(activity, "GIFT_DATA_VER", newVerId);
				if (isChanged) {
					database = new CheckmeDatabase(activity);
					database.beginBatch("Gift", CheckmeDatabase.GIFT_COLUMNS);

					database.createTables();
					database.recreateTable("Gift");

					values = new ContentValues();

					giftArray = response.getJSONArray("gifts");
					for (int i=0; i<giftArray.length(); i++) {
						gift = giftArray.getJSONObject(i);

						values.put("remote_pid", gift.getString("remote_pid"));
						values.put("name", gift.getString("name"));
						values.put("display_order", gift.getString("display_order"));
						values.put("img", gift.getString("img"));
						values.put("desc", gift.getString("desc"));
						values.put("notice_txt", gift.getString("notice_txt"));
						values.put("point_cost", gift.getString("point_cost"));
						values.put("start_date", gift.getString("start_date"));
						values.put("end_date", gift.getString("end_date"));
						values.put("ver_id", gift.getString("ver_id"));
						// A gift without a url gets an empty string, so the reused ContentValues
						// never carries the previous gift's link into this row.
						if (gift.has("url")) {
							values.put("url", gift.getString("url"));
						} else {
							values.put("url", "");
						}

						database.queueBatchRow(values);
					}

					database.flushBatch();
					newVerId = response.getString("ver_id");
					PrefsHelper.savePreference(activity, "GIFT_DATA_VER", newVerId);
				}
				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(210702);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			// Only set when the version changed, since otherwise no database was opened.
			if (database != null) {
				database.close();
			}
			notifyResult();
		}
	}
}
