/*
 * Pages through the images in IMAGES with a ViewPager and a circle indicator, either embedded or
 * inside an alert dialog with a close button. initControl inflates once, builds an
 * ImagePagerAdapter over IMAGES and binds the indicator to the pager. The layout and pager are
 * then kept and reused whenever the view is created again. IMAGES is read only at that first
 * inflation, so it must be set beforehand, and assigning a new list afterwards does not reach the
 * adapter.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import eclipse.R;
import eclipse.Util;
import eclipse.adapter.ImagePagerAdapter;

import java.util.ArrayList;

public class ImageViewPagerFragment extends DialogFragment {
	/**
	 * Filled in by initControl; it stays null until the view has first been created.
	 */
	public ViewPager PAGER;
	public ArrayList IMAGES;
	ViewGroup layout;
	
	/**
	 * Messages get only the default handling, which does nothing with them.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (initControl(inflater, container, savedInstanceState)) {
			return layout;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		initControl(null, null, savedInstanceState);
		builder.setView(layout).setNegativeButton(Util.DIALOG_CLOSE, null);
		return builder.create();
	}
	
	/**
	 * Inflates only once. Later calls return true again for an embedded view, so a view created
	 * anew shows the same pager; in dialog mode onCreateView returns false so onCreateDialog builds
	 * the view.
	 */
	private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean result = layout != null && !getShowsDialog();
		if (layout == null) {
			if (inflater ==null) {
				inflater = getActivity().getLayoutInflater(); 
			}
			else if (getShowsDialog())
				return result;
			if (container == null) {
				layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageviewpager2, null);
			}
			else {
				layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageviewpager2, container, false);
			}
			PAGER = (ViewPager)layout.findViewById(R.id.pager);
			// The adapter receives the list object that IMAGES holds at this moment.
			ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), IMAGES);
			PAGER.setAdapter(adapter);
	        CirclePageIndicator indicator = (CirclePageIndicator)layout.findViewById(R.id.indicator);
	        // Bound only once, together with the pager, because later calls return the kept layout
	        // without reaching this code.
	        indicator.setViewPager(PAGER);
			result = true;
		}
		return result;
	}
	
}
