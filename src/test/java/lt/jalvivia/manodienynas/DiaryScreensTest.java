package lt.jalvivia.manodienynas;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.LocalDate;

import diaryservice.DiaryState.Grade;
import lt.jalvivia.manodienynas.fragments.DiaryiumNavigationDrawerFragment;
import lt.jalvivia.manodienynas.fragments.GradeBookFragment;
import lt.jalvivia.manodienynas.utils.LineDatePicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

/** The diary's screens of a pupil's school life (grades, remarks, schedule, works, terms, rating). */
public class DiaryScreensTest extends ServiceTestBase {
    /** The phone's day: the screens take it from the device clock. */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void gradeBookShowsTheMarksOfAHighlightedDay() {
        String day = TODAY.minusDays(2).toString();
        server.state().grades.removeIf(g -> g.pupil == 301 && g.id != 5505);
        for (Grade g : server.state().grades) if (g.id == 5505) g.date = day;
        GradeBookFragment book = open(login("jonas@example.com", "Pupil2026"), "title_activity_grades", GradeBookFragment.class);
        LineDatePicker strip = (LineDatePicker) book.getView().findViewById(R.id.date_picker);
        ExpandableListView list = (ExpandableListView) book.getView().findViewById(R.id.grades_list);
        waitFor(() -> background(dayOf(strip, TODAY.minusDays(2))) == color(R.color.date_picker_bg_h));
        dayOf(strip, TODAY.minusDays(1)).performClick();
        waitFor(() -> true);
        assertEquals(color(R.color.date_picker_bg), background(dayOf(strip, TODAY.minusDays(1))));
        dayOf(strip, TODAY.minusDays(2)).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Mathematics", text(row, R.id.subject_label));
        assertEquals("10", text(row, R.id.grade));
        assertEquals(color(R.color.red), ((TextView) row.findViewById(R.id.grade)).getCurrentTextColor());
        View detail = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Rasa Jonaitienė", text(detail, R.id.teacher_value));
        assertEquals("Test 1", text(detail, R.id.theme_value));
    }

    /** Opens a drawer entry as a tap on its row does, and gives the screen it shows. */
    private static <T extends Fragment> T open(DiaryiumActivity a, String title, Class<T> type) {
        DiaryiumNavigationDrawerFragment drawer = a.getNavigationDrawerFragment();
        drawer.selectItem(drawer.getItemByTitle(title));
        waitFor(() -> type.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        return type.cast(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** The strip's cell of a day (the strip spans less than a month, so the day number tells). */
    private static View dayOf(ViewGroup strip, LocalDate day) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View cell = strip.getChildAt(i);
            if (text(cell, R.id.date_label).equals(String.valueOf(day.getDayOfMonth()))) return cell;
        }
        throw new AssertionError("no cell for " + day);
    }

    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int color(int id) {
        return getApplication().getResources().getColor(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
