/*
 * Tests three things in Util: support-fragment switching for a drawer-style page host, flattening
 * menu titles, and reading and writing view values by tag. setUp gives a FragmentActivity a
 * FrameLayout with a fixed id as its content and calls Util.init. switchSupportFragment adds each
 * page into that frame once and afterwards only hides and shows it. Page counts its onCreateView
 * calls and records each onHiddenChanged value, so the tests can tell a second add from a show.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's page switching, and the views bound by tag. */
@RunWith(RobolectricTestRunner.class)
public class UtilFragmentTest {
    /**
     * Id given to the container frame, so switchSupportFragment has a target to add pages into.
     */
    private static final int FRAME = 0x7f0a0fff;
    private FragmentActivity activity;

    /** A page like the library's: it builds its view once and does its work when shown again. */
    public static class Page extends Fragment {
        /**
         * Number of times the view was built; it stays 1 when the page is only shown again.
         */
        int views;
        /**
         * Each hidden flag passed to onHiddenChanged, in order.
         */
        List<Boolean> hiddenChanges = new ArrayList<Boolean>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            views++;
            return new TextView(getActivity());
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            hiddenChanges.add(hidden);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(FRAME);
        activity.setContentView(frame);
        Util.init(activity);
    }

    @Test
    public void pagesAreAddedOnceThenHiddenAndShown() {
        Page chat = new Page(), account = new Page();
        // The first switch adds the page, which makes it the visible one.
        Util.switchSupportFragment(activity, FRAME, chat);
        assertSame(chat, Util.getVisibleSupportFragment(activity));

        Util.switchSupportFragment(activity, FRAME, account);
        // Switching away hides the previous page instead of removing it.
        assertTrue(chat.isHidden());
        assertSame(account, Util.getVisibleSupportFragment(activity));

        Util.switchSupportFragment(activity, FRAME, chat);
        // Coming back shows the existing page without building its view again.
        assertEquals(1, chat.views);
        // The initial adds fire no hidden-change callback, so chat records a hide and then a show,
        // and account records only its hide.
        assertEquals(Arrays.asList(true, false), chat.hiddenChanges);
        assertEquals(Arrays.asList(true), account.hiddenChanges);
        assertSame(chat, Util.getVisibleSupportFragment(activity));
        // Two fragments in the manager shows that no page was added twice.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

        // a dialog on top is not the page
        new DialogFragment().show(activity.getSupportFragmentManager(), "");
        // show() commits asynchronously, so pending transactions are run to put the dialog into
        // the manager before the check.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(chat, Util.getVisibleSupportFragment(activity));
    }

    @Test
    public void menuTitlesLineUpWithItemsInOrder() {
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        // Titles come back trimmed, and a submenu contributes its items in place of its own title.
        menu.add(" 記帳 ");
        menu.addSubMenu("報表").add("圖表");
        menu.add("設定");
        assertEquals(Arrays.asList("記帳", "圖表", "設定"), Util.getMenuTitleArray(menu));
    }

    @Test
    public void viewDataByTagRoundTrips() {
        LinearLayout layout = new LinearLayout(activity);
        Switch sw = new Switch(activity);
        sw.setTag("disable");
        TextView day = new TextView(activity);
        day.setTag("day");
        layout.addView(sw);
        layout.addView(day);

        // For a Switch, "1" turns it on rather than being written as its text.
        Util.setViewData(layout, "disable", "1");
        Util.setViewData(layout, "day", "1,15");
        assertTrue(sw.isChecked());
        assertEquals("", sw.getText().toString());
        // Reading a checked Switch gives back "1".
        assertEquals("1", Util.getViewData(layout, "disable"));
        assertEquals("1,15", Util.getViewData(layout, "day"));
        // A tag with no matching view reads as an empty string.
        assertEquals("", Util.getViewData(layout, "missing"));
    }
}
