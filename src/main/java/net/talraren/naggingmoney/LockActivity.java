package net.talraren.naggingmoney;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import eclipse.Util;

public class LockActivity extends AppLockActivity {
    static int ForgotCount = 0;

    @Override
    public void showForgotDialog() {
        //After repeated requests the PIN lock is turned off
        ForgotCount++;
        if ( ForgotCount < 10 ) {
            Util.showToastLong("如忘記解鎖密碼請到粉絲團詢問解鎖方法");
        } else {
            ForgotCount = 0;
            Util.setAppConfigBoolean("enable_pinlock", false);
            LockManager<LockActivity> lockManager = LockManager.getInstance();
            lockManager.disableAppLock();
            App.ShowUnlockPin = false;

            finish();
       }
    }

    /**
     * Called when the PIN was incorrectly entered, overriding this method is OPTIONAL
     * @param attempts - the number of incorrect attempts
     */
    @Override
    public void onPinFailure(int attempts) {
        Util.log("onPinFailure");
    }



    /**
     * Called when the PIN was correctly entered, overriding this method is OPTIONAL
     * @param attempts - the number of attempts before authentication was successful.
     */
    @Override
    public void onPinSuccess(int attempts) {
        Util.log("LockActivity.onPinSuccess");
        App.ShowUnlockPin = false;
        Util.setAppConfigBoolean("pin_success", true);
    }

    @Override
    protected void onResume() {
        Util.log("LockActivity.onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Util.log("LockActivity.onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Util.log("LockActivity.onDestory");
        super.onDestroy();
    }
}
