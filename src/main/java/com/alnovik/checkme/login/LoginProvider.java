package com.alnovik.checkme.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Base for login providers; subclasses report through notifyResult, which passes results to the
 * callback on the handler's thread.
 */
public abstract class LoginProvider
{
    protected LoginCallback callback = null;
    protected Object result = null;
    protected Fragment fragment = null;
    private LoginStatus status = null;

    public enum LoginStatus   {SUCCESS, FAILED, BLOCKED, CANCEL};


    public static interface LoginCallback
    {
        // @param status LoginStatus.SUCCESS etc.
        // @param obj if status == SUCCESS, obj is a UserInfo; otherwise an error message or an error code
        void onLoginResult(LoginStatus status, Object obj);
    }


    public abstract void login(Activity activity, String queryUrl, String weixinUrl);
    public abstract void logout(Activity activity);

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // optional; does nothing unless a subclass overrides it.
    }


    public void setFragment(Fragment f)
    {
        this.fragment = f;
    }


    public void setCallback(LoginCallback callback)
    {
        this.callback = callback;
    }


    /**
     * The status is read from the field when the message is handled, not when it was sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
           callback.onLoginResult(status, msg.obj);
        }
    };



    // delivers the result to the callback on the handler's thread.
    protected void notifyResult(LoginStatus status, Object obj)
    {
        // With no callback set the result is dropped and the fields keep their earlier values.
        if (this.callback != null )
        {
            this.status  = status;
            this.result = obj;

            Message msg = new Message();
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

}
