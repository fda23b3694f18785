/*
 * Exercises the login fragment that MainActivity shows on start, what can follow a sign-in, and
 * the PIN lock. The sign-in follow-ups are moving data made without an account, offering a cloud
 * restore, offline sign-in as a stored user, and Google and Facebook sign-in. There is no base
 * class: start builds the activity itself, optionally after starting a NaggingServer and putting
 * its address in the naggingmoney.server property. stop resets that property, the sign-in
 * properties, App's static fields and the database after each test. Calling start again within a
 * test acts as a restart, with stored settings and the server carried over.
 */
package net.talraren.naggingmoney;

import static net.talraren.naggingmoney.ChatScreenTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Instrumentation.ActivityResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import eclipse.DB;
import eclipse.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import naggingmoney.server.NaggingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import signin.SignInScreens;

/** The login dialog that every start shows, the cloud-restore offer after it, and the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Null until a test starts with a server; the first test sets it back to null after stopping
     * it, so its restart runs offline.
     */
    private NaggingServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (server != null) server.stop();
        System.clearProperty("naggingmoney.server");
        System.clearProperty("signin.google.email");
        System.clearProperty("signin.facebook.email");
        // These App fields are static and are reset here by hand, so they don't reach the next
        // test.
        App.SocialUser.clear();
        DB.close();
        App.release();
        App.UserId = 0;
        App.ChatLastDate = "";
    }

    private MainActivity start(boolean withServer) throws Exception {
        // Only the first start(true) of a test starts a server; later calls reuse it, so the
        // restart steps of the social tests reach the same server state.
        if (withServer && server == null) {
            server = NaggingServer.start();
            System.setProperty("naggingmoney.server", server.url());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the posted main-looper work, so the login fragment is in place before the caller
        // looks for its views.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static View button(MainActivity activity, int id) {
        return activity.LoginFragment_2.getView().findViewById(id);
    }

    /**
     * Returns the latest toast, which can come from an earlier action if this login shows none.
     */
    static String login(MainActivity activity, String user, String password) {
        View dialog = activity.LoginFragment_2.getView();
        ((TextInputLayout) dialog.findViewById(R.id.usernameWrapper)).getEditText().setText(user);
        ((TextInputLayout) dialog.findViewById(R.id.passwordWrapper)).getEditText().setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The address the latest dialog's web view shows. */
    private static String page() {
        // Searches the latest dialog of any kind, not only alert dialogs, because the register and
        // forget pages open in one.
        return shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Depth-first search that returns the first WebView found, or null. For a view that isn't a
     * ViewGroup, the loop condition fails before the first child.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(View view) {
        // Down and up share the down time t and come 50 ms apart, both at the view's centre, so
        // the view gets a short press as real touch events rather than performClick.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Answers yes to the dialog shown with this message. */
    private static void yes(String message) {
        // Looks through every dialog shown so far, not only the latest, and presses the first
        // alert whose message matches exactly. It throws AssertionError when none does.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no dialog says " + message);
    }

    private static void yes() {
        // Presses the latest alert dialog's positive button without checking its message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theServersPagesOpenNoAccountDataMovesToTheAccountAndAStoredUserIsPickedOffline() throws Exception {
        MainActivity activity = start(true);
        button(activity, R.id.btnRegister).performClick();
        assertEquals(server.url() + "/register", page());
        button(activity, R.id.btnForget).performClick();
        assertEquals(server.url() + "/forget", page());
        // No user is stored yet, so the select button is hidden.
        assertEquals(View.GONE, button(activity, R.id.btnSelect).getVisibility());

        // a record made without an account goes to amy on her first sign-in, if she wants
        DB.exec("INSERT INTO post_list (user_id, type, content, money, date) VALUES (0, 1, '午餐', 120, ?)", new Object[]{Util.getNow()});
        login(activity, "amy", "amy12345");
        assertEquals("偵測到無帳號的資料，請問要轉移到新帳號嗎？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        // Answering yes moves the record to user 101.
        assertEquals("101", DB.getOne("SELECT user_id FROM post_list WHERE content='午餐'"));

        // the next start, offline and without auto sign-in, offers the stored user
        server.stop();
        server = null;
        // With auto_login off and UserId back to 0, the next start stops at the login fragment
        // instead of signing in again.
        Util.setAppConfigBoolean("auto_login", false);
        App.UserId = 0;
        activity = start(false);
        button(activity, R.id.btnSelect).performClick();
        AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
        // The list holds exactly the one user signed in before.
        assertEquals(1, users.getListView().getCount());
        shadowOf(users).clickOnItem(0);
        TextInputLayout user = activity.LoginFragment_2.getView().findViewById(R.id.usernameWrapper);
        assertEquals("amy", user.getEditText().getText().toString());
        // No server is running, so a wrong password must give 密碼錯誤 (wrong password). The right one
        // gives a toast ending in 離線登入 (offline login).
        assertEquals("密碼錯誤", login(activity, "amy", "amy1234"));
        assertTrue(login(activity, "amy", "amy12345").endsWith("離線登入"));
        assertEquals(101, App.UserId);
        ListView messages = App.ChatFragment.getView().findViewById(R.id.messagesContainer);
        // The chat adapter's item 1 must be the moved lunch, showing the data followed the
        // account.
        assertEquals("午餐", ((Hashtable) messages.getAdapter().getItem(1)).get("content"));
    }

    @Test
    public void aUserWithoutRecordsIsOfferedTheCloudBackup() throws Exception {
        MainActivity activity = start(true);
        // a backup amy made on another phone
        DB.exec("INSERT INTO post_list (user_id, type, content, money, date) VALUES (101, 1, '晚餐', 250, ?)", new Object[]{Util.getNow()});
        // The local backup is written, the table emptied, and the zip's bytes served as this
        // user's cloud backup, so the user signs in with no records.
        File zip = new File(activity.getCacheDir(), "amy.zip");
        assertTrue(App.writeBackup(zip));
        DB.exec("DELETE FROM post_list");
        server.backups.put("101", Files.readAllBytes(zip.toPath()));
        server.backupTimes.put("101", "2026-01-02 03:04:05");

        login(activity, "amy", "amy12345");
        // The offer quotes the server's backup time, so the whole message must match.
        yes("偵測到雲端存在備份資料\n備份時間：\n2026-01-02 03:04:05\n要選擇還原嗎？");
        // The restore ends later than the yes, so its final dialog is polled for.
        waitFor(() -> "雲端資料還原完成".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("250", DB.getOne("SELECT money FROM post_list WHERE user_id=101 AND content='晚餐'"));
    }

    @Test
    public void thePinIsAskedAtTheStartOnReturnAndForTheAccountsAndTenForgotsTurnTheLockOff() throws Exception {
        // The stored settings are those of an earlier run: auto sign-in without an account, plus
        // the PIN asked at start, on return from home and for the accounts page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", "no_account").putString("password", "12345678").putBoolean("auto_login", true)
                .putBoolean("enable_pinlock", true).putBoolean("pin_success", true)
                .putBoolean("pinlock_start", true).putBoolean("pinlock_home", true).putBoolean("pinlock_account", true).commit();
        MainActivity activity = start(false);
        // The passcode is set on LockManager's AppLock before any digit is tapped, so tapping 1234
        // below unlocks.
        LockManager.getInstance().getAppLock().setPasscode("1234");
        // Runs the main-looper work due within one second, not only what is due now.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        while (!asked.getComponent().getClassName().equals(LockActivity.class.getName())) asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppLock.UNLOCK_PIN, asked.getIntExtra(AppLock.EXTRA_TYPE, -1));
        assertTrue(App.ShowUnlockPin);

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, asked).setup().get();
        // "1234".split("") gives the four digits one by one, each found by the library's
        // pin_code_button_ id name.
        for (String digit : "1234".split("")) {
            tap(lock.findViewById(lock.getResources().getIdentifier("pin_code_button_" + digit, "id", lock.getPackageName())));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A correct PIN finishes the lock screen and clears ShowUnlockPin.
        assertTrue(lock.isFinishing());
        assertEquals(false, App.ShowUnlockPin);

        // back from the home screen
        controller.newIntent(new Intent());
        // A new intent to the running activity is the return from home, and it must ask for the
        // PIN again.
        assertEquals(LockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the accounts ask again; ten taps on "forgot" turn the lock off
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu1, 0);
        ShadowLooper.idleMainLooper();
        asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), asked.getComponent().getClassName());
        lock = Robolectric.buildActivity(LockActivity.class, asked).setup().get();
        View forgot = lock.findViewById(lock.getResources().getIdentifier("pin_code_forgot_textview", "id", lock.getPackageName()));
        // i runs 1 to 9, so nine taps only show the hint toast and leave enable_pinlock on. The
        // tenth tap below turns it off, finishes the lock and disables LockManager's lock.
        for (int i = 1; i < 10; i++) forgot.performClick();
        assertEquals("如忘記解鎖密碼請到粉絲團詢問解鎖方法", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.getAppConfigBoolean("enable_pinlock"));
        forgot.performClick();
        assertTrue(lock.isFinishing());
        assertEquals(false, Util.getAppConfigBoolean("enable_pinlock"));
        assertEquals(false, LockManager.getInstance().isAppLockEnabled());
    }

    /** Presses the button (none: the auto sign-in does) and answers the sign-in screen it opens through the stand-in, as the host would. */
    private static void signIn(MainActivity activity, int button) throws Exception {
        // button 0 presses nothing, for the restart where the auto sign-in opens the sign-in
        // screen by itself.
        if (button != 0) button(activity, button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // If nothing was started for a result, this gives null and reading intent throws.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The accounts the tests expect are set beforehand in the signin.google.email or
        // signin.facebook.email property, which stop clears.
        ActivityResult answer = SignInScreens.answer(screen);
        // Delivers the answer to the activity as the result of that started screen.
        shadowOf(activity).receiveResult(screen, answer.getResultCode(), answer.getResultData());
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the sign-in and the downloads after it, which end on the chat page. */
    private static void signedIn() throws Exception {
        // A set id is not enough: the wait also holds while the latest dialog is a progress dialog
        // still showing.
        waitFor(() -> App.UserId != 0 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void theGoogleButtonSignsInAsThePickedAccountAndAgainOnRestart() throws Exception {
        System.setProperty("signin.google.email", "carol@gmail.example");
        MainActivity activity = start(true);
        signIn(activity, R.id.btnGoogle);
        signedIn();
        // The first sign-in with a new Google account registers one and says so in a dialog that
        // must be answered.
        yes("已自動註冊一個可由Google或Facebook登入的帳號");
        String id = DB.getOne("SELECT id FROM [user] WHERE google='carol@gmail.example'");
        assertEquals(id, String.valueOf(App.UserId));
        assertTrue(!activity.LoginFragment_2.isAdded() && App.ChatFragment.isVisible());
        // auto_login_type is 1 after Google and 2 after Facebook; the restarts below expect the
        // matching login toast.
        assertEquals("1", Util.getAppConfigString("auto_login_type", ""));

        // UserId is reset and the app started again on the same server; the auto sign-in, with no
        // button pressed, must come back to the same id.
        App.UserId = 0;
        activity = start(true);
        signIn(activity, 0);
        signedIn();
        assertEquals(id, String.valueOf(App.UserId));
        assertEquals("使用Google帳號登入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFacebookButtonSignsInAsTheLoggedInAccountAndAgainOnRestart() throws Exception {
        System.setProperty("signin.facebook.email", "dave@fb.example");
        MainActivity activity = start(true);
        signIn(activity, R.id.btnFacebook);
        signedIn();
        String id = DB.getOne("SELECT id FROM [user] WHERE facebook='dave@fb.example'");
        assertEquals(id, String.valueOf(App.UserId));
        assertTrue(!activity.LoginFragment_2.isAdded() && App.ChatFragment.isVisible());
        assertEquals("2", Util.getAppConfigString("auto_login_type", ""));

        App.UserId = 0;
        activity = start(true);
        signIn(activity, 0);
        signedIn();
        assertEquals(id, String.valueOf(App.UserId));
        assertEquals("使用Facebook帳號登入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledFacebookSignInSaysSo() throws Exception {
        // No email property is set here, and the expected outcome is the cancel message with
        // UserId still 0.
        MainActivity activity = start(true);
        signIn(activity, R.id.btnFacebook);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Facebook登入已取消", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, App.UserId);
    }
}
