/*
 * Refreshes the local Channel and Mission tables from a mission reply when its version id differs
 * from the one saved under MISSION_DATA_VER, and passes the site ids those missions use on to the
 * next request. Two database objects run side by side, one batching channel rows and one batching
 * mission rows. Each mission row flattens its JSON arrays into comma-joined strings and is flagged
 * when its id appears in the reply's new list. The collected site ids plus the saved
 * SITE_DATA_VER, or "0", become the extras of the chained request.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;
import com.alnovik.checkme.util.TokenUtil;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionDataHandler extends ApiResponseHandler {

	/**
	 * Each object holds one open batch: database for Channel rows, missionDatabase for Mission
	 * rows.
	 */
	private CheckmeDatabase database, missionDatabase;

	private JSONArray channelArray, missionArray, newMissionArray;
	private JSONObject channel, mission;

	private ContentValues channelValues, missionValues;

	private String missionType;
	/**
	 * Ids listed under the reply's new key; a mission whose id is here gets my_attribute 1.
	 */
	private HashSet<String> newMissionIds;
	/**
	 * Every site id named by any mission's available_site_id_set, with duplicates across missions
	 * dropped by the set.
	 */
	private HashSet<String> siteIds;

	public MissionDataHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 210201);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				final String newVerId = response.getString("ver_id");
				boolean isChanged = AppUtil.isChanged(activity, "MISSION_DATA_VER", newVerId);
				if (isChanged) {					
					database = new CheckmeDatabase(activity);
					database.createTables();
					database.deleteRows("Channel");
					database.beginBatch("Channel", CheckmeDatabase.CHANNEL_COLUMNS);

					missionDatabase = new CheckmeDatabase(activity);
					missionDatabase.createTables();
					missionDatabase.deleteRows("Mission");
					missionDatabase.beginBatch("Mission", CheckmeDatabase.MISSION_COLUMNS);

					channelArray = response.getJSONArray("data");
					channelValues = new ContentValues();
					missionValues = new ContentValues();

					siteIds = new HashSet<String>();

					// Filled before the channel loop because each mission looks its id up here.
					newMissionIds = new HashSet<>();
					newMissionArray = response.getJSONArray("new");
					for (int i = 0; i < newMissionArray.length(); i++) {
						mission = newMissionArray.getJSONObject(i);
						newMissionIds.add(mission.getString("id"));
					}

					for (int i=0; i<channelArray.length(); i++) {
						channel = channelArray.getJSONObject(i);

						channelValues.put("channel_id", channel.getString("channel_id"));
						channelValues.put("name", channel.getString("name"));
						channelValues.put("display_order", channel.getInt("display_order"));
						channelValues.put("img2", channel.getString("img2"));
						channelValues.put("reward", channel.getString("reward"));
						channelValues.put("channel_type", channel.getString("channel_type"));
						database.queueBatchRow(channelValues);

						missionArray = channel.getJSONArray("data");
						for (int j=0; j<missionArray.length(); j++) {
							mission = missionArray.getJSONObject(j);

							missionType = mission.getString("mission_type");

							String id = mission.getString("id");
							missionValues.put("id", id);
							missionValues.put("name", mission.getString("name"));
							missionValues.put("img", mission.getString("img"));
							missionValues.put("desc", mission.getString("desc"));
							missionValues.put("reward", mission.getString("reward"));
							missionValues.put("mission_type", missionType);
							missionValues.put("start_date", mission.getString("start_date"));
							missionValues.put("end_date", mission.getString("end_date"));
							missionValues.put("display_order", mission.getInt("display_order"));
							missionValues.put("status", mission.getInt("status"));

							JSONArray channelIdSet = mission.getJSONArray("channel_id_set");
							// Only the first channel id is stored; an empty array leaves
							// channel_id_set unset for this row.
							if (channelIdSet != null && channelIdSet.length() > 0) {
								missionValues.put("channel_id_set", channelIdSet.getString(0));
							}

							missionValues.put("ver_id", mission.getString("ver_id"));

							if (newMissionIds.contains(id)) {
								missionValues.put("my_attribute", 1);
							} else {
								missionValues.put("my_attribute", 0);
							}

							JSONArray availableSiteIdSet = mission.getJSONArray("available_site_id_set");
							// getString(0) throws JSONException on an empty array, so a mission
							// with no site ids ends the whole parse as a JSON error. The array
							// ["3","7"] is stored as "3,7" and adds both ids to siteIds.
							String availableSiteIds = availableSiteIdSet.getString(0);
							siteIds.add(availableSiteIds);
							for (int k=1; k<availableSiteIdSet.length(); k++) {
								availableSiteIds += "," + availableSiteIdSet.getString(k);
								siteIds.add(availableSiteIdSet.getString(k));
							}
							missionValues.put("available_site_id_set", availableSiteIds);

							String myBeaconKey = "";
							String myBarcode = "";

							if (missionType.equals("C")) {
								JSONArray missionContentArray = mission.getJSONArray("mission_content");
								myBeaconKey = missionContentArray.getJSONObject(0).getString("customize_key");
								for (int k=1; k<missionContentArray.length(); k++) {
									myBeaconKey += "," + missionContentArray.getJSONObject(k).getString("customize_key");
								}
							} else if (missionType.equals("S")) {
								JSONArray missionContentArray = mission.getJSONArray("mission_content");
								myBarcode = TokenUtil.lastToken(missionContentArray.getJSONObject(0).getString("barcode"));
								for (int k = 1; k < missionContentArray.length(); k++) {
									String barcode = missionContentArray.getJSONObject(k).getString("barcode");
									barcode = TokenUtil.lastToken(barcode);
									myBarcode += "," + barcode;
								}
							} else if (missionType.equals("I")) {

							}
							missionValues.put("my_beacon_key", myBeaconKey);
							missionValues.put("barcode", myBarcode);

							missionDatabase.queueBatchRow(missionValues);
							// Cleared after each mission because channel_id_set is only put when
							// present and would otherwise carry over from the previous mission.
							missionValues.clear();
						}
					}

					// Both batches are flushed before the version is saved, so a parse error
					// anywhere in the loops leaves the previous version in preferences.
					database.flushBatch();
					missionDatabase.flushBatch();
					PrefsHelper.savePreference(activity, "MISSION_DATA_VER", newVerId);
				}

				// siteIds is created only inside the changed branch; with no collected ids the
				// next request's extras are left as they are.
				if (siteIds != null && siteIds.size() > 0) {
					Iterator<String> iterator = siteIds.iterator();
					// Joins ids in the set's iteration order, so {"3","7"} may give "3,7" or
					// "7,3"; a HashSet fixes no order.
					String ids = null;
					while (iterator.hasNext()) {
						String siteId = iterator.next();
						if (ids != null) {
							siteId = ids + "," + siteId;
						}
						ids = siteId;
					}
					Bundle args = new Bundle();
					args.putString("site_id", ids);
					String verId = PrefsHelper.getPreference(activity, "SITE_DATA_VER");
					if (verId == null) {
						verId = "0";
					}
					args.putString("ver_id", verId);
					// setRequest must have been called before a response whose missions changed.
					request.getNextRequest().setExtras(args);
				}

				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(210202);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			if (database != null) {
				database.close();
			}
			if (missionDatabase != null) {
				missionDatabase.close();
			}
			notifyResult();
		}
	}
}
