/*
 * Loads the user's point totals and then the point transaction log, showing the totals in two text
 * views and the log in a list. A small state machine fixes the order: onCreate shows a progress
 * dialog and enters the loading-user state. That request's success moves to loading history, whose
 * success moves to showing history and then to done. Network callbacks never touch views; they
 * post Messages to handler, which sets the texts, fills the adapter and closes dialogs. The error
 * and done states store an app status string in preferences.
 */
package com.alnovik.checkme.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.TransactionLogHandler;
import com.alnovik.checkme.net.handler.UserPointHandler;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;

public class PointHistoryFragment extends Fragment {

    private BaseFragmentActivity activity;

    private TextView usedPointText;
    private TextView canUsePointText;
    /**
     * State codes only need to be distinct; entering the idle or updating-user state does nothing.
     */
    private final int stateIdle = 0;
    private final int stateUpdatingUser = 1;
    private final int stateLoadingUser = 2;
    private final int stateLoadHistory = 3;
    private final int stateShowHistory = 20;
    private final int stateError = 80;
    private final int stateDone = 99;

    private ArrayList<PointRecord> pointRecords = null;
    private PointHistoryAdapter adapter = null;
    private int state = stateIdle;


    /**
     * Runs an entry action only when the state actually changes, so re-entering the current state
     * is ignored. param is read only by stateShowHistory. Example: history data arrives,
     * setState(stateShowHistory, data) posts the list, then recursively moves to stateDone, which
     * saves STATUS_IDLE.
     */
    private void setState(int newState, Object param){
        if(state != newState){
            state = newState;
            if(state == stateIdle){
                // pass
            }
            else if(state == stateUpdatingUser){
                // pass
            }
            else if(state == stateLoadingUser){
                UserPointHandler apiHandler = new UserPointHandler(activity, new UserInfoCallback());
                // The request gets the application context, while the response handler gets the
                // activity.
                final ApiRequest request = ApiRequest.getUserInfo(activity.getApplicationContext(), apiHandler);
                request.execute();
            }
            else if(state == stateLoadHistory){
                TransactionLogHandler apiHandler = new TransactionLogHandler(activity, new PointHistoryCallback());
                final ApiRequest request = ApiRequest.getTranLog(getActivity().getApplicationContext(), apiHandler);
                request.execute();
            }
            else if(state == stateShowHistory){
                final Message msg = new Message();
                msg.what = R.id.load_point_history_list;
                msg.obj = param;
                handler.sendMessage(msg);

                // Done is entered right after the post, before the handler has drawn the list.
                setState(stateDone, null);
            }
            else if(state == stateError){
                PrefsHelper.saveAppStatus(activity, "STATUS_EXCEPTION");
            }
            else if(state == stateDone){
                PrefsHelper.saveAppStatus(activity, "STATUS_IDLE");
            }
        }
    }

    /**
     * On the success path the progress dialog opened in onCreate stays up until the list is handed
     * over here.
     */
    private void showRecords(ArrayList<PointRecord> pointRecords) {
        this.adapter.setRecords(pointRecords);
        this.adapter.notifyDataSetChanged();
        activity.dismissProgressDialog();
    }

    /**
     * Posts the error for the handler to show, then enters the error state.
     */
    public void onError(ResponseCallback.ApiError error){
        final Message msg = new Message();
        msg.what = R.id.update_user_info_failed;
        msg.obj = error;
        handler.sendMessage(msg);

        setState(stateError, null);
    }

    /**
     * On success posts a message to show the totals and then starts the history request, so the
     * two loads run one after the other.
     */
    private class UserInfoCallback implements ResponseCallback{
        @Override
        public void onFailure(ApiError error, Object message) {
            onError(error);
        }
        @Override
        public void onData(Object data) {
            // data is not read; the handler takes the totals from preferences, which it expects
            // the user-info request to have stored.
            handler.sendEmptyMessage(R.id.update_user_info_done);
            setState(stateLoadHistory, null);
        }
    }

    private class PointHistoryCallback implements ResponseCallback{
        @Override
        public void onFailure(ApiError error, Object message) {
            // Unlike onError, the state is set before the message is posted and another message id
            // is used, though both show the same error dialog.
            setState(stateError, null);
            final Message msg = new Message();
            msg.what = R.id.request_api_error;
            msg.obj = error;
            handler.sendMessage(msg);
        }
        @Override
        public void onData(Object data) {
            setState(stateShowHistory, data);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == R.id.update_user_info_done){
                // Available and total points are stored as strings and used points are derived.
                // Example: total 500 and available 320 give used 180.
                final String canUsePoint = PrefsHelper.getPreference(activity, "USER_POINT");
                // parseInt throws if either preference is missing or not a number.
                final int totalPoint = Integer.parseInt(PrefsHelper.getPreference(activity, "USER_TOTAL_POINT"));
                final int usedPoint = totalPoint - Integer.parseInt(canUsePoint);
                canUsePointText.setText(canUsePoint);
                usedPointText.setText(String.valueOf(usedPoint));
            }
            else if(msg.what == R.id.update_user_info_failed){
                // Failed.
                activity.dismissProgressDialog();
                final ResponseCallback.ApiError error = (ResponseCallback.ApiError)msg.obj;
                AppUtil.showErrorDialog(activity, false, error.message, error.code);
            }
            else if(msg.what == R.id.load_point_history_list){
                // Unchecked cast; the list is whatever TransactionLogHandler passed to onData.
                final ArrayList<PointRecord> records = (ArrayList<PointRecord>)msg.obj;
                showRecords(records);
            }
            else if(msg.what == R.id.request_api_error){
                activity.dismissProgressDialog();
                final ResponseCallback.ApiError error = (ResponseCallback.ApiError)msg.obj;
                AppUtil.showErrorDialog(activity, false, error.message, error.code);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first request starts here, before onCreateView; its results reach the views only
        // through handler messages.
        activity = (BaseFragmentActivity)getActivity();
        activity.showProgressDialog();

        setState(stateLoadingUser, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history_point, container, false);

        // pointRecords is still null here, so the list starts empty until showRecords supplies the
        // loaded list.
        adapter = new PointHistoryAdapter(inflater, pointRecords);
        final ListView listView = (ListView)view.findViewById(R.id.listPointHistory);
        listView.setAdapter(adapter);

        usedPointText = (TextView)view.findViewById(R.id.txtPointUsed);
        canUsePointText = (TextView)view.findViewById(R.id.txtPointCanUse);

        return view;
    }
}
