/*
 * Feeds exchange records to a list view with one cell per record. Each cell shows the name, end
 * date and serial, an exchanged badge when the record is marked, and an expired label when
 * AppUtil.isBeforeNow reports the end date as past. setExchanges replaces the list, and the caller
 * then calls notifyDataSetChanged itself, as ExchangeListFragment does.
 */
package com.alnovik.checkme.exchange;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;

import java.util.ArrayList;

public class ExchangeListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * May be null. getCount then reports 0, so getView is asked for no rows.
	 */
	private ArrayList<Exchange> exchanges = null;

	public ExchangeListAdapter(LayoutInflater inflater, ArrayList<Exchange> exchanges) {
		this.inflater = inflater;
		this.exchanges = exchanges;
	}

	public Exchange getExchange(int position) {
		return exchanges != null ? exchanges.get(position) : null;
	}

	public void setExchanges(ArrayList<Exchange> exchanges) {
		this.exchanges = exchanges;
	}

	@Override
	public int getCount() {
		return exchanges != null ? exchanges.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getExchange(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are. Every text and both visibilities are therefore
		// set on each call, to clear the previous record's values.
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.cell_exchange_list, null);
		}

		Exchange exchange = exchanges.get(position);

		// Text
		((TextView) v.findViewById(R.id.txtName)).setText(exchange.name);
		((TextView) v.findViewById(R.id.txtEndDate)).setText(String.valueOf((exchange.endDate)));
		((TextView) v.findViewById(R.id.txtSerial)).setText(String.valueOf((exchange.serial)));

		// Exchange mark
		ImageView imgView = (ImageView) v.findViewById(R.id.imgExchanged);
		if (exchange.marked) {
			imgView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's space, so the cell layout is the same for marked and
			// unmarked rows.
			imgView.setVisibility(View.INVISIBLE);
		}

		// Expired mark
		TextView labExpired = (TextView) v.findViewById(R.id.labExpired);
		if (AppUtil.isBeforeNow(v.getContext(), exchange.endDate)) {
			labExpired.setVisibility(View.VISIBLE);
		} else {
			labExpired.setVisibility(View.INVISIBLE);
		}

		return v;
	}

}
