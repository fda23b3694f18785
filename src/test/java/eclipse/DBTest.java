/*
 * Exercises the static DB helper on a database copied from a raw resource. It covers schema
 * reading, record writes that persist across reopening, and CSV export and import with a
 * configurable separator and newline handling. It also covers rollback of a failing batch and
 * writes made after a failed import. Each test opens a fresh copy first and closes it afterwards,
 * and the after-hook restores the static CSV options so one test's settings do not leak into the
 * next.
 */
package eclipse;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DB on the bundled database, opened the way MainActivity does (Util.copyDatabase, then DB.init). */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Before
    public void open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.init(activity);
        // The copy comes before DB.init, so init opens the freshly copied file.
        Util.copyDatabase(net.talraren.naggingmoney.R.raw.naggingmoney);
        DB.init(activity);
    }

    @After
    public void close() {
        DB.close();
        // The CSV options are static fields, so each is put back to the value the other tests
        // expect.
        DB.CSV_SEP = ",";
        DB.CSV_NL2BR = false;
        DB.CSV_IGNORE_UNKNOWN = false;
    }

    private static Hashtable row(String name, String setting) {
        Hashtable row = new Hashtable();
        row.put("name", name);
        row.put("setting", setting);
        return row;
    }

    @Test
    public void schemaIsReadBackFromTheCopiedFile() {
        assertTrue(DB.getAllTable().containsAll(Arrays.asList("post_list", "account", "schedule", "user", "config")));
        assertEquals(Arrays.asList("id", "name", "setting"), DB.getAllField("config"));
    }

    @Test
    public void insertUpdateDeleteAreKeptAcrossReopen() {
        Hashtable row = row("theme", "1");
        row.put("no_such_column", "x");	// keys that are not columns are left out
        long id = DB.insertRecord("config", row);
        assertTrue(id > 0);

        // With the id added, updateRecord targets that row and reports one changed row.
        row.put("id", String.valueOf(id));
        row.put("setting", "2");
        assertEquals(1, DB.updateRecord("config", row));
        // Reopening without an activity shows the change survives beyond the open connection.
        DB.init();
        assertEquals("2", DB.getRecord("config", "id", String.valueOf(id)).get("setting"));

        assertEquals(1, DB.deleteRecord("config", id));
        assertFalse(DB.checkExists("config", "id=" + id));
    }

    @Test
    public void csvExportImportsBackTheSameRows() {
        // A pipe separator and newline encoding are set, so values containing commas, apostrophes
        // and line breaks must survive the round trip.
        DB.CSV_SEP = "|";
        DB.CSV_NL2BR = true;
        DB.truncateTable("config");
        DB.insertRecord("config", row("a, b", "line 1\nline 2"));
        DB.insertRecord("config", row("it's", "3"));

        // The id column is excluded, so the header lists only name and setting, and the import
        // lets the table assign fresh ids.
        ArrayList csv = DB.exportCSV("config", new ArrayList(Arrays.asList("id")), true);
        assertEquals("name|setting", csv.get(0));
        DB.truncateTable("config");
        assertTrue(DB.importCSV("config", csv));

        // Rows come back in insertion order with the comma and apostrophe intact.
        assertEquals(Arrays.asList("a, b", "it's"), DB.getCol("SELECT name FROM config ORDER BY id"));
        assertEquals("line 1\nline 2", DB.getOne("SELECT setting FROM config WHERE name='a, b'"));
    }

    @Test
    public void csvImportWithUnknownColumnsKeepsTheKnownOnesWhateverTheirCase() {
        DB.CSV_IGNORE_UNKNOWN = true;
        DB.truncateTable("config");
        // The header differs in case from the table's columns and adds an unknown one; with
        // unknown columns ignored, the row still lands in name and setting.
        assertTrue(DB.importCSV("config", new ArrayList(Arrays.asList("Name,Setting,colour", "theme,2,red"))));
        assertEquals("2", DB.getOne("SELECT setting FROM config WHERE name=?", "theme"));
    }

    @Test
    public void aBatchWithAFailingStatementChangesNothing() {
        ArrayList sqls = new ArrayList(Arrays.asList("INSERT INTO config(name, setting) VALUES('batch', '1')", "INSERT INTO no_such_table VALUES(1)"));
        // The second statement's missing table makes the batch fail, and the check below shows the
        // first insert was undone with it.
        assertFalse(DB.exec(sqls));
        assertFalse(DB.checkExists("config", "name", "batch"));
    }

    @Test
    public void aFailedImportDoesNotSwallowLaterWrites() {
        // A header naming no real column makes the import fail; the insert and reopen after it
        // show that later writes still reach the file.
        ArrayList csv = new ArrayList(Arrays.asList("no_such_column", "x"));
        assertFalse(DB.importCSV("config", csv));

        long id = DB.insertRecord("config", row("after", "1"));
        DB.init();
        assertTrue(DB.checkExists("config", "id=" + id));
    }
}
