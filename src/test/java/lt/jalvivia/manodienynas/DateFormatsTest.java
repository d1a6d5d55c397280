/*
 * Robolectric tests of the app's date handling: Globals' short-date and reformatting helpers, the
 * location parser's need for a service-format date, and DatePickerDay's month and text. Inputs
 * built relative to today go through serviceDate, so the cases stay valid on any run day.
 */
package lt.jalvivia.manodienynas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.entities.DatePickerDay;
import lt.jalvivia.manodienynas.utils.parser.UserLocationJSONParser;

/** The service's "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" dates. */
@RunWith(RobolectricTestRunner.class)
public class DateFormatsTest {

    /**
     * Writes a calendar in the service's date format, so tests can build inputs relative to the
     * device's today.
     */
    private static String serviceDate(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(c.getTime());
    }

    @Test
    public void shortDateDependsOnHowRecentItIs() {
        // An old date shown with the flag true keeps only its yyyy-MM-dd part.
        assertEquals("2015-09-15", Globals.makeDateShort("2015-09-15 10:30:00", true, "en"));

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        // With the flag true, a time today shows as HH:mm, so 9 hours 5 minutes gives 09:05; with
        // the flag false the same value shows as the date.
        assertEquals("09:05", Globals.makeDateShort(serviceDate(today), true, "en"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(today.getTime()),
                Globals.makeDateShort(serviceDate(today), false, "en"));

        Calendar otherDay = (Calendar) today.clone();
        // Picks another day of the same year, day 1 unless today is day 1, in which case day 2, so
        // this case never lands on today.
        otherDay.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
        // Other days of the current year show as the full English month name and the day number.
        assertEquals(new SimpleDateFormat("MMMM, d", Locale.ENGLISH).format(otherDay.getTime()),
                Globals.makeDateShort(serviceDate(otherDay), true, "en"));

        // Text that is not a date comes back unchanged.
        assertEquals("yesterday", Globals.makeDateShort("yesterday", true, "en"));
    }

    @Test
    public void reformattingKeepsUnparsableText() {
        // Reformatting a full service date to HH:mm keeps only the time; an input that does not
        // parse is returned as it is, which here already matches.
        assertEquals("08:05", Globals.formateDateString("2019-09-15 08:05:00", "HH:mm", null));
        assertEquals("08:05", Globals.formateDateString("08:05", "HH:mm", null));
    }

    @Test
    public void locationNeedsAServiceDate() {
        String location = "{\"lng\":25.28,\"lat\":54.68,\"accuracy\":12.5,\"provider\":\"gps\",\"date\":\"%s\"}";
        // Only the space-separated service format parses; the T-separated form and a missing date
        // both give null.
        assertNotNull(UserLocationJSONParser.parse(String.format(location, "2019-09-15 10:30:00")));
        assertNull(UserLocationJSONParser.parse(String.format(location, "2019-09-15T10:30:00")));
        assertNull(UserLocationJSONParser.parse("{\"lng\":25.28,\"lat\":54.68}"));
    }

    @Test
    public void pickerDaysAreOneBasedAndZeroPadded() {
        // The month is one-based, so March reads as 3, and toString gives back the zero-padded
        // text.
        DatePickerDay day = new DatePickerDay("2019-03-05");
        assertEquals(3, day.getMonth());
        assertEquals("2019-03-05", day.toString());
    }
}
