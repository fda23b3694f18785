/*
 * Shows the gift catalogue: a promotion banner, a grid of gifts, and two matching pairs of sort
 * buttons, one inline and one pinned at the top that appears once the inline bar scrolls away.
 * Loading starts in onCreate: if the GIFT_UPDATED preference is set, a background task reads the
 * banner and gifts from the local database, otherwise changeState sends the gift-list request, and
 * a successful response saves that preference and posts a message that runs the load again from
 * the database. The gifts, banner and bannerParams fields are shared between the background task,
 * the view setup and the listeners. The root view is built once and reused.
 */
package com.alnovik.checkme.gift;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.database.GiftBanner;
import com.alnovik.checkme.net.handler.GiftDataHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.ResponseCallback.ApiError;
import com.alnovik.checkme.ui.AutoExpandHeightGridView;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.EventExtendedScrollView;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;

public class GiftListFragment extends Fragment 
		implements View.OnClickListener, AdapterView.OnItemClickListener, 
					EventExtendedScrollView.ScrollViewListener {

	private GiftListAdapter adapter;
	private BaseFragmentActivity activity;
	private ImageLoader imageLoader;
	private BannerImageListener bannerListener;
	private GiftBanner banner;
	private RelativeLayout.LayoutParams bannerParams;
	private ImageView bannerView;
	private View rootView;

	/**
	 * Load states; changeState sends the request on LOADING, marks the data fetched and reloads on
	 * LOADED, and records an app status on ERROR and READY, while NONE is only the start value.
	 */
	private final int STATE_NONE = 0; 
	private final int STATE_LOADING = 1; 
	private final int STATE_LOADED = 20; 
	private final int STATE_ERROR = 80; 
		
	private final int STATE_READY = 99;
	
	private ArrayList<Gift> gifts = null;
	/**
	 * filterLayout is the inline sort bar whose position decides whether the pinned copy,
	 * filterLayoutTop, is shown.
	 */
	private LinearLayout filterLayout = null, filterLayoutTop = null;
	private ImageView brandFilter, brandFilterTop, pointFilter, pointFilterTop;
	private GiftSortType sortType = GiftSortType.BRAND_NAME;
	
	private int state = STATE_NONE;
	/**
	 * Last visibility set by onScrollChanged; applied to the pinned bar when the view is inflated.
	 */
	private int filterTopVisibility = View.INVISIBLE;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A screen left while its request ran (the device turned) has no activity to show on.
			if(getActivity() == null) {
				return;
			}
			if(msg.what ==  R.id.load_gift) {
				// After a successful fetch, loadGifts now finds GIFT_UPDATED set and reads from
				// the database.
				loadGifts();
				return;
			} else if(msg.what ==  R.id.request_api_error) {
				// Closes the dialog opened by loadGifts before showing the API error.
				activity.dismissProgressDialog();
				ApiError result = (ApiError)msg.obj;
				AppUtil.showErrorDialog(activity, false, result.message, result.code);
				return;
			}			
		}
	};
	
	public enum GiftSortType {
		BRAND_NAME,
		POINT_ASCENDING,
		POINT_DESCENDING
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnBrandFilter || v.getId() == R.id.btnBrandFilterTop) {

			// Brand order has a single direction, so tapping it again while active does nothing.
			if (sortType != GiftSortType.BRAND_NAME) {
				sortType = GiftSortType.BRAND_NAME;
				// Inline and pinned buttons are restyled together so the two bars always match.
				brandFilter.setImageResource(R.drawable.gift_brand_h_txt);
				brandFilter.setBackgroundResource(R.drawable.gift_pink_01);
				
				brandFilterTop.setImageResource(R.drawable.gift_brand_h_txt);
				brandFilterTop.setBackgroundResource(R.drawable.gift_pink_01);
				
				pointFilter.setImageResource(R.drawable.gift_point_down_txt);
				pointFilter.setBackgroundResource(R.drawable.gift_white_01);
				
				pointFilterTop.setImageResource(R.drawable.gift_point_down_txt);
				pointFilterTop.setBackgroundResource(R.drawable.gift_white_01);

				adapter.sort(sortType);
				adapter.notifyDataSetChanged();
			}
		} else if (v.getId() == R.id.btnPointFilter || v.getId() == R.id.btnPointFilterTop) {
			
			// Each tap on a point button flips the order: from brand it goes to descending, then
			// ascending, then descending again.
			brandFilter.setBackgroundResource(R.drawable.gift_white_01);
			brandFilterTop.setBackgroundResource(R.drawable.gift_white_01);
			pointFilter.setBackgroundResource(R.drawable.gift_pink_01);
			pointFilterTop.setBackgroundResource(R.drawable.gift_pink_01);

			brandFilter.setImageResource(R.drawable.gift_brand_txt);
			brandFilterTop.setImageResource(R.drawable.gift_brand_txt);

			if (sortType == GiftSortType.POINT_DESCENDING) {
				pointFilter.setImageResource(R.drawable.gift_point_down_h_txt);
				pointFilterTop.setImageResource(R.drawable.gift_point_down_h_txt);
				sortType = GiftSortType.POINT_ASCENDING;
				
				adapter.sort(sortType);
				adapter.notifyDataSetChanged();
				return;
			}
			pointFilter.setImageResource(R.drawable.gift_point_up_txt);
			pointFilterTop.setImageResource(R.drawable.gift_point_up_txt);
			sortType = GiftSortType.POINT_DESCENDING;
			adapter.sort(sortType);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseFragmentActivity)getActivity();
		bannerListener = new BannerImageListener();
		// Loading starts before any view exists; if the read finishes first, onLoaded skips the
		// missing adapter and views and onCreateView picks up gifts and banner from the fields.
		loadGifts();
	}
	
	// Reads gifts from the local database once they were fetched, otherwise requests them
	private void loadGifts() {
		BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
		// Closed by GiftLoadTask.onLoaded, or by the handler if the request fails.
		activity.showProgressDialog();
		String lastPeriod = PrefsHelper.getPreference(activity, "GIFT_UPDATED");
		// Only presence matters: any stored value counts as already fetched.
		boolean needUpdate = lastPeriod == null;
		if (!needUpdate) {
			new GiftLoadTask().execute(new Void[0]);
		} else {
			changeState(STATE_LOADING, null);
		}
	}
	
	private void changeState(int newState, Object data) {
		// Only a real transition acts, so a repeated LOADING while one is current sends no second
		// request.
		boolean isChanged = state != newState;
		state = newState;
		
		if(!isChanged) {
			return;
		}

		if (state == STATE_LOADING) {
			// GiftDataHandler reports to GiftLoadCallback, whose result drives the next change.
			GiftDataHandler resultHandler = new GiftDataHandler(activity, new GiftLoadCallback());
			ApiRequest.getGiftList(
					getActivity().getApplicationContext(), 
					resultHandler).execute();
		} else if (state == STATE_LOADED) {
			// Posted rather than called, so the reload runs from the handler after this callback
			// returns.
			handler.sendEmptyMessage(R.id.load_gift);
			// Moves straight on to READY, which records STATUS_IDLE, so LOADED is never the
			// resting state.
			changeState(STATE_READY, null);		
			PrefsHelper.savePreference(getActivity(),
					"GIFT_UPDATED", "GIFT_UPDATED");
		} else if (state == STATE_ERROR) {
			// Records STATUS_EXCEPTION; the error dialog comes from the message GiftLoadCallback
			// sends right after.
			PrefsHelper.saveAppStatus(getActivity(), "STATUS_EXCEPTION");				
		}  else if (state == STATE_READY) {
			PrefsHelper.saveAppStatus(getActivity(), "STATUS_IDLE");
		}
	}
	
	private class GiftLoadCallback implements ResponseCallback {
		@Override
		public void onFailure(ApiError result, Object data) {
			changeState(STATE_ERROR, null);
			Message msg = new Message();
			msg.what = R.id.request_api_error;
			msg.obj = result;
			GiftListFragment.this.handler.sendMessage(msg);
		}

		@Override
		public void onData(Object data) {
			// The response object is ignored; what is shown comes from the database read that the
			// reload performs.
			changeState(STATE_LOADED, null);
		}
	}
	
	private class BannerImageListener implements ImageLoadingListener 
	{
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
			// Banner height is worked out once; later loads and a rebuilt view reuse bannerParams.
			if(bannerParams == null) {
				// A picture from the memory cache comes before the view is measured; it is sized
				// once the view has its width.
				if(bannerView.getMeasuredWidth() == 0) {
					bannerView.post(new Runnable() {
						@Override
						public void run() {
							onLoadingComplete(imageUri, view, loadedImage);
						}
					});
					return;
				}
				float viewWidth = bannerView.getMeasuredWidth();
				float imageWidth = loadedImage.getWidth();
				float imageHeight = loadedImage.getHeight();
				// Keeps the picture's aspect ratio: a 600x200 image in a 1080-wide view gets (200
				// / 600) * 1080 = 360.
				float viewHeight = (imageHeight / imageWidth) * viewWidth;
				bannerParams = (RelativeLayout.LayoutParams)bannerView.getLayoutParams();
				// The cast truncates, so 359.99 becomes 359.
				bannerParams.height = (int) viewHeight;
				bannerView.setLayoutParams(bannerParams);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}	

	}
	
	/**
	 * Raw AsyncTask: doInBackground and onPostExecute only forward to the typed helpers
	 * loadInBackground and onLoaded.
	 */
	@SuppressWarnings("rawtypes")
	private class GiftLoadTask extends AsyncTask {
		
		protected Void loadInBackground(Void... params) {
			// Runs off the main thread and writes the banner and gifts fields that onLoaded and
			// onCreateView read.
			CheckmeDatabase db = new CheckmeDatabase(activity);
			db.createTables();
			banner = db.findGiftPromotion();
			gifts = db.findAllGifts();
			db.close();
			return null;
		}		
		
		protected void onLoaded(Void v) {
			
			// The screen was left while the read ran: its views and progress dialog are gone.
			if(getActivity() == null) {
				return;
			}
			if(bannerView != null && banner != null) {
				bannerView.setImageResource(R.drawable.img_preload_mission);
				imageLoader.displayImage(banner.imageUrl, bannerView, bannerListener);
			}
			
			if(adapter != null) {
				// setGifts does not sort, so the grid shows the list in the order the database
				// returned it.
				adapter.setGifts(gifts);
				adapter.notifyDataSetChanged();
			}
			
			((BaseFragmentActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoaded((Void) result);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view built earlier is returned as is, so adapter, listener and banner setup happen
		// only on the first call.
		if (rootView != null) {
            return rootView;
		} else {

			rootView = inflater.inflate(R.layout.fragment_gift_list, container,false);

	
			sortType = GiftSortType.BRAND_NAME;

			if(adapter == null){

				// gifts is still null if the database read has not finished; onLoaded hands the
				// list over later.
				adapter = new GiftListAdapter(inflater,gifts);
			}
			
			adapter.sort(sortType);
			adapter.notifyDataSetChanged();
			
			AutoExpandHeightGridView giftListView = (AutoExpandHeightGridView) rootView.findViewById(R.id.giftListView);
		    giftListView.setExpanded(true);
						
			giftListView.setAdapter(adapter);
			giftListView.setOnItemClickListener(this);
			
			filterLayout = (LinearLayout)rootView.findViewById(R.id.layoutGiftFilter);
			filterLayoutTop = (LinearLayout)rootView.findViewById(R.id.layoutGiftFilterTop);
			filterLayoutTop.setVisibility(filterTopVisibility);

			brandFilter = (ImageView) rootView.findViewById(R.id.btnBrandFilter);
			brandFilter.setOnClickListener(this);
			brandFilterTop = (ImageView) rootView.findViewById(R.id.btnBrandFilterTop);
			brandFilterTop.setOnClickListener(this);
			pointFilter = (ImageView) rootView.findViewById(R.id.btnPointFilter);
			pointFilter.setOnClickListener(this);
			pointFilterTop = (ImageView) rootView.findViewById(R.id.btnPointFilterTop);
			pointFilterTop.setOnClickListener(this);

			bannerView = (ImageView)rootView.findViewById(R.id.imgGiftBanner);
			if(banner != null) {
				bannerView.setImageResource(R.drawable.img_preload_mission);

				// Reuses the height worked out by BannerImageListener on an earlier load.
				if(bannerParams != null) {
					bannerView.setLayoutParams(bannerParams);
				}
				
				// onResume runs after onCreateView, so on the first build the loader may not be
				// set yet.
				if(imageLoader == null) {
					imageLoader = AppUtil.getImageLoader(getActivity());
				}
				
				imageLoader.displayImage(banner.imageUrl, bannerView, bannerListener);
			}

			EventExtendedScrollView scrView = (EventExtendedScrollView)rootView.findViewById(R.id.layoutGiftScrView);
			scrView.setScrollViewListener(this);
			
			return rootView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Indexes the fragment's own list; the adapter holds and sorts the same list object, so
		// positions match the grid.
		Gift gift = gifts.get(position);
		GiftContainerFragment parent = (GiftContainerFragment)getParentFragment();
		parent.showExchange(gift);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imageLoader = AppUtil.getImageLoader(getActivity());
	}

	// Shows the pinned filter bar once the inline one has scrolled out of view
	@Override
	public void onScrollChanged(EventExtendedScrollView scrollView, int l, int t, int oldl,
			int oldt) {
		Rect filterBounds = new Rect();
		Point posInScrollView = new Point();
		// posInScrollView receives the inline bar's offset inside the scroll view; y at or above
		// the top edge means it has scrolled out of sight.
		scrollView.getChildVisibleRect(filterLayout, filterBounds, posInScrollView);

		if (posInScrollView.y <= 0) {
			filterLayoutTop.setVisibility(View.VISIBLE);
			filterTopVisibility = View.VISIBLE;
		} else {
			filterLayoutTop.setVisibility(View.INVISIBLE);
			filterTopVisibility = View.INVISIBLE;
		}
 	}
}
