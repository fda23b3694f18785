package eclipse.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eclipse.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * One ImageView page per entry: an asset file name, a file path, or anything Util.getBitmap takes.
 */
public class ImagePagerAdapter extends PagerAdapter {
	Context mContext;
	ArrayList mImages;

	public ImagePagerAdapter(Context context, ArrayList images) {
		mContext = context;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages == null ? 0 : mImages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object image = mImages.get(position);
		// A bare name that is no file is an asset file name.
		if (image instanceof String && !((String) image).contains(":") && !new File((String) image).exists())
			image = "file:///android_asset/" + image;
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageBitmap(Util.getBitmap(image));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
