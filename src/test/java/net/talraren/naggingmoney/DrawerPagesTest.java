package net.talraren.naggingmoney;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.view.Menu;

import eclipse.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drawer (menu/navview_drawer) finds each page by its item's title: every item opens the
 * fragment MainActivity put at its position, and each page with a layout shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest extends ChatScreenTestBase {

    @Test
    public void everyDrawerItemOpensItsPage() {
        Menu menu = activity.navigationView.getMenu();
        for (int i = 0; i < activity.Fragments.size(); i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            idle();
            Fragment page = Util.getVisibleSupportFragment(activity);
            assertSame(menu.getItem(i).getTitle().toString(), activity.Fragments.get(i), page);
            if (page.getClass() != Fragment.class) {
                assertNotNull(menu.getItem(i).getTitle().toString(), page.getView());
            }
        }
    }
}
