/*
 * Drives the login screen, CheckmeActivity, with launch extras and checks where each route ends:
 * an alert, the main screen or the Facebook sign-in. Most tests call the inherited start helper
 * with comma-separated key=value extras. They then read the stored preferences, the local mission
 * database or the server's JSON data to see what login and sync left behind. Several tests change
 * server.data or the preferences and then start again, so the order of steps inside a test
 * matters; for example, LOGIN_ACCOUNT_ID is removed before a start that must log in anew.
 */
package com.alnovik.checkme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.mission.Mission;
import com.alnovik.checkme.util.PrefsHelper;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signin.FacebookGraph;
import signin.SignInScreens;

/** Start, login and data sync, from CheckmeActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckmeStartTest extends CheckmeScreenTestBase {

    /**
     * An unrecognised type value and a launch with no extras at all both end on the same alert,
     * and neither opens another screen.
     */
    @Test
    public void unknownOrMissingLoginTypeShowsItsAlert() throws Exception {
        Activity activity = start("type=9");
        assertEquals(app.getString(R.string.dialog_no_login_type_msg), message(alert()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = Robolectric.buildActivity(CheckmeActivity.class, new Intent()).setup().get(); // a plain launch
        assertEquals(app.getString(R.string.dialog_no_login_type_msg), message(alert()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vendorTypeStoresSourceAndVendorAndForwardsItsExtras() {
        // Type 2 with an email goes straight to the main screen. src and vendor_uid are kept in
        // preferences under their own names, and the forwarded intent carries the email plus a
        // relogin extra whose value is the word relogin.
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
        // The property is set before the activity starts and cleared once it has finished, so it
        // applies to this sign-in only.
        System.setProperty("signin.facebook.email", "cara@fb.example");
        Activity activity = start("type=0");
        ViewPager pages = ((LoginManualContainer) activity.findViewById(R.id.manualContainer)).getViewPager();
        // With no stored account, the login screen shows its manual pager, here with three pages.
        assertEquals(3, pages.getAdapter().getCount());
        activity.findViewById(R.id.fbtnFbLogin).performClick();
        // The Facebook button opens a sign-in screen for a result. SignInScreens.answer builds
        // that screen's reply, which is fed back to the activity as if the screen had closed.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityResult answer = SignInScreens.answer(screen);
        shadowOf(activity).receiveResult(screen, answer.getResultCode(), answer.getResultData());
        until(() -> activity.isFinishing());
        System.clearProperty("signin.facebook.email");
        assertEquals(CheckmeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Signing in creates the third user on the server: the stored account id is 1003, and that
        // user's fbuid equals FacebookGraph.userId for the same email.
        assertEquals("1003", pref("LOGIN_ACCOUNT_ID"));
        assertEquals(FacebookGraph.userId("cara@fb.example"), server.data.getJSONArray("users").getJSONObject(2).getString("fbuid"));

        // With an account id already stored, type 0 skips the Facebook screen and forwards to the
        // main screen as a relogin.
        PrefsHelper.savePreference(app, "LOGIN_ACCOUNT_ID", "1001");
        Activity again = Robolectric.buildActivity(CheckmeActivity.class, new Intent().putExtra("type", "0")).setup().get();
        assertEquals("relogin", shadowOf(again).getNextStartedActivity().getStringExtra("relogin"));
    }

    @Test
    public void reloginOfEachVendorTypeStoresItsAccount() throws Exception {
        // Token, Facebook id and email logins all resolve to Amy, account 1001, whose invite code
        // is AMY1001.
        String[] starts = {"type=5,user_token=tok-amy", "type=1,fb_id=fb1001,fb_token=t", "type=2,email=amy@mail.example"};
        for (String extras : starts) {
            // Clearing the account before each run keeps the value stored by the previous
            // iteration from passing the check.
            PrefsHelper.removePreference(app, "LOGIN_ACCOUNT_ID");
            start(extras);
            // The extras string is the failure message, so it names the route that broke.
            assertEquals(extras, "1001", pref("LOGIN_ACCOUNT_ID"));
            assertEquals("AMY1001", pref("USER_INVITE_CODE"));
        }
    }

    @Test
    public void phoneLoginWithoutEmailFindsThePhoneAccount() throws Exception {
        // Type 4 with a phone and no email resolves to account 1002, and vendor_uid is stored as
        // VENDOR_TOKEN rather than under its own name.
        start("type=4,phone=0912345678,vendor_uid=v9");
        assertEquals("1002", pref("LOGIN_ACCOUNT_ID"));
        assertEquals("v9", pref("VENDOR_TOKEN"));
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndFinishes() throws Exception {
        // Holding server.data's monitor keeps this edit from interleaving with other code that
        // synchronizes on the same object.
        synchronized (server.data) {
            server.data.getJSONArray("users").getJSONObject(0).put("passwd", "other");
        }
        Activity main = start("type=2,email=amy@mail.example");
        // The alert text doubles as the failure message, so a mismatch shows what the server
        // actually sent.
        assertTrue(message(alert()), message(alert()).contains("wrong password"));
        press(alert());
        assertTrue(main.isFinishing());
    }

    @Test
    public void syncFillsTheLocalStoreAndKeepsItWhileTheVersionsHold() throws Exception {
        start("type=5,user_token=tok-amy");
        // Each data set's version from the server is kept in its own preference, next to the
        // user's points.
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

        // Marking m1 locally and starting again with unchanged versions shows that the sync leaves
        // the local rows alone: m1 still has 0 runs remaining afterwards.
        db.updateMissionStatus("m1", 0);
        start("type=5,user_token=tok-amy");
        db.createTables();
        assertEquals(0, db.findMissions("c1", null).get(0).remaining);
        db.close();
    }

    @Test
    public void leftoverRecordsAreUploadedAndTheirDatabaseDeleted() throws Exception {
        // A stored Personal3 database with a pending action is uploaded during start and its file
        // removed. The server credits m1, taking Amy from 120 to 130 points.
        File old = legacyRecord();
        start("type=5,user_token=tok-amy");
        assertFalse(old.exists());
        assertEquals("130", pref("USER_POINT")); // m1 gave Amy 10 points

        // In the second round there is no account id, so the upload is refused but the old file is
        // still deleted. Login and sync then run, storing 1001 and setting CHECKME_UPDATED to its
        // own key name.
        old = legacyRecord();
        PrefsHelper.removePreference(app, "LOGIN_ACCOUNT_ID");
        PrefsHelper.removePreference(app, "CHECKME_UPDATED");
        start("type=5,user_token=tok-amy"); // refused without an account: deleted, then login and sync
        assertFalse(old.exists());
        assertEquals("1001", pref("LOGIN_ACCOUNT_ID"));
        assertEquals("CHECKME_UPDATED", pref("CHECKME_UPDATED"));
    }

    @Test
    public void aFailedUploadIsReportedAndKeepsTheRecords() throws Exception {
        File old = legacyRecord();
        // With the server stopped, the upload cannot reach it. The alert carries the code 210401,
        // and the database file stays in place.
        server.stop();
        start("type=5,user_token=tok-amy");
        assertTrue(message(alert()), message(alert()).contains("210401"));
        assertTrue(old.exists());
    }

    /**
     * Stores Amy's account id and writes a Personal3 database holding one Action row for mission
     * m1, with Upload set to '0' and beacon b1. It returns the file so a test can check whether
     * the file survives start.
     */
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
        // A normal start stores the server's mobile bonus, 50.
        start("type=5,user_token=tok-amy");
        assertEquals("50", pref("MOBILE_BONUS"));

        // The next start runs with no stored account and against a higher latest_ver. The update
        // alert appears, and its button opens the store link and finishes the activity, leaving no
        // account id stored.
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

    /**
     * Walks up the parents of the tab content until it meets the FragmentTabHost that holds it, so
     * the test does not depend on how deep the content sits.
     */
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
        // The points text shows Amy's 120 from the sync.
        assertEquals("120", ((TextView) main.findViewById(R.id.txtPoint)).getText().toString());
        FragmentTabHost tabs = homeTabs(main);
        // The first tab is Mission. The third tab is History by default and Question when the
        // start carries src=7114.
        assertEquals("Mission", tabs.getCurrentTabTag());
        tabs.setCurrentTab(2);
        assertEquals("History", tabs.getCurrentTabTag());

        tabs = homeTabs(start("type=5,user_token=tok-amy,src=7114"));
        tabs.setCurrentTab(2);
        assertEquals("Question", tabs.getCurrentTabTag());
    }

    @Test
    public void backOnTheMainScreenAsksBeforeLeaving() throws Exception {
        // Back on the main screen first shows the exit question; only pressing its button finishes
        // the activity.
        Activity main = start("type=5,user_token=tok-amy");
        main.onBackPressed();
        assertEquals(app.getString(R.string.dialog_exit_app_msg), message(alert()));
        press(alert());
        assertTrue(main.isFinishing());
    }
}
