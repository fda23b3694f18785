package eclipse.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import eclipse.Util;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows are bound by Util.setViewData, so a Checkable takes "1"/"0" and an
 * ImageView an image, and whose filter keeps the rows that contain the typed text.
 */
public class SimpleAdapter extends android.widget.SimpleAdapter {
	protected Context mContext;
	protected List<? extends Map<String, ?>> mData;
	protected int mResource;
	protected String[] mFrom;
	protected int[] mTo;
	private SimpleFilter mFilter;

	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
		Util.setViewData((ViewGroup) view, mTo, mFrom, mData.get(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null)
			mFilter = new SimpleFilter(this, mData);
		return mFilter;
	}
}
