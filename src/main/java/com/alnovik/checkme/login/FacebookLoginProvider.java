/*
 * Runs the Facebook SDK login and turns its outcome into a login result. The call order is fixed:
 * login initializes the SDK and creates the CallbackManager, and the host's onActivityResult must
 * reach this class so the manager can fire the registered FacebookCallback. Success triggers
 * fetchProfile, which requests the user's Graph "me" object and builds a UserInfo. Each outcome
 * goes through notifyResult: SUCCESS with the UserInfo, CANCEL with null, or FAILED with the SDK's
 * localized message, the Graph error code as an Integer, or 211504 when the JSON lacks "id".
 */
package com.alnovik.checkme.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginProvider extends LoginProvider
{

    /**
     * These read permissions are requested on every login call.
     */
    private List<String> permissions =  Arrays.asList("email", "public_profile", "user_birthday", "user_likes", "user_location" );
    private CallbackManager callbackManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // callbackManager exists only after login, so this forwards to the manager created by the
        // latest login call.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void logout(Activity activity)
    {
        // Clears the SDK session; the activity argument is not used.
        LoginManager.getInstance().logOut();
    }


    @Override
    public void login(Activity activity, String queryUrl, String weixinUrl)
    {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // A new manager per login means only the callback registered by the latest login receives
        // results.
        this.callbackManager = CallbackManager.Factory.create();

        final LoginManager manager = LoginManager.getInstance();

        // Using the fragment when one is set routes the login activity's result to that fragment
        // rather than to the activity.
        if (this.fragment != null)
            manager.logInWithReadPermissions(this.fragment, permissions);
        else
            manager.logInWithReadPermissions(activity, permissions);

        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                handleResult(loginResult);
            }

            private void handleResult(LoginResult result)
            {
                AccessToken token =  result.getAccessToken();
                fetchProfile(token);
            }


            @Override
            public void onCancel()
            {
                notifyResult(LoginStatus.CANCEL, null);
            }

            @Override
            public void onError(FacebookException e)
            {
                notifyResult(LoginStatus.FAILED, e.getLocalizedMessage());
            }
        });

    }






    // requests the user's profile from the Graph API and reports it as the login result.
    public void fetchProfile(AccessToken token)
    {
        final String tokenString = token.getToken();

        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback()
        {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response)
            {
                if (response.getError() != null)
                {
                    // The int code is boxed as an Integer, which LoginFragment turns into its
                    // error code string.
                    notifyResult(LoginStatus.FAILED, response.getError().getErrorCode());
                } else {
                    try
                    {
                        // "id" is mandatory: if it is missing, getString throws JSONException and
                        // the login fails with 211504.
                        String uid = jsonObject.getString("id");

                        String email = null;
                        if (jsonObject.has("email")) {
                            email = jsonObject.getString("email");
                        }

                        // A missing name becomes an empty string, while a missing email or gender
                        // stays null.
                        String name = "";
                        if (jsonObject.has("name")) {
                            name = jsonObject.getString("name");
                        }

                        String gender = null;
                        if (jsonObject.has("gender")) {
                            gender = jsonObject.getString("gender");
                        }

                        UserInfo user = new UserInfo();
                        user.uid = uid;
                        user.email = email;
                        user.token = tokenString;
                        user.nickname = name;
                        user.gender = gender;
                        notifyResult(LoginStatus.SUCCESS, user);

                    } catch (JSONException e) {
                        notifyResult(LoginStatus.FAILED, 211504);
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        // These fields select what the "me" request returns; birthday is requested but not copied
        // into UserInfo.
        parameters.putString("fields", "id,name,email,gender, birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

}
