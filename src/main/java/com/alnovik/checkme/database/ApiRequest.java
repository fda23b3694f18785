package com.alnovik.checkme.database;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.Checksums;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends one signed API request; the response goes to responseHandler, and dispatch
 * forwards results to the optional listener.
 */
public class ApiRequest {

    public enum HttpMethod {GET, POST}

    protected Context appContext;
    protected HttpMethod method;
    protected String url;
    protected Bundle extras;
    protected AsyncHttpResponseHandler responseHandler = null;
    protected boolean useJson = false;
    protected String source = "1";
    private RequestHandle requestHandle;
    private ApiRequest2 callback;
    private RequestQueue.ResultListener responseListener;

    private RequestParams buildParams(Context ac) {
        RequestParams data = new RequestParams();

        String date_time = AppUtil.currentDateTime();

        // The signature and "date" must come from this one timestamp, since a second
        // currentDateTime call could yield a different value.
        data.put("auth_code", this.sign(date_time));
        data.put("date", date_time);
        data.put("identifier", this.getDeviceId(ac));
        data.put("src", this.source);

        String login_account_id = PrefsHelper.getPreference(ac, "LOGIN_ACCOUNT_ID");
        if (login_account_id != null) {
            data.put("account_id", login_account_id);
        }
        String vendor_uid = PrefsHelper.getPreference(ac, "vendor_uid");
        if (vendor_uid != null) {
            data.put("vendor_uid", vendor_uid);
        }

        return data;
    }

    private JSONObject buildJson(Context ac) {
        JSONObject data = new JSONObject();

        String date_time = AppUtil.currentDateTime();

        try {
            // Same rule as the form body: the signature and "date" share one timestamp.
            data.accumulate("auth_code", this.sign(date_time));
            data.accumulate("date", date_time);
            data.accumulate("identifier", this.getDeviceId(ac));
            data.accumulate("src", this.source);
            String login_account_id = PrefsHelper.getPreference(ac, "LOGIN_ACCOUNT_ID");
            if (login_account_id != null) {
                data.accumulate("account_id", login_account_id);
            }
            String vendor_uid = PrefsHelper.getPreference(ac, "vendor_uid");
            if (vendor_uid != null) {
                data.accumulate("vendor_uid", vendor_uid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    private String sign(String date_time) {
        // Hashes the hashed fixed salt, the timestamp and a fixed suffix, so the value differs for
        // each timestamp.
        return Checksums.hash(Checksums.hash("SALT_PLACEHOLDER") + date_time + ",SUFFIX_PLACEHOLDER");
    }

    private String getDeviceId(Context ac) {
        String sid = Build.SERIAL;
        // For these two fixed serial values, a hash of the Wi-Fi MAC is used instead; the raw MAC
        // is never sent.
        if (sid.equals("unknown") || sid.equals("0123456789ABCDEF")) {
            // HARDWARE ADDRESS [MAC]
            WifiManager wifiMan = (WifiManager)
                    ac.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            return Checksums.hash(wifiInf.getMacAddress());
        }
        return sid;
    }

    public ApiRequest2 getCallback() {
        return this.callback;
    }

    public void setExtras(Bundle b) {
        this.extras = b;
    }

    public void setCallback(ApiRequest2 callback) {
        this.callback = callback;
    }

    public void setResponseListener(RequestQueue.ResultListener listener) {
        this.responseListener = listener;
    }

    /**
     * Returns true only when a listener was set and received the result.
     */
    protected boolean dispatch(ApiRequest2 context, boolean success) {
        boolean dispatched = false;
        if (this.responseListener != null) {
            this.responseListener.onResult(context, success);
            dispatched = true;
        }
        return dispatched;
    }

    /**
     * Does nothing before execute has stored a handle; true allows interrupting a running request.
     */
    public void cancel() {
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
    }

    public void execute() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("Android");
        client.addHeader("App-Ver", "2.7.4");
        client.setTimeout(30000);
        client.setLoggingEnabled(false);

        // Only POST issues a request.
        if (this.method == HttpMethod.POST) {
            if (!this.useJson) {
                RequestParams params = buildParams(this.appContext);
                if (extras != null) {
                    // Extras go in after the base fields, so an extra with the same key replaces
                    // that field's value.
                    for (String k : extras.keySet()) {
                        params.put(k, extras.get(k));
                    }
                }
                requestHandle = client.post(url, params, this.responseHandler);
            } else {
                try {
                    String user_point_id = PrefsHelper.getPreference(this.appContext, "USER_POINT");
                    JSONObject params = buildJson(this.appContext);
                    // assign_records must be a JSON array string in extras.
                    params.accumulate("status", "1");
                    params.accumulate("user_point", user_point_id);
                    params.accumulate("assign_records", new JSONArray(extras.getString("assign_records")));

                    // On a JSON or encoding failure nothing is sent, and requestHandle keeps its
                    // earlier value.
                    StringEntity se = new StringEntity(params.toString(), "application/json", "UTF-8");

                    requestHandle = client.post(appContext, url, se, "application/json", this.responseHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

        }

    }

}
