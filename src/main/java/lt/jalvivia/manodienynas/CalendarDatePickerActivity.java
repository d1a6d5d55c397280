/*
 * Shows a month calendar inside the layout's holder and returns a picked day to the starting
 * activity as an activity result, while the up button closes it without one.
 */
package lt.jalvivia.manodienynas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import lt.jalvivia.calendardatepicker.CalendarLayout;
import lt.jalvivia.calendardatepicker.Day;
import lt.jalvivia.calendardatepicker.OnDayClickListener;

public class CalendarDatePickerActivity extends AppCompatActivity implements OnDayClickListener {

    /**
     * Key under which the chosen Day is stored in the result Intent.
     */
    public static final String DATE_EXTRA = "selectedDate";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The up arrow closes the screen without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
        }

        // Must run before findViewById below, or the holder lookup returns null.
        setContentView(R.layout.activity_calendar_date_picker);

        // Built and styled in code, then attached to the holder declared in the XML layout.
        CalendarLayout calendarLayout = new CalendarLayout(this);
        calendarLayout.setCalendarActiveBackground(R.color.light_green);
        calendarLayout.setTitleBackground(R.drawable.green_gradient_reverse);
        calendarLayout.setWeekDaysLong(getResources().getStringArray(R.array.days_for_calendar));

        LinearLayout calendarHolder = (LinearLayout) findViewById(R.id.calendar_holder);
        calendarHolder.addView(calendarLayout);
    }


    @Override
    public void onDayClick(Day day) {
        // Taps on non-clickable days are ignored and the screen stays open.
        if (day.isClickable()) {
            Intent result = new Intent();
            result.putExtra(DATE_EXTRA, day);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
