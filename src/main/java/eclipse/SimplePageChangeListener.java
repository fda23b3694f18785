/*
 * Tells pager fragments when they leave or enter view. Each selection notifies the previously
 * selected page first, then the new one, then records the new position. A FragmentLifecycle page
 * gets its pause or resume call; any other page gets onHiddenChanged instead. setAdapter must run
 * before the first selection, and because the position starts at 0, the first selection pauses
 * page 0.
 */
package eclipse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import eclipse.v4.FragmentLifecycle;

public class SimplePageChangeListener implements ViewPager.OnPageChangeListener {
	FragmentStatePagerAdapter adapter;
	int currentPosition = 0;

	public void setAdapter(FragmentStatePagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int newPosition) {
		Fragment fragment = adapter.getItem(currentPosition);
		if (fragment instanceof FragmentLifecycle) {
			((FragmentLifecycle) fragment).onPauseFragment();
		} else {
			fragment.onHiddenChanged(true);
		}

		fragment = adapter.getItem(newPosition);
		if (fragment instanceof FragmentLifecycle) {
			((FragmentLifecycle) fragment).onResumeFragment();
		} else {
			fragment.onHiddenChanged(false);
		}
		currentPosition = newPosition;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
