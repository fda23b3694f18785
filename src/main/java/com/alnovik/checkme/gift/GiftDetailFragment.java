/*
 * Shows one gift's image, name, point cost and notice, and runs the redeem flow for it. A tap on
 * the exchange button compares the stored user points with the gift's cost, then two confirmation
 * dialogs lead to changeState moving to REQUESTING, which shows a progress dialog and fires the
 * redeem request. The response callback turns success or failure into messages for the handler,
 * which closes the dialog and either opens the exchange detail in the parent container or shows an
 * error. setGift must be called before the view is created.
 */
package com.alnovik.checkme.gift;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.ExchangeRedeemHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.ResponseCallback.ApiError;
import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.exchange.MobileCertificationActivity;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

public class GiftDetailFragment extends Fragment implements
		View.OnClickListener {
	
	private ImageLoader imageLoader;
	private Gift gift;
	private BaseFragmentActivity activity; 
	/**
	 * Redeem states; only REQUESTING and DONE trigger work in changeState, while IDLE and ERROR
	 * only record where the flow stands.
	 */
	private final int STATE_IDLE = 0;
	private final int STATE_REQUESTING = 1;
	private final int STATE_DONE = 20;
	private final int STATE_ERROR = 80;
	private int state = STATE_IDLE;
	
	public void setGift(Gift gift) {
		this.gift = gift;
	}
		
	/**
	 * Acts only on a real transition: repeating the current state does nothing, so a second
	 * REQUESTING while one is current sends no second request.
	 */
	private void changeState(int newState, Object data) {
		boolean isChanged = state != newState;
		state = newState;
		
		if(!isChanged) {
			return;
		}
		
		if(state == STATE_REQUESTING) {
			BaseFragmentActivity baseActivity = (BaseFragmentActivity)getActivity();
			baseActivity.showProgressDialog();
			// The stored point balance is read as a string and sent unchanged along with the
			// gift's remote id.
			String currentPoint = PrefsHelper.getPreference(baseActivity, "USER_POINT");
			// The handler reports through ExchangeCallback, whose result drives the next state
			// change.
			ExchangeRedeemHandler resultHandler = new ExchangeRedeemHandler(baseActivity, new ExchangeCallback(), gift);
			ApiRequest.redeemGift(
					baseActivity, 
					resultHandler,
					gift.remotePid,
					currentPoint).execute();
		} else if(state == STATE_DONE) {
			// DONE is reached from the network callback, so the exchange is forwarded through the
			// handler and the dialog and screen switch happen in handleMessage.
			Message msg = new Message();
			msg.what = R.id.load_exchange;
			msg.obj = data;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Last confirmation step; its click is what starts the request.
	 */
	private class ExchangeStartListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			changeState(STATE_REQUESTING, null);
		}
	}
	
	/**
	 * Listener given to the first confirmation dialog; it opens a second dialog whose listener in
	 * turn starts the request.
	 */
	private class ExchangeConfirmAgainListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String msg = getActivity().getString(R.string.dialog_gift_confirm_again_msg);
			
			AppUtil.showConfirmDialog(
					getActivity(),
					msg,
					R.string.dialog_gift_confirm_again_btn_no,
					R.string.dialog_gift_confirm_again_btn_yes,
					new ExchangeStartListener());					
		}
	}
	
	private class ExchangeCallback implements ResponseCallback {
		@Override
		public void onFailure(ApiError result, Object data) {
			// Moving to ERROR first lets a later confirmation move back to REQUESTING and try
			// again.
			changeState(STATE_ERROR, null);
			Message msg = new Message();
			msg.what = R.id.request_api_error;
			msg.obj = result;
			GiftDetailFragment.this.handler.sendMessage(msg);
		}
		@Override
		public void onData(Object data) {
			// Data that is not an Exchange is ignored and the state stays REQUESTING.
			if(data instanceof Exchange) {
				Exchange result = (Exchange)data;
				changeState(STATE_DONE, result);
			}
		}
	}
	
	/**
	 * Opens the mobile certification screen with certificationCallFrom set to 1.
	 */
	private class CertificationListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			BaseFragmentActivity baseActivity = (BaseFragmentActivity)getActivity();
			Intent intent = new Intent(baseActivity, MobileCertificationActivity.class);
			intent.putExtra("certificationCallFrom", 1);
			baseActivity.startActivity(intent);
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both branches first close the progress dialog shown when the request started.
			if(msg.what == R.id.load_exchange) {
				activity.dismissProgressDialog();
				// Relies on this fragment being a child of GiftContainerFragment, which is how
				// showExchange creates it.
				GiftContainerFragment parent = (GiftContainerFragment)getParentFragment();
				parent.showExchangeDetail((Exchange)msg.obj);
			} else if(msg.what ==  R.id.request_api_error) {
				activity.dismissProgressDialog();
				ApiError result = (ApiError)msg.obj;
				// 5106: the user's mobile number has to be certified first
				if(result.code.equals("5106")) {
					String certifyMessage = activity.getString(R.string.dialog_need_mobile_certify_msg);
					AppUtil.showConfirmDialog(activity, 
							certifyMessage, 
							R.string.dialog_btn_cancel,
							R.string.dialog_need_mobile_certify_btn_ok, 
							new CertificationListener());
				} else {
					AppUtil.showErrorDialog(activity, false, result.message, result.code);
				}				
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fbtnExchange) {
			String currentPoint = PrefsHelper.getPreference(getActivity(),
					"USER_POINT");
			
			// USER_POINT must hold a decimal integer; a missing or non-numeric value makes
			// Integer.valueOf throw NumberFormatException.
			int userPoint = Integer.valueOf(currentPoint);
			// Example: 300 points against a gift costing 500 shows the not-enough alert, while 500
			// against 500 goes on to confirmation.
			if (userPoint < gift.point) {
				String msg = getActivity().getString(
						R.string.dialog_point_not_enough_msg);
				AppUtil.showAlert(getActivity(), false, null, msg);
			} else {
				String msg = getActivity().getString(
						R.string.dialog_gift_confirm_msg);

				AppUtil.showConfirmDialog(getActivity(), msg,
						R.string.dialog_btn_cancel, R.string.dialog_btn_ok,
						new ExchangeConfirmAgainListener());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the handler, which uses it after the request returns.
		activity = (BaseFragmentActivity)getActivity();
		imageLoader = AppUtil.getImageLoader(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gift_detail,
				container, false);
		
		ImageView imgGift = (ImageView)rootView.findViewById(R.id.imgGift);
		imgGift.setImageResource(R.drawable.img_preload_mission);
		// gift must already be set; the placeholder stays until the loader delivers the image.
		imageLoader.displayImage(gift.img, imgGift);
		
		TextView txtTitle = (TextView)rootView.findViewById(R.id.txtTitle);
		txtTitle.setText(gift.name);
		
		TextView txtPoint = (TextView)rootView.findViewById(R.id.txtPoint);
		txtPoint.setText(String.valueOf(gift.point));
		
		TextView txtNotice = (TextView)rootView.findViewById(R.id.txtNotice);
		txtNotice.setText(gift.noticeTxt);
		
		FeedbackImageButton fbtnExchange = (FeedbackImageButton) rootView
				.findViewById(R.id.fbtnExchange);
		fbtnExchange.setOnClickListener(this);

		return rootView;
	}
}
