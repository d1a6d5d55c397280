/*
 * Drives two bundled libraries: the calendar date picker activity and the ads banner layout. The
 * picker test sets a month, checks the leading padding cell and the header labels, then taps cells
 * and reads the result the activity finishes with. The ads test loads a banner twice from the test
 * server, once with its HTML and once with that emptied. It follows the listener's results and the
 * visibility of the layout and its parent.
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import lt.jalvivia.calendardatepicker.CalendarLayout;
import lt.jalvivia.calendardatepicker.Day;
import lt.jalvivia.idamasads.AdsLayout;
import lt.jalvivia.idamasads.http.AdsRequest;
import lt.jalvivia.manodienynas.utils.Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibrariesTest extends ServiceTestBase {

    /**
     * Builds the cell's view for the position and fires the grid's item click with it; the
     * position also serves as the row id.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void datePickerReturnsThePickedDayButNotAPaddingDay() {
        CalendarDatePickerActivity picker = Robolectric.buildActivity(CalendarDatePickerActivity.class).setup().get();
        // The CalendarLayout is reached as the first child of the calendar holder, so this lookup
        // breaks if the holder's children change.
        CalendarLayout calendar = (CalendarLayout) ((ViewGroup) picker.findViewById(R.id.calendar_holder)).getChildAt(0);
        calendar.setCalendarDate(2026, Calendar.SEPTEMBER, 1);
        GridView grid = calendar.getGrid();
        // September 2026 starts on a Tuesday: the first cell is 31 August
        assertEquals("2026-08-31", grid.getAdapter().getItem(0).toString());
        // The replacement labels must reach the header grid's adapter, whose item 0 is the first
        // label given.
        calendar.setWeekDaysShort(new String[]{"Pr", "An", "Tr", "Kt", "Pn", "Št", "Sk"});
        assertEquals("Pr", ((GridView) calendar.findViewById(lt.jalvivia.calendardatepicker.R.id.calendar_grid_header)).getAdapter().getItem(0));
        // Cell 0 belongs to the previous month, so tapping it must leave the picker open.
        tap(grid, 0);
        assertFalse(picker.isFinishing());

        // With one padding cell before day one, cell 15 holds day 15. Tapping it finishes the
        // picker with RESULT_OK and that Day in DATE_EXTRA.
        tap(grid, 15);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Day picked = shadowOf(picker).getResultIntent().getParcelableExtra(CalendarDatePickerActivity.DATE_EXTRA);
        assertEquals("2026-09-15", picked.toString());
    }

    @Test
    public void adsLayoutShowsTheAnswerAndHidesOnAnEmptyOne() {
        LinearLayout parent = new LinearLayout(Robolectric.buildActivity(Activity.class).setup().get());
        AdsLayout ads = new AdsLayout(parent.getContext());
        parent.addView(ads);
        List<Boolean> loads = new ArrayList<>();
        // Records each load's success flag in call order, so the list's size counts the completed
        // loads.
        ads.setBannerLoadListener((banner, result) -> loads.add(result));
        HashMap<String, String> params = new HashMap<>();
        params.put("username", "petras@example.com");
        params.put("password", "Parent2026");

        // First load: the test server's banner HTML is present, so the listener reports true and
        // both views stay VISIBLE.
        ads.loadContent(new AdsRequest.Builder(Globals.ADS_URL).addParams(params).build());
        waitFor(() -> loads.size() == 1);
        assertTrue(loads.get(0));
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(View.VISIBLE, parent.getVisibility());
        WebView web = (WebView) ads.findViewById(lt.jalvivia.idamasads.R.id.ads_web_view);
        // The content handed to the WebView's last loadDataWithBaseURL call must contain the
        // server's banner HTML.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(server.state().bannerHtml));

        // With the banner emptied, the next answer is empty: the listener reports false and both
        // the layout and its parent become GONE.
        server.state().bannerHtml = "";
        ads.loadContent(new AdsRequest.Builder(Globals.ADS_URL).addParams(params).build());
        waitFor(() -> loads.size() == 2);
        assertFalse(loads.get(1));
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(View.GONE, parent.getVisibility());
    }
}
