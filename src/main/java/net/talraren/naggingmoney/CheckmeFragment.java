package net.talraren.naggingmoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.CheckmeActivity;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseFragment;

import java.util.Hashtable;

/**
 * Drawer item: shows TITLE and opens the Checkme points module as a vendor start for the signed-in
 * user (Google and Facebook users by their social login, others by their account), each time it
 * is shown.
 */
public class CheckmeFragment extends BaseFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		openCheckme();
		return view;
	}

	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			openCheckme();
		}
	}

	private void openCheckme() {
		Hashtable user = DB.getRecord("user", "id", String.valueOf(App.UserId));
		if (user == null) user = new Hashtable();
		String social = (String) App.SocialUser.get("type");
		String email = (String) App.SocialUser.get("email");
		String type = CheckmeActivity.LOGIN_EMAIL;
		if ("google".equals(social)) {
			type = CheckmeActivity.LOGIN_GPLUS;
		} else if ("facebook".equals(social)) {
			type = CheckmeActivity.LOGIN_VENDOR_FB;
		}
		if (email == null) email = (String) user.get("user");
		// without an account (user id 0) the name signed in with stands for it
		if (email == null) email = Util.getAppConfigString("user", "");

		Intent intent = new Intent(getActivity(), CheckmeActivity.class);
		intent.putExtra(CheckmeActivity.BUNDLE_TYPE, type);
		intent.putExtra(CheckmeActivity.BUNDLE_VENDOR_UID, String.valueOf(App.UserId));
		intent.putExtra(CheckmeActivity.BUNDLE_EMAIL, email);
		intent.putExtra(CheckmeActivity.BUNDLE_NAME, (String) user.get("name"));
		intent.putExtra(CheckmeActivity.BUNDLE_GENDER, (String) user.get("sex"));
		if ("facebook".equals(social)) {
			intent.putExtra(CheckmeActivity.BUNDLE_FB_ID, (String) App.SocialUser.get("id"));
		}
		startActivity(intent);
	}
}
