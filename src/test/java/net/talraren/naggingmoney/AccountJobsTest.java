/*
 * End-to-end Robolectric tests of the accounts area, built on ChatScreenTestBase for the activity,
 * the chat page and helpers such as send, idle, shown, ok and swipeMenu. Each test opens the area
 * from the navigation menu and acts through buttons, swipe-menu items, dialogs and drags. It then
 * checks both the page's Rows list and the database rows for user 0, read back through DB.getOne.
 * The helpers here read columns out of Hashtable rows, find views inside dialogs, and simulate
 * touches and spinner choices.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.woxthebox.draglistview.DragListView;

import eclipse.DB;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The accounts page (drawer item 1) and its three tabs, as a user signed in without an account uses them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ChatScreenTestBase {

    /**
     * Fires the menu item as the drawer would and lets queued work run. It then returns the list
     * page that the app keeps in App.AccountListFragment.
     */
    private AccountListFragment openAccounts() {
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu1, 0);
        idle();
        return App.AccountListFragment;
    }

    /**
     * The name is bound as a parameter, and the result is the balance column as DB.getOne returns
     * it, a string such as -100.
     */
    private static String balance(String account) {
        return DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name=?", account);
    }

    /**
     * Each row must be a Hashtable. A row without the key adds null, so the result always has one
     * entry per row.
     */
    private static ArrayList<String> column(ArrayList rows, String key) {
        ArrayList<String> values = new ArrayList<String>();
        for (Object row : rows) values.add((String) ((Hashtable) row).get(key));
        return values;
    }

    /** The address the latest dialog's web view shows. */
    private static String page() {
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        WebView web = (WebView) find(view, WebView.class);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Drags the row at from by its handle onto the row at to. */
    private static void drag(DragListView list, int from, int to) {
        RecyclerView rows = list.getRecyclerView();
        View handle = rows.getChildAt(from).findViewById(R.id.image);
        // The handle's left and top are relative to its row, so the row's top is added to give a y
        // in list coordinates. The target y is the middle of the row at to.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = rows.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        float y2 = rows.getChildAt(to).getTop() + rows.getChildAt(to).getHeight() / 2f;
        // Down, move and up share one down time and are 50 ms apart, so they form one continuous
        // gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y2, 0));
    }

    @Test
    public void theListSumsBalancesInTheBaseCurrencyAnAddNeedsANewNameARenameCarriesOverAndADeleteGoes() {
        // Sending an expense of 100 leaves cash at -100. The schedule inserted next draws on cash,
        // so the rename below can be checked in schedules too.
        send("早餐", "100");
        DB.exec("INSERT INTO schedule (user_id, name, type, day, src, dest, money) VALUES (0, '房租', '每月', '5', '現金', '', 8000)");
        Util.setAppConfigBoolean("use_currency", true);
        AccountListFragment accounts = openAccounts();
        // The three starting accounts come first, then the total row. The total sums the balances
        // above it: -100 + 0 + 0 = -100.
        assertEquals("[現金, 銀行, 信用卡, 帳戶合計]", column(accounts.Rows, "name").toString());
        assertEquals("[-100, 0, 0, -100]", column(accounts.Rows, "balance").toString());
        assertTrue(withText(accounts.listView, "帳戶合計") != null);

        // a new account may not take a name in use
        accounts.btnAdd.performClick();
        idle();
        AccountEditFragment editor = shown(accounts, AccountEditFragment.class);
        editor.edtName.setText("銀行");
        editor.btnCalc.performClick();
        idle();
        CalculatorDialogFragment calc = shown(editor, CalculatorDialogFragment.class);
        // Pressing 1 then 0 on the calculator enters 10, which OK copies into the balance field.
        withText(calc.getDialog().getWindow().getDecorView(), "1").performClick();
        withText(calc.getDialog().getWindow().getDecorView(), "0").performClick();
        ok(calc);
        assertEquals("10", editor.edtBalance.getText().toString());
        ok(editor);
        // The first OK reuses a name already in the table, so the editor stays open behind an
        // alert. A unique name and the US dollar currency then let it save and close.
        assertEquals("帳戶名稱不可重複", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        editor.edtName.setText("美金");
        editor.spCurrency.setSelection(editor.Currencies.indexOf("美元"));
        ok(editor);
        assertFalse(editor.isAdded());
        assertEquals("USD", DB.getOne("SELECT currency FROM account WHERE user_id=0 AND name='美金'"));
        // 10 dollars at 30 to the dollar
        assertEquals("200", ((Hashtable) accounts.Rows.get(4)).get("balance"));
        assertEquals("TWD", ((Hashtable) accounts.Rows.get(4)).get("currency"));

        // a rename carries into the records and the schedules
        assertEquals("[美金, 現金, 銀行, 信用卡, 帳戶合計]", column(accounts.Rows, "name").toString());
        // Row 1 is now cash, so its editor shows a balance of -100.
        swipeMenu(accounts.listView, 1, "編輯");
        editor = shown(accounts, AccountEditFragment.class);
        assertEquals("-100", editor.edtBalance.getText().toString());
        editor.edtName.setText("錢包");
        ok(editor);
        assertEquals("錢包", DB.getOne("SELECT src FROM post_list WHERE user_id=0 AND type=1"));
        // nor may a rename take another account's name; the account's own name stays free
        swipeMenu(accounts.listView, 1, "編輯");
        editor = shown(accounts, AccountEditFragment.class);
        editor.edtName.setText("銀行");
        ok(editor);
        assertEquals("帳戶名稱不可重複", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        editor.edtName.setText("錢包");
        ok(editor);
        assertFalse(editor.isAdded());
        assertEquals("1", DB.getOne("SELECT COUNT(*) FROM account WHERE user_id=0 AND name='銀行'"));
        assertEquals("錢包", DB.getOne("SELECT pi FROM post_list WHERE user_id=0 AND type=1"));
        assertEquals("錢包", DB.getOne("SELECT src FROM schedule WHERE user_id=0"));
        assertEquals("錢包", ((Spinner) input(R.id.spPiType)).getItemAtPosition(1));

        // Deleting row 0, the new account, shows the toast and leaves the renamed cash account
        // first.
        swipeMenu(accounts.listView, 0, "刪除");
        assertEquals("資料刪除完成", ShadowToast.getTextOfLatestToast());
        assertEquals("[錢包, 銀行, 信用卡, 帳戶合計]", column(accounts.Rows, "name").toString());
    }

    @Test
    public void theHelpShowsAtFirstAnAccountsRecordsAreListedAndDeletedAndTheOrderIsDragged() {
        // Before any deletion, cash stands at -600: -100 for the expense and -500 for the transfer
        // to the bank.
        send("早餐", "100");
        App.transferMoney("", "現金", "銀行", "存款", "500", "", true);
        idle();
        AccountListFragment accounts = openAccounts();
        // The looper is advanced by one second so that delayed work, including the help dialog,
        // has run before its web view is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("file:///android_asset/account.html", page());
        ShadowDialog.getLatestDialog().dismiss();

        // the cash account's records: the expense and the transfer, without totals
        swipeMenu(accounts.listView, 0, "檢視記錄");
        RecordDialogFragment records = shown(accounts, RecordDialogFragment.class);
        assertEquals("[早餐, 存款]", column(records.Items, "content").toString());
        swipeMenu((com.baoyz.swipemenulistview.SwipeMenuListView) records.getDialog().findViewById(R.id.listView), 0, "刪除");
        assertEquals("[存款]", column(records.Items, "content").toString());
        assertEquals("-500", balance("現金"));
        records.dismiss();
        idle();

        accounts.btnSort.performClick();
        idle();
        SortEditorDialogFragment sort = shown(accounts, SortEditorDialogFragment.class);
        // Dragging row 2 onto row 0 moves the credit card first and pushes the other two down, and
        // OK saves that order.
        drag(sort.listView, 2, 0);
        ok(sort);
        assertEquals("[信用卡, 現金, 銀行, 帳戶合計]", column(accounts.Rows, "name").toString());
    }

    @Test
    public void theTabsKeepTheirPagesWhenTheViewIsRebuiltOrTheSystemRestoresThem() {
        // Detaching and attaching the tab page rebuilds its view, and the tab layout must still
        // hold three tabs.
        AccountFragment tabs = (AccountFragment) openAccounts().getParentFragment();
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().detach(tabs).commitNow();
        fm.beginTransaction().attach(tabs).commitNow();
        idle();
        assertEquals(3, ((TabLayout) tabs.getView().findViewById(R.id.tabLayout)).getTabCount());

        // as after a rotation: a new page from the saved state, whose pager shows the restored tabs
        AccountFragment restored = new AccountFragment();
        // setInitialSavedState must come before the fragment is added to take effect. The transfer
        // made afterwards must be the single row of the history tab, so the restored pager shows
        // live pages.
        restored.setInitialSavedState(fm.saveFragmentInstanceState(tabs));
        Util.switchSupportFragment(activity, R.id.frame, restored);
        idle();
        App.transferMoney("", "現金", "銀行", "存款", "500", "", true);
        ((TabLayout) restored.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        assertEquals(1, shown(restored, AccountHistoryFragment.class).listView.getAdapter().getCount());
    }

    @Test
    public void theSwitchEditorKeepsEachRowsValueWhenTheListScrolls() {
        // Thirty extra accounts make the list long enough to scroll, and only cash is excluded.
        for (int i = 0; i < 30; i++) DB.exec("INSERT INTO account (user_id, name, exclude, sort) VALUES (0, ?, 0, ?)", new Object[]{"帳戶" + i, 10 + i});
        DB.exec("UPDATE account SET exclude=1 WHERE user_id=0 AND name='現金'");
        SwitchEditorDialogFragment editor = new SwitchEditorDialogFragment();
        editor.TABLE = "account";
        editor.FIELD_SWITCH = "exclude";
        editor.FIELD_SORT = "sort";
        editor.WHERE_COND = "user_id=0";
        editor.show(chat.getChildFragmentManager(), "");
        idle();
        // Scrolling far down makes rows near the top leave the screen and their views be reused.
        // After OK, cash must still be the one excluded account, so no switch value has moved to
        // another row.
        editor.listView.setSelection(32);
        idle();
        ok(editor);
        assertEquals("1", DB.getOne("SELECT exclude FROM account WHERE user_id=0 AND name='現金'"));
        assertEquals("1", DB.getOne("SELECT COUNT(*) FROM account WHERE user_id=0 AND exclude=1"));
    }

    /** The editor's field with this name. */
    private static EditText field(MultiValueEditorDialogFragment editor, String name) {
        // Each field carries its column name as its tag.
        return (EditText) editor.layout.findViewWithTag(name);
    }

    /** Picks this choice on the spinner beside the field. */
    private static void choose(MultiValueEditorDialogFragment editor, String name, String choice) {
        // Climbs from the field to the first ancestor whose second child is a Spinner. Every item
        // equal to the choice is selected in turn, so the last match wins, and a missing choice
        // changes nothing.
        View view = field(editor, name);
        while (!(view instanceof ViewGroup && ((ViewGroup) view).getChildAt(1) instanceof Spinner)) view = (View) view.getParent();
        Spinner spinner = (Spinner) ((ViewGroup) view).getChildAt(1);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (choice.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idle();
    }

    @Test
    public void schedulesAndInstalmentPlansAreAddedEditedRunSortedAndDeleted() {
        openAccounts();
        AccountFragment tabs = (AccountFragment) App.AccountListFragment.getParentFragment();
        ((TabLayout) tabs.getView().findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
        // The third tab's page is read from the tab page's Fragments list.
        ScheduleListFragment schedules = (ScheduleListFragment) tabs.Fragments.get(2);

        schedules.btnAdd.performClick();
        idle();
        ScheduleEditFragment editor = shown(schedules, ScheduleEditFragment.class);
        // OK with an empty name must be refused with an alert, leaving the editor open for the
        // entries below.
        ok(editor);
        assertEquals("請輸入名稱", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        field(editor, "name").setText("房租");
        choose(editor, "type", "每月");
        field(editor, "day").performClick();
        idle();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog(); // day 1, the default, is checked
        // Position 4 is day 5, which joins day 1 to give the field 1,5.
        days.getListView().performItemClick(null, 4, 4);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1,5", field(editor, "day").getText().toString());
        choose(editor, "src", "現金");
        field(editor, "money").setText("8000");
        ok(editor);
        assertFalse(editor.isAdded());

        schedules.btnSplit.performClick();
        idle();
        SplitEditFragment split = shown(schedules, SplitEditFragment.class);
        field(split, "name").setText("手機");
        choose(split, "src", "信用卡");
        field(split, "money").setText("30000");
        // 30000 in 12 instalments is 2500 each, which the first run below books against the credit
        // card.
        field(split, "split").setText("12");
        field(split, "first_pay").performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 appears as 03 in the field.
        date.updateDate(2026, 2, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-03-10", field(split, "first_pay").getText().toString());
        ok(split);
        assertEquals("[房租, 手機]", column(schedules.Rows, "name").toString());
        // The instalment row names its count in dest and takes its day from the first payment.
        assertEquals("(分期12期)", ((Hashtable) schedules.Rows.get(1)).get("dest"));
        assertEquals("10", ((Hashtable) schedules.Rows.get(1)).get("day"));

        swipeMenu(schedules.listView, 0, "編輯");
        editor = shown(schedules, ScheduleEditFragment.class);
        assertEquals("1,5", field(editor, "day").getText().toString());
        field(editor, "money").setText("9000");
        ok(editor);
        // After the amount is edited to 9000, running the rent now takes 9000 from cash, which
        // started at 0 in this test.
        swipeMenu(schedules.listView, 0, "立即執行");
        assertEquals("立即執行完成", ShadowToast.getTextOfLatestToast());
        assertEquals("-9000", balance("現金"));
        swipeMenu(schedules.listView, 1, "立即執行");
        // Running the plan books only the first of twelve payments, marked 1/12, with its own
        // toast.
        assertEquals("測試第一次分期，請自行刪除測試資料", ShadowToast.getTextOfLatestToast());
        assertEquals("手機 (12期) (1/12)", DB.getOne("SELECT content FROM post_list WHERE user_id=0 AND src='信用卡'"));
        assertEquals("-2500", balance("信用卡"));

        schedules.btnSort.performClick();
        idle();
        SortEditorDialogFragment sort = shown(schedules, SortEditorDialogFragment.class);
        // Dragging row 1 onto row 0 swaps the two schedules, and deleting row 1 then removes the
        // rent.
        drag(sort.listView, 1, 0);
        ok(sort);
        assertEquals("[手機, 房租]", column(schedules.Rows, "name").toString());
        swipeMenu(schedules.listView, 1, "刪除");
        assertEquals("[手機]", column(schedules.Rows, "name").toString());

        // The help button opens the schedule help page in a dialog, which page() reads back.
        schedules.btnHelp.performClick();
        idle();
        assertEquals("file:///android_asset/schedule.html", page());
    }
}
