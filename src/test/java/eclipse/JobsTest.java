/*
 * Exercises library helpers the way callers use them: a sectioned table view, a background
 * downloader that saves URLs to files behind a progress dialog, a named bookmark store, and a
 * badge placed over a button. Each test starts its own themed host. The download test serves files
 * from a local HTTP server and checks that each file is written and closed.
 */
package eclipse;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.nakardo.atableview.view.ATableView;
import com.nakardo.atableview.view.ATableViewCell;
import com.sun.net.httpserver.HttpServer;

import eclipse.net.FileDownloadTask;
import eclipse.util.Bookmark;
import eclipse.view.TableViewController;
import eclipse.widget.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library's helper objects, each used the way a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void tableViewControllerShowsSectionsAndTellsATap() {
        AppCompatActivity host = Host.start().get();
        TableViewController table = new TableViewController(host);
        // The comma-separated titles name the sections in order, matching the two row lists below.
        table.setTitle("Fruits,Drinks");
        table.setData(new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("apple", "banana")), new ArrayList(Arrays.asList("tea")))));
        ATableView view = table.getTableView();
        host.setContentView(view);
        ListAdapter adapter = view.getAdapter();

        // The first section's title sits at position 0, its two rows at 1 and 2, and one more
        // position follows them, so the Drinks title lands at 4 and its row at 5.
        int drinks = table.getSectionTitlePosition(1);
        assertEquals(4, drinks);
        assertEquals("[Drinks]", Host.texts(adapter.getView(drinks, null, view)).toString());
        assertEquals("[tea]", Host.texts(adapter.getView(drinks + 1, null, view)).toString());
        // Position 2 is banana, which the toast reports as section 0, row 1.
        view.performItemClick(null, 2, 2);
        assertEquals("select:[0, 1]", ShadowToast.getTextOfLatestToast());

        // Hashtable rows: the default style shows the text, the Subtitle style the detail too
        table.setData(TableViewController.genTestData(1, 2));
        // The view is fetched again after each change, so the checks read an adapter built from
        // the new data and style.
        view = table.getTableView();
        assertEquals("[text 1]", Host.texts(view.getAdapter().getView(2, null, view)).toString());
        table.TableViewCellStyle = ATableViewCell.ATableViewCellStyle.Subtitle;
        view = table.getTableView();
        assertEquals("[text 1, detail 1]", Host.texts(view.getAdapter().getView(2, null, view)).toString());
    }

    @Test
    public void fileDownloadTaskSavesEachFileBehindItsProgressDialog() throws Exception {
        // Port 0 asks for any free port, and the handler answers every path with that path's name,
        // so each file's content shows which URL it came from.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("file " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppCompatActivity host = Host.start().get();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File a = File.createTempFile("file-a", ".txt"), b = File.createTempFile("file-b", ".txt");
            // Each entry pairs a URL with the local path it is saved to.
            ArrayList files = new ArrayList(Arrays.asList(new ArrayList(Arrays.asList(base + "/a.txt", a.getPath())),
                    new ArrayList(Arrays.asList(base + "/b.txt", b.getPath()))));
            FileDownloadTask task = new FileDownloadTask(host);
            task.execute(files);
            // The progress dialog is already showing when execute returns, before any download
            // finishes.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            // get waits up to ten seconds for the background work, whose result is null; idling
            // the main looper then runs the completion step that dismisses the dialog.
            assertNull(task.get(10, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            assertEquals("file /a.txt", new String(Files.readAllBytes(a.toPath()), "UTF-8"));
            assertEquals("file /b.txt", new String(Files.readAllBytes(b.toPath()), "UTF-8"));
            ArrayList<String> open = new ArrayList<>();
            // On Linux, /proc/self/fd lists the process's open descriptors, resolved here to the
            // paths they point at.
            for (File fd : new File("/proc/self/fd").listFiles())
                open.add(fd.getCanonicalPath());
            assertFalse(open.contains(a.getCanonicalPath()));	// each file is closed once written
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bookmarksAreKeptFoundAndRemoved() {
        AppCompatActivity host = Host.start().get();
        Hashtable shop = new Hashtable(), bank = new Hashtable();
        shop.put("name", "shop");
        shop.put("url", "https://127.0.0.1/shop");
        bank.put("name", "bank");
        bank.put("url", "https://127.0.0.1/bank");
        // Separate Bookmark objects with the same name write and read one stored list, so the
        // third object below sees both entries.
        new Bookmark("favorites").add(host, shop);
        new Bookmark("favorites").add(host, bank);

        Bookmark bookmark = new Bookmark("favorites");
        Hashtable byUrl = new Hashtable();
        byUrl.put("url", "https://127.0.0.1/bank");
        // find returns the index of the entry matching the given keys; bank is second, at 1, and
        // moves to 0 once shop is removed.
        assertEquals(1, bookmark.find(host, byUrl));
        assertTrue(bookmark.contains(host, shop));
        bookmark.remove(host, "name", "shop");
        assertFalse(bookmark.contains(host, shop));
        assertEquals(0, bookmark.find(host, byUrl));
    }

    @Test
    public void eachBookmarkKeepsItsOwnFileAndFindsItsNumbers() {
        AppCompatActivity host = Host.start().get();
        Bookmark shops = new Bookmark("shops"), banks = new Bookmark("banks");
        Hashtable shop = new Hashtable();
        shop.put("name", "shop");
        shop.put("visits", 3);
        shops.add(host, shop);
        // A different name keeps a separate store, so banks stays empty while shops holds one
        // entry; entries may hold non-string values such as the visit count.
        assertTrue(banks.load(host).isEmpty());
        assertTrue(shops.contains(host, shop));
        assertEquals(0, shops.find(host, shop));
        shops.remove(host, shop);
        assertTrue(shops.load(host).isEmpty());
    }

    @Test
    public void badgeViewShowsOverItsTargetAndIsReplacedInPlace() {
        AppCompatActivity host = Host.start().get();
        LinearLayout bar = new LinearLayout(host);
        ImageButton button = new ImageButton(host);
        bar.addView(new View(host));
        bar.addView(button);
        host.setContentView(bar);

        BadgeView badge = new BadgeView(host, button);
        badge.setText("1");
        // A new badge stays gone until show is called.
        assertEquals(View.GONE, badge.getVisibility());
        badge.show();
        // Once shown, the badge shares a parent with the button, and that parent now fills the
        // button's old slot at index 1 of the bar.
        assertSame(badge.getParent(), button.getParent());
        assertSame(bar.getChildAt(1), button.getParent());

        ((android.view.ViewGroup) badge.getParent()).removeView(badge);	// as ChatFragment renews it
        // A second badge for the same button reuses the existing wrapper instead of wrapping
        // again, so the bar still has two children.
        BadgeView again = new BadgeView(host, button);
        assertSame(bar.getChildAt(1), again.getParent());
        assertEquals(2, bar.getChildCount());
        again.hide();
        assertEquals(View.GONE, again.getVisibility());
    }
}
