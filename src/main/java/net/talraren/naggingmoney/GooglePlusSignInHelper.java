/*
 * Keeps one lazily created helper whose client is built by initialize from the static client id,
 * so setClientID must run before initialize and initialize before signIn. signIn starts Google's
 * picker with request code RC_SIGN_IN. The host forwards its activity results, and only that code
 * is parsed. The listener then gets either the account or the raw result on failure.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.plus.model.people.Person;

/**
 * Google sign-in through play-services-auth: signIn starts Google's account picker, and its
 * result (forwarded to onActivityResult) reaches the listener. Google+ profiles are gone, so the
 * Person handed on is null.
 */
public class GooglePlusSignInHelper {
	public static final int RC_SIGN_IN = 9001;

	public interface OnGoogleSignInListener {
		void OnGSignSuccess(GoogleSignInAccount account, Person person);

		void OnGSignError(GoogleSignInResult result);
	}

	/**
	 * This is read only when initialize builds the sign-in options, so changing it later does not
	 * affect a client that already exists.
	 */
	private static String ClientId;
	private static GooglePlusSignInHelper instance;

	private GoogleSignInClient client;
	private OnGoogleSignInListener listener;

	public static void setClientID(String clientId) {
		ClientId = clientId;
	}

	public static GooglePlusSignInHelper getInstance() {
		if (instance == null) {
			instance = new GooglePlusSignInHelper();
		}
		return instance;
	}

	public void initialize(Activity activity, OnGoogleSignInListener listener) {
		this.listener = listener;
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(ClientId)
				.requestEmail()
				.requestProfile()
				.build();
		client = GoogleSignIn.getClient(activity, options);
	}

	public void signIn(Activity activity) {
		activity.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes return here untouched, so the host can forward every
		// activity result without filtering.
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
		if (result != null && result.isSuccess()) {
			listener.OnGSignSuccess(result.getSignInAccount(), null);
		} else {
			listener.OnGSignError(result);
		}
	}
}
