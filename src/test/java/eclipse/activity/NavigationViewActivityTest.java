/*
 * Checks NavigationViewActivity's drawer. Titles and fragments staged with Host.stage build the
 * menu, and choosing an item puts the fragment at the same position into R.id.frame and checks the
 * item. The second test points the static MENU_ID at an app menu that has no staged fragments and
 * resets it to -1 in finally, so the change cannot carry over into other tests.
 */
package eclipse.activity;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import eclipse.Host;
import eclipse.R;
import eclipse.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationViewActivityTest {

    @Test
    public void drawerItemSwitchesToTheFragmentOfItsTitle() {
        // Titles pair with pages by position, so "Help" becomes menu item 1.
        Host.stage(new String[]{"Home", "Help"}, Host.page("home page"), Host.page("help page"));
        NavigationViewActivity activity = Robolectric.buildActivity(NavigationViewActivity.class).setup().get();
        Util.init(activity);
        Menu menu = activity.navigationView.getMenu();
        assertEquals("Help", menu.getItem(1).getTitle());

        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        // Host.texts gathers the texts under the frame, so it shows only the help page's text.
        assertEquals("[help page]", Host.texts(activity.findViewById(R.id.frame)).toString());
        assertTrue(menu.getItem(1).isChecked());

        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        // Choosing the first item replaces the shown page with the home page.
        assertEquals("[home page]", Host.texts(activity.findViewById(R.id.frame)).toString());
    }

    @Test
    public void aMenuItemWithoutItsFragmentLeavesThePageAsItIs() {
        NavigationViewActivity.MENU_ID = net.talraren.naggingmoney.R.menu.navview_drawer;
        try {
            NavigationViewActivity activity = Robolectric.buildActivity(NavigationViewActivity.class).setup().get();
            Util.init(activity);
            Menu menu = activity.navigationView.getMenu();
            ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
            // The item is still checked even though no fragment was put into the frame, which
            // stays empty.
            assertTrue(menu.getItem(1).isChecked());
            assertEquals("[]", Host.texts(activity.findViewById(R.id.frame)).toString());
        } finally {
            NavigationViewActivity.MENU_ID = -1;
        }
    }
}
