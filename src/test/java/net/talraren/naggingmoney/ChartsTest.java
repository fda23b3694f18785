/*
 * Files expense and income records, then opens drawer page 2 and drives its chart screens. Each
 * chart button puts a chart page into the menu's child container. A tapped bar or slice lists that
 * period's or slice's records with income and expense totals, where the swipe menu deletes and a
 * tap opens the editor. Swipes and the previous and next buttons turn the period or the pie kind,
 * and the month, account and year spinners filter the pie.
 */
package net.talraren.naggingmoney;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.github.mikephil.charting.charts.Chart;

import eclipse.DB;
import eclipse.Util;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The charts page (drawer item 2): its summary menu, the bar and pie charts and the period lists. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends DrawerPageTestBase {
    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7, so this is today's zero-based bar in a week that
     * starts on Sunday; a Wednesday (4) gives bar 3.
     */
    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

    /**
     * Lets the looper run after the click so the child fragment is attached before its view is
     * read.
     */
    private View chart(int button) {
        App.ChartMenuFragment.getView().findViewById(button).performClick();
        idle();
        return child().getView();
    }

    /**
     * Null whenever the menu shows alone with no chart page inside it.
     */
    private Fragment child() {
        return App.ChartMenuFragment.getChildFragmentManager().findFragmentById(R.id.child_content);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the bar at this index of a bar chart with this many bars. */
    private static void tapBar(View page, int index, int bars) {
        View chart = page.findViewById(R.id.chart1);
        // Bars share the width evenly, so the bar's centre is at index + 0.5 bar widths; bar 3 of
        // 7 on a 700-pixel chart is at x = 350. A stroke with equal start and end x at half height
        // acts as a tap.
        float x = (index + 0.5f) * chart.getWidth() / bars;
        stroke(chart, x, x, chart.getHeight() / 2f);
    }

    @Test
    public void theMenuSumsTheWeekMonthTotalAndAverageAndOpensTheCharts() {
        // Type 1 rows are expenses and type 3 rows incomes, as the sums below show.
        record("1", "現金", "午餐", "300");
        record("1", "現金", "晚餐", "100");
        record("3", "銀行", "薪水", "1000");
        View menu = open(2).getView();
        // The average is per expense record: 400 over two records is 200. The 1000 income counts
        // in no expense row.
        assertEquals(asList("本週支出 400元", "本月支出 400元", "總支出 400元", "平均支出(筆) 200元"),
                rows((ListView) menu.findViewById(R.id.listViewExpense)));
        // Row 2 of the income list is its total, with a thousands separator on four-digit amounts.
        assertEquals("總收入 1,000元", rows((ListView) menu.findViewById(R.id.listViewIncome)).get(2));

        // an income row opens the income chart; the chart's back item returns to the menu
        click((ListView) menu.findViewById(R.id.listViewIncome), 1);
        assertEquals(Util.getMonth() + "月收入分析", text(child().getView(), R.id.title));
        shadowOf(activity).clickMenuItem(R.id.action_back);
        idle();
        assertNull(child());
        assertTrue(App.ChartMenuFragment.isVisible());
    }

    @Test
    public void theWeekBarsListADaysRecordsSwitchTypeSwipeAndDelete() {
        String lunch = record("1", "現金", "午餐", "300");
        record("1", "現金", "晚餐", "100");
        record("3", "銀行", "薪水", "1000");
        open(2);
        View page = chart(R.id.btn1);
        assertTrue(text(page, R.id.title), text(page, R.id.title).startsWith("本週支出分析\n("));
        assertEquals("支出: 400元", text(page, R.id.tvExpense));
        // The total is income less expense: 1000 - 400 = 600.
        assertEquals("合計: 600元", text(page, R.id.tvAll));

        // Today's bar lists that day's records, then the income total and the expense total.
        tapBar(page, TODAY, 7);
        SwipeMenuListView list = page.findViewById(R.id.listView);
        assertEquals(asList("支出 午餐 300", "支出 晚餐 100", "收入合計 0", "支出合計 400"), rows(list));
        // Tapping the income figure switches both the chart and the list to income.
        page.findViewById(R.id.tvIncome).performClick();
        assertTrue(text(page, R.id.title).startsWith("本週收入分析"));
        assertEquals(asList("收入 薪水 1,000", "收入合計 1,000", "支出合計 0"), rows(list));

        // a swipe across the chart turns the week
        swipe(page.findViewById(R.id.chart1), false);
        // Leaving the current week gives a numbered week title starting with 第; the opposite swipe
        // comes back to this week.
        assertTrue(text(page, R.id.title), text(page, R.id.title).startsWith("第"));
        swipe(page.findViewById(R.id.chart1), true);
        assertTrue(text(page, R.id.title).startsWith("本週收入分析"));

        // After switching back to expenses, today's bar is tapped again so the list holds expenses
        // before the delete.
        page.findViewById(R.id.tvExpense).performClick();
        tapBar(page, TODAY, 7);
        swipeMenu(list, 0, "刪除");
        assertEquals("", DB.getOne("SELECT id FROM post_list WHERE id=" + lunch));
        // Deleting the 300 lunch gives it back to 現金, leaving only the 100 dinner: -100.
        assertEquals("-100", DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name='現金'"));
        assertEquals(asList("支出 晚餐 100", "收入合計 0", "支出合計 100"), rows(list));
        click(list, 0);
        assertNotNull(shown(child(), ChatEditFragment.class));
    }

    @Test
    public void theMonthAndYearBarsListTheirDayAndMonth() {
        record("1", "現金", "午餐", "300");
        open(2);
        View page = chart(R.id.btn2);
        assertEquals(Util.getMonth() + "月支出分析", text(page, R.id.title));
        // The number of days in this month, counted over the range from its first day to its last;
        // 31 for a 31-day month.
        int days = Util.getDateRange(Util.getFirstDayOfMonth("yyyy-MM-dd"), Util.getLastDayOfMonth("yyyy-MM-dd"), "d").size();
        // DATE is 1-based, so today's bar is DATE - 1 out of the month's days.
        tapBar(page, Calendar.getInstance().get(Calendar.DATE) - 1, days);
        assertEquals("支出 午餐 300", rows((ListView) page.findViewById(R.id.listView)).get(0));
        activity.onBackPressed();
        idle();

        page = chart(R.id.btn3);
        assertEquals(Util.getYear() + "年支出分析", text(page, R.id.title));
        // The month's bar is getMonth() - 1 out of 12, so getMonth() counts from 1.
        tapBar(page, Util.getMonth() - 1, 12);
        assertEquals("支出 午餐 300", rows((ListView) page.findViewById(R.id.listView)).get(0));
        // btnPrev goes to the year before, which has no records, so its expense is 0.
        page.findViewById(R.id.btnPrev).performClick();
        assertEquals((Util.getYear() - 1) + "年支出分析", text(page, R.id.title));
        assertEquals("支出: 0元", text(page, R.id.tvExpense));
    }

    /** Taps the middle of the slice that covers this part of the circle. */
    private static void tapSlice(View page, float from, float to) {
        View chart = page.findViewById(R.id.chart1);
        // from and to are fractions of a turn, and the tap aims at their midpoint: 0 to 0.6 gives
        // 108 degrees. Because screen y grows downward, the angle runs clockwise from the right.
        double angle = Math.toRadians((from + to) / 2 * 360);
        // Taps land at 80% of the radius, inside the circle and away from its rim.
        float r = Math.min(chart.getWidth(), chart.getHeight()) / 2f * 0.8f;
        float x = (float) (chart.getWidth() / 2f + r * Math.cos(angle));
        float y = (float) (chart.getHeight() / 2f + r * Math.sin(angle));
        stroke(chart, x, x, y);
    }

    @Test
    public void thePieGroupsByItemCategoryAndAccountAndATapListsTheSlice() {
        record("1", "現金", "午餐", "300");
        record("1", "銀行", "公車", "100");
        // a record without an account (as old imports have) gets no slice in the account pie
        record("1", "", "雜支", "100");
        open(2);
        View page = chart(R.id.btn4);
        ListView list = page.findViewById(R.id.listView);
        assertTrue(text(page, R.id.title).startsWith("前十名支出分析"));
        // The lunch covers 300 of the 500 expense, so its slice takes 0.6 of the circle.
        tapSlice(page, 0, 300 / 500f);
        assertEquals("午餐總支出：300.0", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("支出 午餐 300", "收入合計 0", "支出合計 300"), rows(list));

        // Each btnNext steps to the next pie: items, then categories, then accounts.
        page.findViewById(R.id.btnNext).performClick();
        assertTrue(text(page, R.id.title).startsWith("九大分類支出分析"));
        page.findViewById(R.id.btnNext).performClick();
        assertEquals("支出帳戶分析", text(page, R.id.title));
        // Only 400 reaches the account pie, so 現金 takes 300/400 of it and 銀行 the rest.
        tapSlice(page, 0, 300 / 400f);
        assertEquals("現金總支出：300.0", ShadowToast.getTextOfLatestToast());
        tapSlice(page, 300 / 400f, 1);
        assertEquals("銀行總支出：100.0", ShadowToast.getTextOfLatestToast());
        assertEquals("支出 公車 100", rows(list).get(0));
        click(list, 0);
        assertNotNull(shown(child(), ChatEditFragment.class));

        // the filters: this month, an account, then a year without records
        Spinner months = page.findViewById(R.id.spMonth);
        // Position getMonth() is this month; position 0 clears the month, as the next test uses
        // it.
        months.setSelection(Util.getMonth());
        idle();
        assertEquals(asList("現金", "銀行"), ((Chart) page.findViewById(R.id.chart1)).getData().getXVals());
        Spinner accounts = page.findViewById(R.id.spAccount);
        // Account position 1 keeps only 現金, so a single slice remains.
        accounts.setSelection(1);
        idle();
        assertEquals(asList("現金"), ((Chart) page.findViewById(R.id.chart1)).getData().getXVals());
        tapSlice(page, 0, 1);
        swipeMenu((SwipeMenuListView) list, 0, "刪除");
        // The deleted lunch was the only 現金 record, so the filtered pie has no slices left.
        assertEquals("0", DB.getOne("SELECT COUNT(*) FROM post_list WHERE content='午餐'"));
        assertEquals(0, ((Chart) page.findViewById(R.id.chart1)).getData().getXValCount());
        Spinner years = page.findViewById(R.id.spYear);
        // The last position is this year, as the next test shows, so count - 2 is an earlier year
        // with no records here.
        years.setSelection(years.getCount() - 2);
        idle();
        assertEquals(0, ((Chart) page.findViewById(R.id.chart1)).getData().getXValCount());
    }

    @Test
    public void thePiesListFollowsTheYearAndAClearedMonthTakesItsYearAlong() {
        record("1", "現金", "午餐", "300");
        // A 100 lunch dated one year back, so two years hold lunches.
        App.insertPostList(AppTestBase.record("1", "現金", "午餐", "100",
                Util.getDateFormat(Util.addDate(new java.util.Date(), Calendar.YEAR, -1), Util.FORMAT_DATETIME)));
        open(2);
        View page = chart(R.id.btn4);
        Spinner months = page.findViewById(R.id.spMonth);
        months.setSelection(Util.getMonth());
        idle();
        // Clearing the month also clears the year filter, so both years count: 300 + 100 = 400.
        months.setSelection(0);
        idle();
        tapSlice(page, 0, 1);
        assertEquals("午餐總支出：400.0", ShadowToast.getTextOfLatestToast());

        Spinner years = page.findViewById(R.id.spYear);
        // The last year position is this year, which keeps only the 300.
        years.setSelection(years.getCount() - 1);
        idle();
        tapSlice(page, 0, 1);
        assertEquals("午餐總支出：300.0", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("支出 午餐 300", "收入合計 0", "支出合計 300"), rows((ListView) page.findViewById(R.id.listView)));
    }

    @Test
    public void thePeriodListSumsEachNameAndATapListsItsRecords() {
        record("1", "現金", "午餐", "300");
        // Records are summed by name, so the two lunches make one row: 300 + 20 = 320.
        record("1", "現金", "午餐", "20");
        record("1", "現金", "晚餐", "100");
        record("3", "銀行", "薪水", "1000");
        open(2);
        View page = chart(R.id.btn6);
        ListView list = page.findViewById(R.id.listView);
        assertEquals(Util.getMonth() + "月支出分析", text(page, R.id.title));
        assertEquals("支出: 420元", text(page, R.id.tvExpense));
        assertEquals(asList("支出 午餐 320", "支出 晚餐 100"), rows(list));
        click(list, 0);
        // Tapping a name opens a dialog with only that name's records and totals.
        RecordDialogFragment records = shown(child(), RecordDialogFragment.class);
        assertEquals(asList("支出 午餐 300", "支出 午餐 20", "收入合計 0", "支出合計 320"),
                rows((ListView) records.getDialog().findViewById(R.id.listView)));
        records.dismiss();

        page.findViewById(R.id.tvIncome).performClick();
        assertEquals(Util.getMonth() + "月收入分析", text(page, R.id.title));
        assertEquals(asList("收入 薪水 1,000"), rows(list));
        // a swipe across the list turns the month
        swipe(list, true);
        // getMonth() % 12 + 1 is next month and wraps 12 to 1. Next month has no records, so the
        // list is empty.
        assertEquals((Util.getMonth() % 12 + 1) + "月收入分析", text(page, R.id.title));
        assertEquals(asList(), rows(list));

        activity.onBackPressed();
        idle();
        // btn5 also opens a week chart.
        page = chart(R.id.btn5);
        assertTrue(text(page, R.id.title).startsWith("本週支出分析"));
    }
}
