package com.alnovik.checkme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation.ActivityResult;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alnovik.checkme.database.ApiRequest2;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.gift.Gift;
import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.mission.Mission;
import com.alnovik.checkme.net.handler.ExchangeRedeemHandler;
import com.alnovik.checkme.net.handler.GiftExchangeHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.util.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import checkme.server.CheckmeServer;
import signin.FacebookGraph;
import signin.SignInScreens;

/** Start, login and data sync (jobs J1-J10, J33, J34), from CheckmeActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckmeStartTest {
    private CheckmeServer server;
    private Context app;

    @Before
    public void startServer() throws Exception {
        server = CheckmeServer.start();
        System.setProperty("checkme.api", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String pref(String key) {
        return PrefsHelper.getPreference(app, key);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Starts CheckmeActivity with the vendor's extras; follows it to the main screen and waits for the sync. */
    private Activity start(String extras) throws InterruptedException {
        Intent intent = new Intent();
        for (String pair : extras.split(",")) {
            intent.putExtra(pair.split("=")[0], pair.split("=")[1]);
        }
        Activity first = Robolectric.buildActivity(CheckmeActivity.class, intent).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next == null) {
            return first;
        }
        Activity main = Robolectric.buildActivity(CheckmeMainActivity.class, next).setup().get();
        until(() -> pref("CHECKME_UPDATED") != null || alert() != null);
        return main;
    }

    @Test
    public void unknownLoginTypeShowsItsAlert() throws Exception {
        Activity activity = start("type=9");
        assertEquals(app.getString(R.string.dialog_no_login_type_msg), message(alert()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vendorTypeStoresSourceAndVendorAndForwardsItsExtras() {
        Intent intent = new Intent().putExtra("type", "2").putExtra("email", "amy@mail.example")
                .putExtra("src", "7114").putExtra("vendor_uid", "v9");
        Activity activity = Robolectric.buildActivity(CheckmeActivity.class, intent).setup().get();
        assertEquals("7114", pref("src"));
        assertEquals("v9", pref("vendor_uid"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckmeMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("amy@mail.example", next.getStringExtra("email"));
        assertEquals("relogin", next.getStringExtra("relogin"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sdkTypeSignsInWithFacebookUnlessAnAccountIsStored() throws Exception {
        System.setProperty("signin.facebook.email", "cara@fb.example");
        Activity activity = start("type=0");
        ViewPager pages = ((LoginManualContainer) activity.findViewById(R.id.manualContainer)).getViewPager();
        assertEquals(3, pages.getAdapter().getCount());
        activity.findViewById(R.id.fbtnFbLogin).performClick();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityResult answer = SignInScreens.answer(screen);
        shadowOf(activity).receiveResult(screen, answer.getResultCode(), answer.getResultData());
        until(() -> activity.isFinishing());
        System.clearProperty("signin.facebook.email");
        assertEquals(CheckmeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1003", pref("LOGIN_ACCOUNT_ID"));
        assertEquals(FacebookGraph.userId("cara@fb.example"), server.data.getJSONArray("users").getJSONObject(2).getString("fbuid"));

        PrefsHelper.savePreference(app, "LOGIN_ACCOUNT_ID", "1001");
        Activity again = Robolectric.buildActivity(CheckmeActivity.class, new Intent().putExtra("type", "0")).setup().get();
        assertEquals("relogin", shadowOf(again).getNextStartedActivity().getStringExtra("relogin"));
    }

    @Test
    public void reloginOfEachVendorTypeStoresItsAccount() throws Exception {
        String[] starts = {"type=5,user_token=tok-amy", "type=1,fb_id=fb1001,fb_token=t", "type=2,email=amy@mail.example"};
        for (String extras : starts) {
            PrefsHelper.removePreference(app, "LOGIN_ACCOUNT_ID");
            start(extras);
            assertEquals(extras, "1001", pref("LOGIN_ACCOUNT_ID"));
            assertEquals("AMY1001", pref("USER_INVITE_CODE"));
        }
    }

    @Test
    public void phoneLoginWithoutEmailFindsThePhoneAccount() throws Exception {
        start("type=4,phone=0912345678,vendor_uid=v9");
        assertEquals("1002", pref("LOGIN_ACCOUNT_ID"));
        assertEquals("v9", pref("VENDOR_TOKEN"));
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndFinishes() throws Exception {
        synchronized (server.data) {
            server.data.getJSONArray("users").getJSONObject(0).put("passwd", "other");
        }
        Activity main = start("type=2,email=amy@mail.example");
        assertTrue(message(alert()), message(alert()).contains("wrong password"));
        press(alert());
        assertTrue(main.isFinishing());
    }

    @Test
    public void syncFillsTheLocalStoreAndKeepsItWhileTheVersionsHold() throws Exception {
        start("type=5,user_token=tok-amy");
        assertEquals("5.1", pref("MISSION_DATA_VER"));
        assertEquals("3", pref("SITE_DATA_VER"));
        assertEquals("2", pref("BEACON_DATA_VER"));
        assertEquals("1", pref("PROMOTION_DATA_VER"));
        assertEquals("120", pref("USER_POINT"));
        CheckmeDatabase db = new CheckmeDatabase(app);
        db.createTables();
        ArrayList<Mission> cafe = db.findMissions("c2", null);
        assertEquals(2, cafe.size());
        assertEquals("m2", cafe.get(1).assignId); // higher display order first
        assertEquals(0, cafe.get(1).remaining); // Amy has done her one run of m2
        assertEquals(2, cafe.get(0).remaining);
        assertEquals("m3", db.findMyMissions().get(0).assignId);
        assertEquals(3, db.findAllSites().size()); // the mission sites that have a location
        assertTrue(db.findGiftPromotion().imageUrl.endsWith("/img/p1.png"));

        db.updateMissionStatus("m1", 0);
        start("type=5,user_token=tok-amy");
        db.createTables();
        assertEquals(0, db.findMissions("c1", null).get(0).remaining);
        db.close();
    }

    @Test
    public void leftoverRecordsAreUploadedAndTheirDatabaseDeleted() throws Exception {
        File old = legacyRecord();
        start("type=5,user_token=tok-amy");
        assertFalse(old.exists());
        assertEquals("130", pref("USER_POINT")); // m1 gave Amy 10 points
    }

    @Test
    public void aFailedUploadIsReportedAndKeepsTheRecords() throws Exception {
        File old = legacyRecord();
        server.stop();
        start("type=5,user_token=tok-amy");
        assertTrue(message(alert()), message(alert()).contains("210401"));
        assertTrue(old.exists());
    }

    private File legacyRecord() {
        PrefsHelper.savePreference(app, "LOGIN_ACCOUNT_ID", "1001");
        File file = app.getDatabasePath("Personal3");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE Action (ID TEXT, Type TEXT, Time TEXT, Upload TEXT, BeaconID TEXT, Beacon TEXT, Barcode TEXT)");
        db.execSQL("INSERT INTO Action VALUES ('m1', 'C', '20240101 10:00:00', '0', 'b1', '1,1,uuid', '')");
        db.close();
        return file;
    }

    @Test
    public void preloadStoresTheMobileBonusAndAsksForAnUpdate() throws Exception {
        start("type=5,user_token=tok-amy");
        assertEquals("50", pref("MOBILE_BONUS"));

        PrefsHelper.removePreference(app, "LOGIN_ACCOUNT_ID");
        synchronized (server.data) {
            server.data.getJSONObject("app").put("latest_ver", "2.8.0");
        }
        Activity main = start("type=5,user_token=tok-amy");
        assertEquals("A new version of Checkme is out.", message(alert()));
        assertEquals("有新版本", shadowOf(alert()).getTitle().toString());
        press(alert());
        assertEquals("https://www.store.example/checkme", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
        assertNull(pref("LOGIN_ACCOUNT_ID"));
    }

    private static FragmentTabHost homeTabs(Activity main) {
        View view = main.findViewById(R.id.tabContentCheckme);
        while (!(view instanceof FragmentTabHost)) {
            view = (View) view.getParent();
        }
        return (FragmentTabHost) view;
    }

    @Test
    public void mainScreenShowsThePointsAndTheHomeTabsOfTheSource() throws Exception {
        Activity main = start("type=5,user_token=tok-amy");
        assertEquals("120", ((TextView) main.findViewById(R.id.txtPoint)).getText().toString());
        FragmentTabHost tabs = homeTabs(main);
        assertEquals("Mission", tabs.getCurrentTabTag());
        tabs.setCurrentTab(2);
        assertEquals("History", tabs.getCurrentTabTag());

        tabs = homeTabs(start("type=5,user_token=tok-amy,src=7114"));
        tabs.setCurrentTab(2);
        assertEquals("Question", tabs.getCurrentTabTag());
    }

    @Test
    public void backOnTheMainScreenAsksBeforeLeaving() throws Exception {
        Activity main = start("type=5,user_token=tok-amy");
        main.onBackPressed();
        assertEquals(app.getString(R.string.dialog_exit_app_msg), message(alert()));
        press(alert());
        assertTrue(main.isFinishing());
    }

    @Test
    public void redeemRecordsAreThoseOfTheLastThreeMonths() throws Exception {
        start("type=5,user_token=tok-amy");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiRequest2.redeemGift(app, new ExchangeRedeemHandler(activity, null, new Gift()), "g2", "120").execute();
        until(() -> "60".equals(pref("USER_POINT")));
        final Object[] result = {null};
        ApiRequest2.getRedeemRecords(app, new GiftExchangeHandler(activity, new ResponseCallback() {
            @Override
            public void onData(Object data) {
                result[0] = "loaded";
            }

            @Override
            public void onResult2(Result2 error, Object data) {
                result[0] = error.value;
            }
        }), 3).execute();
        until(() -> result[0] != null);
        assertEquals("loaded", result[0]);
        CheckmeDatabase db = new CheckmeDatabase(app);
        db.createTables();
        ArrayList<Exchange> records = db.findAllExchanges();
        assertEquals(1, records.size()); // Amy's exchange of January 2024 is older
        assertEquals("g2-000002", records.get(0).serial);
    }
}
