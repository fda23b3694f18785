/*
 * Tests the mission and site sync handlers and the batch writes of CheckmeDatabase. Most tests
 * pass a canned JSON body straight to a handler's onSuccess, then open a new CheckmeDatabase and
 * read the stored rows back. The others write rows directly with beginBatch, queueBatchRow and
 * flushBatch, in that order, before querying. Handlers report through the shared callback, which
 * keeps only the last failure in the failure field. Every connection calls createTables before its
 * first query.
 */
package com.alnovik.checkme.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.map.MapSite;
import com.alnovik.checkme.mission.Mission;
import com.alnovik.checkme.net.handler.MissionDataHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.SiteSyncHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** assign/list as the data sync chains it: the missions are stored, and corp/site asks for their sites. */
@RunWith(RobolectricTestRunner.class)
public class MissionSyncTest {
    /**
     * Each test gets its own instance, so each gets a freshly built Activity. It serves as the
     * Context for the handlers, the requests and the database.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Stays null unless a handler calls onFailure, so assertNull(failure) shows that the success
     * path ran.
     */
    private ResponseCallback.ApiError failure;

    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onFailure(ApiError error, Object data) {
            failure = error;
        }

        @Override
        public void onData(Object data) {
        }
    };

    /**
     * One channel, c1, holding two missions. m1 has status 3, sites 3 and 7, and one
     * mission_content key. m2 has status 0 and sites 7 and 9. The two site sets overlap on 7, so
     * their union is 3, 7 and 9.
     */
    private static final String ASSIGN_LIST = "{\"status\":true,\"ver_id\":\"4\",\"new\":[],\"data\":[{\"channel_id\":\"c1\","
            + "\"name\":\"Shops\",\"display_order\":1,\"img2\":\"http://img/c1.png\",\"reward\":\"30\",\"channel_type\":\"1\",\"data\":["
            + "{\"id\":\"m1\",\"name\":\"Check in\",\"img\":\"http://img/m1.png\",\"desc\":\"Visit\",\"reward\":\"20\",\"mission_type\":\"C\","
            + "\"start_date\":\"20260101\",\"end_date\":\"20261231\",\"display_order\":2,\"status\":3,\"channel_id_set\":[\"c1\"],"
            + "\"ver_id\":\"4\",\"available_site_id_set\":[\"3\",\"7\"],\"mission_content\":[{\"customize_key\":\"k1\"}]},"
            + "{\"id\":\"m2\",\"name\":\"Invoice\",\"img\":\"http://img/m2.png\",\"desc\":\"Buy\",\"reward\":\"10\",\"mission_type\":\"I\","
            + "\"start_date\":\"20260101\",\"end_date\":\"20261231\",\"display_order\":1,\"status\":0,\"channel_id_set\":[\"c1\"],"
            + "\"ver_id\":\"4\",\"available_site_id_set\":[\"7\",\"9\"]}]}]}";

    @Test
    public void storesTheMissionsAndHandsTheirSitesToTheChainedSiteRequest() throws Exception {
        MissionDataHandler handler = new MissionDataHandler(activity, callback);
        // The list request carries this handler, and the site request is chained after it, so the
        // handler's result can fill in the site request's extras.
        ApiRequest list = ApiRequest.getAssignList(activity, handler);
        ApiRequest site = ApiRequest.getSite(activity, new SiteSyncHandler(activity, callback), null);
        list.setNextRequest(site);

        // Calls onSuccess directly with status 200 and no headers, so no network is involved.
        handler.onSuccess(200, null, new JSONObject(ASSIGN_LIST));

        assertNull(failure);
        // Compared as sets because the order of the joined ids is not fixed. Site 7 is listed by
        // both missions but must appear only once.
        assertEquals(new HashSet<String>(Arrays.asList("3", "7", "9")),
                new HashSet<String>(Arrays.asList(site.extras.getString("site_id").split(","))));
        // The chained site request asks with version "0", not the list's ver_id of "4".
        assertEquals("0", site.extras.getString("ver_id"));

        CheckmeDatabase database = new CheckmeDatabase(activity);
        database.createTables();
        ArrayList<Mission> missions = database.findMissions("c1", null);
        database.close();
        Mission checkIn = missions.get(0);
        assertEquals("m1", checkIn.assignId);
        assertEquals("http://img/m1.png", checkIn.imageUrl);
        assertEquals("20", checkIn.point);
        // The mission's status field of 3 is read back as remaining.
        assertEquals(3, checkIn.remaining);
        assertEquals("C", checkIn.type);
        assertEquals("3,7", checkIn.siteId);
        // Each customize_key is stored wrapped in single quotes, so the single key k1 becomes
        // 'k1'.
        assertEquals("'k1'", checkIn.beaconKeys);
        assertEquals(0, missions.get(1).remaining);
    }

    @Test
    public void reportsAServerRefusalWithItsCodeAndMessage() throws Exception {
        MissionDataHandler handler = new MissionDataHandler(activity, callback);
        ApiRequest.getAssignList(activity, handler);

        // A body with status false ends in onFailure, carrying the server's error code and
        // message.
        handler.onSuccess(200, null, new JSONObject("{\"status\":false,\"error\":\"3001\",\"message\":\"expired\"}"));

        assertEquals("3001", failure.code);
        assertEquals("expired", failure.message);
    }

    @Test
    public void aSiteWhoseLocationHasNoCommaIsLeftOutOfTheSync() throws Exception {
        // Site 3's loc "25.03" has no comma, so it cannot be split into a latitude and a
        // longitude. Site 7's loc "25.04,121.56" can.
        new SiteSyncHandler(activity, callback).onSuccess(200, null, new JSONObject("{\"status\":true,\"ver_id\":\"2\",\"sites\":["
                + "{\"id\":\"3\",\"name\":\"A\",\"corp_name\":\"C\",\"corp_id\":\"c1\",\"loc\":\"25.03\",\"reward\":\"5\"},"
                + "{\"id\":\"7\",\"name\":\"B\",\"corp_name\":\"C\",\"corp_id\":\"c1\",\"loc\":\"25.04,121.56\",\"reward\":\"5\"}]}"));

        assertNull(failure);
        CheckmeDatabase database = new CheckmeDatabase(activity);
        database.createTables();
        ArrayList<MapSite> sites = database.findAllSites();
        database.close();
        assertEquals(1, sites.size());
        assertEquals("7", sites.get(0).id);
        // The longitude is the part after the comma, 121.56, compared with a delta of 0.
        assertEquals(121.56, sites.get(0).longitude, 0);
    }

    @Test
    public void updatesLeaveTheCallersConnectionOpenForItsNextQueries() throws Exception {
        // Every call here uses one connection. If an update closed it, the queries that follow
        // would fail.
        CheckmeDatabase database = new CheckmeDatabase(activity);
        database.createTables();
        ContentValues row = new ContentValues();
        row.put("id", "m1");
        row.put("channel_id_set", "c1");
        row.put("status", 3);
        database.beginBatch("Mission", CheckmeDatabase.MISSION_COLUMNS);
        database.queueBatchRow(row);
        database.flushBatch();
        // The same ContentValues is reused for the next table, so the mission keys are cleared
        // before the Exchange row is built.
        row.clear();
        row.put("serial", "s-1");
        row.put("my_exchanged", 0);
        database.beginBatch("Exchange", CheckmeDatabase.EXCHANGE_COLUMNS);
        database.queueBatchRow(row);
        database.flushBatch();

        // The status goes from 3 to 2, and the next query reads it back as remaining 2.
        database.updateMissionStatus("m1", 2);
        assertEquals(2, database.findMissions("c1", null).get(0).remaining);
        database.updateExchangeState("s-1", true);
        assertTrue(database.findAllExchanges().get(0).marked);
        database.close();
    }

    @Test
    public void aQueuedRowWithoutAValueStoresNull() throws Exception {
        CheckmeDatabase database = new CheckmeDatabase(activity);
        database.createTables();
        database.beginBatch("Exchange", CheckmeDatabase.EXCHANGE_COLUMNS);
        ContentValues row = new ContentValues();
        row.put("serial", "s-1");
        // The url is put explicitly as null, while name is never put at all. Both must come back
        // as null.
        row.put("url", (String) null);
        database.queueBatchRow(row);
        // The same object is queued again with only serial changed, and the url is still null.
        row.put("serial", "s-2");
        database.queueBatchRow(row);
        database.flushBatch();
        ArrayList<Exchange> exchanges = database.findAllExchanges();
        database.close();

        // Two queueBatchRow calls before one flushBatch give two stored rows.
        assertEquals(2, exchanges.size());
        assertNull(exchanges.get(0).url);
        assertNull(exchanges.get(1).name);
    }
}
