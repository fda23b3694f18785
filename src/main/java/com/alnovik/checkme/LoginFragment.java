/*
 * Hosts the Facebook SDK login screen: a three-image pager with dot indicators and a login button.
 * A click checks the network, shows a progress dialog, and starts a FacebookLoginProvider with
 * this fragment as both host and callback. Activity results are forwarded to that provider. On
 * success, onLoginResult saves the profile to preferences and posts it to the API server.
 * LoginApiListener relays the server reply through the fragment's Handler, which either opens the
 * main screen or shows an error. The activity field set in onCreate is assumed to be a
 * CheckmeActivity.
 */
package com.alnovik.checkme;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovik.checkme.login.FacebookLoginProvider;
import com.alnovik.checkme.login.LoginProvider;
import com.alnovik.checkme.login.UserInfo;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.LoginHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

public class LoginFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener,
        LoginProvider.LoginCallback
{
    private CheckmeActivity activity;
    /**
     * Parallel to dots: index i of the pager shows imageIds[i] and lights dots[i], so both arrays
     * hold three entries.
     */
    private int[] imageIds;
    private ImageView[] dots;
    private TextView messageLabel;
    /**
     * Null until the first click, and replaced by a new provider on every click.
     */
    private LoginProvider loginProvider = null;



    public LoginFragment()
    {
        super();
        this.initImages();
        this.dots = new ImageView[3];
    }


    private void initImages()
    {
        this.imageIds = new int[3];
        this.imageIds[0] =  R.drawable.bg01;
        this.imageIds[1] =  R.drawable.bg02;
        this.imageIds[2] =  R.drawable.bg03;
    }




    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Both branches dismiss the progress dialog that onClick opened.
            if (msg.what == R.id.request_api_error)
            {
                activity.dismissProgressDialog();
                // request_api_error messages must carry a ResponseCallback.ApiError as obj.
                ResponseCallback.ApiError result = (ResponseCallback.ApiError)msg.obj;
                AppUtil.showErrorDialog(activity, false, result.message, result.code);
            }
            else if (msg.what == R.id.login_success)
            {
                activity.dismissProgressDialog();
                activity.openMain(null);
            }
        }
    };




    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        this.updateDots(position);
    }



    /**
     * Resets only the neighbours of the selected page, which covers one-page swipes; for index 1,
     * dots 0 and 2 become dot and dot 1 becomes dot_active.
     */
    private void updateDots(int index)
    {
        int prev = index - 1;
        int next = index + 1;

        if (prev >= 0)
        {
            this.dots[prev].setImageResource(R.drawable.dot);
        }
        if (next < this.dots.length)
        {
            this.dots[next].setImageResource(R.drawable.dot);
        }
        this.dots[index].setImageResource(R.drawable.dot_active);
    }






    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast makes this fragment usable only inside CheckmeActivity, since openMain and the
        // progress dialog methods are called on it.
        this.activity = (CheckmeActivity)this.getActivity();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        LoginManualContainer manualContainer = (LoginManualContainer)fragmentView.findViewById(R.id.manualContainer);
        // The pager is owned by LoginManualContainer; this fragment only supplies the adapter and
        // listens for page changes to move the dots.
        ViewPager vp = manualContainer.getViewPager();
        ImagePagerAdapter adapter = new ImagePagerAdapter(this.imageIds);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(this);

        this.dots[0] = (ImageView)fragmentView.findViewById(R.id.imgDot01);
        this.dots[1] = (ImageView)fragmentView.findViewById(R.id.imgDot02);
        this.dots[2] = (ImageView)fragmentView.findViewById(R.id.imgDot03);
        this.messageLabel = (TextView)fragmentView.findViewById(R.id.labMsg);
        AppUtil.shrinkTextToFit(messageLabel, 12, 1);

        FeedbackImageButton imgBtn = (FeedbackImageButton)fragmentView.findViewById(R.id.fbtnFbLogin);
        imgBtn.setOnClickListener(this);

        return fragmentView;
    }





    private class LoginApiListener  implements ResponseCallback
    {
        @Override
        public void onData(Object obj) {
            // Navigation is not done here but posted to the handler, so it runs on the handler's
            // thread.
            handler.sendEmptyMessage(R.id.login_success);
        }

        @Override
        public void onFailure(ResponseCallback.ApiError result, Object obj) {
            // Signs out of the Facebook session when the server rejects the login, so the next tap
            // starts a fresh SDK login.
            loginProvider.logout(activity);

            Message msg = new Message();
            msg.what = R.id.request_api_error;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }


    // @param status LoginStatus.SUCCESS etc.
    // @param result if status == SUCCESS, result is a UserInfo; otherwise an error message or an error code
    @Override
    public void onLoginResult(LoginProvider.LoginStatus status, Object result)
    {
        // The progress dialog is left open on success until the server reply reaches the handler.
        if (status.equals(LoginProvider.LoginStatus.SUCCESS))
        {
            UserInfo user = (UserInfo)result;
            // user.token is the Facebook access token string returned by FacebookLoginProvider.
            PrefsHelper.savePreference(activity, "LOGIN_MMC_TOKEN", user.token);
            PrefsHelper.savePreference(activity, "LOGIN_FB_ID", user.uid);

            // Gender is saved only when present, while email and nickname are saved even when the
            // profile lacked them.
            if (user.gender != null)
                PrefsHelper.savePreference(activity, "LOGIN_GENDER", user.gender);
            PrefsHelper.savePreference(activity, "LOGIN_EMAIL", user.email);
            PrefsHelper.savePreference(activity, "LOGIN_NICKNAME", user.nickname);

            // login with facebook token to api server.
            LoginApiListener listener = new LoginApiListener();
            // This local LoginHandler shadows the Handler field within this branch;
            // LoginApiListener still uses the field.
            LoginHandler handler = new LoginHandler(activity, listener);
            ApiRequest.facebookLogin(activity, handler, user.uid, user.email, user.token, user.nickname, user.gender).execute();
        }
        else if (status.equals(LoginProvider.LoginStatus.FAILED))
        {
            activity.dismissProgressDialog();

            String code,msg;
            // Three cases build the error: a String (the SDK's localized message) is shown with
            // code 211503; another object, such as a Graph error code 190, becomes code "190" with
            // the generic message; null gives 211503 with the generic message.
            if (result != null)
            {
                if (result instanceof String) {
                    code = String.valueOf(211503);
                    msg = (String) result;
                } else {
                    code = String.valueOf(result);
                    msg = activity.getString(R.string.dialog_login_failed_msg);
                }
            } else {
                code = String.valueOf(211503);
                msg = activity.getString(R.string.dialog_login_failed_msg);
            }

            AppUtil.showErrorDialog(activity, false, msg, code);
        }
        else if (status.equals(LoginProvider.LoginStatus.CANCEL))
        {
            // A cancelled login only closes the dialog and shows no error.
            activity.dismissProgressDialog();
        }
    }








    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results that arrive before any login click have no provider to receive them and are
        // dropped.
        if (this.loginProvider != null)
        {
            this.loginProvider.onActivityResult(requestCode, resultCode, intent);
        }
    }



    @Override
    public void onClick(View v)
    {
        // The network check runs before the view id is examined, so it applies to any click routed
        // here.
        if (!AppUtil.isNetworkAvailable(this.getActivity()))
        {
            AppUtil.showDialog(this.getActivity(), -1, R.string.dialog_network_unavailable_msg, false, null);
            return;
        }

        if (v.getId() == R.id.fbtnFbLogin)
        {
            activity.showProgressDialog(activity.getString(R.string.dialog_logining_msg));

            // 启动fb登录流程
            this.loginProvider = new FacebookLoginProvider();
            // Passing the fragment makes the SDK start its login activity from this fragment, so
            // the result comes back through onActivityResult above.
            this.loginProvider.setFragment(this);
            this.loginProvider.setCallback(this);
            // FacebookLoginProvider ignores both URL arguments.
            this.loginProvider.login(activity, null, null);
        }
    }











    private class ImagePagerAdapter extends PagerAdapter
    {
        int[] imageIds;

        public ImagePagerAdapter(int[] imageIds)
        {
            this.imageIds = imageIds;
        }

        @Override
        public int getCount()
        {
            // A null array yields zero pages rather than an exception.
            return (this.imageIds == null ? 0 : this.imageIds.length);
        }

        @Override
        @SuppressLint("InflateParams")
        public Object instantiateItem(ViewGroup container, int position)
        {
            // A new ImageView is built for each page and returned as the page key, which is why
            // isViewFromObject compares by identity and destroyItem removes that same object.
            ImageView view = new ImageView(getActivity().getApplicationContext());
            view.setImageResource(this.imageIds[position]);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            return view == obj;
        }
    }

}
