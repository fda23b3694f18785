/*
 * Shows the entries of Data in a swipeable pager, with a caption giving the 1-based number of the
 * page on screen. The first onCreateView builds the pager, its adapter and its listener, then
 * caches the finished view in mLayout. Later calls return that same view, so the adapter is built
 * from Data only once. Data must be set before the first onCreateView, since getPhotoList and
 * setInfo read it.
 */
package eclipse.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eclipse.R;
import eclipse.Util;
import eclipse.adapter.ImagePagerAdapter;

import java.io.File;
import java.util.ArrayList;

public class ImageViewFragment extends Fragment {

	/**
	 * Must be non-null before onCreateView, because getPhotoList and setInfo call size() on it.
	 */
	public ArrayList Data;

	ViewGroup mLayout;
	ViewPager mPager;
	TextView mInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup mContainer = (ViewGroup) inflater.inflate(R.layout.fragment_imageviewpager, container, false);

		if( mLayout != null ) {
			// Reuse the layout built on the first call
			mContainer = mLayout;
		} else {
			mPager = (ViewPager) mContainer.findViewById(R.id.pager);
			mInfo = (TextView) mContainer.findViewById(R.id.info);

			// The adapter gets a copy of Data taken now, so later changes to Data do not reach the
			// pager.
			ImagePagerAdapter mPagerAdapter = new ImagePagerAdapter(getActivity(), getPhotoList());

			mPager.setAdapter(mPagerAdapter);
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int position) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					setInfo(position);
				}
			});

			// The listener only reacts to page changes, so the caption for the starting page is
			// set here.
			setInfo(0);

			Util.showToast("可以左右滑動圖片進行切換");

			mLayout = mContainer;
		}

		return mContainer;
	}

	public ArrayList getPhotoList(){
		ArrayList photoList = new ArrayList();
		for( int i=0; i < Data.size(); i++ ) {
			photoList.add(Data.get(i));
		}

		return photoList;
	}

	/**
	 * Removes every ".jpg" in the name, e.g. "/a/cat.jpg" gives "cat" and "x.jpg.png" gives
	 * "x.png".
	 */
	public String getFileName(String path) {
		File file = new File(path);
		return file.getName().replace(".jpg", "");
	}

	public void setInfo(int position){

		// Positions past the end of Data leave the caption unchanged; position 2 shows the third
		// image.
		if (position < Data.size()) {
			String infoText = String.format("第%d張圖片", position+1);
			mInfo.setText(infoText);
		}
	}
}
