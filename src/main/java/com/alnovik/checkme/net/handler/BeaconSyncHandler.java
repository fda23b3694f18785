/*
 * Stores the beacon list from a sync reply in the local Beacon table, but only when the reply's
 * version id differs from the one saved under BEACON_DATA_VER. The table is cleared, every sensor
 * is queued as a batch row and flushed, and only then is the new version saved, so a parse failure
 * midway leaves the old version in preferences. An unchanged version still counts as success, with
 * no result object.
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

public class BeaconSyncHandler extends ApiResponseHandler {

	private JSONArray sensorArray;
	private JSONObject sensor;

	private CheckmeDatabase database;
	private ContentValues values;

	public BeaconSyncHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 210601);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				final String newVerId = response.getString("ver_id");
				boolean isChanged = AppUtil.isChanged(activity, "BEACON_DATA_VER", newVerId);
				if (isChanged) {
					database = new CheckmeDatabase(activity);
					database.createTables();
					database.deleteRows("Beacon");
					database.beginBatch("Beacon", CheckmeDatabase.BEACON_COLUMNS);

					// One ContentValues is reused for all rows; each sensor puts the same eight
					// keys, so every key is overwritten before the row is queued.
					values = new ContentValues();
					sensorArray = response.getJSONArray("sensors");
					for (int i = 0; i < sensorArray.length(); i++) {
						sensor = sensorArray.getJSONObject(i);
						values.put("id", sensor.getString("id"));
						values.put("customize_key", sensor.getString("customize_key"));
						values.put("status", sensor.getString("status"));
						values.put("uuid", sensor.getString("uuid"));
						values.put("major", sensor.getString("major"));
						values.put("minor", sensor.getString("minor"));
						values.put("site_id", sensor.getString("site_id"));
						values.put("ver_id", sensor.getString("ver_id"));
						database.queueBatchRow(values);
					}
					database.flushBatch();
					PrefsHelper.savePreference(activity, "BEACON_DATA_VER", newVerId);
				}
				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(210602);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			if (database != null) {
				database.close();
			}
			notifyResult();
		}
	}
}
