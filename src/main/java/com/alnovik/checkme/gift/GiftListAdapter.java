/*
 * Adapts a list of gifts to grid cells showing image, name and points, and sorts that list in
 * place by one of three orders. The constructor and setGifts keep the caller's list reference, so
 * sorting here reorders the same list the list fragment indexes on item clicks. Cell images are
 * made square once a cell reports a non-zero measured width.
 */
package com.alnovik.checkme.gift;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovik.checkme.R;
import com.alnovik.checkme.gift.GiftListFragment.GiftSortType;
import com.alnovik.checkme.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GiftListAdapter extends BaseAdapter {

	private ArrayList<Gift> gifts = null;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	/**
	 * Last order passed to sort; setGifts puts it back to BRAND_NAME without re-sorting.
	 */
	private GiftSortType sortType = GiftSortType.BRAND_NAME;
	/**
	 * Height used for every cell image, taken from the first non-zero measured cell width.
	 */
	private int imageHeight = 0;
	private boolean widthKnown = false;

	public GiftListAdapter(LayoutInflater inflater, ArrayList<Gift> gifts) {
		this.inflater = inflater;
		this.gifts = gifts;
		this.imageLoader = AppUtil.getImageLoader(inflater.getContext());
	}
	
	/**
	 * Returns null with no list; otherwise an out-of-range position throws from ArrayList.get.
	 */
	public Gift getGift (int position) {
		return gifts != null ? gifts.get(position) : null;
	}
	
	/**
	 * Collections.sort is stable, so gifts with equal keys keep their current relative order.
	 */
	public void sort(GiftSortType type) {
		this.sortType = type;
		
		if(gifts != null) {
			switch(sortType) {
			case POINT_ASCENDING :
				// Example: points 500, 100, 300 become 100, 300, 500.
				Collections.sort(gifts, new Comparator<Gift>() {
					
					public int comparePointAscending(Gift lhs, Gift rhs) {
						
						int result = 0;
						if (lhs.point < rhs.point){
							result = -1;
													
						} else if(lhs.point > rhs.point){
							
							result = 1;
						}
						
						return result;
					}

					@Override
					public int compare(Gift lhs, Gift rhs) {
						return comparePointAscending(lhs,rhs);
					} 
					
				});
				break;
			case POINT_DESCENDING :
				// Opposite of the ascending case: 100, 500, 300 become 500, 300, 100.
				Collections.sort(gifts, new Comparator<Gift>() {
					
					public int comparePointDescending(Gift lhs, Gift rhs) {
						
						int result = 0;
						
						if(lhs.point < rhs.point){
							result = 1;
						}else if(lhs.point > rhs.point){
							result = -1;
						}
						
						return result;
					}

					@Override
					public int compare(Gift lhs, Gift rhs) {
						return comparePointDescending(lhs, rhs);
					}
				});
				break;
				
			// BRAND_NAME lands here; this order uses displayOrder, not the name.
			default :
				Collections.sort(gifts, new Comparator<Gift>() {
					
					// Orders by displayOrder from high to low, so displayOrder 3 comes before 1.
					public int compareBrandName(Gift lhs, Gift rhs) {
						
						int result = 0;
						if(lhs.displayOrder > rhs.displayOrder) {
							result = -1;
						} else if(lhs.displayOrder < rhs.displayOrder) {
							result = 1;
						}
						
						return result;
						
					}

					@Override
					public int compare(Gift lhs, Gift rhs) {
						return compareBrandName(lhs, rhs);
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Replaces the list without sorting it, so it shows in the order given until sort is called.
	 */
	public void setGifts(ArrayList<Gift> gifts) {
		this.gifts = gifts;
		this.sortType = GiftSortType.BRAND_NAME;
	}

	@Override
	public int getCount() {
		return gifts != null ? gifts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getGift(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		if (convertView == null) {

			// Inflated with no parent, so the cell root's layout attributes are not resolved
			// against the grid.
			view = inflater.inflate(R.layout.cell_gift_list, null);

		} else {

			view = convertView;
		}

		Gift gift = gifts.get(position);
		// A freshly inflated cell has not been measured yet and gives 0 here; only a reused,
		// laid-out cell gives a real width.
		int width = view.getMeasuredWidth();
		
		ImageView imgGift = (ImageView)view.findViewById(R.id.imgGift);
		imgGift.setImageResource(R.drawable.img_preload_mission);
		imageLoader.displayImage(gift.img, imgGift);
		
		// once the cell width is known, images are shown square
		if(!widthKnown && width != 0) {
			imageHeight = width;
			widthKnown = true;
			// Redraws every cell so those built before the width was known get the square height;
			// it runs once because widthKnown stays true.
			notifyDataSetChanged();
		}
		
		if(widthKnown) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgGift.getLayoutParams();
			params.height = imageHeight;
			imgGift.setLayoutParams(params);
		}
		
		TextView txtTitle = (TextView) view.findViewById(R.id.txtName);
		txtTitle.setText(gift.name);
		TextView txtPoint = (TextView) view.findViewById(R.id.txtPoint);
		txtPoint.setText(String.valueOf(gift.point));

		return view;
	}

}
