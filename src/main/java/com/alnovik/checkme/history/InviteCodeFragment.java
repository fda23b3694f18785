/*
 * Shows the user's own invite code, lets them submit another code, and opens the point history,
 * exchange record and question screens in the host activity. A send tap shows a progress dialog
 * and runs an ApiRequest whose PointUpdateHandler reports back through UploadCallback. The
 * callback only packs the outcome into a Message for the handler field, which updates the views.
 * On success the handler clears the input, asks CheckmeMainActivity to refresh its content and
 * tabs, and toasts the returned text. On failure it closes the progress dialog and shows an error
 * dialog. The host must be a BaseFragmentActivity, and a CheckmeMainActivity on the success path.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnovik.checkme.R;
import com.alnovik.checkme.exchange.ExchangeContainerFragment;
import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.PointUpdateHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

public class InviteCodeFragment extends Fragment implements View.OnClickListener {

    /**
     * Host captured in onCreate; the handler uses it for the progress and error dialogs, while
     * onClick looks the activity up again on each tap.
     */
    private BaseFragmentActivity hostActivity = null;
    /**
     * Set in onCreateView; read when sending and cleared after a successful send.
     */
    private EditText inviteCodeInput = null;

    /**
     * Each of these three holds the screen most recently opened from here; every tap creates a
     * fresh instance.
     */
    private PointHistoryFragment pointHistoryFragment = null;
    private ExchangeContainerFragment exchangeRecordFragment = null;
    private QuestionFragment questionFragment = null;

    @Override
    public void onClick(View v) {
        final BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();

        // The send branch is a separate if, so the else-if chain below is still tested afterwards,
        // though no view id can match both.
        if(v.getId() == R.id.fbtnSendInviteCode){

            activity.showProgressDialog(activity.getString(R.string.pgd_upload));
            // The code is sent exactly as typed, with no trimming or empty check here.
            final String inviteCode = inviteCodeInput.getText().toString();
            // UploadCallback routes the response back to this fragment's handler.
            PointUpdateHandler apiHandler = new PointUpdateHandler(activity, new UploadCallback());
            final ApiRequest request = ApiRequest.submitInviteCode(activity, apiHandler, inviteCode);
            request.execute();
        }
        if(v.getId() == R.id.fbtnPointHistory){
            pointHistoryFragment = new PointHistoryFragment();
            activity.showFragmentWithTitleRes(pointHistoryFragment, R.string.text_history_point_title);
        }else if(v.getId() == R.id.fbtnExchangeRecord){
            exchangeRecordFragment = new ExchangeContainerFragment();
            activity.showFragmentWithTitleRes(exchangeRecordFragment, R.string.text_history_exchange_record_title);
        }else if(v.getId() == R.id.fbtnQuestion){
            questionFragment = new QuestionFragment();
            activity.showFragmentWithTitleRes(questionFragment, R.string.text_history_question_title);
        }
    }

    /**
     * Forwards results as Messages to handler instead of touching views, so view changes run on
     * the looper of the thread that built this fragment.
     */
    private class UploadCallback implements ResponseCallback {
        @Override
        public void onFailure(ApiError error, Object message) {
            final Message msg = new Message();
            msg.what = R.id.request_api_error;
            msg.obj = error;
            handler.sendMessage(msg);
        }

        @Override
        public void onData(Object data) {
            // data is read as the String shown in the toast on success.
            final Message msg = new Message();
            msg.what = R.id.upload_invite_code_success;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // A screen left while the code was sent (the device turned) has no activity to show on.
            if(getActivity() == null){
                return;
            }
            if(msg.what == R.id.request_api_error){
                hostActivity.dismissProgressDialog();
                final ResponseCallback.ApiError error = (ResponseCallback.ApiError)msg.obj;
                // The error's message and code are passed straight through to the error dialog.
                AppUtil.showErrorDialog(hostActivity, false, error.message, error.code);
            }
            else if(msg.what == R.id.upload_invite_code_success){
                // Once cleared, a second tap sends an empty string unless a new code is typed.
                inviteCodeInput.setText("");
                // 提交成功
                final CheckmeMainActivity activity = (CheckmeMainActivity)getActivity();
                // This cast needs the host to be CheckmeMainActivity; notifyRefresh and
                // refreshTabs let it refresh its content and tabs.
                activity.notifyRefresh();
                activity.refreshTabs();
                
                // The cast holds only if PointUpdateHandler delivers a String as the data.
                final String text = (String)msg.obj;
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any view exists and reused by the handler for the dialogs.
        hostActivity = (BaseFragmentActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history, container, false);

        // The user's own code comes from preferences; when it is absent the text view keeps its
        // layout text.
        final String inviteCode = PrefsHelper.getPreference(getActivity(), "USER_INVITE_CODE");
        if(inviteCode != null){
            ((TextView)view.findViewById(R.id.txtInviteCode)).setText(inviteCode);
        }

        // All four buttons route to onClick, which tells them apart by view id.
        inviteCodeInput = (EditText)view.findViewById(R.id.etxtInputInviteCode);
        ((FeedbackImageButton)view.findViewById(R.id.fbtnSendInviteCode)).setOnClickListener(this);
        ((FeedbackImageButton)view.findViewById(R.id.fbtnPointHistory)).setOnClickListener(this);
        ((FeedbackImageButton)view.findViewById(R.id.fbtnExchangeRecord)).setOnClickListener(this);
        ((FeedbackImageButton)view.findViewById(R.id.fbtnQuestion)).setOnClickListener(this);
        return view;
    }
}
