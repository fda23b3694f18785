/*
 * Handles the reply that reports a mobile bonus and whether the app needs an update. On a true
 * status the bonus goes to preferences, and when an update is needed the update link and message
 * become the result. On a false status the server's error code and message are kept instead, and
 * notifyResult runs on every path.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.TextPair;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileBonusHandler extends ApiResponseHandler {
    public MobileBonusHandler(Activity activity, ResponseCallback callback) {
        super(activity, callback, 210101);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
        try {
            if (jsonObject.getBoolean("status")) {
                String mobileBonus = jsonObject.getString("mobile_bonus");
                // The bonus is saved before need_update is read, so if need_update is missing the
                // bonus is still stored even though a parse error is reported.
                PrefsHelper.savePreference(activity, "MOBILE_BONUS", mobileBonus);
                // Only exactly 1 counts as needing an update; 0 or any other number leaves result
                // unset, so the caller gets no TextPair.
                boolean is_update_required = (jsonObject.getInt("need_update") == 1);
                if (is_update_required) {
                    TextPair updateInfo = new TextPair();
                    updateInfo.first = jsonObject.getString("update_url");
                    updateInfo.second = jsonObject.getString("show_msg");
                    result = updateInfo;
                }
                success = true;
            } else {
                errorCode = jsonObject.getString("error");
                errorMessage = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = String.valueOf(210102);
            errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
        } finally {
            notifyResult();
        }
    }
}
