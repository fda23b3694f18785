package com.alnovik.checkme.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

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
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ResponseCallback.Result2 failure;

    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onResult2(Result2 result2, Object data) {
            failure = result2;
        }

        @Override
        public void onData(Object data) {
        }
    };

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
        ApiRequest2 list = ApiRequest2.getAssignList(activity, handler);
        ApiRequest2 site = ApiRequest2.getSite(activity, new SiteSyncHandler(activity, callback), null);
        list.setCallback(site);

        handler.onSuccess(200, null, new JSONObject(ASSIGN_LIST));

        assertNull(failure);
        assertEquals(new HashSet<String>(Arrays.asList("3", "7", "9")),
                new HashSet<String>(Arrays.asList(site.extras.getString("site_id").split(","))));
        assertEquals("0", site.extras.getString("ver_id"));

        CheckmeDatabase database = new CheckmeDatabase(activity);
        database.createTables();
        ArrayList<Mission> missions = database.findMissions("c1", null);
        database.close();
        Mission checkIn = missions.get(0);
        assertEquals("m1", checkIn.assignId);
        assertEquals("http://img/m1.png", checkIn.imageUrl);
        assertEquals("20", checkIn.point);
        assertEquals(3, checkIn.remaining);
        assertEquals("C", checkIn.type);
        assertEquals("3,7", checkIn.siteId);
        assertEquals("'k1'", checkIn.beaconKeys);
        assertEquals(0, missions.get(1).remaining);
    }

    @Test
    public void reportsAServerRefusalWithItsCodeAndMessage() throws Exception {
        MissionDataHandler handler = new MissionDataHandler(activity, callback);
        ApiRequest2.getAssignList(activity, handler);

        handler.onSuccess(200, null, new JSONObject("{\"status\":false,\"error\":\"3001\",\"message\":\"expired\"}"));

        assertEquals("3001", failure.key);
        assertEquals("expired", failure.value);
    }
}
