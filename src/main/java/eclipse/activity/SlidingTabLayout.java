package eclipse.activity;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Scrollable tab strip over a ViewPager: one tab per page title, a tap selects the page and a
 * swipe moves the selected tab.
 */
public class SlidingTabLayout extends TabLayout {
	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTabMode(MODE_SCROLLABLE);
	}

	public void setViewPager(ViewPager pager) {
		setupWithViewPager(pager);
	}
}
