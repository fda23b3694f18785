/*
 * Shows a blank layout whose title text comes from TITLE, either embedded or inside an alert
 * dialog with a close button. It also gives subclasses empty hooks for FragmentLifecycle, menus
 * and hidden-state changes. The layout is inflated once and kept in layout, so TITLE must be set
 * before the first view is created. Changing it later does not update the text already shown.
 */
package eclipse.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eclipse.R;
import eclipse.Util;

public class BaseFragment extends DialogFragment implements FragmentLifecycle {
	public String TITLE = null;
	public View layout;
	
	/**
	 * Messages get only the default handling, which does nothing with them.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
		
	/**
	 * Empty FragmentLifecycle hooks; subclasses override them to react to these calls.
	 */
	@Override
	public void onPauseFragment() {
	}

	@Override
	public void onResumeFragment() {
	}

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
	 * Inflates only once. After layout is set this returns true again for an embedded view, so a
	 * view created anew (e.g. back from the back stack) is the same layout. In dialog mode, the
	 * onCreateView call returns false so that onCreateDialog builds the view.
	 */
	private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Trace for the embedded case: the first call starts false, inflates and returns true, and
		// any later call returns true at once with the same layout.
		boolean result = layout != null && !getShowsDialog();
		if (layout == null) {
			if (inflater ==null) {
				inflater = getActivity().getLayoutInflater(); 
			}
			else if (getShowsDialog())
				return result;
			if (container == null) {
				layout = (ViewGroup) inflater.inflate(R.layout.fragment_blank, null);
			}
			else {
				layout = (ViewGroup) inflater.inflate(R.layout.fragment_blank, container, false);
			}
			TextView tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
			if (TITLE != null) {
				tvTitle.setText(TITLE);
			}
			else {
				// Without a TITLE, the heading shows the number from Util.generateViewId as text.
				tvTitle.setText(String.valueOf(Util.generateViewId()));
			}
			result = true;
		}
		return result;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
	}
    
}
