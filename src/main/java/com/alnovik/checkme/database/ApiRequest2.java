package com.alnovik.checkme.database;

import android.content.Context;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;

import com.alnovik.checkme.net.handler.ApiResponseHandler;
import com.alnovik.checkme.util.Checksums;
import com.alnovik.checkme.util.PrefsHelper;

public class ApiRequest2 extends ApiRequest {
	private ApiRequest2(Context context, String url, Bundle extras, HttpMethod method, AsyncHttpResponseHandler responseHandler) {
        this.appContext = context;
        this.url = url.replace("https://api.service.example/cmapi/v2/", System.getProperty("checkme.api", "https://api.service.example/cmapi/v2/"));
        this.extras = extras;
        this.method = method;
        this.responseHandler = responseHandler;
        if (responseHandler instanceof ApiResponseHandler) ((ApiResponseHandler)responseHandler).setListener(this);
        String src = PrefsHelper.getPreference(context, "src");
        if (src != null) this.source = src;
	}
	
	public static ApiRequest2 preload(Context context, AsyncHttpResponseHandler responseHandler) {
		Bundle extras = new Bundle();
    	extras.putString("app_ver", "2.7.4");
		return new ApiRequest2(context, "https://api.service.example/cmapi/v2/system/preload", extras, HttpMethod.POST, responseHandler);
    }
    
    public static ApiRequest2 getRedeemRecords(Context context, AsyncHttpResponseHandler responseHandler, int yearMonth) {
    	Bundle extras = new Bundle();
    	extras.putInt("query_month", yearMonth);
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/redeem_record", extras, HttpMethod.POST, responseHandler);
    }
    
    public static ApiRequest2 login(Context context, AsyncHttpResponseHandler responseHandler, Bundle extras) {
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
    		return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/auth_login", authExtras, HttpMethod.POST, responseHandler);
    	} else if (type.equals("1")) { // facebook login
    		return facebookLogin(context, responseHandler, fbUID, email, fbToken, name, sex);
    	} else {
			if(type.equals("4") && phone != null) {// phone login: the phone number stands in for the email
				email = phone + "@dummy.data";
 			} 
    		String passwd = Checksums.checksum(email);
			return emailLogin(context, responseHandler, email, passwd, name, sex);
		}
    }
    
	public static ApiRequest2 getSite(Context context, AsyncHttpResponseHandler responseHandler, String siteID) {
    	Bundle extras = new Bundle();
    	if (null != siteID) {
    		extras.putString("site_id", siteID);
    	}
    	String siteVer = PrefsHelper.getPreference(context, "SITE_DATA_VER");
    	extras.putString("ver_id", (null != siteVer)? siteVer : "0");
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/corp/site", extras, HttpMethod.POST, responseHandler);
	}
    
	public static ApiRequest2 redeemGift(Context context, AsyncHttpResponseHandler responseHandler, String rpid, String usrpoint) {
		Bundle extras = new Bundle();
    	extras.putString("remote_pid", rpid);
    	extras.putString("user_point", usrpoint);
		return new ApiRequest2(context, "https://api.service.example/cmapi/v2/gift/redeem", extras, HttpMethod.POST, responseHandler);
	}
	
	private static ApiRequest2 emailLogin(Context context, AsyncHttpResponseHandler responseHandler, String email, String passwd, String name, String sex) {
		Bundle extras = new Bundle();
    	if (null != email) extras.putString("email", email);
    	if (null != passwd) extras.putString("passwd", passwd);
    	if (null != name) {
    		extras.putString("nickname", name);
    	}
    	if (null != sex) {
    		extras.putString("gender", sex);
    	}
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/login", extras, HttpMethod.POST, responseHandler);
    }
    
	public static ApiRequest2 facebookLogin(Context context, AsyncHttpResponseHandler responseHandler, String fbUID, String email, String fbToken, String name, String sex) {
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
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/fb_login", extras, HttpMethod.POST, responseHandler);
    }
    
	public static ApiRequest2 commitAssignBatch(Context context, AsyncHttpResponseHandler responseHandler, JSONArray records) {
		Bundle extras = new Bundle();
    	extras.putString("assign_records", records.toString());
    	ApiRequest2 request = new ApiRequest2(context, "https://api.service.example/cmapi/v2/assign/commit_batch", extras, HttpMethod.POST, responseHandler);
    	request.useJson = true;
    	return request;
	}
	
	public static ApiRequest2 getAssignList(Context context, AsyncHttpResponseHandler responseHandler) {
    	Bundle extras = new Bundle();
    	extras.putString("status", "1");
    	String missionVer = PrefsHelper.getPreference(context, "MISSION_DATA_VER");
    	extras.putString("ver_id", (null != missionVer)? missionVer : "0");
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/assign/list", extras, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest2 updateMobile(Context context, AsyncHttpResponseHandler responseHandler, String mobile) {
		Bundle extras = new Bundle();
    	extras.putString("mobile", mobile);
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/update/mobile", extras, HttpMethod.POST, responseHandler);
	}

	public static ApiRequest2 confirmMobile(Context context, AsyncHttpResponseHandler responseHandler, String mobile, String otp) {
		Bundle extras = new Bundle();
    	extras.putString("mobile", mobile);
    	extras.putString("otp", otp);
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/confirm/mobile", extras, HttpMethod.POST, responseHandler);
	}

	
	public static ApiRequest2 getSensorList(Context context, AsyncHttpResponseHandler responseHandler) {
    	Bundle extras = new Bundle();
    	String beaconVer = PrefsHelper.getPreference(context, "BEACON_DATA_VER");
    	extras.putString("ver_id", (null != beaconVer)? beaconVer : "0");
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/sensor/list", extras, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest2 submitInviteCode(Context context, AsyncHttpResponseHandler responseHandler, String code) {
    	Bundle extras = new Bundle();
    	extras.putString("invite_code", code);
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/invite_code", extras, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest2 getUserInfo(Context context, AsyncHttpResponseHandler responseHandler) {
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/info", null, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest2 getGiftList(Context context, AsyncHttpResponseHandler responseHandler) {
    	Bundle extras = new Bundle();
    	String giftVer = PrefsHelper.getPreference(context, "GIFT_DATA_VER");
    	extras.putString("ver_id", (null != giftVer)? giftVer : "0");
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/gift/list", extras, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest2 getTranLog(Context context, AsyncHttpResponseHandler responseHandler) {
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/user/tran_log", null, HttpMethod.POST, responseHandler);
	}
	
	public static ApiRequest2 getPromotionList(Context context, AsyncHttpResponseHandler responseHandler) {
		Bundle extras = new Bundle();
    	String promotionVer = PrefsHelper.getPreference(context, "PROMOTION_DATA_VER");
    	extras.putString("ver_id", (null != promotionVer)? promotionVer : "0");
    	return new ApiRequest2(context, "https://api.service.example/cmapi/v2/promotion/list", extras, HttpMethod.POST, responseHandler);
	}
	
	public boolean execute(boolean chain) {
		return super.dispatch(this, chain);
	}
}
