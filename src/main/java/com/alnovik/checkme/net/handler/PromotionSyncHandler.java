/*
 * Handles the promotion list reply by replacing the local Promotion table when the server's data
 * version differs from the one kept in preferences. Rows go through the database's batch calls
 * (begin, queue each row, flush), and the new version is saved only after the flush. The finally
 * block closes the database if it was opened, then calls notifyResult whether parsing succeeded or
 * failed.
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

public class PromotionSyncHandler extends ApiResponseHandler {
    private JSONObject promotionEntry;
    private JSONArray promotionArray;
    /**
     * Opened only when the version changed, so it stays null otherwise and the finally block skips
     * closing it.
     */
    private CheckmeDatabase database;
    private ContentValues values;

    public PromotionSyncHandler(Activity activity, ResponseCallback callback) {
        super(activity, callback, 211201);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
        try {
            if (jsonObject.getBoolean("status")) {
                final String version = jsonObject.getString("ver_id");
                // An unchanged version skips all database work but still counts as success.
                if (AppUtil.isChanged(activity, "PROMOTION_DATA_VER", version)) {
                    database = new CheckmeDatabase(activity);
                    database.createTables();
                    database.deleteRows("Promotion");
                    database.beginBatch("Promotion", CheckmeDatabase.PROMOTION_COLUMNS);
                    // One ContentValues is reused for every row; each pass puts the same keys, so
                    // no value from an earlier promotion carries into the next row.
                    values = new ContentValues();
                    promotionArray = jsonObject.getJSONArray("list");
                    for (int u = 0; u < promotionArray.length(); u++) {
                        promotionEntry = promotionArray.getJSONObject(u);
                        values.put("promo_id", promotionEntry.getString("promo_id"));
                        values.put("start_date", promotionEntry.getString("start_date"));
                        values.put("end_date", promotionEntry.getString("end_date"));
                        JSONArray targetArray = promotionEntry.getJSONArray("target");
                        // The target array is stored as its JSON text, so an array [1,2] becomes
                        // the string "[1,2]".
                        values.put("target", targetArray.toString());
                        values.put("img", promotionEntry.getString("img"));
                        int link_type = promotionEntry.getInt("link_type");
                        values.put("link_type", link_type);
                        values.put("priority", promotionEntry.getInt("priority"));
                        // Only link type 12 has a content object with a url; every other type
                        // stores an empty url, which also replaces the url left by the previous
                        // row.
                        if (link_type == 12) {
                            JSONObject contentEntry = promotionEntry.getJSONObject("content");
                            values.put("url", contentEntry.getString("url"));
                        } else {
                            values.put("url", "");
                        }
                        database.queueBatchRow(values);
                    }
                    database.flushBatch();
                    PrefsHelper.savePreference(activity, "PROMOTION_DATA_VER", version);
                }
                success = true;
            } else {
                errorCode = jsonObject.getString("error");
                errorMessage = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = String.valueOf(211202);
            errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
        } finally {
            if (database != null) {
                database.close();
            }
            notifyResult();
        }
    }
}
