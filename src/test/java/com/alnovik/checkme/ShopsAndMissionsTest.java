/*
 * Logs in as Amy and exercises the main screen: the Discovery map and list, the mission menus, and
 * the beacon, barcode and invoice missions. Each test starts CheckmeServer and points the app at
 * it through the checkme.api property. A test can edit server.data before start(), so the sync
 * carries the change. Time moves only through until, which sleeps, idles the main looper and hands
 * altbeacon's intents to BeaconIntentProcessor. GPS fixes come from here, permission answers from
 * allow and deny, and scanned codes from pictures that aim puts before PictureCamera. Results are
 * checked on screen, in preferences, in the local database and in the server's records.
 */
package com.alnovik.checkme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.map.MapActivity;
import com.alnovik.checkme.mission.NewsEmptyFragment;
import com.alnovik.checkme.ui.ManualActivity;
import com.alnovik.checkme.util.PrefsHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zxing.CaptureActivity;
import com.zxing.camera.PictureCamera;

import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import checkme.radio.BeaconRadio;
import checkme.server.CheckmeServer;

/**
 * Shops and missions from the Discovery tab and the mission menu, against
 * the server stand-in, with beacons before the radio stand-in and codes before the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsAndMissionsTest {
    /**
     * Beacon UUID passed to BeaconRadio.inRange followed by two numbers, as in UUID + ":1:1".
     * Those two numbers reappear before it in the server's sensor_key.
     */
    private static final String UUID = "74278bda-b644-4520-8f0c-720eaf059935";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The two halves of an invoice QR pair, which aim draws side by side. The server receives them
     * joined by !@$.
     */
    private static final String LEFT = "AB112233441040307123400000064000000640000000012345678ABCDEFGHIJKLMNOPQRSTUV==:**********:2:2:1:牛奶:1:32:";
    private static final String RIGHT = "**麵包:1:32";

    private CheckmeServer server;
    private Application app;
    private ActivityController<CheckmeMainActivity> controller;
    private CheckmeMainActivity main;
    /**
     * Set by the MediaPlayer create listener to the latest player the app made, so a test can
     * check the success sound.
     */
    private android.media.MediaPlayer sound;

    @Before
    public void device() throws Exception {
        server = CheckmeServer.start();
        System.setProperty("checkme.api", server.url());
        app = RuntimeEnvironment.getApplication();
        // Marks the mission manual as shown so it does not open over the mission screens; each
        // test decides for itself about the Discovery manuals.
        PrefsHelper.savePreference(app, "MANUAL_MISSION", "shown");
        // pageIndex is static and keeps its value between tests in one JVM, so it is reset here.
        ManualActivity.pageIndex = 0;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Every media source reports a 60000 ms duration, which lets the app's player prepare and
        // play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
        // The host runs altbeacon's service as Android would; a debug build lets the radio's beacons through.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        BeaconManager.setDistanceModelUpdateUrl(null);
        BeaconRadio.install();
        BeaconRadio.inRange("");
        // A created BeaconService is registered as the binder for its component. When
        // BeaconManager binds to that service, it reaches this instance inside the test process.
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), service.onBind(null));
    }

    @After
    public void stop() {
        // Stopping the server and clearing the camera picture keeps one test's server and codes
        // from reaching the next.
        server.stop();
        PictureCamera.aim(null);
    }

    /** Lets time pass until done: the clock moves on, and altbeacon's results reach the app as Android hands them on. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // Runs up to 600 rounds of a 10 ms sleep plus 100 ms of main looper time, which is about 6
        // s of wall time and 60 s of looper time before giving up. The sleep gives other threads,
        // such as the server's, time to answer.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Drains every started service each round. Only BeaconIntentProcessor intents are run,
            // which is how ranging results reach the app; the rest are dropped.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(BeaconIntentProcessor.class.getName())) {
                    Robolectric.buildIntentService(BeaconIntentProcessor.class, started).create().handleIntent();
                }
            }
        }
        // Checked again after the loop, so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Amy starts the app and the sync ends on the home tabs. */
    private void start() throws Exception {
        Intent login = new Intent().putExtra("type", "5").putExtra("user_token", "tok-amy");
        Activity first = Robolectric.buildActivity(CheckmeActivity.class, login).setup().get();
        // The main screen is built from the intent the login screen forwarded, so it gets the same
        // extras the login passed on.
        controller = Robolectric.buildActivity(CheckmeMainActivity.class, shadowOf(first).getNextStartedActivity()).setup();
        main = controller.get();
        // The home tabs appear only once the sync has finished.
        until(() -> main.findViewById(R.id.tabContentCheckme) != null);
    }

    /** The Discovery tab of the home tabs. */
    private void discovery() {
        ((FragmentTabHost) main.findViewById(R.id.tabContentCheckme).getParent().getParent()).setCurrentTabByTag("Discovery");
        // The tab switch commits its fragments on the main looper, which is idled so the Discovery
        // content exists when this returns.
        ShadowLooper.idleMainLooper();
    }

    private JSONObject amy() throws Exception {
        return server.data.getJSONArray("users").getJSONObject(0);
    }

    private JSONObject mission(int i) throws Exception {
        return server.data.getJSONArray("missions").getJSONObject(i);
    }

    /** The listeners that get the GPS fixes. */
    private static List<LocationListener> gps() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        // An empty list means the app has stopped its GPS updates.
        return shadowOf(manager).getLocationUpdateListeners();
    }

    private static void here(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current wall and elapsed clocks. It becomes the last known
        // GPS location and is also delivered to every registered listener.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).simulateLocation(fix);
    }

    /** The user allows what the app asked for last; returns it. */
    private String allow() {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Grants in the shadow app first, so permission checks made during the callback already
        // see the grant.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // Returning the permission lets a test assert which one was asked for, such as FINE or
        // CAMERA.
        return asked.requestedPermissions[0];
    }

    /** The user denies what the app asked for last. */
    private void deny() {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Nothing is granted, so the app sees a denial both in the callback and in later
        // permission checks.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(int i) {
        // Builds a fresh row view from the adapter, so it reflects the adapter's data rather than
        // what the list has laid out. Tests that need the rows on screen use getChildAt instead.
        return list().getAdapter().getView(i, null, list());
    }

    private void pick(int i) {
        // Hands the row view and position i, with id 0, to the list's item click listener.
        list().performItemClick(row(i), i, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Mission menu button, then the channel row and the mission row. */
    private void openMission(int menu, int channel, int mission) throws Exception {
        tap(menu);
        // The list exists only once the menu's screen is shown. Each pick idles the looper, so the
        // mission list is in place before the second pick.
        until(() -> list() != null);
        pick(channel);
        pick(mission);
    }

    private String title() {
        // Reads the title from the action bar's custom view rather than from the screen's own
        // views.
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.txtTitle)).getText().toString();
    }

    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null unless the latest alert is still showing and is not a ProgressDialog, so
        // search and upload spinners never count as an alert.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // Searches depth first: a fragment of the type is returned at once; otherwise its
            // child fragments are searched before the next sibling.
            T found = type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static GoogleMap map(FragmentManager manager) {
        GoogleMap[] map = {null};
        // The map arrives through a callback. Idling the looper lets the callback run, and the
        // method returns null if it has not run.
        find(manager, SupportMapFragment.class).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** What the app opened for a result on that screen (permission requests come in between). */
    private Intent opened(Class<?> screen) throws InterruptedException {
        Intent[] found = {null};
        until(() -> {
            // Each round takes the next intent started for a result and keeps it only if it
            // targets the screen. Others, such as permission requests, are consumed and dropped.
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The scanner the mission opened, started; its codes come from the camera stand-in. */
    private CaptureActivity scanner(int type) throws InterruptedException {
        Intent opened = opened(CaptureActivity.class);
        // The mission must have stored the scanner type before opening the scanner; -1 is only
        // this check's default for a missing value.
        assertEquals(type, PrefsHelper.getPreferences(main).getInt("scannerType", -1));
        return Robolectric.buildActivity(CaptureActivity.class, opened).setup().get();
    }

    /** The scanner closes with its result, which goes back to the mission. */
    private void back(CaptureActivity scanner) throws Exception {
        // The scanner finishes on its own once it has decoded the picture or taken typed input.
        until(scanner::isFinishing);
        Intent opened = scanner.getIntent();
        // The scanner's intent is the one main opened, so receiveResult matches it to main's
        // pending request.
        shadowOf(main).receiveResult(opened, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Draws the codes side by side on white and puts the picture before the camera stand-in. */
    private static void aim(BarcodeFormat format, String... codes) throws Exception {
        // Each code gets a cell 300 px wide, 300 px high for QR and 120 px for barcodes. The
        // picture adds 20 px of white on every side, so two QR codes make a 640 by 340 image.
        int w = 300, h = format == BarcodeFormat.QR_CODE ? 300 : 120;
        BufferedImage picture = new BufferedImage(w * codes.length + 40, h + 40, BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image starts black, so it is filled white before any code is drawn.
        int[] white = new int[picture.getWidth() * picture.getHeight()];
        Arrays.fill(white, 0xFFFFFF);
        picture.setRGB(0, 0, picture.getWidth(), picture.getHeight(), white, 0, picture.getWidth());
        for (int i = 0; i < codes.length; i++) {
            BitMatrix code = new MultiFormatWriter().encode(codes[i], format, w, h,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (code.get(x, y)) {
                        // Dark modules are drawn black, offset by the border and by i cells, so
                        // the second code starts at x = 320.
                        picture.setRGB(20 + i * w + x, 20 + y, 0);
                    }
                }
            }
        }
        File file = File.createTempFile("lens", ".png");
        // The picture file is deleted when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        PictureCamera.aim(file.getPath());
    }

    private int remaining(String channel, int i) {
        // Opens the local database around one query and returns the remaining runs of the i-th
        // mission in that channel.
        CheckmeDatabase db = new CheckmeDatabase(app);
        db.createTables();
        int remaining = db.findMissions(channel, null).get(i).remaining;
        db.close();
        return remaining;
    }

    @Test
    public void discoveryShowsTheTenNearestShopsAfterItsManualAndFineLocation() throws Exception {
        // Each kiosk lies 0.01 degrees of latitude further north than the last and is added to
        // mission 0's sites, so the shops sit at steps of about 1111 m from the user.
        for (int i = 1; i <= 9; i++) {
            server.data.getJSONArray("sites").put(new JSONObject().put("id", "2" + i).put("name", "Kiosk " + i)
                    .put("corp_name", "City Metro").put("corp_id", "c1").put("loc", (25.0330 + i * 0.01) + ",121.5654"));
            mission(0).getJSONArray("available_site_id_set").put("2" + i);
        }
        here(25.0330, 121.5654); // at Bean Cafe Xinyi
        start();
        discovery();
        ShadowLooper.idleMainLooper();

        // The manual opens over the main screen, so the controller is paused as it would be while
        // the manual is in front.
        controller.pause();
        Intent manual = opened(ManualActivity.class);
        ManualActivity pages = Robolectric.buildActivity(ManualActivity.class, manual).setup().get();
        // The manual closes only on its second tap. Once it returns RESULT_OK, Discovery asks for
        // fine location.
        pages.findViewById(R.id.layManual).performClick();
        assertFalse(pages.isFinishing());
        pages.findViewById(R.id.layManual).performClick();
        assertTrue(pages.isFinishing());
        shadowOf(main).receiveResult(manual, Activity.RESULT_OK, null);
        assertEquals(FINE, allow());
        controller.resume();

        GoogleMap map = map(main.getSupportFragmentManager());
        // There are eleven markers: the user's own plus the ten nearest shops. Marker 0 is the
        // user, and marker 1 is the shop at the same spot.
        assertEquals(11, map.getMarkers().size());
        assertEquals(app.getString(R.string.text_here_me), map.getMarkers().get(0).getTitle());
        assertEquals("Bean Cafe(Bean Cafe Xinyi)", map.getMarkers().get(1).getTitle());

        tap(R.id.fbtnDiscoveryMode);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(10, list().getCount());
        assertEquals("Bean Cafe(Bean Cafe Xinyi)", text(row(0), R.id.txtName));
        // The shop at the fix shows distance 0. Kiosk 1, 0.01 degrees north, shows 1111, matching
        // about 111 km per degree of latitude. Its 25 points are the 5 for the receipt plus the 20
        // for the cup.
        assertEquals("0", text(row(0), R.id.txtDistance));
        assertEquals("25", text(row(0), R.id.txtPoint));
        assertEquals("City Metro(Kiosk 1)", text(row(1), R.id.txtName));
        assertEquals("1111", text(row(1), R.id.txtDistance));

        // Picking a shop opens its mission list under the shop's name.
        pick(0);
        assertEquals("Bean Cafe", title());
        assertEquals("Scan your receipt", text(row(0), R.id.txtName));
        assertEquals("Scan the cup", text(row(1), R.id.txtName));
    }

    @Test
    public void withoutAFixTheHintOffersARetry() throws Exception {
        // Marking the Discovery manual as shown makes the location request come straight away.
        PrefsHelper.savePreference(app, "MANUAL_DISCOVER", "shown");
        start();
        discovery();
        controller.pause();
        allow();
        controller.resume();
        // With the permission but no fix yet, the app reports the location as unavailable;
        // dismissing the alert leaves a hint on screen.
        until(() -> alert() != null);
        assertEquals(app.getString(R.string.text_location_unavailable), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View hint = main.findViewById(R.id.labNoLocationHint);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // Tapping the hint hides it and tries again. The fix that then arrives closes the progress
        // dialog without a new alert, and the map shows the user plus three shops.
        hint.performClick();
        assertEquals(View.INVISIBLE, hint.getVisibility());
        here(25.0330, 121.5654);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, alert());
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertEquals(4, map(main.getSupportFragmentManager()).getMarkers().size());
        controller.pause();
        assertTrue(gps().isEmpty()); // what the grant and the resume started has stopped
    }

    @Test
    public void discoveryFollowsTheGpsFromItsFirstResumeWhenLocationIsAllowed() throws Exception {
        PrefsHelper.savePreference(app, "MANUAL_DISCOVER", "shown");
        PrefsHelper.savePreference(app, "MANUAL_DISCOVER_LIST", "shown");
        // With the permission already granted, the GPS runs from the first resume and no request
        // comes in between.
        shadowOf(app).grantPermissions(FINE);
        start();
        discovery();
        until(() -> list().getAdapter().getCount() == 3); // the shops are read
        here(25.0330, 121.5654);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, alert());
        assertEquals(4, map(main.getSupportFragmentManager()).getMarkers().size());

        // The list mode shows laid-out rows, so getChildAt reads what is actually on screen.
        tap(R.id.fbtnDiscoveryMode);
        until(() -> list().getChildCount() == 3);
        assertEquals("Bean Cafe(Bean Cafe Xinyi)", text(list().getChildAt(0), R.id.txtName));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the next fix the GPS reports
        here(25.0478, 121.5170); // at Main Station: the shown rows follow
        // The shown rows reorder by distance to the new fix.
        until(() -> text(list().getChildAt(0), R.id.txtName).equals("City Metro(Main Station)"));
        list().performItemClick(list().getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // Picking the new first row opens that site's missions.
        assertEquals("Check in at the station", text(row(0), R.id.txtName));
        controller.pause();
        assertTrue(gps().isEmpty());
    }

    @Test
    public void missionMenuListsNewsStoresAndTheMissionSites() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        here(25.0330, 121.5654);
        start();
        // News opens directly on a mission list; back returns to the menu.
        tap(R.id.fbtnMissionNews);
        assertEquals("Scan your receipt", text(row(0), R.id.txtName));
        main.onBackPressed();
        ShadowLooper.idleMainLooper();

        tap(R.id.fbtnMissionStores);
        until(() -> list() != null);
        assertEquals("Bean Cafe", text(row(0), R.id.txtName));
        // Bean Cafe's total of 25 is 5 for the receipt plus 20 for the cup.
        assertEquals("共 25 點", text(row(0), R.id.txtTotalPoint));
        pick(0);
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.imgMissionStatus).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imgMissionStatus).getVisibility()); // Amy has done it
        pick(1);
        assertEquals("Scan the cup", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("20", ((TextView) main.findViewById(R.id.txtPoint)).getText().toString());
        // Execute is disabled because Amy has used her one run of this mission.
        assertFalse(main.findViewById(R.id.fbtnExecuteMission).isEnabled());
        // A barcode result delivered straight to onActivityResult is still refused with the
        // already-played alert.
        main.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("result", "4710001000011"));
        assertEquals(app.getString(R.string.dialog_mission_played_msg), message(alert()));

        tap(R.id.fbtnLocation);
        Intent sites = shadowOf(main).getNextStartedActivity();
        MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, sites).setup().get();
        ShadowLooper.idleMainLooper();
        GoogleMap map = map(mapScreen.getSupportFragmentManager());
        // There are three markers: the user plus this mission's two sites, with Daan last.
        assertEquals(3, map.getMarkers().size());
        assertEquals(app.getString(R.string.text_here_me), map.getMarkers().get(0).getTitle());
        assertEquals("Bean Cafe(Bean Cafe Daan)", map.getMarkers().get(2).getTitle());
    }

    @Test
    public void theMissionsMapPutsTheShopWhereTheUserStandsFirst() throws Exception {
        // Moves Bean Cafe Daan onto the user's position, so the map lists it first after the
        // user's own marker.
        server.data.getJSONArray("sites").getJSONObject(2).put("loc", "24.9032,121.5654"); // Bean Cafe Daan
        shadowOf(app).grantPermissions(FINE);
        here(24.9032, 121.5654);
        start();
        openMission(R.id.fbtnMissionStores, 0, 1);
        tap(R.id.fbtnLocation);
        MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Bean Cafe(Bean Cafe Daan)", map(mapScreen.getSupportFragmentManager()).getMarkers().get(1).getTitle());
    }

    @Test
    public void mapScreenAsksForTheLocationStopsTheGpsOnPauseAndKeepsItsSitesWhenTurned() throws Exception {
        here(25.0330, 121.5654);
        start();
        openMission(R.id.fbtnMissionStores, 0, 1);
        tap(R.id.fbtnLocation);
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The map screen asks for the location as it starts. The grant is given while the screen
        // is paused and is answered before it resumes.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.pause();
        shadowOf(app).grantPermissions(FINE);
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        screen.resume();
        screen.pause();
        // Pausing after that resume leaves no GPS listener.
        assertTrue(gps().isEmpty());

        screen.resume().recreate();
        ShadowLooper.idleMainLooper();
        // After recreating, the sites are still shown: the user plus two.
        assertEquals(3, map(screen.get().getSupportFragmentManager()).getMarkers().size());
    }

    @Test
    public void beaconCheckInEarnsThePoints() throws Exception {
        // An empty new list makes the news tab show its empty fragment.
        server.data.put("new", new JSONArray());
        start();
        tap(R.id.fbtnMissionNews);
        assertEquals(app.getString(R.string.text_mission_news_empty),
                ((TextView) find(main.getSupportFragmentManager(), NewsEmptyFragment.class).getView()).getText());
        main.onBackPressed();
        ShadowLooper.idleMainLooper();

        openMission(R.id.fbtnMissionDistrict, 0, 0);
        assertEquals("Check in at the station", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        // A beacon is in range before execution. The search needs fine location, so the denial
        // below brings no progress dialog.
        BeaconRadio.inRange(UUID + ":1:1");
        tap(R.id.fbtnExecuteMission);
        deny(); // no search without the location
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        tap(R.id.fbtnExecuteMission);
        assertEquals(FINE, allow());
        // Success shows a toast and plays a sound. Amy goes from 120 to 130 both locally and on
        // the server, and the mission has 2 runs left.
        until(() -> app.getString(R.string.toast_mission_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sound.isPlaying());
        assertEquals("130", PrefsHelper.getPreference(app, "USER_POINT"));
        assertEquals(2, remaining("c1", 0));
        assertEquals(130, amy().getInt("point"));
        JSONObject execution = amy().getJSONArray("assign_records").getJSONObject(0).getJSONObject("execution");
        assertEquals("b1", execution.getString("sensor_id"));
        // Both sides are compared in upper case, so the record matches whatever case the UUID was
        // reported in.
        assertEquals("1,1," + UUID.toUpperCase(), execution.getString("sensor_key").toUpperCase());
        assertNotNull(list()); // back on the mission list
    }

    @Test
    public void turningTheDeviceOnAMissionStartsAgainOnTheHomeTabs() throws Exception {
        start();
        openMission(R.id.fbtnMissionDistrict, 0, 0);
        // Recreating on a mission screen returns to the home tabs, whose mission buttons appear
        // once the reload ends.
        main = controller.recreate().get();
        until(() -> main.findViewById(R.id.fbtnMissionDistrict) != null);
    }

    @Test
    public void noBeaconInRangeOffersAnotherSearch() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        start();
        // Nothing is put in range, so the search ends in the no-beacon alert. Its button starts
        // the search again, and Amy's points stay at 120.
        openMission(R.id.fbtnMissionDistrict, 0, 0);
        tap(R.id.fbtnExecuteMission);
        until(() -> alert() != null);
        assertEquals(app.getString(R.string.dialog_no_beacon_msg), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.dialog_scan_beacon_msg), message(ShadowDialog.getLatestDialog()));
        assertEquals(120, amy().getInt("point"));
    }

    @Test
    public void closingTheMissionDuringABeaconSearchEndsTheSearch() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        start();
        openMission(R.id.fbtnMissionDistrict, 0, 0);
        tap(R.id.fbtnExecuteMission);
        until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.dialog_scan_beacon_msg), message(ShadowDialog.getLatestDialog()));
        // Destroying the main screen in the middle of the search must leave no alert once the
        // search time has passed.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // past the 5 s search
        assertEquals(null, alert());
    }

    @Test
    public void beaconAndBarcodeMissionTakesOnlyABarcodeOfItsList() throws Exception {
        // Sets the mission's barcode on the server and removes its done mark, so Amy can play it
        // again.
        mission(1).getJSONArray("mission_content").getJSONObject(0).put("barcode", "EAN 4710001000011");
        amy().getJSONObject("done").remove("m2");
        shadowOf(app).grantPermissions(FINE);
        start();
        openMission(R.id.fbtnMissionStores, 0, 1);
        View execute = main.findViewById(R.id.fbtnExecuteMission);
        BeaconRadio.inRange(UUID + ":1:2");
        execute.performClick();
        // Execution first asks for the camera; the beacon at UUID:1:2 is already in range.
        until(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, allow());
        // A code that is not on the list brings the barcode error alert and no points.
        aim(BarcodeFormat.CODE_128, "4710001000099");
        back(scanner(0));
        assertEquals(app.getString(R.string.dialog_scan_barcode_error_msg), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        execute.performClick();
        aim(BarcodeFormat.CODE_128, "4710001000011");
        back(scanner(0));
        // The listed code earns 20 points, taking Amy from 120 to 140. The record holds the code
        // and beacon b2, the done count becomes 1, and execute is disabled again.
        until(() -> "140".equals(PrefsHelper.getPreference(app, "USER_POINT")));
        assertFalse(execute.isEnabled());
        assertEquals(1, amy().getJSONObject("done").getInt("m2"));
        JSONObject execution = amy().getJSONArray("assign_records").getJSONObject(0).getJSONObject("execution");
        assertEquals("4710001000011", execution.getString("barcode"));
        assertEquals("b2", execution.getString("sensor_id"));
    }

    @Test
    public void invoiceMissionSubmitsTheScannedAndTheTypedInInvoice() throws Exception {
        start();
        openMission(R.id.fbtnMissionStores, 0, 0);
        // Both invoice halves are in one picture, so one scan reads them together.
        aim(BarcodeFormat.QR_CODE, LEFT, RIGHT);
        tap(R.id.fbtnExecuteMission);
        deny();
        assertEquals(-1, PrefsHelper.getPreferences(main).getInt("scannerType", -1)); // no scanner without the camera
        tap(R.id.fbtnExecuteMission);
        assertEquals(Manifest.permission.CAMERA, allow());
        back(scanner(1));
        // The receipt mission gives 5 points, taking Amy from 120 to 125.
        until(() -> "125".equals(PrefsHelper.getPreference(app, "USER_POINT")));
        JSONObject execution = amy().getJSONArray("assign_records").getJSONObject(0).getJSONObject("execution");
        // The two halves are submitted joined by !@$, and the bar code field stays empty.
        assertEquals(LEFT + "!@$" + RIGHT, execution.getString("invoice_qr_code"));
        assertEquals("", execution.getString("invoice_bar_code"));

        // With no picture the camera decodes nothing, so the invoice is entered by hand in the
        // scanner's dialog.
        PictureCamera.aim(null);
        pick(0);
        tap(R.id.fbtnExecuteMission);
        CaptureActivity scanner = scanner(1);
        scanner.findViewById(R.id.btnInputInvoice).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etxtNumberInput)).setText("AB123");
        input.findViewById(R.id.ibtnSend).performClick();
        // A short number such as AB123 is refused with an alert, and the dialog stays open.
        assertEquals(app.getString(R.string.dialog_invoice_number_err), message(alert()));
        ((EditText) input.findViewById(R.id.etxtNumberInput)).setText("ab-12345678"); // the dialog strips the dash
        input.findViewById(R.id.btnDateInput).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 2 is March: the date is 7 March 2015.
        date.updateDate(2015, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) input.findViewById(R.id.etxtRandomInput)).setText("1234");
        ((EditText) input.findViewById(R.id.etxtEidInput)).setText("87654321");
        input.findViewById(R.id.ibtnSend).performClick();
        back(scanner);
        until(() -> "130".equals(PrefsHelper.getPreference(app, "USER_POINT")));
        execution = amy().getJSONArray("assign_records").getJSONObject(1).getJSONObject("execution");
        // The submitted bar code is 10403, then the number upper-cased without its dash, then the
        // random code 1234 and the EID 87654321.
        assertEquals("10403AB12345678123487654321", execution.getString("invoice_bar_code"));
        // The receipt mission started with 2 runs; after these two it has 0.
        assertEquals(0, remaining("c2", 0));
    }
}
