package lt.jalvivia.manodienynas;

import android.os.Bundle;

import java.util.Calendar;
import java.util.Locale;

import lt.jalvivia.manodienynas.fragments.GradeBookFragment;
import lt.jalvivia.manodienynas.utils.entities.MainMenuItem;

/**
 * Shows the marks of the day picked in GradesDatePickerFragment (extras "month", 1-based, and
 * "day"). GradeBookFragment does the work; as a DiaryiumActivityFragment it needs a DiaryiumActivity
 * for its host, so this screen is one, with the day's marks in place of the drawer's start item.
 */
public class GradesActivity extends DiaryiumActivity {
    private boolean mShowDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On a fresh start the drawer selects its stored item while super.onCreate runs; that
        // selection shows the day's marks instead (onMainMenuItemSelected).
        mShowDay = savedInstanceState == null;
        super.onCreate(savedInstanceState);
        // the drawer had no item to select
        if (mShowDay) {
            showDay();
        }
    }

    @Override
    public void onMainMenuItemSelected(MainMenuItem item) {
        if (mShowDay) {
            showDay();
        } else {
            super.onMainMenuItemSelected(item);
        }
    }

    private void showDay() {
        mShowDay = false;
        setTitle(R.string.title_activity_grades);
        getSupportFragmentManager().beginTransaction()
                .replace(getContentHolder(), GradeBookFragment.newInstance(getDate()))
                .commit();
    }

    /**
     * No year is passed. The picker shows the school year from September up to the current month,
     * so a month later than the current one belongs to the previous year.
     */
    private String getDate() {
        Calendar now = Calendar.getInstance();
        int month = getIntent().getIntExtra("month", now.get(Calendar.MONTH) + 1);
        int day = getIntent().getIntExtra("day", now.get(Calendar.DAY_OF_MONTH));
        int year = now.get(Calendar.YEAR);
        if (month > now.get(Calendar.MONTH) + 1) {
            year--;
        }
        return String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month, day);
    }
}
