/*
 * Routes an incoming login request to the main screen. onCreate reads the login type from the
 * intent extras and rejects a missing or unknown type with an alert. It then stores the source
 * (defaulting to "1") and the vendor uid in preferences. Every type except the Facebook SDK one is
 * forwarded to CheckmeMainActivity with all extras. For the SDK type, a stored account id skips
 * straight to the main screen; otherwise LoginFragment is shown, and it calls openMain once its
 * login succeeds.
 */
package com.alnovik.checkme;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.ui.BaseActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

// handle local login flow, then redirect to the main screen.
public class CheckmeActivity extends BaseActivity
{
    public static final String BUNDLE_FB_ID = "fb_id";
    public static final String BUNDLE_EMAIL = "email";
    public static final String BUNDLE_NAME = "name";
    public static final String BUNDLE_GENDER = "gender";
    public static final String BUNDLE_PHONE = "phone";
    public static final String BUNDLE_VENDOR_UID = "vendor_uid";
    public static final String BUNDLE_SRC = "src";
    public static final String BUNDLE_FB_TOKEN = "fb_token";
    public static final String BUNDLE_VENDOR_TOKEN = "user_token";
    public static final String BUNDLE_TYPE = "type";
    public static final String BUNDLE_RELOGIN = "relogin";
    /**
     * The type codes are compared as strings against the "type" extra, so "0" matches but an
     * integer extra would not.
     */
    public static final String LOGIN_SDK_FB = "0";      // local login with facebook sdk
    public static final String LOGIN_VENDOR_FB = "1";   // login with fb's info passed by an vendor
    public static final String LOGIN_EMAIL = "2";       // login with email account
    public static final String LOGIN_GPLUS = "3";
    public static final String LOGIN_PHONE = "4";
    public static final String LOGIN_VENDOR_TOKEN = "5";


    /**
     * Accepts exactly the six codes "0" to "5"; for example "6" or "" returns false. The caller
     * must rule out null first, because type.equals is called on it.
     */
    private boolean isValidLoginType(String type)
    {
        if (type.equals(LOGIN_SDK_FB) || type.equals(LOGIN_VENDOR_FB) || type.equals(LOGIN_EMAIL) || type.equals(LOGIN_GPLUS)
                || type.equals(LOGIN_PHONE)|| type.equals(LOGIN_VENDOR_TOKEN))
            return true;
        else
            return false;
    }




    /**
     * Package-private so LoginFragment can finish the flow; a non-null msg is put as an extra
     * whose key and value are the same string.
     */
    void openMain(String msg)
    {
        Intent intent = new Intent(this, CheckmeMainActivity.class);
        if (msg != null)
            intent.putExtra(msg, msg);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back on the main screen
        // does not return to login.
        this.finish();
    }



    /**
     * Ignores which button was pressed and finishes the activity whenever it is invoked.
     */
    private class ExitDialogListener implements  DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            finish();
        }
    }


    @Override
    public void onBackPressed()
    {
        // Back never leaves directly; it asks for confirmation first.
        AppUtil.showConfirmDialog(this, getString(R.string.dialog_exit_app_msg),
                R.string.dialog_btn_no, R.string.dialog_btn_yes, new ExitDialogListener());
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.enableActionBar();
        setContentView(R.layout.activity_checkme);

        Bundle bundle = getIntent().getExtras();
        String type = getIntent().getStringExtra(BUNDLE_TYPE);
        if (type == null || !isValidLoginType(type) )
        {
            String s = getString(R.string.dialog_no_login_type_msg);
            AppUtil.showAlert(this, true, null, s);
            // The activity stays open behind the alert, with no redirect and no stored
            // preferences.
            return;
        }



        // The bundle is read only after the type check, which itself reads from the same extras.
        String src = bundle.getString(BUNDLE_SRC);
        if (src != null)
            PrefsHelper.savePreference(this, BUNDLE_SRC,  src);
        else
            PrefsHelper.savePreference(this, BUNDLE_SRC,  "1");

        String vendorUid = bundle.getString(BUNDLE_VENDOR_UID);
        if (vendorUid != null)
            PrefsHelper.savePreference(this, BUNDLE_VENDOR_UID,  vendorUid);
        else
            PrefsHelper.removePreference(this, BUNDLE_VENDOR_UID);


        if (!type.equals(LOGIN_SDK_FB))
        {
            Intent intent = new Intent(this, CheckmeMainActivity.class);
            intent.putExtras(bundle);
            // Marks the forwarded launch as a re-login with "relogin"="relogin", the same extra
            // that openMain(BUNDLE_RELOGIN) sets.
            intent.putExtra(BUNDLE_RELOGIN, BUNDLE_RELOGIN);
            startActivity(intent);
            finish();
        }
        else
        {
            // an account is already stored: go straight to the main screen.
            String accountId = PrefsHelper.getPreference(this, "LOGIN_ACCOUNT_ID");
            if (accountId != null) {
                openMain(BUNDLE_RELOGIN);
                return;
            }

            // local login with FB sdk.
            Fragment frag = new LoginFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace rather than add ensures that only one fragment occupies the container.
            transaction.replace(R.id.container, frag);
            transaction.commit();
        }

    }

}
