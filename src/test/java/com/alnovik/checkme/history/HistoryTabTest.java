/*
 * Exercises the third home tab and the screens it opens: exchange records, invite codes, point
 * history, the question page and the feedback form, plus GameActivity behind the logo. The helpers
 * add exchanges to the first user in server.data under its lock, switch tabs with setCurrentTab,
 * and open the record list. Results are checked through rows, views, started intents, toasts and
 * preferences. The device-turn tests hold server.data's lock across the click and the recreate, so
 * the answer arrives after the screen has been replaced.
 */
package com.alnovik.checkme.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnovik.checkme.CheckmeScreenTestBase;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.exchange.ExchangeDetailFragment;
import com.alnovik.checkme.exchange.ExchangeListFragment;
import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.main.GameActivity;
import com.alnovik.checkme.main.MainTabFragment;
import com.alnovik.checkme.util.Checksums;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The third home tab and what it opens, and the mini-game behind the logo. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest extends CheckmeScreenTestBase {

    /** Taps the third tab (History, or Question for source 7114). */
    private static void thirdTab(CheckmeMainActivity main) throws InterruptedException {
        // Index 2 is the third tab. Selecting it through the TabHost stands in for a tap, followed
        // by a settle.
        FragmentTabHost tabs = (FragmentTabHost) screen(main, MainTabFragment.class).findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(2); // Robolectric's TabHost keeps the tabs but draws no indicators to tap
        settle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Formats now plus the given number of days as yyyyMMdd HH:mm:ss, with negative days in the
     * past. The L makes the product a long: 25 days as an int would be 2,160,000,000, which
     * exceeds the int maximum of 2,147,483,647.
     */
    private static String day(int days) {
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /**
     * Appends an exchange to the first user, created daysAgo days ago and expiring daysLeft days
     * from now. A negative daysLeft means it has already expired.
     */
    private void exchangeOfAmy(String name, String serial, int daysAgo, int daysLeft, String url) throws Exception {
        synchronized (server.data) {
            user(0).getJSONArray("exchanges").put(new JSONObject().put("gift_remote_pid", "g9").put("gift_name", name)
                    .put("cdt", day(-daysAgo)).put("expire_date", day(daysLeft)).put("gift_content", serial)
                    .put("img", "/img/g9.png").put("notice_txt", "Notice").put("url", url));
        }
    }

    private ListView openRecords(CheckmeMainActivity main) throws InterruptedException {
        click(main, R.id.fbtnExchangeRecord);
        return (ListView) screen(main, ExchangeListFragment.class).findViewById(R.id.listView);
    }

    /**
     * Builds the row's view fresh from the adapter and reports whether its used mark is visible.
     */
    private static boolean marked(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.imgExchanged).getVisibility() == View.VISIBLE;
    }

    @Test
    public void exchangeRecordsShowTheirMarksAndTheUsedMarkOutlivesARefresh() throws Exception {
        // The old voucher expired yesterday (daysLeft of -1), while the fresh one expires in 20
        // days.
        exchangeOfAmy("Old voucher", "s-1", 20, -1, "");
        exchangeOfAmy("Fresh voucher", "s-2", 2, 20, "https://www.shop.example/redeem");
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        thirdTab(main);
        ListView list = openRecords(main);
        List<String> rows = rows(list);
        // "Fresh voucher | s-2 | " is 22 characters, plus the 8-character yyyyMMdd of the expiry
        // date, which makes 30.
        assertEquals("Fresh voucher | s-2 | " + day(20).substring(0, 8), rows.get(0).substring(0, 30));
        assertEquals(2, rows.size()); // the seeded record of January 2024 is older than three months
        assertFalse(rows.get(0).endsWith(app.getString(R.string.text_expired)));
        // Only the expired row ends with the expired label.
        assertTrue(rows.get(1).endsWith(app.getString(R.string.text_expired)));

        tapRow(list, 0);
        View detail = screen(main, ExchangeDetailFragment.class);
        assertEquals("s-2", text(detail, R.id.txtSerial));
        detail.findViewById(R.id.fbtnCopySerial).performClick();
        assertEquals("s-2", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.toast_copy_serial_success), ShadowToast.getTextOfLatestToast());
        // The URL button starts an ACTION_VIEW intent for the record's url.
        detail.findViewById(R.id.fbtnExchangeUrl).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.shop.example/redeem", browse.getDataString());
        // Marks the record as used. Back then returns to the list, where only row 0 carries the
        // mark.
        detail.findViewById(R.id.fbtnExchangeMark).performClick();
        main.onBackPressed();
        settle();
        list = (ListView) screen(main, ExchangeListFragment.class).findViewById(R.id.listView);
        assertTrue(marked(list, 0));
        assertFalse(marked(list, 1));

        // Leaving and reopening the list rebuilds the records, and the mark must survive that.
        main.onBackPressed();
        settle();
        list = openRecords(main);
        assertEquals("s-2", rows(list).get(0).split(" \\| ")[1]);
        assertTrue(marked(list, 0)); // kept through the rebuild from user/redeem_record
    }

    @Test
    public void turningTheDeviceWhileTheRecordsLoadCrashesNothing() throws Exception {
        exchangeOfAmy("Fresh voucher", "s-2", 2, 20, "");
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        thirdTab(main);
        // Stored-record reads run inline on the calling thread, so an exception during the
        // recreate would fail the test here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the read of the stored records runs here, where a failure shows
        synchronized (server.data) { // the records come back to the screen left behind
            main.findViewById(R.id.fbtnExchangeRecord).performClick();
            main.recreate();
        }
        CheckmeDatabase db = new CheckmeDatabase(app);
        db.createTables();
        until(() -> db.findAllExchanges().size() == 1 && pref("CHECKME_UPDATED") != null); // and the turned screen synced
        assertEquals("s-2", db.findAllExchanges().get(0).serial);
        db.close();
    }

    @Test
    public void noExchangeRecordsShowTheHint() throws Exception {
        // The second user has no exchanges, so the list shows the hint text instead.
        CheckmeMainActivity main = start("type=5,user_token=tok-ben");
        thirdTab(main);
        openRecords(main);
        View hint = screen(main, ExchangeListFragment.class).findViewById(R.id.txtHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app.getString(R.string.text_history_exchange_no_record), ((TextView) hint).getText().toString());
    }

    @Test
    public void aFriendsInviteCodeAddsPointsAndEndsTheProgress() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-ben");
        thirdTab(main);
        assertEquals("BEN1002", text(main.findViewById(android.R.id.content), R.id.txtInviteCode));
        EditText code = (EditText) main.findViewById(R.id.etxtInputInviteCode);
        // An unknown code is refused with a dialog whose message includes the server's error code.
        code.setText("NOBODY");
        click(main, R.id.fbtnSendInviteCode);
        AlertDialog refused = alert();
        assertTrue(message(refused), message(refused).contains("1802"));
        press(refused);

        // A valid code closes the progress dialog, toasts "+100 points" and raises the balance
        // from 30 to 130. Both the preference and the tab's point label show the new total, and
        // the input is cleared.
        code.setText("AMY1001");
        click(main, R.id.fbtnSendInviteCode);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the upload's progress dialog
        assertEquals("+100 points", ShadowToast.getTextOfLatestToast());
        assertEquals("130", pref("USER_POINT"));
        assertEquals("130", text(screen(main, MainTabFragment.class), R.id.txtPoint));
        assertEquals("", code.getText().toString());
    }

    @Test
    public void turningTheDeviceWhileAnInviteCodeIsSentCrashesNothing() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-ben");
        thirdTab(main);
        ((EditText) main.findViewById(R.id.etxtInputInviteCode)).setText("AMY1001");
        synchronized (server.data) { // the answer comes back to the screen left behind
            main.findViewById(R.id.fbtnSendInviteCode).performClick();
            main.recreate();
        }
        // Waits for both the new balance and the sync of the turned screen.
        until(() -> "130".equals(pref("USER_POINT")) && pref("CHECKME_UPDATED") != null); // and the turned screen synced
        assertEquals("130", pref("USER_POINT"));
    }

    @Test
    public void pointHistoryShowsUsableAndUsedPointsAndTheLog() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        thirdTab(main);
        click(main, R.id.fbtnPointHistory);
        View screen = screen(main, PointHistoryFragment.class);
        // The first user has 120 usable and 180 used points, with one log row for the 180-point
        // gift.
        assertEquals("120", text(screen, R.id.txtPointCanUse));
        assertEquals("180", text(screen, R.id.txtPointUsed));
        assertEquals(Arrays.asList("Gift: Coffee coupon | 20240105 10:00:00 | -180"),
                rows((ListView) screen.findViewById(R.id.listPointHistory)));
    }

    @Test
    public void questionPageMailsSupportAndOpensTheTerms() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        thirdTab(main);
        click(main, R.id.fbtnQuestion);
        View screen = screen(main, QuestionFragment.class);
        assertTrue(text(screen, R.id.txtContent).startsWith("常見問題"));

        screen.findViewById(R.id.labEmail).performClick();
        // The mail intent is wrapped in a chooser, so the ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends with the user's invite code.
        assertEquals(app.getString(R.string.text_history_question_email_subject) + "AMY1001", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App 版本：2.7.4（1）"));

        screen.findViewById(R.id.labTerms).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackFormOfTheVendorMailsItsFields() throws Exception {
        // With src=7114, the third tab shows the question form. vendor_uid v9 becomes the mail
        // subject's "_v9" suffix.
        CheckmeMainActivity main = start("type=5,user_token=tok-amy,src=7114,vendor_uid=v9");
        thirdTab(main);
        View form = screen(main, QuestionFormFragment.class);
        ((Spinner) form.findViewById(R.id.spinQestion)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinMissionType)).setSelection(2);
        ((EditText) form.findViewById(R.id.etxtPlace)).setText("Bean Cafe Xinyi");
        ((EditText) form.findViewById(R.id.etxtDesc)).setText("No points");
        Spinner date = (Spinner) form.findViewById(R.id.spinDate);
        // A touch on the date spinner opens a DatePickerDialog. Month 0 is January, so the picked
        // date shows as 2024/1/5 with no zero padding.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 0, 5);
        press(picker);
        assertEquals("2024/1/5", date.getSelectedItem());

        form.findViewById(R.id.fbtnSend).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.text_113_email_subject) + "_v9", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] questions = app.getResources().getStringArray(R.array.spinQestionArray);
        String[] types = app.getResources().getStringArray(R.array.spinMissionTypeArray);
        // The body lists the question, the mission type, the place, the date and the description,
        // in that order, each on its own line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n問題：" + questions[1]
                + "\n任務類型：" + types[2] + "\n地點：Bean Cafe Xinyi\n日期：2024/1/5\n說明：No points\n\n"));

        // The QnA button switches from the form to the question page.
        click(main, R.id.fbtnQnA);
        assertTrue(text(screen(main, QuestionFragment.class), R.id.txtContent).startsWith("常見問題"));
    }

    @Test
    public void gameBridgeSignsTheLoginAndRefreshesThePointsOnClose() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        main.findViewById(R.id.imgCheckmeLogo).performClick();
        GameActivity game = next(main, GameActivity.class);
        WebView web = (WebView) game.findViewById(R.id.webView);
        assertEquals("https://www.game-portal.example/tinygame/home", shadowOf(web).getLastLoadedUrl());
        WebViewClient pages = shadowOf(web).getWebViewClient();
        // A link on the game site loads inside the web view. A link to another host starts an
        // intent instead and leaves the page unchanged.
        pages.shouldOverrideUrlLoading(web, "https://www.game-portal.example/tinygame/play");
        assertEquals("https://www.game-portal.example/tinygame/play", shadowOf(web).getLastLoadedUrl());
        pages.shouldOverrideUrlLoading(web, "https://news.example/today"); // another site opens in the browser
        assertEquals("https://www.game-portal.example/tinygame/play", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://news.example/today", shadowOf(game).getNextStartedActivity().getDataString());
        // The bridge is registered under the JavaScript name "Checkme".
        GameActivity.JsBridge bridge = (GameActivity.JsBridge) shadowOf(web).getJavascriptInterface("Checkme");

        bridge.showToast("Well played");
        assertEquals("Well played", ShadowToast.getTextOfLatestToast());
        bridge.login("home", "oops");
        settle();
        // Splitting on "/" and "?" puts "login" at index 4, the account id at 5, a value at 6, a
        // hash at 7 and the query at 8. The hash must equal Checksums.hash of a string built from
        // the account id and the value at 6.
        String[] login = shadowOf(web).getLastLoadedUrl().split("[/?]");
        assertEquals(Arrays.asList("login", "1001"), Arrays.asList(login).subList(4, 6));
        assertEquals(Checksums.hash("[SALT]1001$!_" + login[6] + "#"), login[7]);
        assertEquals("back=home&fail=oops", login[8]);

        // The server-side points change to 150, and closing the game must finish the activity and
        // refresh USER_POINT to 150.
        user(0, "point", 150);
        bridge.game_close();
        until(game::isFinishing);
        assertEquals("150", pref("USER_POINT"));
    }
}
