/*
 * Hosts the exchange screens inside a container. The first time its activity is created, it builds
 * a list fragment and shows it through showFragment with false. showDetail then builds a new
 * detail fragment for each chosen exchange, hands it the exchange and shows it with true.
 */
package com.alnovik.checkme.exchange;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;
import com.alnovik.checkme.ui.ContainerFragment;

public class ExchangeContainerFragment extends ContainerFragment {

	// Fragments
	private ExchangeListFragment listFragment = null;
	private ExchangeDetailFragment detailFragment = null;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout attributes from XML are not applied; the
		// lint warning for this is suppressed above.
		return inflater.inflate(R.layout.container_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Initial
		if (!isReady) {
			// isReady is inherited and set here, so a later onActivityCreated on the same
			// container does not add a second list fragment.
			isReady = true;
			listFragment = new ExchangeListFragment();
			showFragment(listFragment, false);
		}
	}

	public void showDetail(Exchange exchange) {
		detailFragment = new ExchangeDetailFragment();
		// setExchange must run before the fragment builds its view, because
		// ExchangeDetailFragment.onCreateView reads the exchange's fields at once.
		detailFragment.setExchange(exchange);
		showFragment(detailFragment, true);
	}

}
