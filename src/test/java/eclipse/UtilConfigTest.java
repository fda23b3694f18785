/*
 * Checks Util's app-setting getters and setters against the default SharedPreferences of the
 * activity passed to Util.init, which setUp calls before any setting is touched. Integers stored
 * as strings, the way list preferences write them, must read back as ints. Ints written with
 * setAppConfigInt must read back as strings. Booleans and the first-run markers go through the
 * same store.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App settings live in the default preferences that the settings screen writes. */
@RunWith(RobolectricTestRunner.class)
public class UtilConfigTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, and Util.init points Util at it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.init(activity);
    }

    @Test
    public void intsStoredAsStringsReadAsInts() {
        // a ListPreference stores its value as a string
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("month_first", "10").apply();
        // The stored "10" parses to 10, and the default of 1 is ignored.
        assertEquals(10, Util.getAppConfigInt("month_first", 1));
        Util.setAppConfigString("role", "5");
        // The overload without a default still parses the stored string.
        assertEquals(5, Util.getAppConfigInt("role"));
        // Nothing is stored under this key, so the given default of 7 comes back.
        assertEquals(7, Util.getAppConfigInt("week_first", 7));
        Util.setAppConfigString("history_days", "");
        // An empty string does not parse as a number, so the default of 30 is returned.
        assertEquals(30, Util.getAppConfigInt("history_days", 30));
    }

    @Test
    public void intsWrittenAsIntsSurviveTheStringConversionAtStart() {
        Util.setAppConfigInt("week_first", 1);
        // An int written with setAppConfigInt is readable as the string "1".
        assertEquals("1", Util.getAppConfigString("week_first"));
        // MainActivity turns them into strings for the list preferences
        Util.setAppConfigString("week_first", String.valueOf(Util.getAppConfigInt("week_first", 0)));
        assertEquals(1, Util.getAppConfigInt("week_first", 0));
        // After the rewrite, the raw preference is a string, which is the type a list preference
        // reads.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("week_first", null));
    }

    @Test
    public void stringsBooleansAndFirstRuns() {
        // A missing string key reads as an empty string rather than null.
        assertEquals("", Util.getAppConfigString("last_backup"));
        assertFalse(Util.hasAppConfig("show_refresh"));
        Util.setAppConfigBoolean("show_refresh", true);
        assertTrue(Util.hasAppConfig("show_refresh"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_refresh", false));
        assertTrue(Util.getAppConfigBoolean("show_refresh"));
        // A missing boolean key falls back to the given default.
        assertTrue(Util.getAppConfigBoolean("missing", true));

        // The first call for a version tag answers true and records it, and a second call answers
        // false; isAppFirstRun follows the same pattern without a tag.
        assertTrue(Util.isFirstRun("2.2.0"));
        assertFalse(Util.isFirstRun("2.2.0"));
        assertTrue(Util.isAppFirstRun());
        assertFalse(Util.isAppFirstRun());
    }
}
