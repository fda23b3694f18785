/*
 * Plain stand-in for Google's account picker and Facebook's login screen (sign-in services, which
 * are not rebuilt here). answer(intent) answers an intent that starts play-services-auth's
 * SignInHubActivity or facebook-login's FacebookActivity as that screen does once the user has
 * picked the account that the system properties signin.google.email and signin.google.name, or
 * signin.facebook.email and signin.facebook.name, name; with no such e-mail the user backs out and
 * the answer is cancelled. The answer carries what the served SDKs' own parsing reads: Google's
 * account (built by the SDK from its stored form) and status, and Facebook's login result (read by
 * the SDK from its parcel) with a token for the permissions asked for. Other intents: null.
 * Facebook's Graph answers for the account are FacebookGraph's.
 */
package signin;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInScreens {
    private static final long DAY = 24 * 3600 * 1000L;

    private SignInScreens() {
    }

    public static ActivityResult answer(Intent request) throws JSONException {
        String screen = request.getComponent() == null ? "" : request.getComponent().getClassName();
        if (screen.equals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity")) {
            return google();
        }
        return screen.equals(FacebookActivity.class.getName()) ? facebook(request) : null;
    }

    private static ActivityResult google() throws JSONException {
        String email = System.getProperty("signin.google.email", "");
        if (email.isEmpty()) {
            return new ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String id = FacebookGraph.userId(email);
        JSONObject stored = new JSONObject().put("id", id).put("obfuscatedIdentifier", id).put("email", email)
                .put("displayName", System.getProperty("signin.google.name", ""))
                .put("expirationTime", String.valueOf((System.currentTimeMillis() + DAY) / 1000))
                .put("grantedScopes", new JSONArray().put("email").put("profile"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa(stored.toString());
        return new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    private static ActivityResult facebook(Intent request) {
        String email = System.getProperty("signin.facebook.email", "");
        if (email.isEmpty()) {
            return new ActivityResult(Activity.RESULT_CANCELED, null);
        }
        Parcelable asked = request.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Parcel parcel = Parcel.obtain();
        asked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.readString(); // the login behaviour, then the permissions asked for
        ArrayList<String> permissions = parcel.createStringArrayList();
        parcel.recycle();

        long now = System.currentTimeMillis();
        AccessToken token = new AccessToken("stand-in-" + now, FacebookSdk.getApplicationId(), FacebookGraph.userId(email),
                permissions, Collections.<String>emptyList(), AccessTokenSource.WEB_VIEW,
                new Date(now + 60 * DAY), new Date(now), new Date(now + 90 * DAY));
        parcel = Parcel.obtain();
        parcel.writeString("com.facebook.login.LoginClient$Result");
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(token, 0);
        parcel.writeString(null); // no error message
        parcel.writeString(null); // no error code
        parcel.writeParcelable(asked, 0);
        Utility.writeStringMapToParcel(parcel, null);
        Utility.writeStringMapToParcel(parcel, null);
        parcel.setDataPosition(0);
        Parcelable result = parcel.readParcelable(FacebookActivity.class.getClassLoader());
        parcel.recycle();
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
    }
}
