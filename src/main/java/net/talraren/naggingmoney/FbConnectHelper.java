/*
 * Wraps Facebook login for one fragment. The constructor registers a callback with the shared
 * LoginManager, and connect starts login with the public_profile and email permissions. The host
 * must pass its activity results to onActivityResult so the CallbackManager can deliver them. A
 * successful login starts an asynchronous Graph "me" request, and its response or any error text
 * goes to the listener.
 */
package net.talraren.naggingmoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook login through the Facebook SDK: connect logs in from the fragment, and on success the
 * user's id, name and email are fetched from the Graph API and handed to the listener.
 */
public class FbConnectHelper {

	public interface OnFbSignInListener {
		void OnFbSuccess(GraphResponse graphResponse);

		void OnFbError(String errorMessage);
	}

	private final Fragment fragment;
	private final OnFbSignInListener listener;
	private final CallbackManager callbackManager;

	public FbConnectHelper(Fragment fragment, final OnFbSignInListener listener) {
		this.fragment = fragment;
		this.listener = listener;
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								// Success reaches the listener only once the Graph request has
								// finished, not at login itself; a Graph error is passed on as its
								// error message.
								if (response.getError() != null) {
									listener.OnFbError(response.getError().getErrorMessage());
								} else {
									listener.OnFbSuccess(response);
								}
							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,email");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				// A cancel goes through the error path with a fixed message, so listeners have one
				// channel for every kind of failure.
				listener.OnFbError("Facebook登入已取消");
			}

			@Override
			public void onError(FacebookException error) {
				listener.OnFbError(error.getMessage());
			}
		});
	}

	public void connect() {
		LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "email"));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
