/*
 * Turns an HTTP reply from the async JSON client into one outcome for a ResponseCallback and, if
 * one is set, for an ApiRequest. The constructor preloads a numeric default error code and the
 * connection-failed message, so any transport failure reaches the callback with those values
 * unchanged. Subclasses parse the body in onSuccess, set success, result or their own error
 * fields, and then call notifyResult once.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler extends JsonHttpResponseHandler {

	protected Activity activity = null;
	protected ResponseCallback callback = null;

	protected boolean success = false;
	/**
	 * Kept as a string because server error codes replace it verbatim; a default such as 210601 is
	 * stored as "210601".
	 */
	protected String errorCode = null;
	protected String errorMessage = null;
	protected Object result = null;
	protected Object data = null;
	protected ApiRequest request;
	public ApiResponseHandler(Activity activity, ResponseCallback callback, int defaultErrorCode) {
		this.activity = activity;
		this.callback = callback;
		setDefaultError(defaultErrorCode);
	}

	private void setDefaultError(int code) {
		this.errorCode = String.valueOf(code);
		errorMessage = activity.getString(R.string.dialog_api_connection_failed_msg);
	}

	/**
	 * Success goes to onData(result). Failure goes to onFailure with errorCode and errorMessage,
	 * plus whatever result holds. The request hears the outcome after the callback either way.
	 */
	public void notifyResult() {
		if (callback != null) {
			if (success) {
				callback.onData(result);
			} else {
				ResponseCallback.ApiError error = new ResponseCallback.ApiError();
				error.code = errorCode;
				error.message = errorMessage;
				callback.onFailure(error, result);
			}
		}
		if(request != null){

			request.reportResult(success);

		}
	}
	public void setRequest (ApiRequest request){

		this.request = request;

	}
	/**
	 * All three failure shapes ignore the status code and the body and report the preloaded
	 * default error.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		notifyResult();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		notifyResult();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		notifyResult();
	}
}
