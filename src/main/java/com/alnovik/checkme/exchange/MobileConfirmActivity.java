/*
 * Second step of mobile certification: the user enters the code for the number that
 * MobileCertificationActivity passed in. Sending moves a small state machine to SENDING, which
 * posts the number and code through StatusHandler. On success it moves to UPDATING and fetches the
 * user info through UserPointHandler. That result reaches the UI through the static handler as a
 * done or failed message. Done shows a success toast and, when callFrom is 1, returns RESULT_OK. A
 * failed refresh shows a dialog in which every button also leads to onConfirmed.
 */
package com.alnovik.checkme.exchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.ResponseCallback.ApiError;
import com.alnovik.checkme.net.handler.StatusHandler;
import com.alnovik.checkme.net.handler.UserPointHandler;
import com.alnovik.checkme.ui.BaseActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;

public class MobileConfirmActivity extends BaseActivity implements View.OnClickListener {

	private static MobileConfirmActivity instance = null;
	/**
	 * A static handler that reaches the activity only through the static instance, so a reply
	 * reaches the screen made anew after a turn, and none once the screen is gone. It uses the
	 * looper of the thread that initializes the class.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance == null) {
				return;
			}
			if (msg.what == R.id.update_user_info_failed) {
				instance.onUpdateFailed();
			} else if (msg.what == R.id.update_user_info_done) {
				instance.onConfirmed();
			} else if (msg.what == R.id.request_api_error) {
				instance.dismissProgressDialog();
				ApiError result = (ApiError) msg.obj;
				boolean finish = false;
				AppUtil.showErrorDialog(instance, finish, result.message, result.code);
			}
			super.handleMessage(msg);
		}
	};

	private class SendCallback implements ResponseCallback {
		@Override
		public void onData(Object result) {
			// A successful confirm does not touch the UI itself; entering UPDATING starts the
			// user-info request.
			setState(STATE_UPDATING, null);
		}

		@Override
		public void onFailure(ApiError errorResult, Object errorStack) {
			// ERROR has no entry action, but moving away from SENDING lets a later send tap start
			// a fresh request.
			setState(STATE_ERROR, null);

			Message msg = new Message();
			msg.what = R.id.request_api_error;
			msg.obj = errorResult;
			handler.sendMessage(msg);
		}
	}

	private class UpdateCallback implements ResponseCallback {
		@Override
		public void onData(Object result) {
			// The done message is posted before the state changes. The handler runs it later on
			// its looper, after DONE and IDLE are set.
			handler.sendEmptyMessage(R.id.update_user_info_done);
			setState(STATE_DONE, null);
		}

		@Override
		public void onFailure(ApiError errorResult, Object errorStack) {
			// The error is attached, but the handler's failed branch ignores obj and shows a fixed
			// dialog.
			Message msg = new Message();
			msg.what = R.id.update_user_info_failed;
			msg.obj = errorResult;
			handler.sendMessage(msg);
			setState(STATE_ERROR, null);
		}
	}

	/**
	 * Every button, and any other which value, dismisses the dialog and continues as confirmed. A
	 * failed user-info refresh therefore still ends the flow through onConfirmed.
	 */
	private class DialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
			case AlertDialog.BUTTON_NEGATIVE:
			case AlertDialog.BUTTON_NEUTRAL:
			default:
				dialog.dismiss();
				onConfirmed();
				break;
			}
		}
	}

	/**
	 * States are only compared for equality, so the gaps between the values play no part in
	 * setState.
	 */
	private final int STATE_NONE = 0;
	private final int STATE_SENDING = 1;
	private final int STATE_UPDATING = 2;
	private final int STATE_DONE = 20;
	private final int STATE_ERROR = 80;
	private final int STATE_IDLE = 99;
	private int state = STATE_NONE;

	/**
	 * Runs an entry action only on a change, so a second send tap while in SENDING is ignored. On
	 * success the path is SENDING, UPDATING, DONE, then IDLE at once. ERROR and IDLE only store
	 * the state. Since neither equals SENDING, a send after a failure or a success starts a new
	 * request.
	 */
	private void setState(int state, Object data) {
		if (this.state != state) {
			this.state = state;

			if (this.state == STATE_SENDING) {
				showProgressDialog();

				// The number comes from the extras that MobileCertificationActivity.showConfirm
				// put in the intent.
				String mobileNumber = getIntent().getExtras().getString("mobileNumber");
				// The code is read from mobileInput when the request is sent.
				String code = mobileInput.getText().toString();
				StatusHandler statusHandler = new StatusHandler(this, new SendCallback());
				ApiRequest.confirmMobile(this.getApplicationContext(), statusHandler, mobileNumber, code).execute();
			} else if (this.state == STATE_UPDATING) {
				UserPointHandler pointHandler = new UserPointHandler(this, new UpdateCallback());
				ApiRequest.getUserInfo(this.getApplicationContext(), pointHandler).execute();
			} else if (this.state == STATE_DONE) {
				// DONE passes straight to IDLE, so a finished flow rests in IDLE.
				setState(STATE_IDLE, null);
			} else if (this.state == STATE_ERROR) {
			} else if (this.state == STATE_IDLE) {
			}
		}
	}

	private EditText mobileInput = null;

	/**
	 * getInt gives 0 when the extra is absent. Only 1 makes onConfirmed return a result and close.
	 */
	private int callFrom = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar.
		super.enableActionBar();
		setContentView(R.layout.activity_mobile_confirm);

		instance = this;
		callFrom = getIntent().getExtras().getInt("certificationCallFrom");

		this.mobileInput = (EditText) findViewById(R.id.etxtMobileInput);
		FeedbackImageButton fbtnClose = (FeedbackImageButton) findViewById(R.id.fbtnClose);
		fbtnClose.setOnClickListener(this);
		FeedbackImageButton fbtnSend = (FeedbackImageButton) findViewById(R.id.fbtnSend);
		fbtnSend.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A later reply then finds no screen; a newer confirm screen keeps its place.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Reached from the done message or from the failure dialog. The toast shows in both cases, but
	 * only callFrom 1 sets RESULT_OK and closes, which MobileCertificationActivity turns into its
	 * own RESULT_OK.
	 */
	public void onConfirmed() {
		dismissProgressDialog();
		Toast.makeText(this.instance, R.string.toast_mobile_success, Toast.LENGTH_SHORT).show();
		switch (callFrom) {
		case 1:
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}

	public void onUpdateFailed() {
		dismissProgressDialog();
		AppUtil.showDialog(this.instance, -1, R.string.dialog_mobile_certify_done_update_failed, false, new DialogClickListener());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fbtnClose) {
			finish();
		} else if (v.getId() == R.id.fbtnSend) {
			setState(STATE_SENDING, null);
		}
	}

}
