/*
 * Exercises each button of the advanced page against the local database: clearing data, repair,
 * merging and deleting local users, file backup and restore, CSV export, the chat background, the
 * invoice list, currency rates, the database viewer and developer tools. Each step goes through
 * press(), which clicks a button on whichever AdvanceMenuFragment is visible and may pick a list
 * item in the dialog it opens. Results are then read from toasts, dialog text or the database
 * itself. Within a test all steps share one database, so later expectations build on earlier ones.
 */
package net.talraren.naggingmoney;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import eclipse.DB;
import eclipse.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The advanced page (drawer item 4), offline: each button's choices. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceMenuTest extends DrawerPageTestBase {

    /**
     * The page is looked up fresh on each call because another screen can replace it; a negative
     * choice leaves the opened dialog untouched, for buttons that show no chooser.
     */
    private void press(int button, int choice) {
        AdvanceMenuFragment page = (AdvanceMenuFragment) Util.getVisibleSupportFragment(activity);
        page.getView().findViewById(button).performClick();
        idle();
        if (choice >= 0) choose(choice);
    }

    /**
     * Returns the first value as text, so it also serves for balances, years and names, and gives
     * "" when no row matches.
     */
    private static String count(String sql) {
        return DB.getOne(sql);
    }

    @Test
    public void eachKindOfDataIsCleared() {
        // Seeds a 100 expense from cash, a 500 transfer from bank to cash and one schedule, which
        // leaves cash at -100 + 500 = 400.
        record("1", "現金", "午餐", "100");
        App.transferMoney(Util.getNow(), "銀行", "現金", "提款", "500", "0", false);
        DB.exec("INSERT INTO schedule (user_id, name) VALUES (0, '房租')");
        open(4);
        // Choice 1 deletes the transfer records, yet cash stays at 400, so clearing transfers
        // leaves the balances they moved.
        press(R.id.btnClearData, 1);
        assertEquals("清除轉帳資料完成", ShadowToast.getTextOfLatestToast());
        assertEquals("0", count("SELECT COUNT(*) FROM post_list WHERE type=4"));
        assertEquals("400", count("SELECT balance FROM account WHERE user_id=0 AND name='現金'"));
        // Choice 2 zeroes every balance but keeps the expense record.
        press(R.id.btnClearData, 2);
        assertEquals("清除帳戶餘額完成", ShadowToast.getTextOfLatestToast());
        assertEquals("0", count("SELECT SUM(ABS(balance)) FROM account"));
        assertEquals("1", count("SELECT COUNT(*) FROM post_list WHERE type=1"));
        // Choice 0 deletes every record but leaves the schedule.
        press(R.id.btnClearData, 0);
        assertEquals("清除記帳資料完成", ShadowToast.getTextOfLatestToast());
        assertEquals("0", count("SELECT COUNT(*) FROM post_list"));
        assertEquals("1", count("SELECT COUNT(*) FROM schedule"));

        record("1", "現金", "午餐", "100");
        // Choice 3 removes records, schedules and balances together.
        press(R.id.btnClearData, 3);
        assertEquals("清除所有資料完成", ShadowToast.getTextOfLatestToast());
        assertEquals("0", count("SELECT COUNT(*) FROM post_list"));
        assertEquals("0", count("SELECT COUNT(*) FROM schedule"));
        assertEquals("0", count("SELECT SUM(ABS(balance)) FROM account"));
    }

    @Test
    public void repairAndLocalUsersMergeAndDelete() {
        // The record is damaged on purpose: its year set to 1999 and its name blanked, plus a
        // second cash account for user 0.
        String id = record("1", "現金", "早餐", "60");
        DB.exec("UPDATE post_list SET year='1999', name='' WHERE id=?", new Object[]{id});
        DB.exec("INSERT INTO account (user_id, type, name, balance) VALUES (0, '現金', '現金', 0)");
        open(4);
        // Repair choice 0 sets the year back to the current one and refills the name; choice 1
        // leaves a single cash account.
        press(R.id.btnFixData, 0);
        assertEquals(String.valueOf(Util.getYear()), count("SELECT year FROM post_list WHERE id=" + id));
        assertEquals("早餐", count("SELECT name FROM post_list WHERE id=" + id));
        press(R.id.btnFixData, 1);
        assertEquals("1", count("SELECT COUNT(*) FROM account WHERE user_id=0 AND name='現金'"));

        // With only one user the merge is refused. Then users 101 and 102 are added with their own
        // accounts, and a lunch record is moved to 102.
        press(R.id.btnAccount, 2);
        assertEquals("目前僅有一個帳號，無需合併", ShadowToast.getTextOfLatestToast());
        DB.exec("INSERT INTO [user] (id, user) VALUES (101, 'amy'), (102, 'bob')");
        DB.exec("INSERT INTO account (user_id, type, name, balance) VALUES (101, '現金', '現金', -100), (102, '現金', '現金', -80), (102, '銀行', '銀行', 500)");
        record("1", "現金", "午餐", "80");
        DB.exec("UPDATE post_list SET user_id=102 WHERE content='午餐'");
        // The first pick (user 102) is merged into the second (user 101): the record moves to 101,
        // the cash balances add up to -100 + -80 = -180, and 102's bank account carries over,
        // giving 101 two accounts.
        press(R.id.btnAccount, 2);
        choose("bob");
        choose("amy");
        assertEquals("|合併帳號資料完成", dialogText());
        assertEquals("101", count("SELECT user_id FROM post_list WHERE content='午餐'"));
        assertEquals("-180", count("SELECT balance FROM account WHERE user_id=101 AND name='現金'"));
        assertEquals("2", count("SELECT COUNT(*) FROM account WHERE user_id=101"));

        // Deleting asks for confirmation naming the user; afterwards the user row, its records and
        // its accounts are all gone.
        press(R.id.btnAccount, 3);
        choose("amy");
        assertEquals("|確定要刪除amy帳號以及相關資料？", dialogText());
        confirm();
        assertEquals("帳號資料刪除完成", ShadowToast.getTextOfLatestToast());
        assertEquals("", count("SELECT id FROM [user] WHERE id=101"));
        assertEquals("0", count("SELECT COUNT(*) FROM post_list WHERE user_id=101"));
        assertEquals("0", count("SELECT COUNT(*) FROM account WHERE user_id=101"));
    }

    @Test
    public void aFileBackupIsRestoredFromThePickerAndTheReportIsExported() throws Exception {
        // A photo file is written and linked to the record, so the backup has to carry it.
        String lunch = record("1", "現金", "午餐", "120");
        App.writeFile(new File(App.getPicPath("lunch.jpg")), new byte[]{1, 2, 3});
        DB.exec("UPDATE post_list SET post_photo='lunch.jpg' WHERE id=?", new Object[]{lunch});
        open(4);
        press(R.id.btnBackupData, 0);
        assertTrue(dialogText(), dialogText().startsWith("|備份完成：\n"));
        // The backup's path is the dialog text after its fixed prefix.
        File backup = new File(dialogText().substring("|備份完成：\n".length()));
        assertTrue(backup.length() > 0);

        // Changes made after the backup: a dinner is added and the photo deleted, so the restore
        // must drop the first and bring back the second.
        record("1", "現金", "晚餐", "200");
        new File(App.getPicPath("lunch.jpg")).delete();
        // Restoring from a file walks a picker: the folder, then the backup file, then choice 0 in
        // the next dialog.
        press(R.id.btnRestoreData, 0);
        choose("NaggingMoney/");
        choose(backup.getName());
        choose(0);
        assertEquals("|還原完成", dialogText());
        assertEquals("0", count("SELECT COUNT(*) FROM post_list WHERE content='晚餐'"));
        // Cash is back to -120; the dinner's 200 is gone with its record.
        assertEquals("-120", count("SELECT balance FROM account WHERE user_id=0 AND name='現金'"));
        assertEquals("lunch.jpg", count("SELECT post_photo FROM post_list WHERE content='午餐'"));
        assertTrue(new File(App.getPicPath("lunch.jpg")).exists());
        // Restoring a file that is not a backup, here the photo's bytes, returns false.
        assertFalse(App.restore(new File(App.getPicPath("lunch.jpg")), true));
        // the cloud needs an account
        press(R.id.btnRestoreData, 1);
        assertEquals("|必須申請帳號才可以進行雲端備份及還原", dialogText());

        // The export's path follows its prefix too; the expense line shows 120 in TWD from cash,
        // the category left as uncategorised, and an empty destination and remark.
        press(R.id.btnExportData, 0);
        File report = new File(dialogText().substring("|匯出完成：\n".length()));
        String csv = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(csv, csv.startsWith("日期,類型,項目,分類,金額,幣別,本位幣金額,轉出帳戶,轉入帳戶,備註\n"));
        assertTrue(csv, csv.contains(",支出,午餐,未分類,120,TWD,120,現金,,\n"));
    }

    @Test
    public void backgroundInvoicesRatesDatabaseAndDeveloperTools() throws Exception {
        AdvanceMenuFragment page = (AdvanceMenuFragment) open(4);
        // the chat's background: a picture picked, then cropped
        press(R.id.btnSetBackgroundImage, 0);
        // The first started intent picks a picture; replying with a content URI makes the app
        // start a crop, whose output the test supplies as a 30 by 40 JPEG file URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        File cropped = new File(activity.getCacheDir(), "crop.jpg");
        FileOutputStream out = new FileOutputStream(cropped);
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        idle();
        assertEquals("已替換對話區背景圖片", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Util.getExternalStorageAppDataPath("background.jpg")).exists());
        // Choice 1 removes the background; a second try reports that none is set.
        press(R.id.btnSetBackgroundImage, 1);
        assertEquals("已取消背景圖片設定", ShadowToast.getTextOfLatestToast());
        press(R.id.btnSetBackgroundImage, 1);
        assertEquals("目前無背景圖片設定", ShadowToast.getTextOfLatestToast());

        // this term's invoices; the prize check is paid for
        String id = record("1", "現金", "文具", "35");
        // An invoice number on a current record makes it appear in the invoice list dialog, whose
        // title ends with the month range.
        DB.exec("UPDATE post_list SET inv_num='AB12345678' WHERE id=?", new Object[]{id});
        press(R.id.btnInvNum, 0);
        InvoiceDialogFragment invoices = shown(page, InvoiceDialogFragment.class);
        assertTrue(invoices.TITLE, invoices.TITLE.endsWith("月 統一發票列表"));
        assertEquals(asList("AB12345678"), rows((ListView) invoices.getDialog().findViewById(R.id.listView)));
        invoices.getDialog().findViewById(R.id.btnCheck).performClick();
        idle();
        assertEquals("|此功能為付費功能，可以考慮支持我們讓本程式發展的更好！", dialogText());

        // The currency button opens a rates dialog with no chooser; its first row is TWD at rate
        // 1.
        press(R.id.btnCurrency, -1);
        AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("貨幣匯率(以1 TWD為基礎)", shadowOf(rates).getTitle());
        assertEquals("1.000000 TWD 新台幣", rows(find(rates.getWindow().getDecorView(), ListView.class)).get(0));

        // The viewer toasts the database file's path, which must exist, and lists its tables.
        press(R.id.btnViewDB, -1);
        assertTrue(new File(ShadowToast.getTextOfLatestToast()).exists());
        AlertDialog tables = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Database", shadowOf(tables).getTitle());
        assertTrue(rows(find(tables.getWindow().getDecorView(), ListView.class)).contains("post_list"));

        // developer tools: the test input starts on the chat, the local users are emptied
        press(R.id.btnDev, 0);
        // Choice 0 switches to the chat and asks how many simulated inputs to make.
        assertTrue(chat.isVisible());
        assertEquals("|請輸入模擬輸入資料筆數", dialogText());
        DB.exec("INSERT INTO [user] (id, user) VALUES (101, 'amy')");
        // The chat is now visible, so the page is opened again before pressing.
        open(4);
        // Choice 4 empties the user table down to a single row with id 11.
        press(R.id.btnDev, 4);
        assertEquals("11", DB.getCol("SELECT id FROM [user]").get(0));
        assertEquals(1, DB.getCol("SELECT id FROM [user]").size());
    }
}
