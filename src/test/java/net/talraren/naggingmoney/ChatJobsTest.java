/*
 * Drives the chat as user 0, one feature per test, through real clicks, touches, looper time and
 * activity results. Many steps read the database directly, counting user 0's post_list rows or
 * reading balances and settings. Rows are found by type or content rather than by fixed positions,
 * since replies and dates share the list. The scanner tests build QR pictures, aim the camera
 * class at them, run the scanner activity the chat starts and feed its result back. Shared static
 * state in App and CaptureActivity is reset at the end of the test that sets it.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import co.mobiwise.fastgcm.GCMManager;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.soundcloud.android.crop.Crop;
import com.zxing.camera.PictureCamera;

import eclipse.DB;
import eclipse.Util;
import eclipse.activity.IntroduceActivity;
import eclipse.v4.Billing2Fragment;
import eclipse.v4.ImageViewFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

/** The chat screen's jobs as a user signed in without an account does them. */
// a screen tall enough for the whole chat
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatScreenTestBase {

    /**
     * The condition is appended after AND, so "1=1" counts all of user 0's rows.
     */
    private static int count(String where) {
        return Util.parseInt(DB.getOne("SELECT COUNT(*) FROM post_list WHERE user_id=0 AND " + where), 0);
    }

    @Test
    public void theStartCopiesTheDatabaseBuildsTheDrawerOpensTheChatAndShowsTheIntroOnce() {
        // A first start leaves no records for user 0 but a filled reply table, which comes with
        // the copied database.
        assertTrue(count("1=1") == 0 && !DB.getOne("SELECT COUNT(*) FROM reply").equals("0"));
        // 16 is the number of items in the drawer menu.
        assertEquals(16, activity.navigationView.getMenu().size());
        assertEquals(chat, Util.getVisibleSupportFragment(activity));
        assertFalse(activity.LoginFragment_2.isAdded());
        assertEquals("no_account", Util.getAppConfigString("user"));
        assertTrue(Util.getAppConfigBoolean("auto_login"));
        // the first run shows the introduction and sets the defaults
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroduceActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("TWD", Util.getAppConfigString("default_currency"));
        assertEquals("媽媽", App.getConfigRoleName("1"));
        // The expense page's account spinner holds 3 entries; the income page's holds 2, as the
        // next test shows.
        assertEquals(3, ((Spinner) input(R.id.spPiType)).getCount());
    }

    @Test
    public void anIncomeIsFiledOnTheIncomePageButNoEmptyOrHugeAmountAndTheVoiceTrialEnds() {
        // Page 1 of the chat's pager is the income page.
        chat.viewPager.setCurrentItem(1);
        idle();
        EditText item = chat.view_income.findViewById(R.id.edtItem);
        EditText money = chat.view_income.findViewById(R.id.edtMoney);
        Spinner account = chat.view_income.findViewById(R.id.spPiType);
        assertEquals(2, account.getCount());
        item.setText("薪水");
        // Typing 薪水 picks category position 8 by keyword.
        assertEquals(8, ((Spinner) chat.view_income.findViewById(R.id.spItemType)).getSelectedItemPosition());
        account.setSelection(1);
        // A send with no amount moves the focus to the amount field and stores nothing.
        chat.view_income.findViewById(R.id.chatSendButton).performClick();
        assertTrue(money.hasFocus());
        // 100000001 is refused as too large, and still nothing is stored.
        money.setText("100000001");
        chat.view_income.findViewById(R.id.chatSendButton).performClick();
        assertEquals("這金額也太大了吧!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("1=1"));

        Util.setAppConfigBoolean("reply_voice", true);
        // With the voice count already at 5, the next reply reaches the trial's limit. A toast
        // says so, and reply_voice is turned off.
        Util.setAppConfigInt("reply_voice_count", 5);
        money.setText("30000");
        chat.view_income.findViewById(R.id.chatSendButton).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Hashtable income = DB.getRecord("SELECT * FROM post_list WHERE type=3");
        assertEquals("銀行", income.get("dest"));
        assertEquals("8", income.get("item_type"));
        assertEquals("30000", DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name='銀行'"));
        assertEquals("今日收入 30,000", App.SummaryIncome.getText().toString());
        // The reply quotes the amount with no separator, while the summary shows 30,000.
        assertTrue(DB.getOne("SELECT content FROM post_list WHERE type=2").contains("30000元"));
        assertEquals("語音功能已達試用次數上限，想要完整使用可以付費購買喔", ShadowToast.getTextOfLatestToast());
        assertFalse(Util.getAppConfigBoolean("reply_voice"));
        // and the purchase page offers it
        assertTrue(Arrays.asList(((Billing2Fragment) activity.Fragments.get(6)).PRODUCTS).contains("net.talraren.naggingmoney.reply_voice"));
    }

    /** The list position of the first chat row of this type. */
    private static int row(SwipeMenuListView messages, String type) {
        // Scans the adapter rather than the visible children, so rows off screen are found too.
        // The result is -1 when no row matches.
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (type.equals(((Hashtable) messages.getAdapter().getItem(i)).get("type"))) return i;
        }
        return -1;
    }

    private static int indexOf(SwipeMenuListView messages, String content) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (content.equals(((Hashtable) messages.getAdapter().getItem(i)).get("content"))) return i;
        }
        return -1;
    }

    /**
     * Depth-first search that returns the first view of the class, the root included, or null when
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Drags the top of the list far down and lets go. */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // Down at y 10, ten moves 100 pixels apart every 20 ms, and up at y 1010 after 300 ms: a
        // drag of 1000 pixels.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 100 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 1010, 0));
        assertTrue(layout.isRefreshing());
        // the spinner's animation, which nothing draws here, would end by telling the listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // A second of looper time lets the older days load.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** What the camera hands back: a small picture. */
    private static Intent camera() {
        Intent camera = new Intent();
        // A camera that returns a thumbnail puts it as a Bitmap under the data extra; here it is
        // 40 by 30 pixels.
        camera.putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        return camera;
    }

    private SwipeMenuListView messages() {
        return (SwipeMenuListView) chat.getView().findViewById(R.id.messagesContainer);
    }

    @Test
    public void aReplyCanOnlyBeDeletedItsRoleRenamedAndHiddenAndRowsAndTransfersEditedOrDeleted() throws Exception {
        // today's message from the server comes before the usual replies
        DB.exec("INSERT INTO reply_daily (date, content) VALUES (?, '%n，今天發票開獎，%s就別買了！')", new Object[]{Util.getToday()});
        send("午餐", "120");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("親愛的，今天發票開獎，午餐就別買了！", DB.getOne("SELECT content FROM post_list WHERE type=2"));
        SwipeMenuListView messages = messages();
        // Editing a reply row is refused with a toast.
        swipeMenu(messages, row(messages, "2"), "編輯");
        assertEquals("回覆訊息無法進行編輯", ShadowToast.getTextOfLatestToast());

        // the reply's avatar opens its role
        messages.getChildAt(row(messages, "2") - messages.getFirstVisiblePosition()).findViewById(R.id.img1).performClick();
        idle();
        RoleDialogFragment role = shown(chat, RoleDialogFragment.class);
        assertEquals("碎碎念次數：1", role.tvReplyCount.getText().toString());
        assertEquals("媽媽", role.edtRoleName.getText().toString());
        // a rotation: the system makes the dialog anew from its saved state
        android.support.v4.app.Fragment.SavedState saved = chat.getChildFragmentManager().saveFragmentInstanceState(role);
        role.dismiss();
        // The new fragment is given the saved state before show, so it rebuilds the count without
        // the old instance.
        role = new RoleDialogFragment();
        role.setInitialSavedState(saved);
        role.show(chat.getChildFragmentManager(), "");
        idle();
        assertEquals("碎碎念次數：1", role.tvReplyCount.getText().toString());
        // a picture of one's own for the role, cropped square
        role.imageView.performClick();
        // Item 1 of the picture menu starts a chooser; its camera result is followed by a crop
        // request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, camera());
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // No crop activity runs here, so a 30 by 30 JPEG is written to the role's picture path
        // before the crop result comes back.
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(App.getRolePicPath("1")));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The stored reply now names 1.jpg, the picture of role 1.
        assertEquals("1.jpg", DB.getOne("SELECT reply_photo FROM post_list WHERE type=2"));
        role.edtRoleName.setText("老媽");
        role.edtNickName.setText("寶貝");
        // With apply-all checked, the rename reaches past replies too, so the stored reply is
        // named 老媽.
        role.chkApplyAll.setChecked(true);
        ok(role);
        assertEquals("寶貝", App.getNickName("3"));
        assertEquals("老媽", DB.getOne("SELECT reply_name FROM post_list WHERE type=2"));

        // the simple view leaves the replies out
        shadowOf(activity).clickMenuItem(R.id.action_toggle);
        assertEquals(-1, row(messages(), "2"));
        // Toggling back rebuilds the list, so the list view is fetched again.
        shadowOf(activity).clickMenuItem(R.id.action_toggle);
        idle();
        messages = messages();
        swipeMenu(messages, row(messages, "2"), "刪除");
        assertEquals(0, count("type=2"));
        // Deleting the expense gives the 120 back to 現金, so both the balance and today's summary
        // return to 0.
        swipeMenu(messages, row(messages, "1"), "刪除");
        assertEquals(0, count("1=1"));
        assertEquals("0", DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name='現金'"));
        assertEquals("今日支出 0", App.SummaryExpense.getText().toString());

        // a transfer row opens the transfer editor
        App.transferMoney("", "現金", "銀行", "存款", "500", "", true);
        idle();
        messages = messages();
        swipeMenu(messages, row(messages, "4"), "編輯");
        AccountTransferFragment transfer = shown(chat, AccountTransferFragment.class);
        assertEquals("500", transfer.edtMoney.getText().toString());
        transfer.edtMoney.setText("300");
        ok(transfer);
        // The edit replaces the 500 with 300 rather than adding to it, so 銀行 holds 300.
        assertEquals("300", DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name='銀行'"));
        assertEquals("300", ((Hashtable) messages().getAdapter().getItem(row(messages(), "4"))).get("money"));
    }

    @Test
    public void recentItemsRefillTheInputAPhotoGoesWithTheNextRecordAndAPullLoadsOlderDays() throws Exception {
        // A record 40 days old, outside the days the chat first loads, as the -1 below shows.
        App.insertPostList(AppTestBase.record("1", "現金", "舊帳", "10", Util.getDateFormat(Util.subDate(new java.util.Date(), 40), Util.FORMAT_DATETIME)));
        send("咖啡", "60");
        input(R.id.btnHistory).performClick();
        idle();
        ListView recent = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The recent list holds both items, with 咖啡 at row 0.
        assertEquals(2, recent.getAdapter().getCount());
        recent.performItemClick(null, 0, 0);
        assertEquals("咖啡", ((EditText) input(R.id.edtItem)).getText().toString());

        input(R.id.btnPic).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, camera());
        idle();
        // The picked photo waits in App.PicPath until the next sent record takes it, which clears
        // it.
        assertNotNull(App.PicPath);
        send("收據", "80");
        String photo = DB.getOne("SELECT post_photo FROM post_list WHERE content='收據'");
        assertTrue(new File(App.getPicPath(photo)).isFile());
        assertEquals(null, App.PicPath);
        SwipeMenuListView messages = messages();
        // The receipt is the last row; it is scrolled into view so its child view exists before
        // img3 is clicked.
        int receipt = messages.getAdapter().getCount() - 1;
        messages.setSelection(receipt);
        idle();
        messages.getChildAt(receipt - messages.getFirstVisiblePosition()).findViewById(R.id.img3).performClick();
        idle();
        assertNotNull(shown(chat, ImageViewFragment.class));

        // older days come in on a pull at the top
        assertEquals(-1, indexOf(messages(), "舊帳"));
        messages().setSelection(0);
        idle();
        pullDown(chat.swipeLayout);
        // The pull widens the loaded days to 60, bringing the 40-day-old record in at position 1.
        assertEquals(60, App.HistoryDays);
        assertEquals(1, indexOf(messages(), "舊帳"));
    }

    @Test
    public void aDueScheduleRunsAfterSignInTheSummaryPeriodIsChosenPushMessagesShowAndUsersSwitch() {
        // A daily 500 rent taken from 現金. The looper time lets the due schedule run and file it.
        DB.exec("INSERT INTO schedule (user_id, name, type, day, src, dest, money, fee, remind, disable) VALUES (0, '房租', '每日', '0', '現金', '', 500, 0, 0, 0)");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("500", DB.getOne("SELECT money FROM post_list WHERE user_id=0 AND content='房租' AND type=1"));
        assertEquals("今日支出 500", App.SummaryExpense.getText().toString());

        // the summary dialog: this month's row, picked, goes on the chat's buttons
        App.SummaryIncome.performClick();
        idle();
        InfoDialogFragment info = shown(chat, InfoDialogFragment.class);
        // The period radios are tagged by number; tag 5 is this month, and the choice is saved as
        // summary_type.
        info.getView().findViewWithTag("5").performClick();
        assertEquals("本月支出 500", App.SummaryExpense.getText().toString());
        assertEquals(5, Util.getAppConfigInt("summary_type", 0));

        // a push message: a plain one is shown, one with an address offers to open it; none once the app unregisters
        GCMManager.post("title=公告,message=新版上架");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A plain message shows its title and message.
        assertEquals("公告 新版上架", shadowOf(alert).getTitle() + " " + shadowOf(alert).getMessage());
        GCMManager.post("title=公告,message=新版上架,url=https://example.com/news");
        idle();
        // With a url the positive button reads 開啟, or the confirm_text when one is given.
        assertEquals("開啟", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        GCMManager.post("title=公告,message=新版上架,url=https://example.com/news,confirm_text=看看");
        idle();
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("看看", open.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cleared so the next started activity is the one the button opens, carrying the url as
        // its data.
        shadowOf(activity).clearNextStartedActivities();
        open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        GCMManager.getInstance(activity).unRegisterListener();
        GCMManager.post("title=公告,message=又一則");
        idle();
        // Once unregistered, the message raises no dialog, so the latest is still the earlier one.
        assertSame(open, ShadowAlertDialog.getLatestAlertDialog());

        // another user who signed in on this phone before
        DB.exec("INSERT INTO user (id, user, name, password) VALUES (101, 'amy', 'Amy', 'x'), (102, 'bob@mail.example', 'Bob', 'y')");
        DB.exec("INSERT INTO post_list (user_id, type, content, money, date) VALUES (102, 1, 'Bob的午餐', 90, '" + Util.getNow() + "')");
        shadowOf(activity).clickMenuItem(R.id.action_account);
        AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
        // Two stored users are offered; item 1 is the second, id 102.
        assertEquals(2, users.getListView().getCount());
        shadowOf(users).clickOnItem(1);
        idle();
        assertEquals(102, App.UserId);
        // The title adds the user's name in parentheses, and the chat shows that user's record.
        assertEquals("碎碎念記帳 (Bob)", activity.toolbar.getTitle().toString());
        assertEquals(1, indexOf(messages(), "Bob的午餐"));
    }

    @Test
    public void anExpenseOverTheDaysBudgetGetsTheBudgetReply() {
        // A day budget of 100, so a 150 expense goes over it.
        Util.setAppConfigInt("budget_day", 100);
        send("早餐", "150");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("親愛的，今天花了150元，超過預算100元了！", DB.getOne("SELECT content FROM post_list WHERE type=2"));
        // The day budget's set_2 reads 1 after the budget reply.
        assertEquals("1", DB.getOne("SELECT set_2 FROM config_user WHERE user_id=0 AND type='budget' AND key_1='day'"));
    }

    @Test
    public void anItemWithADollarSignOrABackslashIsRepeatedInTheReplyAndInTheDailyOne() {
        // Every reply text becomes one with %s for the item and %m for the amount.
        DB.exec("UPDATE reply SET content='%s 花了 %m 元'");
        // $ and a backslash have meanings in Java regex replacement text, so these items check
        // that both reply paths repeat them as typed.
        send("C$1咖啡", "60");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("C$1咖啡 花了 60 元", DB.getOne("SELECT content FROM post_list WHERE type=2"));

        Util.setAppConfigBoolean("reply_daily", true);
        DB.exec("INSERT INTO reply_daily (date, content) VALUES (?, '今天的%s')", new Object[] {Util.getToday()});
        // In Java source a\\b is the three characters a, backslash and b.
        send("a\\b", "30");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("今天的a\\b", DB.getOne("SELECT content FROM post_list WHERE type=2 ORDER BY id DESC"));
    }

    @Test
    public void theRestartServiceWaitsOffTheMainThreadUntilTheAppClosesThenStartsItAgain() throws Exception {
        // active is true while the app runs; the thread below clears it as onDestroy would.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("active", false));
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        // the app closes two seconds later (MainActivity.onDestroy writes this)
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            prefs.edit().putBoolean("active", false).commit();
        }).start();
        Robolectric.buildService(RestartService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(prefs.getBoolean("active", false)); // the start came back before the app closed
        // The restart is awaited because it comes from the service's own thread once active turns
        // false.
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSummaryPeriodIsChosenWhenNotAllRowsFitTheList() {
        App.SummaryIncome.performClick();
        idle();
        InfoDialogFragment info = shown(chat, InfoDialogFragment.class);
        // a list too short for the seven periods (as with a large font): the last rows are not laid out
        ListView periods = find(info.getView(), ListView.class);
        // Halving the height leaves the later period rows unlaid.
        periods.getLayoutParams().height = periods.getHeight() / 2;
        periods.requestLayout();
        idle();
        // Tag 1 is today's period.
        info.getView().findViewWithTag("1").performClick();
        assertEquals("今日支出 0", App.SummaryExpense.getText().toString());
        assertEquals(1, Util.getAppConfigInt("summary_type", 0));
        // the rows scrolled in take over the views of those scrolled out, but not their radios' state
        periods.scrollListBy(1000);
        idle();
        for (int i = 4; i <= 7; i++) {
            View radio = periods.findViewWithTag(String.valueOf(i));
            assertTrue(radio.isShown() && !((android.widget.RadioButton) radio).isChecked());
        }
    }

    /** Aims the camera stand-in at a picture of this QR code. */
    private static void aimAt(String text) throws Exception {
        // A 300-pixel picture by default.
        aimAt(text, 300);
    }

    private static void aimAt(String text, int size) throws Exception {
        // UTF-8 keeps the Chinese item names intact, and each cell of the matrix becomes a black
        // (0) or white pixel of the picture.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        }
        // The picture goes to a temporary PNG, deleted on exit, whose path PictureCamera is given
        // to read.
        File file = File.createTempFile("lens", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        PictureCamera.aim(file.getPath());
    }

    /** Runs the scanner the chat started until it closes (back in batch mode), and hands back its result. */
    private void scan(boolean batch) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is built from the intent the chat started for a result, then given a second
        // of looper time to read the code.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup();
        CaptureActivity scanner = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A batch scan keeps going, so back closes it; a single scan finishes on its own.
        if (batch) scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        // The full teardown lets the end of the test check that each scanner released its beep
        // player.
        controller.pause().stop().destroy();
        // The scanner's result code and intent go back to the chat as if it had returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void aScannedInvoiceIsFiledABatchScannedAddressIsOnlyShownOnceAndEachScannerLetsItsBeepGo() throws Exception {
        // the beep: Robolectric's player takes any file as a one-second sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        // Every created player is kept so its state can be checked at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        try {
            // The asserts below show how this invoice is filed: items of 32 and 50 summed to 82,
            // named after the first item with the item count, and one remark line per item.
            aimAt("AB12345678" + "1130315" + "1234" + "0000004c" + "00000052" + "00000000" + "12345678"
                    + "AAAAAAAAAAAAAAAAAAAAAA==" + ":**********" + ":2:2:1:牛奶:1:32:麵包:1:50");
            input(R.id.btnQRCode).performClick();
            scan(false);
            // Filing follows the scan result rather than happening during it, so the test waits
            // for it.
            waitFor(() -> count("inv_num='AB12345678'") == 1);
            Hashtable invoice = DB.getRecord("SELECT * FROM post_list WHERE inv_num='AB12345678'");
            assertEquals("82", invoice.get("money"));
            assertEquals("牛奶 等2項", invoice.get("content"));
            assertEquals("牛奶 x1 $32\n麵包 x1 $50", invoice.get("remark"));
            assertEquals("2024-03-15 12:00:00", invoice.get("date"));
            assertEquals("-82", DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name='現金'"));

            aimAt("https://example.com/menu");
            // A long press opens the scan menu; item 4 starts a batch scan.
            input(R.id.btnQRCode).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            scan(true);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("這個QRCode是網址的資訊：\nhttps://example.com/menu"));
            // The address is only shown, not filed, so there is still one expense.
            assertEquals(1, count("type=1"));
            // a photo picked next is taken (not the batch's codes again), and a single scan picked next returns its code
            input(R.id.btnPic).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, camera());
            idle();
            assertNotNull(App.PicPath);
            input(R.id.btnQRCode).performLongClick();
            // Item 3 starts a single scan, run without batch.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            scan(false);

            for (int size : new int[] {400, 800}) { // the dense left code of a 3-item invoice
                aimAt("ZX4810529611311024821000001f40000020d0000000024549210QkFSU0NIRUNLMTIzNDU2Nzg="
                        + ":**********:3:3:1:燕麥奶:2:95:吐司:1:135:雞蛋:1:200", size);
                input(R.id.btnQRCode).performClick();
                scan(false);
            }
            // The wait ends once this invoice is filed under its first item and the count of 3.
            waitFor(() -> "燕麥奶 等3項".equals(DB.getOne("SELECT content FROM post_list WHERE inv_num='ZX48105296'")));
            // each closed scanner let its beep player go
            assertEquals(5, players.size());
            for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        } finally {
            // Static scanner state and the pending photo are reset even when an assert fails,
            // since they would otherwise carry into later tests.
            PictureCamera.aim(null);
            App.PicPath = null;
            CaptureActivity.BATCH_SCAN = false;
            CaptureActivity.RESULTS.clear();
        }
    }
}
