/*
 * Drives the search page through its fields and buttons against records put into the local
 * database, then checks the rows the result list shows and the toast texts. The helper find fills
 * the item field, optionally ticks one option box, presses search and lets queued work run, and
 * every query in the test goes through it. The single test builds on one shared state. Later steps
 * depend on earlier ones: the start date is cleared before the item searches, and the account is
 * picked before the last searches and the deletes.
 */
package net.talraren.naggingmoney;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import eclipse.DB;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The search page (drawer item 3). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends DrawerPageTestBase {
    private SearchFragment search;
    private View page;
    private SwipeMenuListView list;

    /**
     * option is the id of a CheckBox to tick, or 0 for none. find never unticks a box, so whether
     * an earlier option stays ticked is up to the page, as the check after the remark search
     * shows.
     */
    private void find(String item, int option) {
        ((EditText) page.findViewById(R.id.edtItem)).setText(item);
        if (option != 0) ((CheckBox) page.findViewById(option)).setChecked(true);
        page.findViewById(R.id.btnSearch).performClick();
        idle();
    }

    @Test
    public void recordsAreFoundByDateItemAccountAndOptionsThenEditedAndDeleted() {
        // This lunch gets a fixed past date, unlike the records made by the record helper. It
        // therefore drops out of the search from today but is found by item name.
        App.insertPostList(AppTestBase.record("1", "現金", "午餐", "80", "2020-01-05 12:00:00"));
        String lunch = record("1", "現金", "午餐便當", "120");
        String dinner = record("1", "銀行", "晚餐", "50");
        // The dinner's remark holds the lunch word, so the dinner only turns up once remarks are
        // searched too.
        DB.exec("UPDATE post_list SET remark='午餐聚會' WHERE id=?", new Object[]{dinner});
        // Type 3 shows in the rows as income (收入), type 1 as expense (支出).
        record("3", "銀行", "獎金", "500");
        search = (SearchFragment) open(3);
        page = search.getView();
        list = page.findViewById(R.id.listView);

        find("", 0);
        assertEquals("請至少輸入開始日期或項目名稱", ShadowToast.getTextOfLatestToast());

        // from today, picked on the calendar
        page.findViewById(R.id.btnDate1).performClick();
        idle();
        DatePickerDialog picker = shown(search, DatePickerDialog.class);
        Calendar today = Calendar.getInstance();
        picker.onDayOfMonthSelected(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        idle();
        find("", 0);
        // The income total of 500 is the bonus alone, and the expense total of 170 is 120 + 50.
        assertEquals(asList("支出 午餐便當 120", "支出 晚餐 50", "收入 獎金 500", "收入合計 500", "支出合計 170"), rows(list));

        ((EditText) page.findViewById(R.id.edtDate1)).setText("");
        find("午餐", 0);
        // 200 = 80 + 120; the dinner is left out because its name lacks the search word.
        assertEquals(asList("支出 午餐 80", "支出 午餐便當 120", "收入合計 0", "支出合計 200"), rows(list));
        find("午餐", R.id.chkMatchAll);
        assertEquals("支出 午餐 80", rows(list).get(0));
        // Match-all keeps only the exact name: one row plus the two total rows makes three.
        assertEquals(3, rows(list).size());
        find("午餐", R.id.chkIncludeRemark);
        assertFalse(((CheckBox) page.findViewById(R.id.chkMatchAll)).isChecked());
        // 250 = 80 + 120 + 50, now that the dinner's remark matches.
        assertEquals(asList("支出 午餐 80", "支出 午餐便當 120", "支出 晚餐 50", "收入合計 0", "支出合計 250"), rows(list));
        find("50", R.id.chkIncludeMoney);
        assertEquals("支出 晚餐 50", rows(list).get(0));
        ((Spinner) page.findViewById(R.id.spAccount)).setSelection(1);
        idle();
        assertEquals("現金", ((EditText) page.findViewById(R.id.edtAccount)).getText().toString());
        find("餐", 0);
        // The dinner and the bonus are bank records, so only the two cash lunches remain.
        assertEquals(asList("支出 午餐 80", "支出 午餐便當 120", "收入合計 0", "支出合計 200"), rows(list));
        find("沒有這個", 0);
        assertEquals("沒有符合的資料，請重新查詢", ShadowToast.getTextOfLatestToast());

        find("餐", 0);
        // Row 1 is the lunch box; the edit dialog must open for it and is dismissed before the
        // swipe.
        click(list, 1);
        assertNotNull(shown(search, ChatEditFragment.class));
        shown(search, ChatEditFragment.class).dismiss();
        // a swipe delete takes the row off the list
        swipeMenu(list, 1, "刪除");
        assertEquals("", DB.getOne("SELECT id FROM post_list WHERE id=" + lunch));
        assertEquals(asList("支出 午餐 80", "收入合計 0", "支出合計 80"), rows(list));

        page.findViewById(R.id.btnDelete).performClick();
        idle();
        confirm();
        assertEquals("資料刪除完成", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        // The 2 left are the dinner and the bonus: the lunch box went by swipe, and the dated
        // lunch was the only record row still shown when the delete button ran.
        assertEquals("2", DB.getOne("SELECT COUNT(*) FROM post_list WHERE type IN (1,3)"));
    }
}
