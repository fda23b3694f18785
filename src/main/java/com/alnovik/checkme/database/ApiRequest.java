/*
 * Builds and sends authenticated HTTP POST calls to a remote API. Static factories put endpoint
 * fields in a Bundle and call the private constructor, which rebases the URL, links an
 * ApiResponseHandler back to the request and reads the source preference. execute() merges the
 * common auth fields (a timestamp-based hash, device id, source, and account and vendor ids when
 * stored) with those extras and posts them as form params, or as a JSON body when useJson is set.
 * A caller can chain requests with setNextRequest and receive outcomes through reportResult, which
 * forwards to the listener.
 */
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

import com.alnovik.checkme.net.handler.ApiResponseHandler;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.Checksums;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    /**
     * execute sends only when method is POST, which every factory here sets.
     */
    public enum HttpMethod {GET, POST}

    protected Context appContext;
    protected HttpMethod method;
    protected String url;
    protected Bundle extras;
    /**
     * When this is an ApiResponseHandler, the constructor calls setRequest(this) on it, so the
     * handler can reach the request that owns it.
     */
    protected AsyncHttpResponseHandler responseHandler = null;
    /**
     * Only commitAssignBatch sets this, and that switches execute to the JSON path, which reads
     * assign_records from extras.
     */
    protected boolean useJson = false;
    /**
     * Sent as the src field; the constructor replaces this default when a "src" preference is
     * stored.
     */
    protected String source = "1";
    /**
     * Stays null until execute posts, so cancel before execute does nothing.
     */
    private RequestHandle requestHandle;
    /**
     * This class only stores it and hands it back; following the chain is up to the caller.
     */
    private ApiRequest nextRequest;
    private RequestQueue.ResultListener responseListener;

    /**
     * account_id and vendor_uid are left out when their preferences are missing, rather than sent
     * as empty values.
     */
    private RequestParams buildParams(Context ac) {
        RequestParams data = new RequestParams();

        // One timestamp feeds both the signature and the date field, so the receiver can recompute
        // auth_code from date.
        String date_time = AppUtil.currentDateTime();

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

    /**
     * Holds the same fields as buildParams, as a JSONObject. accumulate on a new key acts like
     * put, and if a JSONException is thrown the object comes back holding only the fields added
     * before it.
     */
    private JSONObject buildJson(Context ac) {
        JSONObject data = new JSONObject();

        String date_time = AppUtil.currentDateTime();

        try {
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

    /**
     * Takes the hash of a fixed string, appends the timestamp and a fixed suffix, then hashes the
     * result again, so the code changes with every date_time.
     */
    private String sign(String date_time) {
        return Checksums.hash(Checksums.hash("SALT_PLACEHOLDER") + date_time + ",SUFFIX_PLACEHOLDER");
    }

    /**
     * Uses the hardware serial unless it equals either of the two listed values. In that case it
     * falls back to a hash of the Wi-Fi MAC address.
     */
    private String getDeviceId(Context ac) {
        String sid = Build.SERIAL;
        if (sid.equals("unknown") || sid.equals("0123456789ABCDEF")) {
            // HARDWARE ADDRESS [MAC]
            WifiManager wifiMan = (WifiManager)
                    ac.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            return Checksums.hash(wifiInf.getMacAddress());
        }
        return sid;
    }

    public ApiRequest getNextRequest() {
        return this.nextRequest;
    }

    public void setExtras(Bundle b) {
        this.extras = b;
    }

    public void setNextRequest(ApiRequest nextRequest) {
        this.nextRequest = nextRequest;
    }

    public void setResponseListener(RequestQueue.ResultListener listener) {
        this.responseListener = listener;
    }

    /**
     * Returns false when no listener is set, so the caller can tell that nobody received the
     * outcome.
     */
    protected boolean dispatch(ApiRequest request, boolean success) {
        boolean dispatched = false;
        if (this.responseListener != null) {
            this.responseListener.onResult(request, success);
            dispatched = true;
        }
        return dispatched;
    }

    /**
     * Passing true lets a request that is already running be interrupted, not just one that is
     * still waiting.
     */
    public void cancel() {
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
    }

    /**
     * Each call makes a new client with its own user agent, App-Ver header and a 30000 ms (30 s)
     * timeout.
     */
    public void execute() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("Android");
        client.addHeader("App-Ver", "2.7.4");
        client.setTimeout(30000);
        client.setLoggingEnabled(false);

        if (this.method == HttpMethod.POST) {
            if (!this.useJson) {
                RequestParams params = buildParams(this.appContext);
                // getUserInfo and getTranLog pass null extras, so only the common fields are sent.
                // When a key is already present, put replaces the common field with the extra.
                if (extras != null) {
                    for (String k : extras.keySet()) {
                        params.put(k, extras.get(k));
                    }
                }
                requestHandle = client.post(url, params, this.responseHandler);
            } else {
                try {
                    // user_point in the JSON body comes from the stored preference, not from
                    // extras.
                    String user_point_id = PrefsHelper.getPreference(this.appContext, "USER_POINT");
                    JSONObject params = buildJson(this.appContext);
                    params.accumulate("status", "1");
                    params.accumulate("user_point", user_point_id);
                    // assign_records is parsed back from the string stored by commitAssignBatch,
                    // so the body carries a nested array rather than a quoted string.
                    params.accumulate("assign_records", new JSONArray(extras.getString("assign_records")));

                    // Serialises the body as UTF-8 text marked application/json.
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

	/**
	 * Private, so requests can only be built through the static factories below.
	 */
	private ApiRequest(Context context, String url, Bundle extras, HttpMethod method, AsyncHttpResponseHandler responseHandler) {
        this.appContext = context;
        // The system property "checkme.api" can swap the built-in base for another one, with the
        // path kept. For example, the preload path ends up as the property value followed by
        // "system/preload". When the property is unset, the default is the same base, so the URL
        // stays unchanged.
        this.url = url.replace("https://api.service.example/cmapi/v2/", System.getProperty("checkme.api", "https://api.service.example/cmapi/v2/"));
        this.extras = extras;
        this.method = method;
        this.responseHandler = responseHandler;
        if (responseHandler instanceof ApiResponseHandler) ((ApiResponseHandler)responseHandler).setRequest(this);
        String src = PrefsHelper.getPreference(context, "src");
        if (src != null) this.source = src;
	}
	
	/**
	 * Sends the app version as app_ver, on top of the common fields.
	 */
	public static ApiRequest preload(Context context, AsyncHttpResponseHandler responseHandler) {
		Bundle extras = new Bundle();
    	extras.putString("app_ver", "2.7.4");
		return new ApiRequest(context, "https://api.service.example/cmapi/v2/system/preload", extras, HttpMethod.POST, responseHandler);
    }
    
    /**
     * query_month goes in as an int, and execute copies it through the Object-valued put.
     */
    public static ApiRequest getRedeemRecords(Context context, AsyncHttpResponseHandler responseHandler, int queryMonth) {
    	Bundle extras = new Bundle();
    	extras.putInt("query_month", queryMonth);
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/redeem_record", extras, HttpMethod.POST, responseHandler);
    }
    
    /**
     * Branches on type: "5" sends only user_token to the token endpoint, "1" uses the Facebook
     * fields, and any other value uses email login. extras must hold a non-null type.
     */
    public static ApiRequest login(Context context, AsyncHttpResponseHandler responseHandler, Bundle extras) {
    	String type = extras.getString("type");
    	String authToken = extras.getString("user_token");
    	String fbUID = extras.getString("fb_id");
    	String fbToken = extras.getString("fb_token");
    	String name = extras.getString("name");
    	String email = extras.getString("email");
    	String sex = extras.getString("gender");
    	String phone = extras.getString("phone");

		if (type.equals("5")) {// auth_token
    		Bundle authExtras = new Bundle();
    		authExtras.putString("user_token", authToken);
    		return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/auth_login", authExtras, HttpMethod.POST, responseHandler);
    	} else if (type.equals("1")) { // facebook login
    		return facebookLogin(context, responseHandler, fbUID, email, fbToken, name, sex);
    	} else {
			if(type.equals("4") && phone != null) {// phone login: the phone number stands in for the email
				email = phone + "@dummy.data";
 			} 
    		// The password sent is a checksum derived from the email, not anything the user typed.
    		String passwd = Checksums.checksum(email);
			return emailLogin(context, responseHandler, email, passwd, name, sex);
		}
    }
    
	/**
	 * site_id is optional. ver_id carries the cached site version, or "0" when none is stored.
	 */
	public static ApiRequest getSite(Context context, AsyncHttpResponseHandler responseHandler, String siteID) {
    	Bundle extras = new Bundle();
    	if (null != siteID) {
    		extras.putString("site_id", siteID);
    	}
    	String siteVer = PrefsHelper.getPreference(context, "SITE_DATA_VER");
    	extras.putString("ver_id", (null != siteVer)? siteVer : "0");
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/corp/site", extras, HttpMethod.POST, responseHandler);
	}
    
	/**
	 * Sends remote_pid and user_point as given, without checking them.
	 */
	public static ApiRequest redeemGift(Context context, AsyncHttpResponseHandler responseHandler, String rpid, String usrpoint) {
		Bundle extras = new Bundle();
    	extras.putString("remote_pid", rpid);
    	extras.putString("user_point", usrpoint);
		return new ApiRequest(context, "https://api.service.example/cmapi/v2/gift/redeem", extras, HttpMethod.POST, responseHandler);
	}
	
	/**
	 * Null arguments are left out, and name is sent under the key nickname.
	 */
	private static ApiRequest emailLogin(Context context, AsyncHttpResponseHandler responseHandler, String email, String passwd, String name, String sex) {
		Bundle extras = new Bundle();
    	if (null != email) extras.putString("email", email);
    	if (null != passwd) extras.putString("passwd", passwd);
    	if (null != name) {
    		extras.putString("nickname", name);
    	}
    	if (null != sex) {
    		extras.putString("gender", sex);
    	}
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/login", extras, HttpMethod.POST, responseHandler);
    }
    
	/**
	 * Null arguments are left out. The Facebook id goes under fbuid and name under nickname.
	 */
	public static ApiRequest facebookLogin(Context context, AsyncHttpResponseHandler responseHandler, String fbUID, String email, String fbToken, String name, String sex) {
		Bundle extras = new Bundle();
    	if (null != fbUID) extras.putString("fbuid", fbUID);
    	if (null != email) extras.putString("email", email);
		
		if (null != fbToken) extras.putString("fb_token", fbToken);
		if (null != name) {
    		extras.putString("nickname", name);
    	}
    	if (null != sex) {
    		extras.putString("gender", sex);
    	}
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/fb_login", extras, HttpMethod.POST, responseHandler);
    }
    
	/**
	 * A Bundle cannot hold a JSONArray, so the records travel as a string; the flag makes execute
	 * rebuild them into a JSON body.
	 */
	public static ApiRequest commitAssignBatch(Context context, AsyncHttpResponseHandler responseHandler, JSONArray records) {
		Bundle extras = new Bundle();
    	extras.putString("assign_records", records.toString());
    	ApiRequest request = new ApiRequest(context, "https://api.service.example/cmapi/v2/assign/commit_batch", extras, HttpMethod.POST, responseHandler);
    	request.useJson = true;
    	return request;
	}
	
	/**
	 * Asks for status "1" along with the cached mission version, or "0" when none is stored.
	 */
	public static ApiRequest getAssignList(Context context, AsyncHttpResponseHandler responseHandler) {
    	Bundle extras = new Bundle();
    	extras.putString("status", "1");
    	String missionVer = PrefsHelper.getPreference(context, "MISSION_DATA_VER");
    	extras.putString("ver_id", (null != missionVer)? missionVer : "0");
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/assign/list", extras, HttpMethod.POST, responseHandler);
	}
	
	/**
	 * Pairs with confirmMobile, which sends the same number together with the received otp.
	 */
	public static ApiRequest updateMobile(Context context, AsyncHttpResponseHandler responseHandler, String mobile) {
		Bundle extras = new Bundle();
    	extras.putString("mobile", mobile);
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/update/mobile", extras, HttpMethod.POST, responseHandler);
	}

	public static ApiRequest confirmMobile(Context context, AsyncHttpResponseHandler responseHandler, String mobile, String otp) {
		Bundle extras = new Bundle();
    	extras.putString("mobile", mobile);
    	extras.putString("otp", otp);
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/confirm/mobile", extras, HttpMethod.POST, responseHandler);
	}

	
	/**
	 * ver_id comes from BEACON_DATA_VER, or "0" when none is stored.
	 */
	public static ApiRequest getSensorList(Context context, AsyncHttpResponseHandler responseHandler) {
    	Bundle extras = new Bundle();
    	String beaconVer = PrefsHelper.getPreference(context, "BEACON_DATA_VER");
    	extras.putString("ver_id", (null != beaconVer)? beaconVer : "0");
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/sensor/list", extras, HttpMethod.POST, responseHandler);
	}
	
	/**
	 * Sends only the given invite_code on top of the common fields.
	 */
	public static ApiRequest submitInviteCode(Context context, AsyncHttpResponseHandler responseHandler, String code) {
    	Bundle extras = new Bundle();
    	extras.putString("invite_code", code);
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/invite_code", extras, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest getUserInfo(Context context, AsyncHttpResponseHandler responseHandler) {
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/info", null, HttpMethod.POST, responseHandler);
	}
	
	/**
	 * ver_id comes from GIFT_DATA_VER, or "0" when none is stored.
	 */
	public static ApiRequest getGiftList(Context context, AsyncHttpResponseHandler responseHandler) {
    	Bundle extras = new Bundle();
    	String giftVer = PrefsHelper.getPreference(context, "GIFT_DATA_VER");
    	extras.putString("ver_id", (null != giftVer)? giftVer : "0");
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/gift/list", extras, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest getTranLog(Context context, AsyncHttpResponseHandler responseHandler) {
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/user/tran_log", null, HttpMethod.POST, responseHandler);
	}
	
	/**
	 * ver_id comes from PROMOTION_DATA_VER, or "0" when none is stored.
	 */
	public static ApiRequest getPromotionList(Context context, AsyncHttpResponseHandler responseHandler) {
		Bundle extras = new Bundle();
    	String promotionVer = PrefsHelper.getPreference(context, "PROMOTION_DATA_VER");
    	extras.putString("ver_id", (null != promotionVer)? promotionVer : "0");
    	return new ApiRequest(context, "https://api.service.example/cmapi/v2/promotion/list", extras, HttpMethod.POST, responseHandler);
	}
	
	/**
	 * Passes this request and its outcome to dispatch, and returns whether a listener received
	 * them.
	 */
	public boolean reportResult(boolean success) {
		return dispatch(this, success);
	}
}
