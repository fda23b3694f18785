/*
 * Shows one fragment for its tab, adding it to R.id.container the first time the tab is selected
 * and detaching it when another tab is.
 */
package eclipse.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

import eclipse.R;

/**
 * Shows its tab's fragment in the activity's container while the tab is selected.
 */
public class TabListener implements ActionBar.TabListener {
	private final Fragment fragment;

	public TabListener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// isAdded means an earlier selection already added it, so it is re-attached rather than
		// added twice.
		if (fragment.isAdded())
			ft.attach(fragment);
		else
			ft.add(R.id.container, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.detach(fragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
