/*
 * Handles the site list reply by rebuilding the local Site table when the received data version
 * differs from the one in preferences, using the database's begin, queue and flush batch calls.
 * Each site's loc string is split into latitude and longitude columns. The version is stored only
 * after the flush, so a parse error part way through leaves the old version recorded. The finally
 * block closes the database if it was opened and calls notifyResult on every path.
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

public class SiteSyncHandler extends ApiResponseHandler {
    private JSONObject siteEntry;
    private JSONArray siteArray;
    /**
     * Set only when the version changed, so it stays null for the finally block otherwise.
     */
    private CheckmeDatabase database;
    private ContentValues values;

    public SiteSyncHandler(Activity activity, ResponseCallback callback) {
        super(activity, callback, 210301);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
        try {
            if (jsonObject.getBoolean("status")) {
                final String version = jsonObject.getString("ver_id");
                if (AppUtil.isChanged(activity, "SITE_DATA_VER", version)) {
                    database = new CheckmeDatabase(activity);
                    database.createTables();
                    database.deleteRows("Site");
                    database.beginBatch("Site", CheckmeDatabase.SITE_COLUMNS);
                    // Reused for every site; each queued row first overwrites all seven keys.
                    values = new ContentValues();
                    siteArray = jsonObject.getJSONArray("sites");
                    for (int u = 0; u < siteArray.length(); u++) {
                        siteEntry = siteArray.getJSONObject(u);
                        String loc = siteEntry.getString("loc");
                        // Sites whose loc holds no "latitude,longitude" pair (empty, or no comma)
                        // are left out of the table.
                        if (loc.indexOf(',') < 0)
                            continue;
                        values.put("id", siteEntry.getString("id"));
                        values.put("name", siteEntry.getString("name"));
                        values.put("corp_name", siteEntry.getString("corp_name"));
                        // The server's corp_id field is stored in the channel_id column.
                        values.put("channel_id", siteEntry.getString("corp_id"));
                        // For a loc of "35.68,139.76" the tokens are "35.68" and "139.76", stored
                        // as text.
                        String[] tokens = loc.split(",");
                        values.put("my_latitude", tokens[0]);
                        values.put("my_longitude", tokens[1]);
                        values.put("reward", siteEntry.getString("reward"));
                        database.queueBatchRow(values);
                    }
                    database.flushBatch();
                    PrefsHelper.savePreference(activity, "SITE_DATA_VER", version);
                }
                // Also reached when the version is unchanged and nothing is written.
                success = true;
            } else {
                errorCode = jsonObject.getString("error");
                errorMessage = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = String.valueOf(210302);
            errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
        } finally {
            if (database != null) {
                database.close();
            }
            notifyResult();
        }
    }
}
