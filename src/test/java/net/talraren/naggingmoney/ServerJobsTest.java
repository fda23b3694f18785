/*
 * Runs the advanced page's server jobs and the app's status reports against a local NaggingServer,
 * whose address reaches the app through the naggingmoney.server system property. Each test starts
 * from startSignedIn, which overrides the base class's setup. It starts the server, builds
 * MainActivity, signs in through the login fragment's fields, and waits until the download
 * progress dialog closes; stopServer then stops the server and clears the property. press and
 * shownPage act on whatever fragment and alert dialog are on top, so they only make sense after
 * open has switched to the page.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.webkit.WebView;

import eclipse.DB;
import eclipse.Util;

import java.util.concurrent.Callable;

import naggingmoney.server.NaggingServer;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The server jobs of the advanced page, and the telemetry, signed in as amy on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends DrawerPageTestBase {
    private NaggingServer server;
    private ActivityController<MainActivity> controller;

    @Before
    @Override
    public void startSignedIn() {
        try {
            // A start failure is wrapped in AssertionError, so this override throws no checked
            // exception.
            server = NaggingServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Set before the activity is built, so it is already in place when the app starts.
        System.setProperty("naggingmoney.server", server.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        View login = activity.LoginFragment_2.getView();
        ((TextInputLayout) login.findViewById(R.id.usernameWrapper)).getEditText().setText("amy");
        ((TextInputLayout) login.findViewById(R.id.passwordWrapper)).getEditText().setText("amy12345");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        chat = App.ChatFragment;
        // 101 is the id the server gives this user; the server's maps are keyed by it as the
        // string "101".
        assertEquals(101, App.UserId);
        // the downloads after the sign-in end on the chat page
        Dialog downloads = ShadowDialog.getLatestDialog();
        // The latest dialog must be the download progress dialog. Waiting for it to close keeps
        // the tests from starting while the downloads still run.
        assertTrue(downloads instanceof ProgressDialog);
        try {
            waitFor(() -> !downloads.isShowing());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("naggingmoney.server");
    }

    /**
     * Delegates to AppServerTest.waitFor. The tests call it with a condition on server or app
     * state that changes after the triggering call has returned.
     */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        AppServerTest.waitFor(done);
    }

    /**
     * Clicks button on the visible support fragment, then picks entry choice of the menu it opens.
     * For example, 0 and 1 on the account button open register and edit, as the first test's
     * addresses show.
     */
    private void press(int button, int choice) {
        Util.getVisibleSupportFragment(activity).getView().findViewById(button).performClick();
        idle();
        choose(choice);
    }

    private static String shownPage() {
        // Reads the address last loaded into the first WebView found inside the latest alert
        // dialog.
        return shadowOf(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void registerAndEditOpenTheServersPagesWhenItAnswers() {
        open(4);
        press(R.id.btnAccount, 0);
        assertEquals(server.url() + "/register", shownPage());
        press(R.id.btnAccount, 1);
        // The edit page carries the user id and a password parameter whose value the test does not
        // pin.
        assertTrue(shownPage(), shownPage().startsWith(server.url() + "/edit_user?id=101&password="));

        server.stop();
        // With the server stopped but the network still up, the expected toast says the host can't
        // be reached now and to try later.
        press(R.id.btnAccount, 0);
        assertEquals("目前無法正常連接至碎碎念記帳主機，請稍候再試或至粉絲團反應", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network at all, the toast instead says editing needs a network
        // connection.
        press(R.id.btnAccount, 1);
        assertEquals("修改密碼或資料資料必須有網路連線，需連接至碎碎念記帳主機", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCloudBackupIsRestoredAndRecordsSyncBothWays() throws Exception {
        record("1", "現金", "午餐", "120");
        open(4);
        press(R.id.btnBackupData, 1);
        // Choice 1 on the backup button is the cloud upload; its toast arrives later, so the test
        // polls for it.
        waitFor(() -> "雲端備份完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.backups.containsKey("101"));

        record("1", "現金", "晚餐", "200");
        press(R.id.btnRestoreData, 1);
        assertEquals("|最後一次的備份時間：\n" + server.backupTimes.get("101") + "\n確定要還原嗎？", dialogText());
        confirm();
        waitFor(() -> "|雲端資料還原完成".equals(dialogText()));
        assertEquals("0", DB.getOne("SELECT COUNT(*) FROM post_list WHERE content='晚餐'"));
        // The dinner added after the backup is gone after the restore. The cash balance of -120 is
        // the backed-up lunch's 120 alone, without the 200 dinner.
        assertEquals("-120", DB.getOne("SELECT balance FROM account WHERE user_id=101 AND name='現金'"));
        assertEquals(120f, App.getSummaryMoney(1, 2), 0);

        // the developer menu's sync: up, then down into an emptied user
        press(R.id.btnDev, 3);
        // Developer-menu entry 3 uploads: the server's synced text for user 101 must hold the
        // lunch.
        assertTrue(server.synced.get("101").contains("午餐"));
        DB.exec("DELETE FROM post_list WHERE user_id=101");
        // Entry 2 downloads into the emptied table and must bring back exactly one lunch record.
        press(R.id.btnDev, 2);
        assertEquals("1", DB.getOne("SELECT COUNT(*) FROM post_list WHERE user_id=101 AND content='午餐'"));

        // once a day the app backs up by itself when it leaves the screen, on the allowed connection
        server.backups.clear();
        // The flag for whichever connection type Util reports is turned on, so the step holds on
        // either network state.
        Util.setAppConfigBoolean(Util.isMobileConnected() ? "auto_backup_3g" : "auto_backup_wifi", true);
        controller.pause().stop();
        waitFor(() -> server.backups.containsKey("101"));
        // Besides the upload, the last_backup setting must be written.
        waitFor(() -> !Util.getAppConfigString("last_backup").isEmpty());
        // and when it closes, which closes the database right after
        server.backups.clear();
        // The map was cleared first, so only an upload made during destroy can satisfy the next
        // wait.
        controller.destroy();
        waitFor(() -> server.backups.containsKey("101"));
    }

    @Test
    public void telemetryReachesHockeyAppAndTheServer() throws Exception {
        // started before the sign-in, the app reports its user when it comes back
        waitFor(() -> "active".equals(server.states.get("0")));
        // The handler is cleared, so the later wait can only pass once HockeyApp's
        // ExceptionHandler is installed again after the resume.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Pause then resume is the coming back: the state key moves from user "0" to "101".
        controller.pause().resume();
        waitFor(() -> "active".equals(server.states.get("101")));
        // the device record carries the push registration's token
        assertTrue(App.DeviceToken, !App.DeviceToken.isEmpty() && server.devices.toString().contains("\"token\":\"" + App.DeviceToken + "\""));
        // HockeyApp: its crash handler is in place, the time on screen is counted
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertTrue(activity.getSharedPreferences("HockeyApp", 0).getAll().keySet().toString().contains("usageTime"));
        controller.pause().stop().destroy();
        // The full teardown must end with the state quit for user 101.
        waitFor(() -> "quit".equals(server.states.get("101")));
    }
}
