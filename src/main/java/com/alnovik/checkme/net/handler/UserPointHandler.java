/*
 * Handles the user point reply by saving the current points, total points and invite code to
 * preferences, or keeping the server's error code and message when status is false; notifyResult
 * runs on every path.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPointHandler extends ApiResponseHandler {
    public UserPointHandler(Activity activity, ResponseCallback callback) {
        super(activity, callback, 210501);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
        try {
            if (jsonObject.getBoolean("status")) {
                // A missing point or total_point field defaults to "0", but invite_code is
                // required.
                String point = jsonObject.has("point") ? jsonObject.getString("point") : "0";
                String totalPoint = jsonObject.has("total_point") ? jsonObject.getString("total_point") : "0";
                String inviteCode = jsonObject.getString("invite_code");
                // All three reads happen before any save, so a missing invite_code throws first
                // and none of the three values is stored.
                PrefsHelper.savePreference(activity, "USER_POINT", point);
                PrefsHelper.savePreference(activity, "USER_TOTAL_POINT", totalPoint);
                PrefsHelper.savePreference(activity, "USER_INVITE_CODE", inviteCode);
                success = true;
            } else {
                errorCode = jsonObject.getString("error");
                errorMessage = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = String.valueOf(210502);
            errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
        } finally {
            notifyResult();
        }
    }
}
