package com.alnovik.checkme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checkme resources as the given R.java names them: each id is the resource of that name in
 * the packaged resources, each layout inflates, and the images that are decoded as raw streams
 * are PNG files, not XML drawables.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckmeResourcesTest {
    private static final String LAYOUTS = "activity_capture_barcode activity_capture_qrcode activity_checkme "
            + "activity_checkme_main activity_game activity_manual_discover activity_manual_discover_list "
            + "activity_manual_gift activity_manual_mission activity_mobile_certification activity_mobile_confirm "
            + "activity_terms cell_channel_list cell_exchange_list cell_gift_list cell_history_point_list "
            + "cell_map_list cell_mission_list container_fragment custom_checkme_tab_btn custom_main_tab_btn "
            + "dialog_input_invoice fragment_checkme fragment_checkme_loading fragment_discovery "
            + "fragment_exchange_detail fragment_gift_detail fragment_gift_list fragment_history "
            + "fragment_history_point fragment_history_question fragment_listview fragment_listview_divider "
            + "fragment_login fragment_map fragment_mission fragment_mission_channel_empty "
            + "fragment_mission_detail fragment_mission_news fragment_question_113 textview_spinner view_action_bar";
    /** Decoded by FeedbackImageButton.setImageResource or handed to BitmapDescriptorFactory. */
    private static final String BITMAPS = "checkme_btn_list checkme_btn_map gift_btn_ex gift_btn_hadex "
            + "checkme_map_here checkme_map_shop";

    private static int id(Class<?> type, String name) throws Exception {
        return type.getField(name).getInt(null);
    }

    @Test
    public void layoutsInflateUnderTheirGivenIds() throws Exception {
        for (String name : LAYOUTS.split(" ")) {
            // a fresh host each time: two layouts hold the map <fragment>
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            int layout = id(R.layout.class, name);
            assertEquals(name, host.getResources().getResourceEntryName(layout));
            LayoutInflater.from(host).inflate(layout, new FrameLayout(host), false);
        }
    }

    @Test
    public void imagesSoundAndTextsTheCodeReadsDirectly() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String name : BITMAPS.split(" ")) {
            int image = id(R.drawable.class, name);
            assertEquals(name, res.getResourceEntryName(image));
            byte[] head = new byte[4];
            res.openRawResource(image).read(head);
            assertEquals(name, "\u0089PNG", new String(head, "ISO-8859-1"));
        }
        // MediaPlayer.create opens the sound as a file descriptor: it must be stored uncompressed
        assertNotNull(res.openRawResourceFd(R.raw.point_get));
        assertEquals("m（錯誤碼 c）", String.format(res.getString(R.string.dialog_error_msg_pattern), "m", "c"));
        assertEquals(4, res.getStringArray(R.array.spinQestionArray).length);
        assertEquals(3, res.getStringArray(R.array.spinMissionTypeArray).length);
    }
}
