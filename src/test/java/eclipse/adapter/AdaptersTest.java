/*
 * Robolectric tests for three list adapters. Each test builds rows of key/value maps and binds
 * them through a row layout, pairing each key in the from-array with the view id at the same index
 * in the to-array. It then checks the views that getView returns. The third test also runs the
 * adapter's filter, which finishes off the calling thread and publishes its result through the
 * main looper, so the test polls that looper until the count changes.
 */
package eclipse.adapter;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import eclipse.Host;

import net.talraren.naggingmoney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Builds a row from alternating key and value arguments, so ("title", "Week") maps title to
     * Week. An odd count throws ArrayIndexOutOfBoundsException when the last key looks for its
     * value.
     */
    private static Hashtable row(String... pairs) {
        Hashtable row = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2)
            row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    @Test
    public void customArrayAdapterBindsEachKeyToItsView() {
        AppCompatActivity host = Host.start().get();
        ArrayList rows = new ArrayList(Arrays.asList(row("title", "Week", "subtitle", "120"), row("title", "Month", "subtitle", "480")));
        CustomArrayAdapter adapter = new CustomArrayAdapter(host, rows, R.layout.listview_item_chart_expense,
                new String[]{"title", "subtitle"}, new int[]{R.id.title, R.id.subtitle});
        ListView list = new ListView(host);
        list.setAdapter(adapter);
        assertEquals(2, adapter.getCount());
        // Position 1 is the second row, so its two text views read Month and 480, in the order of
        // the to-array.
        assertEquals("[Month, 480]", Host.texts(adapter.getView(1, null, list)).toString());
    }

    @Test
    public void customSimpleAdapterAlternatesRowColours() {
        AppCompatActivity host = Host.start().get();
        List<Map<String, String>> rows = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            Map<String, String> row = new HashMap<>();
            row.put("name", name);
            rows.add(row);
        }
        CustomSimpleAdapter adapter = new CustomSimpleAdapter(host, rows, android.R.layout.simple_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1});
        // Set before getView, so each view built below takes its background from COLORS by
        // position: index 1 for row 1 and index 0 for row 0.
        adapter.ALTERNATE_COLOR = true;
        ListView list = new ListView(host);
        View second = adapter.getView(1, null, list);
        assertEquals("[b]", Host.texts(second).toString());
        assertEquals(adapter.COLORS[1], ((ColorDrawable) second.getBackground()).getColor());
        assertEquals(adapter.COLORS[0], ((ColorDrawable) adapter.getView(0, null, list).getBackground()).getColor());
    }

    @Test
    public void simpleAdapterSetsSwitchesAndFiltersRows() throws Exception {
        AppCompatActivity host = Host.start().get();
        List rows = new ArrayList(Arrays.asList(row("text", "Lunch", "sw", "1"), row("text", "Dinner", "sw", "0")));
        SimpleAdapter adapter = new SimpleAdapter(host, rows, R.layout.listview_item_switch,
                new String[]{"text", "sw"}, new int[]{R.id.text, R.id.sw});
        ListView list = new ListView(host);
        list.setAdapter(adapter);
        // The value "1" binds to a checked switch and "0" to an unchecked one.
        assertTrue(((Switch) adapter.getView(0, null, list).findViewById(R.id.sw)).isChecked());
        View dinner = adapter.getView(1, null, list);
        assertFalse(((Switch) dinner.findViewById(R.id.sw)).isChecked());
        assertEquals("[Dinner]", Host.texts(dinner).toString());

        // LUN in capitals still has to match Lunch, so the match must ignore case. The loop runs
        // the main looper every 10 ms and gives up after 200 rounds, about two seconds; after that
        // the assertion reports the wrong count.
        adapter.getFilter().filter("LUN");
        for (int i = 0; i < 200 && adapter.getCount() != 1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Lunch", adapter.getItem(0) instanceof Map ? ((Map) adapter.getItem(0)).get("text") : null);
        // An empty constraint brings back both rows.
        adapter.getFilter().filter("");
        for (int i = 0; i < 200 && adapter.getCount() != 2; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, adapter.getCount());
        ((SimpleFilter) adapter.getFilter()).performFiltering("LUN");	// as on the filter's worker thread
        assertEquals(2, adapter.getCount());	// the shown rows change only on the UI thread
    }
}
