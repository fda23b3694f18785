/*
 * Checks Util's string, CSV, number and JSON helpers at edge inputs: missing separators, empty
 * strings, null and text that is not a number.
 */
package eclipse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The string and list helpers at the edges their callers reach. */
@RunWith(RobolectricTestRunner.class)
public class UtilTextTest {

    @Test
    public void leftAndRightKeepTheTextWhenTheSeparatorIsAbsent() {
        // left returns the text before the separator and keeps the trailing space; when the
        // separator is absent, the whole string comes back.
        assertEquals("Remove ads ", Util.left("Remove ads (NaggingMoney)", "("));
        assertEquals("Remove ads", Util.left("Remove ads", "("));
        assertEquals("2024-03-05", Util.left("2024-03-05", " "));
        assertEquals("user", Util.left("user@mail.example", "@"));
        // right returns what follows the separator.
        assertEquals("10:20:30", Util.right("2024-03-05 10:20:30", " "));
    }

    @Test
    public void urlsIncludeAssetPages() {
        assertTrue(Util.isURL("file:///android_asset/release_history.html"));
        assertTrue(Util.isURL("https://www.facebook.com/naggingmoney/"));
        assertTrue(Util.isURL("http://127.0.0.1:8080/a?b=c"));
        assertFalse(Util.isURL(""));
        assertFalse(Util.isURL(null));
        // A bare file name has no scheme, and a space after the scheme fails the check.
        assertFalse(Util.isURL("release_history.html"));
        assertFalse(Util.isURL("http:// x"));
    }

    @Test
    public void csvListsAndNumbers() {
        // Splitting on commas keeps a leading empty field, while an empty string gives no elements
        // at all.
        assertArrayEquals(new String[] {"", "a", "b"}, Util.toArray(",a,b"));
        assertEquals(0, Util.toArray("").length);
        // The separator is treated as a regex, so the pipe has to be escaped.
        assertEquals(Arrays.asList("a", "b"), Util.toArrayList("a|b", "\\|"));
        assertEquals("0,1,2,3", Util.csvRange(0, 3));
        assertEquals("a|b", Util.join(Util.toArrayList("a,b"), "|"));
        assertEquals(5, Util.parseInt("", 5));
        // Surrounding spaces and a zero fraction still parse to 3, and null falls back to the
        // default.
        assertEquals(3, Util.parseInt(" 3.0 "));
        assertEquals(-2, Util.parseInt(null, -2));
        assertEquals(1.5f, Util.parseFloat("1.5"), 0f);
        assertTrue(Util.isNumeric("12") && !Util.isNumeric("name"));
    }

    @Test
    public void jsonSurvivesABadBodyAndRowsFilterCaseInsensitively() {
        // A body that is not JSON gives an empty table instead of throwing.
        Hashtable bad = Util.toHashtable(Util.toJSONObject(""));
        assertTrue(bad.isEmpty());
        Hashtable ok = Util.toHashtable(Util.toJSONObject("{\"res\":1,\"name\":null,\"user\":\"u\"}"));
        // Numbers are stored as strings, and a JSON null is stored as an empty string.
        assertEquals("1", ok.get("res"));
        assertEquals("", ok.get("name"));

        Hashtable r1 = new Hashtable(), r2 = new Hashtable();
        r1.put("name", "Lunch");
        r2.put("name", "Taxi");
        ArrayList rows = new ArrayList(Arrays.asList(r1, r2));
        // "contains[c]" matches regardless of case, while plain "contains" is case-sensitive, so
        // "lun" misses "Lunch".
        assertEquals(Arrays.asList(r1), Util.filterArray(rows, "contains[c]", "lun"));
        assertTrue(Util.filterArray(rows, "contains", "lun").isEmpty());
    }
}
