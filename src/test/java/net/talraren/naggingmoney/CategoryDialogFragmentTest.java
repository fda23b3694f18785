/*
 * Checks the category picker that an empty chat send opens. Its first level lists the categories,
 * with 餐飲 first and no 未分類. A category lists its preset items together with names the user filed
 * under it. Row 0 of an item list leads back, and a picked item closes the picker, fills the
 * chat's item field and sets its category spinner.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryDialogFragmentTest extends ChatScreenTestBase {

    /**
     * Copies each adapter row as a string, in adapter order, so whole levels can be compared.
     */
    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    @Test
    public void aCategorysItemsIncludeTheUsersOwnAndThePickFillsTheChatInput() {
        // a name of the user's own, filed under 餐飲 by hand
        ((EditText) input(R.id.edtItem)).setText("滷肉飯");
        ((Spinner) input(R.id.spItemType)).setSelection(1);
        ((EditText) input(R.id.edtMoney)).setText("150");
        input(R.id.chatSendButton).performClick();
        idle();

        // an empty send opens the picker
        input(R.id.chatSendButton).performClick();
        idle();
        CategoryDialogFragment picker = shown(chat, CategoryDialogFragment.class);
        List<String> categories = rows(picker.listView.getAdapter());
        assertEquals("餐飲", categories.get(0));
        assertFalse(categories.contains("未分類"));

        picker.listView.performItemClick(null, categories.indexOf("餐飲"), 0);
        List<String> items = rows(picker.listView.getAdapter());
        assertTrue(items.toString(), items.contains("便當"));
        assertTrue(items.toString(), items.contains("滷肉飯"));

        // Row 0 of an item list goes back, and the category list returns unchanged.
        picker.listView.performItemClick(null, 0, 0);
        assertEquals(categories, rows(picker.listView.getAdapter()));
        picker.listView.performItemClick(null, categories.indexOf("交通"), 0);
        picker.listView.performItemClick(null, rows(picker.listView.getAdapter()).indexOf("高鐵"), 0);
        idle();

        assertFalse(picker.isAdded());
        assertEquals("高鐵", ((EditText) input(R.id.edtItem)).getText().toString());
        // Position 2 is the spinner's entry for 交通, the category 高鐵 was picked from.
        assertEquals(2, ((Spinner) input(R.id.spItemType)).getSelectedItemPosition());
    }
}
