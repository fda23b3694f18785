/*
 * Calls App's record routines directly and checks that each write keeps the derived values in
 * step: account balances, money2, the month, day and week columns, and the period totals.
 * getSummaryMoney(period, kind) is read with kind 2 for expenses and 1 for income; periods 1, 3, 5
 * and 7 include today, while 2, 4 and 6 are the previous day, week and month. The week and month
 * start settings shift periods 3 to 6 only.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import eclipse.DB;
import eclipse.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records keep the balances, money2, the date columns and the summaries in step. */
@RunWith(RobolectricTestRunner.class)
public class AppRecordTest extends AppTestBase {

    /**
     * Formats "now minus whole days" as the records store dates; Locale.US keeps the digits ASCII.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    @Test
    public void anExpenseAndAnIncomeMoveBalancesMoney2AndEverySummary() {
        // An expense from cash lowers it to -120; an income to the bank raises it to 30000.
        String expenseId = App.insertPostList(record("1", "現金", "早餐", "120", daysAgo(0)));
        App.insertPostList(record("3", "銀行", "薪水", "30000", daysAgo(0)));

        assertEquals("-120", balance("現金"));
        assertEquals("30000", balance("銀行"));
        Hashtable expense = post(expenseId);
        assertEquals("現金", expense.get("src"));
        assertEquals("120", expense.get("money2"));
        assertEquals("TWD", expense.get("currency"));

        // the date columns the bar charts and the day list read: unpadded, week as 日..六
        Calendar now = Calendar.getInstance();
        // Month and day are unpadded; the week character is indexed by DAY_OF_WEEK - 1 because
        // Calendar counts Sunday as 1.
        assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), expense.get("month"));
        assertEquals(String.valueOf(now.get(Calendar.DATE)), expense.get("day"));
        assertEquals("日一二三四五六".substring(now.get(Calendar.DAY_OF_WEEK) - 1, now.get(Calendar.DAY_OF_WEEK)), expense.get("week"));
        String yearTotal = DB.getOne("SELECT SUM(money2) FROM post_list WHERE year=? AND type=1 AND user_id=?",
                String.valueOf(now.get(Calendar.YEAR)), App.UserId);
        assertEquals("120", yearTotal);

        for (int period : new int[]{1, 3, 5, 7}) {
            assertEquals(120f, App.getSummaryMoney(period, 2), 0);
            assertEquals(30000f, App.getSummaryMoney(period, 1), 0);
        }
        for (int period : new int[]{2, 4, 6})
            assertEquals(0f, App.getSummaryMoney(period, 2), 0);

        // updateSummary writes into these buttons, so they must exist first; type 1 shows today's
        // totals, and type 8 shows the day budget minus today's spending, 500 - 120 = 380.
        App.SummaryIncome = new Button(activity);
        App.SummaryExpense = new Button(activity);
        App.ChatSummaryType = 1;
        App.updateSummary();
        assertEquals("今日收入 30,000", App.SummaryIncome.getText().toString());
        assertEquals("今日支出 120", App.SummaryExpense.getText().toString());
        Util.setAppConfigString("budget_day", "500");
        App.ChatSummaryType = 8;
        App.updateSummary();
        assertEquals("預算餘額 380", App.SummaryIncome.getText().toString());
    }

    @Test
    public void weeksAndMonthsStartWhereTheSettingsSay() {
        App.insertPostList(record("1", "現金", "午餐", "100", daysAgo(1)));
        // a week that starts today leaves yesterday in last week
        Util.setAppConfigString("week_first", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        assertEquals(0f, App.getSummaryMoney(3, 2), 0);
        assertEquals(100f, App.getSummaryMoney(4, 2), 0);
        // a month that starts today leaves yesterday in last month
        Util.setAppConfigString("month_first", String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        assertEquals(0f, App.getSummaryMoney(5, 2), 0);
        assertEquals(100f, App.getSummaryMoney(6, 2), 0);
        // The previous day's total ignores both settings.
        assertEquals(100f, App.getSummaryMoney(2, 2), 0);
    }

    @Test
    public void editingMovesBalancesByTheDifferenceAndDeletingUndoesTheRecord() {
        String id = App.insertPostList(record("1", "現金", "午餐", "100", daysAgo(0)));

        // the keys ChatAdapter.update hands over
        Hashtable h = new Hashtable();
        h.put("id", id);
        h.put("content", "午餐");
        h.put("money", "80");
        h.put("pi", "銀行");
        h.put("type", "1");
        h.put("date", daysAgo(1));
        // The edit changes amount 100 to 80, account cash to bank and date to yesterday: cash
        // returns to 0, the bank drops to -80, and the record moves from today's total into
        // yesterday's.
        App.updatePostList(h);

        assertEquals("0", balance("現金"));
        assertEquals("-80", balance("銀行"));
        assertEquals("銀行", post(id).get("src"));
        assertEquals("80", post(id).get("money2"));
        assertEquals(0f, App.getSummaryMoney(1, 2), 0);
        assertEquals(80f, App.getSummaryMoney(2, 2), 0);

        // Deleting gives the bank its 80 back and removes the record from period 7.
        App.deletePostList(id);
        assertNull(post(id));
        assertEquals("0", balance("銀行"));
        assertEquals(0f, App.getSummaryMoney(7, 2), 0);
    }

    @Test
    public void aTransferMovesMoneyAndAnUnknownAccountWritesNothing() {
        // A 1000 transfer with a 15 fee takes 1015 from the bank, gives 1000 to cash and counts
        // the 15 as today's expense.
        assertTrue(App.transferMoney("", "銀行", "現金", "提款", "1000", "15", false));
        assertEquals("-1015", balance("銀行"));
        assertEquals("1000", balance("現金"));
        Hashtable transfer = (Hashtable) DB.getAll("SELECT * FROM post_list WHERE type=4 AND user_id=?", App.UserId).get(0);
        assertEquals("銀行", transfer.get("src"));
        assertEquals("現金", transfer.get("dest"));
        assertEquals(15f, App.getSummaryMoney(1, 2), 0);

        // An unknown account or a non-numeric amount returns false and writes no row and no
        // balance.
        String count = DB.getOne("SELECT COUNT(*) FROM post_list");
        assertFalse(App.transferMoney("", "銀行", "沒有這個帳戶", "提款", "10", "0", false));
        assertFalse(App.transferMoney("", "銀行", "現金", "提款", "十元", "0", false));
        assertEquals(count, DB.getOne("SELECT COUNT(*) FROM post_list"));
        assertEquals("-1015", balance("銀行"));
    }

    @Test
    public void listTotalsAddUpFormattedMoney() {
        // With ShowFloat off, 1234567.5 rounds to 1,234,568, and null formats as "0".
        App.ShowFloat = false;
        assertEquals("1,234,568", App.formatNumber("1234567.5"));
        assertEquals("0", App.formatNumber((String) null));
        ArrayList rows = new ArrayList();
        rows.add(row("1", App.formatNumber("1200")));
        rows.add(row("1", App.formatNumber("34")));
        rows.add(row("3", App.formatNumber("5000")));
        // The formatted amounts are added back up: expenses 1200 + 34 = 1,234 and income 5,000,
        // appended after the three rows, income at index 3 and expense at 4 with id -1.
        App.appendRecordSum(rows);
        Hashtable income = (Hashtable) rows.get(3);
        Hashtable expense = (Hashtable) rows.get(4);
        assertEquals(App.SUM_INCOME, income.get("content"));
        assertEquals("5,000", income.get("money2"));
        assertEquals("1,234", expense.get("money2"));
        assertEquals("-1", expense.get("id"));
    }

    /**
     * A minimal row carrying only the two keys the sum reads.
     */
    private static Hashtable row(String type, String money2) {
        Hashtable row = new Hashtable();
        row.put("type", type);
        row.put("money2", money2);
        return row;
    }
}
