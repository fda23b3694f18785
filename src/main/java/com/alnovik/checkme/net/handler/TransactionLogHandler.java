/*
 * Handles the point transaction log reply by turning each entry of tran_log_list into a
 * PointRecord, in the server's order, and handing the list to the caller as result. A false status
 * keeps the server's error code and message instead, and notifyResult runs on every path.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.alnovik.checkme.R;
import com.alnovik.checkme.history.PointRecord;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionLogHandler extends ApiResponseHandler {
    private JSONObject logEntry;
    private JSONArray logArray;
    private ArrayList<PointRecord> transactionLogs = null;

    public TransactionLogHandler(Activity activity, ResponseCallback callback) {
        super(activity, callback, 211101);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
        try {
            if (jsonObject.getBoolean("status")) {
                // A fresh list is made for each reply; an empty tran_log_list still gives an empty
                // list and success.
                transactionLogs = new ArrayList<>();
                logArray = jsonObject.getJSONArray("tran_log_list");
                for (int u = 0; u < logArray.length(); u++) {
                    logEntry = logArray.getJSONObject(u);
                    PointRecord record = new PointRecord();
                    record.date = logEntry.getString("cdt");
                    record.description = logEntry.getString("comment");
                    // Points stay as the server's string and are not parsed to a number.
                    record.points = logEntry.getString("point");
                    transactionLogs.add(record);
                }
                // Reached only after every entry has parsed, so one malformed entry skips this
                // assignment and a parse error is reported instead of a partial list.
                result = transactionLogs;
                success = true;
            } else {
                errorCode = jsonObject.getString("error");
                errorMessage = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = String.valueOf(211102);
            errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
        } finally {
            notifyResult();
        }
    }
}
