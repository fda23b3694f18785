/*
 * Hosts the gift screens in one container: on first activity creation it shows the gift list, and
 * the list and detail screens call back into it to put a gift detail screen and then an exchange
 * detail screen on top, passing true as the second argument of showFragment where the list passes
 * false.
 */
package com.alnovik.checkme.gift;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;
import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.exchange.ExchangeDetailFragment;
import com.alnovik.checkme.ui.ContainerFragment;

public class GiftContainerFragment extends ContainerFragment {
	private GiftListFragment listFragment = null;
	private GiftDetailFragment detailFragment = null;
	private ExchangeDetailFragment exchangeFragment = null;

	/**
	 * Called from the list's item click; it builds a fresh gift detail screen for the tapped gift
	 * and replaces the held reference.
	 */
	public void showExchange(Gift gift) {
		detailFragment = new GiftDetailFragment();
		detailFragment.setGift(gift);
		showFragment(detailFragment, true);
	}
	
	/**
	 * Called by the gift detail screen once a redeem succeeds, with the exchange the request
	 * returned.
	 */
	public void showExchangeDetail(Exchange exchange) {
		exchangeFragment = new ExchangeDetailFragment();
		exchangeFragment.setExchange(exchange);
		showFragment(exchangeFragment, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// isReady is inherited state, so a later onActivityCreated does not add a second list
		// fragment.
		if(!isReady) {
			isReady = true;
			listFragment = new GiftListFragment();
			showFragment(listFragment, false);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout root's own layout attributes are not resolved
		// against the container.
		return inflater.inflate(R.layout.container_fragment, null);
	}
}
