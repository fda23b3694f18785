/*
 * Launches each tab activity after Host.stage has set its titles and fragments. Each test then
 * checks that the first tab's content is showing and that selecting the second tab moves to its
 * page. TabHostActivity and ActionBarTabActivity are checked through their fragment managers, and
 * the pager-based activities through tab text and the ViewPager's current item.
 */
package eclipse.activity;

import android.app.ActionBar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import eclipse.Host;
import eclipse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each tab activity started with tabs staged through TabUtil, as a caller does. */
@RunWith(RobolectricTestRunner.class)
public class TabActivitiesTest {
    /**
     * Titles shared by every test; the TabHost test also looks fragments up by these titles as
     * tags.
     */
    private static final String[] TITLES = {"One", "Two"};

    @Test
    public void tabHostActivity() {
        Host.stage(TITLES, new eclipse.v4.BaseFragment(), new eclipse.v4.BaseFragment());
        TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Idles the looper so the first tab's fragment transaction is committed before its
        // visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("One", tabHost.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("One").isVisible());

        // The second tab's fragment becomes visible once the looper has run its transaction.
        tabHost.setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Two", tabHost.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Two").isVisible());
    }

    @Test
    public void viewPagerTabActivity() {
        Host.stage(TITLES, Host.page("first page"), Host.page("second page"));
        ViewPagerTabActivity activity = Robolectric.buildActivity(ViewPagerTabActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpPager);
        // The tab strip and the pager both hold their texts as soon as setup returns, without
        // idling the looper.
        assertTrue(Host.texts(activity.findViewById(R.id.strip)).containsAll(java.util.Arrays.asList("One", "Two")));
        assertTrue(Host.texts(pager).contains("first page"));
        pager.setCurrentItem(1);
        // The adapter's page titles follow the staged titles.
        assertEquals("Two", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void tabLayoutActivity() {
        Host.stage(TITLES, Host.page("first page"), Host.page("second page"));
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals("Two", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        // Selecting a tab moves the pager to the same index.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void slidingTabActivity() {
        Host.stage(TITLES, Host.page("first page"), Host.page("second page"));
        SlidingTabActivity activity = Robolectric.buildActivity(SlidingTabActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.tabs);
        assertEquals("One", tabs.getTabAt(0).getText());
        // This activity keeps the support action bar hidden.
        assertFalse(activity.getSupportActionBar().isShowing());
        tabs.getTabAt(1).select();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void actionBarTabActivity() {
        // These are framework fragments rather than support ones, because ActionBarTabActivity is
        // checked through getFragmentManager.
        android.app.Fragment one = new android.app.Fragment(), two = new android.app.Fragment();
        Host.stage(TITLES, one, two);
        ActionBarTabActivity activity = Robolectric.buildActivity(ActionBarTabActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Two", bar.getTabAt(1).getText());
        // Runs pending transactions so the first tab's fragment is attached before the check.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(one.isAdded() && !one.isDetached());

        bar.selectTab(bar.getTabAt(1));
        activity.getFragmentManager().executePendingTransactions();
        // Switching tabs detaches the old fragment instead of removing it, and the new one is
        // added.
        assertTrue(one.isDetached());
        assertTrue(two.isAdded());
    }
}
