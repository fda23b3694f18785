/*
 * Shows one exchange record: its image, name, serial, end date and notice, with three buttons. The
 * exchange must be given through setExchange before onCreateView, which reads it straight away.
 * The mark button flips the record's marked flag in memory, redraws the icon through
 * updateMarkIcon and stores the new state in the database by serial. The copy button puts the
 * serial on the clipboard, and the link button sends a view intent for the exchange's URL.
 * ExchangeListFragment passes the same object it holds, so a flipped mark also shows in the list
 * when it refreshes on resume.
 */
package com.alnovik.checkme.exchange;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;

public class ExchangeDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Obtained in onCreate, so it is ready before onCreateView asks it to load the image.
	 */
	private ImageLoader imageLoader;

	private Exchange exchange;
	private FeedbackImageButton markButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = AppUtil.getImageLoader(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_exchange_detail, container, false);

		ImageView imgExchange = (ImageView) v.findViewById(R.id.imgGift);
		// The placeholder is set first, so it shows while the loader fetches exchange.img.
		imgExchange.setImageResource(R.drawable.img_preload_mission);
		imageLoader.displayImage(exchange.img, imgExchange);

		((TextView) v.findViewById(R.id.txtTitle)).setText(exchange.name);
		((TextView) v.findViewById(R.id.txtSerial)).setText(String.valueOf((exchange.serial)));
		((TextView) v.findViewById(R.id.txtEndDate)).setText(exchange.endDate);
		((TextView) v.findViewById(R.id.txtNotice)).setText(exchange.noticeTxt);

		((FeedbackImageButton) v.findViewById(R.id.fbtnCopySerial)).setOnClickListener(this);

		FeedbackImageButton fbtnUrl = (FeedbackImageButton) v.findViewById(R.id.fbtnExchangeUrl);
		// With a null or empty URL the button is disabled and gets no listener, so the URL branch
		// of onClick only runs with a non-empty url.
		if (exchange.url == null || exchange.url.isEmpty()) {
			fbtnUrl.setEnabled(false);
		} else {
			fbtnUrl.setOnClickListener(this);
		}

		markButton = ((FeedbackImageButton) v.findViewById(R.id.fbtnExchangeMark));
		markButton.setOnClickListener(this);
		// The first icon matches the stored flag; markButton has just been assigned, which
		// updateMarkIcon needs.
		updateMarkIcon(exchange.marked);

		return v;
	}

	/**
	 * Picks the icon from the given flag. It must be called after onCreateView has set markButton.
	 */
	private void updateMarkIcon(boolean marked) {
		if (marked) {
			markButton.setImageResource(R.drawable.gift_btn_hadex);
		} else {
			markButton.setImageResource(R.drawable.gift_btn_ex);
		}
	}

	public void setExchange(Exchange exchange) {
		this.exchange = exchange;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fbtnExchangeUrl) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(exchange.url));
			startActivity(intent);
		} else if (v.getId() == R.id.fbtnExchangeMark) {
			// The flag is flipped before the icon and the database write, so both see the same
			// value. For example, marked false becomes true, the icon switches to gift_btn_hadex,
			// and updateExchangeState stores true for this serial.
			exchange.marked = !exchange.marked;
			updateMarkIcon(exchange.marked);
			CheckmeDatabase db = new CheckmeDatabase(getActivity());
			db.updateExchangeState(exchange.serial, exchange.marked);
		} else if (v.getId() == R.id.fbtnCopySerial) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The label only describes the clip; the pasted text is the serial.
			ClipData clip = ClipData.newPlainText("text label", exchange.serial);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this.getActivity(), R.string.toast_copy_serial_success, Toast.LENGTH_SHORT).show();
		}
	}

}
