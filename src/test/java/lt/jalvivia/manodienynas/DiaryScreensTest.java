/*
 * Robolectric tests of the diary screens seen by a pupil and by a parent: the grade book with its
 * date strip, the month calendar, remarks, the schedule, the school-work and control-work filters,
 * term results and the rating. Each test logs in through ServiceTestBase and opens a screen with
 * open(), often after reshaping the service's data first, for example keeping one mark, clearing
 * remarks or fixing the clock. It then waits for the asynchronous answer and checks group and
 * child views built straight from the adapters. The helpers drive the date-picker activity and
 * hand its result back by hand, find cells in the strip and in the month grid, and compare
 * background and text colours with colour resources.
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import diaryservice.DiaryState.Grade;
import lt.jalvivia.calendardatepicker.CalendarLayout;
import lt.jalvivia.calendardatepicker.Day;
import lt.jalvivia.manodienynas.fragments.ControllWorksFragment;
import lt.jalvivia.manodienynas.fragments.DiaryiumNavigationDrawerFragment;
import lt.jalvivia.manodienynas.fragments.GradeBookFragment;
import lt.jalvivia.manodienynas.fragments.GradesDatePickerFragment;
import lt.jalvivia.manodienynas.fragments.RemarksFragment;
import lt.jalvivia.manodienynas.fragments.ScheduleFragment;
import lt.jalvivia.manodienynas.fragments.SchoolWorksFragment;
import lt.jalvivia.manodienynas.fragments.TrimestersSemestersFragment;
import lt.jalvivia.manodienynas.ratio.RatingFragment;
import lt.jalvivia.manodienynas.utils.LineDatePicker;
import lt.jalvivia.manodienynas.utils.entities.UserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The diary's screens of a pupil's school life (grades, remarks, schedule, works, terms, rating). */
public class DiaryScreensTest extends ServiceTestBase {
    /** The phone's day: the screens take it from the device clock. */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void gradeBookShowsTheMarksOfAHighlightedDay() {
        // Leaves the pupil with a single mark two days ago, so exactly one strip cell should be
        // highlighted.
        onlyMark(TODAY.minusDays(2));
        GradeBookFragment book = open(login("jonas@example.com", "Pupil2026"), "title_activity_grades", GradeBookFragment.class);
        LineDatePicker strip = (LineDatePicker) book.getView().findViewById(R.id.date_picker);
        ExpandableListView list = (ExpandableListView) book.getView().findViewById(R.id.grades_list);
        // The marked day's cell takes the highlight colour once the marked days have arrived.
        waitFor(() -> background(dayOf(strip, TODAY.minusDays(2))) == color(R.color.date_picker_bg_h));
        // a day without marks takes no tap
        dayOf(strip, TODAY.minusDays(1)).performClick();
        waitFor(() -> true);
        // The unmarked day keeps its plain background after the tap.
        assertEquals(color(R.color.date_picker_bg), background(dayOf(strip, TODAY.minusDays(1))));
        dayOf(strip, TODAY.minusDays(2)).performClick();
        // Tapping the marked day loads exactly one group, which assertTheOnlyMark then checks.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertTheOnlyMark(list);
    }

    @Test
    public void gradeBookShowsATappedDayAskedWithEarlierDays() {
        onlyMark(TODAY.minusDays(2));
        GradeBookFragment book = open(login("jonas@example.com", "Pupil2026"), "title_activity_grades", GradeBookFragment.class);
        LineDatePicker strip = (LineDatePicker) book.getView().findViewById(R.id.date_picker);
        ExpandableListView list = (ExpandableListView) book.getView().findViewById(R.id.grades_list);
        waitFor(() -> background(dayOf(strip, TODAY.minusDays(2))) == color(R.color.date_picker_bg_h));
        // the tapped day's marks and an earlier week's marked days are asked before either answer
        dayOf(strip, TODAY.minusDays(2)).performClick();
        // Asking for days from two weeks earlier right after the tap puts two requests in flight;
        // the list must still end up showing the tapped day's single mark.
        book.onPrependListener(TODAY.minusDays(14).toString());
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertTheOnlyMark(list);
    }

    @Test
    public void openedNewMarkClearsItsDaysAttentionAfterAResume() {
        String day = TODAY.minusDays(2).toString();
        onlyMark(TODAY.minusDays(2));
        ActivityController<DiaryiumActivity> diary = diary("jonas@example.com", "Pupil2026");
        // The preferences file name is specific to the logged-in user, as given by UserData.
        SharedPreferences prefs = diary.get().getSharedPreferences(UserData.load(diary.get()).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
        // Seeds the two sets the grade book keeps with the only mark's id and its day.
        prefs.edit().putStringSet(GradeBookFragment.ID_SET, new HashSet<>(Arrays.asList("5505")))
                .putStringSet(GradeBookFragment.DATE_SET, new HashSet<>(Arrays.asList(day))).commit();
        GradeBookFragment book = open(diary.get(), "title_activity_grades", GradeBookFragment.class);
        LineDatePicker strip = (LineDatePicker) book.getView().findViewById(R.id.date_picker);
        ExpandableListView list = (ExpandableListView) book.getView().findViewById(R.id.grades_list);
        waitFor(() -> background(dayOf(strip, TODAY.minusDays(2))) == color(R.color.date_picker_bg_h));
        dayOf(strip, TODAY.minusDays(2)).performClick();
        waitFor(() -> list.getChildCount() == 1);
        // After a pause and resume the list must again hold its one row, and clicking that row
        // must empty the id set and drop the day from the date set.
        diary.pause().resume();
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(prefs.getStringSet(GradeBookFragment.ID_SET, null).isEmpty());
        assertFalse(prefs.getStringSet(GradeBookFragment.DATE_SET, null).contains(day));
    }

    @Test
    public void monthCalendarOpensTheMarksOfATappedDay() {
        // The calendar shows the device's month and sends no year: the server reads the month in
        // its school year, here the one holding the device's day.
        server.state().schoolYear.start = (TODAY.getMonthValue() < 9 ? TODAY.getYear() - 1 : TODAY.getYear()) + "-09-01";
        onlyMark(TODAY);
        DiaryiumActivity a = login("jonas@example.com", "Pupil2026");
        GradesDatePickerFragment calendar = new GradesDatePickerFragment();
        // The calendar fragment is put straight into the content holder, without going through a
        // drawer entry.
        a.getSupportFragmentManager().beginTransaction().replace(a.getContentHolder(), calendar).commit();
        waitFor(() -> calendar.getView() != null);
        GridView grid = ((CalendarLayout) ((ViewGroup) calendar.getView().findViewById(R.id.calendar_holder)).getChildAt(0)).getGrid();
        // Waits until today's cell exists and is highlighted as a day with marks.
        waitFor(() -> cell(grid, TODAY.toString()) >= 0 && ((Day) grid.getItemAtPosition(cell(grid, TODAY.toString()))).isHighlighted());
        // A click on today's position, with no view, opens the grades screen for that day.
        grid.performItemClick(null, cell(grid, TODAY.toString()), 0);
        ExpandableListView list = (ExpandableListView) next(GradesActivity.class).findViewById(R.id.grades_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertTheOnlyMark(list);
    }

    @Test
    public void remarksListOpensOneRemark() {
        RemarksFragment remarks = open(login("jonas@example.com", "Pupil2026"), "title_activity_remarks", RemarksFragment.class);
        ListView list = (ListView) remarks.getView().findViewById(android.R.id.list);
        // Two remarks are expected; rows are built from the adapter, so the checks do not depend
        // on what is laid out.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tomas Kazlauskas", text(row, R.id.teacher));
        assertEquals("Lithuanian", text(row, R.id.subject));
        assertEquals("Mathematics", text(list.getAdapter().getView(1, null, list), R.id.subject));
        // Tapping the first row opens that remark, titled with its subject.
        shadowOf(list).performItemClick(0);
        RemarkActivity remark = next(RemarkActivity.class);
        assertEquals("Lithuanian", remark.getTitle().toString());
        assertEquals("Excellent reading at the school event", text(remark.getWindow().getDecorView(), R.id.remark));
        assertEquals("Tomas Kazlauskas", text(remark.getWindow().getDecorView(), R.id.teacher));
    }

    @Test
    public void remarksWithNoneTakeATapOnTheirLabel() {
        server.state().remarks.clear();
        RemarksFragment remarks = open(login("jonas@example.com", "Pupil2026"), "title_activity_remarks", RemarksFragment.class);
        ListView list = (ListView) remarks.getView().findViewById(android.R.id.list);
        // With no remarks, the list shows a single row with a visible empty label, and tapping it
        // starts nothing.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.empty_label).getVisibility() == View.VISIBLE);
        shadowOf(list).performItemClick(0);
        assertEquals(null, shadowOf(getApplication()).getNextStartedActivity());
    }

    @Test
    public void scheduleShowsTheLessonsOfEachWeekday() {
        ScheduleFragment schedule = open(login("jonas@example.com", "Pupil2026"), "title_activity_schedule", ScheduleFragment.class);
        ExpandableListView days = (ExpandableListView) schedule.getView().findViewById(R.id.expandable_list);
        // There are five weekday groups; group 2 is titled with entry 2 of the days array and
        // holds two lessons.
        waitFor(() -> days.getExpandableListAdapter().getGroupCount() == 5);
        assertEquals(schedule.getResources().getStringArray(R.array.days)[2], text(group(days, 2), R.id.lesson_name));
        assertEquals(2, days.getExpandableListAdapter().getChildrenCount(2));
        View lesson = child(days, 2, 1);
        assertEquals("2", text(lesson, R.id.lesson_no));
        assertEquals("Mathematics", text(lesson, R.id.lesson_name));
        // A lesson's time is shown as its start and end joined by " - ".
        assertEquals("08:55 - 09:40", text(lesson, R.id.lesson_time));
        assertEquals(1, days.getExpandableListAdapter().getChildrenCount(4));
    }

    @Test
    public void schoolWorksOfOneLessonTypeAndRange() {
        DiaryiumActivity a = login("jonas@example.com", "Pupil2026");
        View filter = open(a, "title_activity_school_works", SchoolWorksFragment.class).getView();
        Spinner lessons = (Spinner) filter.findViewById(R.id.lessons_list);
        // Waits for the lessons spinner to fill with three entries before selecting from it.
        waitFor(() -> lessons.getCount() == 3);
        select(lessons, "Lithuanian");
        // Picks entry 0 of the class_n_home_works array as the work type.
        select((Spinner) filter.findViewById(R.id.work_types), a.getResources().getStringArray(R.array.class_n_home_works)[0]);
        // Both range ends are chosen through the date-picker activity; pick() checks that each
        // button then shows its date.
        pick(a, filter.findViewById(R.id.date_from), "2026-09-01");
        pick(a, filter.findViewById(R.id.date_to), "2026-12-31");
        filter.findViewById(R.id.filter).performClick();
        // Filtering opens the results screen; it must hold one lesson group with one work, whose
        // dates are shown as a from–to range.
        ExpandableListView works = (ExpandableListView) next(SchoolWorkActivity.class).findViewById(R.id.expandable_list);
        waitFor(() -> works.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(1, works.getExpandableListAdapter().getGroupCount());
        assertEquals("Lithuanian", text(group(works, 0), R.id.lesson_name));
        assertEquals(1, works.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("2026-09-22 – 2026-09-22", text(child(works, 0, 0), R.id.control_works_date));
        assertEquals("Dictation", text(child(works, 0, 0), R.id.control_works_description));
    }

    @Test
    public void schoolWorksWithNoneInTheRangeSaySo() {
        // Lithuanian class works are on 2026-09-22 only; the range is the device's month
        View filter = open(login("jonas@example.com", "Pupil2026"), "title_activity_school_works", SchoolWorksFragment.class).getView();
        Spinner lessons = (Spinner) filter.findViewById(R.id.lessons_list);
        waitFor(() -> lessons.getCount() == 3);
        select(lessons, "Lithuanian");
        // No dates are picked, so the filter runs with its default range, finds nothing, and the
        // results screen shows the school_works_none toast.
        filter.findViewById(R.id.filter).performClick();
        SchoolWorkActivity works = next(SchoolWorkActivity.class);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(works.getString(R.string.school_works_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlWorksOfOneLessonAfterAResume() {
        ActivityController<DiaryiumActivity> diary = diary("jonas@example.com", "Pupil2026");
        View filter = open(diary.get(), "title_activity_controll_works", ControllWorksFragment.class).getView();
        Spinner lessons = (Spinner) filter.findViewById(R.id.lessons_spiner);
        waitFor(() -> lessons.getCount() == 3);
        // The adapter from before the resume is kept so the test can see that resuming reloads the
        // lessons into a new adapter that still has three entries.
        SpinnerAdapter before = lessons.getAdapter();
        diary.pause().resume();
        waitFor(() -> lessons.getAdapter() != before);
        assertEquals(3, lessons.getCount());
        select(lessons, "Mathematics");
        pick(diary.get(), filter.findViewById(R.id.date_from_button), "2026-09-01");
        pick(diary.get(), filter.findViewById(R.id.date_to_button), "2026-12-31");
        filter.findViewById(R.id.filter_button).performClick();
        ExpandableListView works = (ExpandableListView) next(ControllWorksOverviewActivity.class).findViewById(R.id.expandable_list);
        waitFor(() -> works.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(1, works.getExpandableListAdapter().getGroupCount());
        assertEquals("Mathematics", text(group(works, 0), R.id.lesson_name));
        // The lesson has two control works; the first row shows its date, theme and description.
        assertEquals(2, works.getExpandableListAdapter().getChildrenCount(0));
        View test = child(works, 0, 0);
        assertEquals("2026-10-06", text(test, R.id.control_works_date));
        assertEquals("Test 1", text(test, R.id.control_works_theme));
        assertEquals("Fractions", text(test, R.id.control_works_description));
    }

    @Test
    public void termResultsOfATrimesterChildThenOfASemesterChild() {
        ActivityController<DiaryiumActivity> diary = diary("petras@example.com", "Parent2026");
        ListView terms = (ListView) open(diary.get(), "title_activity_trimesters_semesters", TrimestersSemestersFragment.class)
                .getView().findViewById(R.id.list);
        // The first child's term list has four rows.
        waitFor(() -> terms.getChildCount() == 4);
        shadowOf(terms).performItemClick(0);
        ExpandableListView marks = (ExpandableListView) next(TrimesterSemesterActivity.class).findViewById(R.id.expandable_list);
        waitFor(() -> marks.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Mathematics", text(group(marks, 0), R.id.lesson_name));
        // The first grade column shows two decimals, the second a plain number, and an absent
        // third grade shows a dash.
        assertEquals("9.50", text(child(marks, 0, 0), R.id.grade1));
        assertEquals("9", text(child(marks, 0, 0), R.id.grade2));
        assertEquals("-", text(child(marks, 0, 0), R.id.grade3));
        // back on the list, the parent switches to Greta
        switchChild(diary.get(), 2);
        // After the switch the second child's list has three rows, and row 2 is entry 2 of the
        // semesters array.
        waitFor(() -> terms.getChildCount() == 3);
        assertEquals(diary.get().getResources().getStringArray(R.array.semesters)[2], terms.getItemAtPosition(2));
        shadowOf(terms).performItemClick(2);
        TrimesterSemesterActivity year = next(TrimesterSemesterActivity.class);
        ExpandableListView finals = (ExpandableListView) year.findViewById(R.id.expandable_list);
        waitFor(() -> finals.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Physics", text(group(finals, 0), R.id.lesson_name));
        View physics = child(finals, 0, 0);
        assertEquals(year.getString(R.string.exp_list_yearly_child_yearly_text), text(physics, R.id.label1));
        assertEquals("5", text(physics, R.id.grade2));
        // A yearly row labels its first column with the yearly text and hides the third layout.
        assertEquals(View.GONE, physics.findViewById(R.id.layout3).getVisibility());
    }

    @Test
    public void termListShorterOnScreenOpensTheTappedTerm() {
        ActivityController<DiaryiumActivity> diary = diary("petras@example.com", "Parent2026");
        ListView terms = (ListView) open(diary.get(), "title_activity_trimesters_semesters", TrimestersSemestersFragment.class)
                .getView().findViewById(R.id.list);
        waitFor(() -> terms.getChildCount() == 4);
        // only the first rows fit: the list is as tall as two rows
        terms.layout(0, 0, terms.getWidth(), terms.getChildAt(1).getBottom());
        // Shrinking the list to the height of two rows leaves fewer laid-out children than the
        // four items.
        waitFor(() -> terms.getChildCount() < 4);
        shadowOf(terms).performItemClick(terms.getChildCount() - 1);
        // The last visible row is tapped, and the started screen's term extra must equal that
        // row's position.
        assertEquals(terms.getChildCount() - 1, shadowOf(getApplication()).getNextStartedActivity().getIntExtra("term", -1));
    }

    @Test
    public void ratingOfTheCurrentTermThenOfATouchedOne() {
        // 18 December is in the second trimester
        server.state().clock = Clock.fixed(Instant.parse("2026-12-18T10:00:00Z"), ZoneOffset.UTC);
        View rating = open(login("jonas@example.com", "Pupil2026"), "title_activity_rating", RatingFragment.class).getView();
        Spinner term = (Spinner) rating.findViewById(R.id.term);
        ExpandableListView list = (ExpandableListView) rating.findViewById(R.id.expandable_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        // The term spinner starts at position 1, the current term, whose first value is 8.00.
        assertEquals(1, term.getSelectedItemPosition());
        assertEquals("8.00", text(child(list, 0, 0), R.id.item_value));
        // The filter is opened and a touch-down is sent to the spinner before term 0 is selected,
        // so the selection follows a touch; the first value then changes to 8.50.
        rating.findViewById(R.id.toggle_filter).performClick();
        waitFor(() -> true);
        term.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        term.setSelection(0);
        waitFor(() -> text(child(list, 0, 0), R.id.item_value).equals("8.50"));
        assertEquals("1/2", text(child(list, 0, 2), R.id.item_value));
        // In term 0 the first row's label has the light_green_d colour.
        assertEquals(color(R.color.light_green_d), ((TextView) child(list, 0, 0).findViewById(R.id.item_label)).getCurrentTextColor());
        assertEquals("Mathematics", text(group(list, 1), R.id.lesson_name));
    }

    /** Jonas's one mark: Mathematics 10, a control work ("Test 1"), on the given day. */
    private static void onlyMark(LocalDate day) {
        // Removes every other mark of pupil 301 and moves mark 5505 to the given day.
        server.state().grades.removeIf(g -> g.pupil == 301 && g.id != 5505);
        for (Grade g : server.state().grades) if (g.id == 5505) g.date = day.toString();
    }

    private static void assertTheOnlyMark(ExpandableListView list) {
        View row = group(list, 0);
        assertEquals("Mathematics", text(row, R.id.subject_label));
        assertEquals("10", text(row, R.id.grade));
        // The mark's grade text is drawn in red.
        assertEquals(color(R.color.red), ((TextView) row.findViewById(R.id.grade)).getCurrentTextColor());
        View detail = child(list, 0, 0);
        assertEquals("Rasa Jonaitienė", text(detail, R.id.teacher_value));
        assertEquals("Test 1", text(detail, R.id.theme_value));
    }

    /** Logs in as login() does, keeping hold of the diary screen's lifecycle. */
    private static ActivityController<DiaryiumActivity> diary(String email, String password) {
        // Works like login() but builds the diary from the started intent, so the test can pause
        // and resume it.
        typeLogin(launch(), email, password);
        waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DiaryiumActivity.class, shadowOf(getApplication()).getNextStartedActivity()).setup();
    }

    /** The parent taps the drawer's header, then a child's row of the account list; the drawer closes. */
    private static void switchChild(DiaryiumActivity a, int row) {
        RecyclerView menu = (RecyclerView) a.findViewById(R.id.drawer_recycler_view);
        // A tap on the header shows the account list; the given row is clicked, and the
        // drawer-closed callback is then called directly, as closing the drawer would do.
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> menu.findViewHolderForAdapterPosition(row) != null);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        a.getNavigationDrawerFragment().getDrawerToggle().onDrawerClosed(menu);
    }

    /** Taps a date button, picks the day in the calendar it opens, and hands the result back as the system does. */
    private static void pick(Activity host, View button, String date) {
        button.performClick();
        Intent request = shadowOf(getApplication()).getNextStartedActivity();
        CalendarDatePickerActivity picker = Robolectric.buildActivity(CalendarDatePickerActivity.class, request).setup().get();
        CalendarLayout calendar = (CalendarLayout) ((ViewGroup) picker.findViewById(R.id.calendar_holder)).getChildAt(0);
        LocalDate day = LocalDate.parse(date);
        Calendar shown = calendar.getCalendar();
        // Counts the month clicks from the shown month to the target; Calendar months are
        // zero-based, so one is taken off the LocalDate month. For example, shown index 2 and a
        // target in month 9 of the next year give 1*12 + 9 - 1 - 2 = 18 forward clicks.
        int months = (day.getYear() - shown.get(Calendar.YEAR)) * 12 + day.getMonthValue() - 1 - shown.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(months); i++) {
            (months < 0 ? calendar.getPreviousMonthButton() : calendar.getNextMonthButton()).performClick();
        }
        calendar.getGrid().performItemClick(null, cell(calendar.getGrid(), date), 0);
        // Picking a day must finish the picker; its result goes to the host, and the button must
        // then show the picked date.
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(date, ((TextView) button).getText().toString());
    }

    /** The position of a day in a month grid, -1 when it is not there. */
    private static int cell(GridView grid, String date) {
        // Compares each item's toString with the yyyy-MM-dd text.
        for (int i = 0; i < grid.getCount(); i++) if (grid.getItemAtPosition(i).toString().equals(date)) return i;
        return -1;
    }

    private static void select(Spinner spinner, String label) {
        // Selects the last matching entry; the assert fails when no entry matched.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
        assertEquals(label, spinner.getSelectedItem());
    }

    private static View group(ExpandableListView list, int group) {
        // Builds a fresh group view from the adapter, independent of what the list has laid out.
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    private static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Opens a drawer entry as a tap on its row does, and gives the screen it shows. */
    private static <T extends Fragment> T open(DiaryiumActivity a, String title, Class<T> type) {
        DiaryiumNavigationDrawerFragment drawer = a.getNavigationDrawerFragment();
        // Calls selectItem directly rather than tapping a row, then waits for the container to
        // hold a fragment of the wanted class.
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
        // Throws when no cell's label equals the day number.
        throw new AssertionError("no cell for " + day);
    }

    private static int background(View v) {
        // Casts the background to ColorDrawable, so a view with any other background fails here.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int color(int id) {
        // Resolves a colour resource to a value that can be compared with the views' colours.
        return getApplication().getResources().getColor(id);
    }
}
