/*
 * Loads and shows the user's exchange records. On creation it shows a progress dialog and enters
 * the loading state, which sends the redeem records request through GiftExchangeHandler. On
 * success the state machine posts a message to the UI handler, which runs LoadExchangeTask to read
 * all exchanges from the local database. The task then fills the adapter, or shows a hint when
 * there are none. On failure it saves an exception status and posts the error, and the handler
 * closes the dialog and shows an error dialog. Tapping a row asks the parent
 * ExchangeContainerFragment to show that record's detail.
 */
package com.alnovik.checkme.exchange;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.net.handler.GiftExchangeHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.ResponseCallback.ApiError;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;

public class ExchangeListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Captured in onCreate. The handler and LoadExchangeTask use it for the progress dialog and
	 * the database.
	 */
	private BaseFragmentActivity activity;
	private ArrayList<Exchange> exchanges = null;
	private ExchangeListAdapter adapter;
	private TextView hintView;

	/**
	 * States are only compared for equality, so the gaps between the values play no part in the
	 * code below.
	 */
	private final int STATE_NONE = 0;
	private final int STATE_LOADING = 1;
	private final int STATE_LOADED = 20;
	private final int STATE_ERROR = 80;
	private final int STATE_IDLE = 99;
	private int state = STATE_NONE;

	private class LoadCallback implements ResponseCallback {
		@Override
		public void onData(Object result) {
			// Entering LOADED posts the database-load message and then moves on to IDLE; see
			// setState.
			setState(STATE_LOADED, null);
		}

		@Override
		public void onFailure(ApiError errorResult, Object errorStack) {
			setState(STATE_ERROR, null);
			// Must send error information to main(UI) thread
			Message msg = new Message();
			msg.what = R.id.request_api_error;
			msg.obj = errorResult;
			handler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A screen left while its request ran (the device turned) has no activity to show on.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == R.id.request_api_error) {
				activity.dismissProgressDialog();
				ApiError result = (ApiError) msg.obj;
				boolean finish = false;
				AppUtil.showErrorDialog(getActivity(), finish, result.message, result.code);
			} else if (msg.what == R.id.load_exchange_list) {
				// The task is started here on the handler's thread rather than in the callback,
				// because AsyncTask.execute must be called on the UI thread.
				new LoadExchangeTask().execute();
			}
		}
	};

	public ExchangeListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity must be a BaseFragmentActivity, or this cast fails.
		activity = (BaseFragmentActivity) getActivity();
		// Loading starts before any view exists. The adapter built in onCreateView gets the
		// records later through setExchanges.
		startLoading();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_listview_divider, container, false);
		// exchanges is usually still null here, which gives an empty list until LoadExchangeTask
		// fills the adapter. A view rebuilt after loading gets the loaded list directly.
		adapter = new ExchangeListAdapter(inflater, exchanges);
		final ListView lvExchange = (ListView) v.findViewById(R.id.listView);
		lvExchange.setAdapter(adapter);
		lvExchange.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();

		hintView = (TextView) v.findViewById(R.id.txtHint);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// After a non-empty load, this is the same list the adapter holds, so position picks the
		// record that was tapped.
		Exchange exchange = exchanges.get(position);
		((ExchangeContainerFragment) getParentFragment()).showDetail(exchange);
	}

	private void startLoading() {
		((BaseFragmentActivity) this.getActivity()).showProgressDialog();
		setState(STATE_LOADING, null);
	}

	/**
	 * Does nothing when the state is unchanged, so a repeated LOADING does not send a second
	 * request. Each change runs its entry action once. LOADING sends the request, and LOADED posts
	 * the load message and moves straight to IDLE. ERROR and IDLE save a status string in
	 * preferences. A successful load goes NONE, LOADING, LOADED, IDLE.
	 */
	private void setState(int state, Object data) {
		if (this.state != state) {
			this.state = state;

			if (this.state == STATE_LOADING) {
				GiftExchangeHandler handler = new GiftExchangeHandler(activity, new LoadCallback());
				ApiRequest.getRedeemRecords(getActivity().getApplicationContext(), handler, 3).execute();
			} else if (this.state == STATE_LOADED) {
				handler.sendEmptyMessage(R.id.load_exchange_list);
				// IDLE is entered at once and saves the idle status; the message posted above is
				// handled later, on the handler's thread.
				setState(STATE_IDLE, null);
			} else if (this.state == STATE_ERROR) {
				PrefsHelper.saveAppStatus(getActivity(), "STATUS_EXCEPTION");
			} else if (this.state == STATE_IDLE) {
				PrefsHelper.saveAppStatus(getActivity(), "STATUS_IDLE");
			}
		}
	}

	private class LoadExchangeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and replaces the exchanges field with the database result.
			// onPostExecute then reads that field on the UI thread.
			CheckmeDatabase db = new CheckmeDatabase(activity);
			db.createTables();
			exchanges = db.findAllExchanges();
			db.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The screen was left while the read ran: its views and progress dialog are gone.
			if (getActivity() == null) {
				return;
			}
			// An empty result leaves the adapter's list as it was and shows the no-record hint.
			// The progress dialog is dismissed in both cases.
			if (exchanges.size() == 0) {
				hintView.setText(R.string.text_history_exchange_no_record);
				hintView.setVisibility(View.VISIBLE);
			} else {
				adapter.setExchanges(exchanges);
				adapter.notifyDataSetChanged();
			}
			activity.dismissProgressDialog();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows when the screen comes back, for example after the detail screen flipped
		// a record's mark on the shared object.
		if (exchanges != null) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
