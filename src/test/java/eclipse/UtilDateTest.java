/*
 * Exercises Util's date helpers with fixed calendar inputs, plus a few checks anchored on the
 * current day. Weeks are Sunday-to-Saturday windows from getWeekBeginEnd, and month and year
 * bounds come from getFirstDayOfMonth and its siblings. Callers shift these windows by whole days
 * with addDate2 to honour the week_first and month_first settings. Dates go in and out as strings
 * in Util.FORMAT_DATE or FORMAT_DATETIME, and strings that cannot be parsed give null.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date helpers in the forms the charts, records and schedules parse and store. */
@RunWith(RobolectricTestRunner.class)
public class UtilDateTest {

    @Test
    public void weeksRunSundayToSaturdayAndTheCurrentWeekHoldsToday() {
        // When a year starts midweek, week 1 begins on the Sunday before New Year's Day, so the
        // window spans two years.
        assertEquals(Arrays.asList("2023-12-31", "2024-01-06"), Util.getWeekBeginEnd(2024, 1, Util.FORMAT_DATE));
        // Week 10 starts nine weeks (63 days) after week 1 starts; counting across a leap
        // February, that lands on the third of March.
        assertEquals(Arrays.asList("2024-03-03", "2024-03-09"), Util.getWeekBeginEnd(2024, 10, Util.FORMAT_DATE));
        // late December stays in its year's count, and a Monday-start chart on a week-1 Sunday asks for week 0
        assertEquals(Arrays.asList("2024-12-29", "2025-01-04"), Util.getWeekBeginEnd(2024, 53, Util.FORMAT_DATE));
        // Week 0 is the seven days just before week 1.
        assertEquals(Arrays.asList("2023-12-24", "2023-12-30"), Util.getWeekBeginEnd(2024, 0, Util.FORMAT_DATE));

        // The list is a raw ArrayList, so its elements are cast to String before they are
        // compared.
        ArrayList week = Util.getWeekBeginEnd(Util.getYear(), Util.getWeekOfYear(), Util.FORMAT_DATE);
        String today = Util.getToday();
        // A plain string comparison is enough, because yyyy-MM-dd strings sort in date order.
        assertTrue(week + " " + today, today.compareTo((String) week.get(0)) >= 0 && today.compareTo((String) week.get(1)) <= 0);
        // getFirstDayOfWeek and getLastDayOfWeek must match the window computed for the current
        // year and week.
        assertEquals(week.get(0), Util.getFirstDayOfWeek(Util.FORMAT_DATE));
        assertEquals(week.get(1), Util.getLastDayOfWeek(Util.FORMAT_DATE));
        // week_first moves the window by days, as the charts do: Monday start
        assertEquals("2024-01-01", Util.addDate2((String) Util.getWeekBeginEnd(2024, 1, Util.FORMAT_DATE).get(0), 1));
    }

    @Test
    public void weekdayNumbersAndLabelsOfBothCounts() {
        // getWeekDay follows Calendar numbering, where Sunday is 1, and a time part in the string
        // does not change the day.
        assertEquals(Calendar.SUNDAY, Util.getWeekDay("2024-01-07"));
        assertEquals("日", Util.getWeekStr(Util.getWeekDay("2024-01-07 12:00:00")));
        // getWeekDay2 counts Monday as 1 through Sunday as 7, and getWeekStr2 maps that count to
        // its label.
        assertEquals(7, Util.getWeekDay2("2024-01-07"));
        assertEquals(1, Util.getWeekDay2("2024-01-08"));
        assertEquals("一", Util.getWeekStr2(Util.getWeekDay2("2024-01-08")));
        assertEquals("日", Util.getWeekStr2(7));
    }

    @Test
    public void monthAndYearBoundsWithMonthFirstShift() {
        assertEquals("2024-02-01", Util.getFirstDayOfMonth(2024, 2, Util.FORMAT_DATE));
        // February of a leap year ends on the 29th; the next check uses a non-leap year, where it
        // ends on the 28th.
        assertEquals("2024-02-29", Util.getLastDayOfMonth(2024, 2, Util.FORMAT_DATE));
        assertEquals("2023-02-28", Util.getLastDayOfMonth(2023, 2, "yyyy-MM-dd"));
        assertEquals("2024-12-31", Util.getLastDayOfYear(2024, Util.FORMAT_DATE));
        assertEquals("2024-01-01", Util.getFirstDayOfYear(2024, Util.FORMAT_DATE));
        // month_first 10 (offset 9): the month window is the 10th to the 9th of the next month
        assertEquals("2024-02-10", Util.addDate2(Util.getFirstDayOfMonth(2024, 2, Util.FORMAT_DATE), 9));
        assertEquals("2024-03-09", Util.addDate2(Util.getLastDayOfMonth(2024, 2, Util.FORMAT_DATE), 9));
        // the window moved back one month (field 2 = Calendar.MONTH)
        assertEquals("2024-02-29", Util.addDate2("2024-03-31", Calendar.MONTH, -1));
        assertEquals(Util.getFirstDayOfMonth(Util.FORMAT_DATE), Util.getFirstDayOfMonth(Util.getYear(), Util.getMonth(), Util.FORMAT_DATE));
    }

    @Test
    public void parsingFormattingAndShifting() {
        // Both an empty string and an out-of-range month and day parse to null instead of throwing
        // or rolling over.
        assertNull(Util.getDate(""));
        assertNull(Util.getDate("2024-13-40"));
        // isSameDay answers false when one of the dates is null.
        assertFalse(Util.isSameDay(Util.getDate(""), Util.getDate(Util.getNow())));
        // Any time of day on the same calendar date counts as the same day.
        assertTrue(Util.isSameDay(Util.getDate("2024-03-05 23:59:59"), Util.getDate(2024, 3, 5)));
        assertEquals("2024-03-05", Util.getDateFormat(Util.getDate(2024, 3, 5), "yyyy-MM-dd"));
        assertEquals("05", Util.getDateFormat("2024-03-05 10:20:30", "dd"));
        // Literal digits in the pattern are copied unchanged, which fixes the time at noon.
        assertEquals("2024-03-05 12:00:00", Util.getDateFormat(Util.getDate(2024, 3, 5), "yyyy-MM-dd 12:00:00"));
        // subDate keeps the time of day when the input has one and stays date-only when it does
        // not.
        assertEquals("2024-02-29 10:00:00", Util.subDate("2024-03-01 10:00:00", 1));
        assertEquals("2024-02-28", Util.subDate("2024-03-01", 2));
        // addDate takes a Calendar field, and a date-only string starts at midnight, so two
        // seconds later is 00:00:02.
        assertEquals("2024-03-01 00:00:02", Util.getDateFormat(Util.addDate("2024-03-01", Calendar.SECOND, 2), Util.FORMAT_DATETIME));
        // The range includes both ends, formats each day with the given pattern and carries on
        // across the month end.
        assertEquals(Arrays.asList("27", "28", "29", "1", "2"), Util.getDateRange("2024-02-27", "2024-03-02", "d"));
        // getMonth is 1-based, unlike Calendar.MONTH.
        assertEquals(3, Util.getMonth(Util.getDate("2024-03-05")));
        assertEquals(5, Util.getDay("2024-03-05"));
    }

    @Test
    public void datesArriveOnTheirDay() {
        // A date counts as arrived on its own day and afterwards but not before, and an empty date
        // never arrives.
        assertTrue(Util.isDateArrived(Util.getToday()));
        assertTrue(Util.isDateArrived(Util.addDate2(Util.getToday(), -1)));
        assertFalse(Util.isDateArrived(Util.addDate2(Util.getToday(), 1)));
        assertFalse(Util.isDateArrived(""));
    }
}
