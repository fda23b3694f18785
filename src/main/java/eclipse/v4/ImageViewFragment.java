/*
 * Shows one image, IMAGE converted to a bitmap by Util.getBitmap, either embedded or inside an
 * alert dialog with a close button. initControl builds the view for both paths. It inflates a new
 * layout on each call and reads IMAGE at that moment, so IMAGE must be set before the view is
 * created.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eclipse.R;
import eclipse.Util;

public class ImageViewFragment extends DialogFragment {
	public Object IMAGE;
	ImageView imageView;
	ViewGroup layout;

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
	 * A null inflater comes from onCreateDialog. In dialog mode onCreateView gets false and falls
	 * back to the superclass view.
	 */
	private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean result = false;
		if (inflater ==null) {
			inflater = getActivity().getLayoutInflater(); 
		}
		else if (getShowsDialog())
			return result;
		if (container == null) {
			layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageview, null);
		}
		else {
			layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageview, container, false);
		}
		Util.log("IMAGE:" + IMAGE);
		imageView = (ImageView)layout.findViewById(R.id.imageView);
		// With no IMAGE, the ImageView is left empty.
		if (IMAGE!=null) {
			Bitmap bitmap = Util.getBitmap(IMAGE);
			imageView.setImageBitmap(bitmap);
		}
		return true;
	}	
	
}
