/*
 * First step of mobile number certification: the user types a number and sends it through
 * MobileCertificationHandler. Replies come back as Messages posted to a Handler. A success message
 * carries a code, which is shown in a toast before MobileConfirmActivity starts with the number
 * and this screen's certificationCallFrom value. When that screen returns RESULT_OK, this one also
 * returns RESULT_OK and closes. Errors close the progress dialog and show an error dialog. A
 * MOBILE_BONUS preference, when present, is shown as a plus-prefixed point label.
 */
package com.alnovik.checkme.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.MobileCertificationHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.ResponseCallback.ApiError;
import com.alnovik.checkme.ui.BaseActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

public class MobileCertificationActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Points at the most recently created instance, until it is destroyed. The handler acts on it,
	 * not on the activity that sent the request, and on none once it is gone.
	 */
	private static MobileCertificationActivity instance = null;

	private EditText mobileInput = null;
	private TextView pointView = null;

	private class CertificationCallback implements ResponseCallback {

		@Override
		public void onData(Object result) {
			// Results that are Messages are forwarded as they are, so their what and obj pick the
			// branch in handler. Other results are ignored.
			if (result instanceof Message) {
				Message msg = (Message) result;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onFailure(ApiError errorResult, Object errorStack) {
			Message msg = new Message();
			msg.what = R.id.request_api_error;
			msg.obj = errorResult;
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance == null) {
				return;
			}
			if (msg.what == R.id.MOBILE_CERTIFICATION_SUCCESS) {
				instance.dismissProgressDialog();
				// On success, obj is read as the String code. showConfirm accepts null and then
				// shows no toast.
				String verifyCode = (String) msg.obj;
				instance.showConfirm(verifyCode);
			} else if (msg.what == R.id.MOBILE_CERTIFICATION_SUCCESS_CONFIRMED) {
				instance.finishCertification();
			} else if (msg.what == R.id.request_api_error) {
				instance.dismissProgressDialog();
				ApiError result = (ApiError) msg.obj;
				boolean finish = false;
				AppUtil.showErrorDialog(instance, finish, result.message, result.code);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Read from the launching intent. Only 1 makes finishCertification return a result and close;
	 * any other value leaves the screen open.
	 */
	private int callFrom = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar.
		super.enableActionBar();
		setContentView(R.layout.activity_mobile_certification);

		instance = this;
		// The intent must carry extras, or getExtras returns null. getInt gives 0 when the key is
		// absent, and 0 makes finishCertification do nothing.
		callFrom = getIntent().getExtras().getInt("certificationCallFrom");

		this.mobileInput = (EditText) findViewById(R.id.etxtMobileInput);

		FeedbackImageButton fbtnClose = (FeedbackImageButton) findViewById(R.id.fbtnClose);
		fbtnClose.setOnClickListener(this);
		FeedbackImageButton fbtnSend = (FeedbackImageButton) findViewById(R.id.fbtnSend);
		fbtnSend.setOnClickListener(this);

		// Initial views
		String bonus = PrefsHelper.getPreference(this, "MOBILE_BONUS");
		pointView = (TextView) findViewById(R.id.txtPoint);
		// Without the preference, the label keeps the visibility it has in the layout.
		if (bonus != null) {
			pointView.setText("+" + bonus);
			pointView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Handles the SUCCESS_CONFIRMED message. With callFrom 1 it sets RESULT_OK and closes with no
	 * transition animation, because overridePendingTransition gets 0 for both animations.
	 */
	public void finishCertification() {
		switch (callFrom) {
		case 1:
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}

	public void showConfirm(String code) {
		dismissProgressDialog();
		if (code != null) {
			Toast.makeText(this.instance, "Verify Code:" + code, Toast.LENGTH_LONG).show();
		}
		// The number is read from the input when the reply arrives, not when it was sent, so any
		// edit made in between is what the next screen receives.
		String mobileNumber = mobileInput.getText().toString();
		Bundle bundle = new Bundle();
		// callFrom is passed on, so MobileConfirmActivity decides on returning a result by the
		// same value.
		bundle.putInt("certificationCallFrom", callFrom);
		bundle.putString("mobileNumber", mobileNumber);
		Intent intent = new Intent(MobileCertificationActivity.this.instance, MobileConfirmActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, R.id.request_mobile_confirm);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the confirm screen closes this one with RESULT_OK, which carries
		// success back to the original caller. Any other result leaves the user here to send
		// again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case R.id.request_mobile_confirm:
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, 0);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fbtnClose) {
			finish();
		} else if (v.getId() == R.id.fbtnSend) {
			// The progress dialog stays up until the handler gets a success or error message.
			showProgressDialog();
			String mobileNumber = mobileInput.getText().toString();
			MobileCertificationHandler mobileHandler = new MobileCertificationHandler(this, new CertificationCallback());
			// The number is sent exactly as typed, and an empty string is sent too.
			ApiRequest.updateMobile(this.getApplicationContext(), mobileHandler, mobileNumber).execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A later reply then finds no screen; a newer certification screen keeps its place.
		if (instance == this) {
			instance = null;
		}
	}
}
