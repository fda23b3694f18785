/*
 * Calls App's file, schedule and invoice routines directly instead of through the screens. Each
 * test builds its input in the database or on disk, calls one App entry point, and reads post_list
 * or the account balances back. The invoice test also starts a local NaggingServer and points App
 * at it for the prize check, resetting App to its default server in a finally block.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eclipse.DB;
import eclipse.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backups to a file and back, the CSV report, schedules and e-invoices. */
@RunWith(RobolectricTestRunner.class)
public class AppFileTest extends AppTestBase {

    /**
     * Returns the matching file with the latest modification time; with >= a tie goes to the later
     * one in listing order, and null comes back when no name ends with the suffix.
     */
    private static File newest(String suffix) {
        File[] files = new File(Util.getExternalStorageDir(), "NaggingMoney").listFiles();
        File found = null;
        for (File f : files)
            if (f.getName().endsWith(suffix) && (found == null || f.lastModified() >= found.lastModified()))
                found = f;
        return found;
    }

    @Test
    public void anOldBackupWithoutMoney2GetsItFilled() throws Exception {
        // An older table layout is built through SQLite ATTACH: it has no money2, currency or
        // month columns, and holds one 80 breakfast for user 5.
        File old = new File(activity.getCacheDir(), "old.db");
        DB.exec("ATTACH DATABASE ? AS old", new Object[]{old.getPath()});
        DB.exec("CREATE TABLE old.post_list (id INTEGER PRIMARY KEY, user_id INTEGER, type INTEGER, pi TEXT, src TEXT, dest TEXT, date TEXT, content TEXT, name TEXT, money NUMERIC)");
        DB.exec("INSERT INTO old.post_list (user_id, type, pi, src, date, content, name, money) VALUES (5, 1, '銀行', '銀行', '2024-03-05 08:00:00', '早餐', '早餐', 80)");
        DB.exec("DETACH DATABASE old");
        // The database file is zipped as the single entry "naggingmoney".
        File zip = new File(activity.getCacheDir(), "old.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("naggingmoney"));
        out.write(Files.readAllBytes(old.toPath()));
        out.close();

        // The restore fills the missing columns: money2 from money (80), currency TWD, and month 3
        // from the date 2024-03-05.
        App.restoreBackup(zip.getPath(), false);
        Hashtable row = DB.getRecord("SELECT * FROM post_list WHERE user_id=5");
        assertEquals("80", row.get("money2"));
        assertEquals("TWD", row.get("currency"));
        assertEquals("3", row.get("month"));
    }

    @Test
    public void theReportListsTheUsersRecords() throws Exception {
        // The content holds a comma, so the report quotes it; the transfer has an empty fee.
        App.insertPostList(record("1", "現金", "午餐, 大份", "120", "2024-03-05 12:00:00"));
        App.transferMoney("2024-03-06 09:00:00", "銀行", "現金", "提款", "500", "", false);
        App.saveReportToSD();
        String[] lines = new String(Files.readAllBytes(newest(".csv").toPath()), "UTF-8").split("\n");
        // A header plus two records makes three lines; the transfer line ends with source,
        // destination and an empty remark.
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].startsWith("日期,類型,項目"));
        assertEquals("2024-03-05 12:00:00,支出,\"午餐, 大份\",未分類,120,TWD,120,現金,,", lines[1]);
        assertTrue(lines[2], lines[2].contains(",轉帳,提款,") && lines[2].endsWith(",銀行,現金,"));
    }

    @Test
    public void aDueScheduleRunsOnceAndAnInstalmentPlanPaysItsShare() {
        // Three schedules: a daily 50 from cash, a 1000 plan split into 3 whose first payment is
        // today, and a disabled daily 70.
        DB.exec("INSERT INTO schedule (user_id, name, type, day, src, dest, money, fee, remind, disable) VALUES (5, '早餐', '每日', '0', '現金', '', 50, 0, 0, 0)");
        DB.exec("INSERT INTO schedule (user_id, name, day, src, money, split, first_pay, remind, disable) VALUES (5, '手機', '', '信用卡', 1000, '3', ?, 0, 0)",
                new Object[]{Util.getToday()});
        DB.exec("INSERT INTO schedule (user_id, name, type, day, src, money, remind, disable) VALUES (5, '停用', '每日', '0', '現金', 70, 0, 1)");
        // Running twice proves a due schedule writes once: one breakfast dated today at midnight,
        // cash -50, the plan's first share 334 of 1000 over 3, and nothing from the disabled one,
        // so 2 rows.
        App.runSchedule();
        App.runSchedule();

        assertEquals("1", DB.getOne("SELECT COUNT(*) FROM post_list WHERE content='早餐'"));
        assertEquals(Util.getToday() + " 00:00:00", DB.getOne("SELECT date FROM post_list WHERE content='早餐'"));
        assertEquals("-50", balance("現金"));
        assertEquals("334", DB.getOne("SELECT money FROM post_list WHERE content='手機 (3期) (1/3)'"));
        assertEquals("2", DB.getOne("SELECT COUNT(*) FROM post_list"));
    }

    @Test
    public void anInvoicesLeftHalfWaitsForItsRightHalfAndItsPrizeIsFound() throws Exception {
        String left = "AB12345678" + "1130315" + "1234" + "0000012c" + "0000013b" + "00000000" + "12345678"
                + "AAAAAAAAAAAAAAAAAAAAAA==" + ":**********" + ":3:3:1:牛奶:1:35:麵包:2:50";
        // Text that is not an invoice code is rejected; the left half alone is accepted but writes
        // no record yet.
        assertFalse(App.getQRCodeDetail("hello"));
        assertTrue(App.getQRCodeDetail(left));
        assertEquals("0", DB.getOne("SELECT COUNT(*) FROM post_list"));
        // The right half adds a third item; only then is the record written, with every item in
        // the remark and the first item plus the count as content.
        assertTrue(App.getQRCodeDetail("**:咖啡:1:230"));
        assertEquals("牛奶 x1 $35\n麵包 x2 $50\n咖啡 x1 $230", DB.getOne("SELECT remark FROM post_list WHERE inv_num='AB12345678'"));
        assertEquals("牛奶 等3項", DB.getOne("SELECT content FROM post_list WHERE inv_num='AB12345678'"));

        // The server's URL goes into the system property, and setServerPort is called after each
        // change so App picks it up.
        naggingmoney.server.NaggingServer server = naggingmoney.server.NaggingServer.start();
        System.setProperty("naggingmoney.server", server.url());
        App.setServerPort();
        try {
            // Term 11304 holds this invoice's number, so the prize text is stored on the record.
            App.checkWinningList("11304", false);
            assertEquals("特別獎 1000萬", DB.getOne("SELECT inv_win FROM post_list WHERE inv_num='AB12345678'"));
            // a term of 2026 has its numbers too: the same invoice, dated then, wins nothing
            DB.exec("UPDATE post_list SET date='2026-12-15 12:00:00' WHERE inv_num='AB12345678'");
            App.checkWinningList("11512", false);
        } finally {
            // Stopping the server and clearing the property in finally keeps other tests off it
            // even when a check fails.
            server.stop();
            System.clearProperty("naggingmoney.server");
            App.setServerPort();
        }
        // "-1" is what the second check leaves on the record that won nothing.
        assertEquals("-1", DB.getOne("SELECT inv_win FROM post_list WHERE inv_num='AB12345678'"));
        // Term 11304 spans 2024-03-01 to 2024-04-30, two calendar months.
        ArrayList term = App.getInvTermBeginEnd("11304");
        assertEquals("2024-03-01", term.get(0));
        assertEquals("2024-04-30", term.get(1));
    }
}
